package com.bramero.olivacardusers.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview once its surface is ready, hands each frame to the preview callback
 * and starts autofocus. Without a camera (null) it stays empty.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
			Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Without a camera every surface change is ignored, so the view stays blank.
		if (mCamera == null) {
			return;
		}
		try {
			// surfaceChanged can come more than once, for example on a size change. The preview is
			// stopped before the new surface is attached.
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			// Autofocus is started once per surface change. Any repeats are up to
			// autoFocusCallback.
			mCamera.autoFocus(autoFocusCallback);
		} catch (IOException | RuntimeException e) {
			Log.w("CameraPreview", "Error starting the camera preview", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The fragment that owns the camera releases it.
	}
}
