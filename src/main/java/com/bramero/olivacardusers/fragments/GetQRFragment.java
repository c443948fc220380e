/*
 * Scans QR codes from the back camera with ZBar and passes the first code that Utils.checkCard
 * accepts to SignInActivity.checkQRProcess. A Timer delays camera setup by about 100 ms after the
 * view is built. setupCamera then opens the camera, configures the scanner and stacks a
 * CameraPreview and a scan-area overlay inside the cameraPreview frame. Each preview frame is
 * scanned as a grayscale image, and autofocus re-arms itself every 500 ms while isCameraPreviewing
 * holds. lastStringScanned filters out repeats of the same text, and onDestroyView cancels any
 * pending setup and releases the camera.
 */
package com.bramero.olivacardusers.fragments;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.activities.SignInActivity;
import com.bramero.olivacardusers.utils.CameraPreview;
import com.bramero.olivacardusers.utils.Utils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

public class GetQRFragment extends Fragment {

    static {
        // Loads the native iconv library when the class is initialised, ahead of any ZBar
        // scanning.
        System.loadLibrary("iconv");
    }

    public ActionProcessButton getQRButton;
    /**
     * Non-null from startAsyncCameraSetup until stopTimerTask; the UI-thread runnable checks it to
     * decide whether setup should still happen.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Reset to null on every view creation, so a code handled on an earlier view can be handled
     * again.
     */
    public String lastStringScanned;
    private String lastRequestId;
    private Camera mCamera;
    private ImageScanner scanner;
    /**
     * The autofocus loop only re-arms while this is true; stopCameraPreview clears it, which ends
     * the loop.
     */
    private boolean isCameraPreviewing = true;
    private View inflatedView;

    public GetQRFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        inflatedView =  inflater.inflate(R.layout.fragment_getqr, container, false);

        lastStringScanned = null;

        getQRButton = (ActionProcessButton)inflatedView.findViewById(R.id.checkQRButton);
        getQRButton.setMode(ActionProcessButton.Mode.ENDLESS);

        startAsyncCameraSetup();

        return inflatedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The Handler is bound to the current thread's looper, and each focus completion
            // schedules the next attempt 500 ms later.
            Handler autoFocusHandler = new Handler();
            autoFocusHandler.postDelayed(doAutoFocus, 500);
        }

        private Runnable doAutoFocus = new Runnable() {
            public void run() {
                // The flag is read when the delayed runnable fires, so an attempt scheduled before
                // stopCameraPreview does nothing.
                if (isCameraPreviewing) {
                    mCamera.autoFocus(autoFocusCallback);
                }
            }
        };
    };

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // "Y800" makes ZBar read the frame as an 8-bit grayscale plane of the preview's width
            // by height.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns the number of symbols found; when it is nonzero, only the first
            // result is passed on.
            int result = scanner.scanImage(barcode);

            if (result != 0) {
                processQRCodeData(((Symbol)scanner.getResults().toArray()[0]).getData());
            }
        }
    };

    public void startAsyncCameraSetup() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The camera is set up about 100 ms after the view is created, back on the UI
                // thread. If the fragment is detached by then, or its view is gone and the timer
                // cancelled, nothing is set up.
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (timer != null) setupCamera();
                    }
                });
            }
        };
        // Runs once, 100 ms from now, on the Timer's own background thread.
        timer.schedule(timerTask, 100);
    }



    /**
     * Cancelling and nulling the timer also stops a queued UI-thread setup, because that runnable
     * checks timer; a second call does nothing.
     */
    public void stopTimerTask(View v) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Keeps the first back-facing camera that opens, and returns null if none opens.
     */
    private Camera openBackFacingCamera() {
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        // The loop ends at the first back-facing camera that opens. One that throws is skipped and
        // the next index is tried, and with no such camera the method returns null.
        for ( int camIdx = 0; camIdx < cameraCount && cam == null; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                try {
                    cam = Camera.open( camIdx );
                } catch (RuntimeException e) {
                    // Camera unavailable
                }
            }
        }

        return cam;
    }

    public void setupCamera() {
        // mCamera can be null here and is passed to CameraPreview as it is.
        mCamera = openBackFacingCamera();

        scanner = new ImageScanner();
        // Symbol 0 applies the setting to all symbologies; a density of 3 scans every third line
        // along each axis.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        CameraPreview mPreview = new CameraPreview(getActivity(), mCamera, previewCallback, autoFocusCallback);

        ImageView scanAreaImageView = new ImageView(getActivity());
        scanAreaImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scanAreaImageView.setImageResource(R.drawable.qr_code);
        // Keep the scan overlay centered and fully visible
        scanAreaImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        FrameLayout preview = (FrameLayout)inflatedView.findViewById(R.id.cameraPreview);
        preview.addView(mPreview);
        // The overlay is added after the preview, so it is drawn on top of it.
        preview.addView(scanAreaImageView);
    }

    public void stopCamera() {
        // The preview is stopped before release so no callback arrives afterwards, and nulling
        // mCamera makes a later call do nothing.
        if (mCamera != null) {
            stopCameraPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startCameraPreview() {
        if (mCamera != null) {
            // The callback is installed again because stopCameraPreview removes it.
            mCamera.setPreviewCallback(previewCallback);
            isCameraPreviewing = true;

            mCamera.startPreview();
        }
    }

    public void stopCameraPreview() {
        // Assumes mCamera is non-null; the callers here check that first.
        isCameraPreviewing = false;
        mCamera.setPreviewCallback(null);

        mCamera.stopPreview();
    }

    private void processQRCodeData(String data) {
        // Null, empty or repeated text is ignored. The text is recorded before the card check, so
        // a rejected code is not checked again until some other text has been scanned.
        if (data != null && data.length() != 0 && !data.equals(lastStringScanned)) {
            lastStringScanned = data;

            boolean cardOK = Utils.checkCard(data);
            if (cardOK) {
                Log.e("QR", "Código QR encontrado");
                Toast.makeText(getActivity(), "Código QR encontrado", Toast.LENGTH_SHORT).show();

                // El usuario encontró el qr
                ((SignInActivity)getActivity()).checkQRProcess(lastStringScanned);

            } else {
                Log.w("cameraError", "Error checking the card "+ data);
                startCameraPreview(); //keep searching
            }
        }
    }

    private HashMap<String, String> getParamsMapFromLogimQRString(String data) {
        // Takes the text after the first '?' and splits pairs on "%/&", so "x?a=1%/&b=2" gives
        // {a=1, b=2}. Pairs such as "a=b=c" or "a=" are dropped because they don't split into
        // exactly two parts, and text with no '?' throws ArrayIndexOutOfBoundsException.
        String[] params = data.split("\\?")[1].split("\\%\\/\\&");
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        for (int i = 0; i < params.length; i++) {
            String[] keyValueStrings = params[i].split("\\=");
            if (keyValueStrings.length == 2)
                paramsMap.put(keyValueStrings[0], keyValueStrings[1]);
        }
        return paramsMap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The camera is released with the view so another screen or app can open it, and a setup
        // still waiting on the timer is cancelled.
        stopTimerTask(null);
        // Called after the timer is cancelled, so a setup that is still pending cannot reopen the
        // camera after it has been released.
        stopCamera();
    }
}
