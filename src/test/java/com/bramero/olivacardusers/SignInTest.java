/*
 * Robolectric tests of the sign-in flow, from the QR scanner to the password screen to
 * MainActivity. Before each test, two back cameras are registered, SignInActivity is built, and
 * the test waits until the preview holds two views. scan() feeds the opened camera a synthetic
 * frame with a real QR code, so the fragment's own decoder runs. The cases are a known card, a new
 * card, a wrong or too-short password, an unknown card, non-card text, the forgot-password mail
 * (including after the activity is destroyed), leaving before the camera is set up, and the terms
 * link.
 */
package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.activities.SignInActivity;
import com.bramero.olivacardusers.activities.WebViewActivity;
import com.bramero.olivacardusers.fragments.GetPasswordFragment;
import com.bramero.olivacardusers.fragments.GetQRFragment;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestCase {

    /**
     * Frame side in pixels. The surface, the preview size and the encoded QR all use it, so they
     * agree.
     */
    private static final int SIZE = 240;
    private ActivityController<SignInActivity> controller;
    private SignInActivity signIn;

    @Before
    public void openSignIn() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // a phone with two back cameras
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, back);
        controller = Robolectric.buildActivity(SignInActivity.class).setup();
        signIn = controller.get();
        // The preview is filled asynchronously, so no test starts before it holds its two
        // children.
        waitFor(() -> ((ViewGroup) signIn.findViewById(R.id.cameraPreview)).getChildCount() == 2);
    }

    private Fragment shown() {
        return signIn.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Shows the camera a frame holding the QR code of the text, as the preview would. */
    private void scan(String text) throws Exception {
        GetQRFragment qr = (GetQRFragment) shown();
        ViewGroup preview = signIn.findViewById(R.id.cameraPreview);
        // The preview's first child is taken as the SurfaceView whose holder drives the camera
        // setup.
        ShadowSurfaceView surface = shadowOf((android.view.SurfaceView) preview.getChildAt(0));
        surface.getFakeSurfaceHolder().emitSurfaceChanged(0, SIZE, SIZE);
        // The opened camera is private to the fragment, so it is read through reflection on
        // mCamera.
        Field field = GetQRFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(qr);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the frame, so that the SIZE*SIZE bytes are read as one full
        // picture.
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        // One byte per pixel in row-major order: index i is column i % SIZE and row i / SIZE. For
        // example, i = 241 is column 1, row 1. Dark modules become 0 and light ones 255.
        byte[] frame = new byte[SIZE * SIZE];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = matrix.get(i % SIZE, i / SIZE) ? 0 : (byte) 255;
        }
        // Delivers the frame to the preview callback the fragment registered, just as a live
        // preview would.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private GetPasswordFragment scanToPassword(String card) throws Exception {
        scan(card);
        // Also waits for the fragment's view, because callers then read its widgets.
        waitFor(() -> shown() instanceof GetPasswordFragment && shown().getView() != null);
        return (GetPasswordFragment) shown();
    }

    private void enterPassword(GetPasswordFragment fragment, String password) {
        fragment.password.setText(password);
        fragment.checkPasswordButton.performClick();
    }

    @Test
    public void cardWithPasswordSignsIn() throws Exception {
        // the first back camera is the one opened, and the only one
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        GetPasswordFragment password = scanToPassword("OC1001");
        // Child 0 of the hint switcher shows for an existing card; a new card shows child 1, as
        // checked in newCardChoosesItsPassword.
        assertEquals(0, ((ViewSwitcher) password.getView().findViewById(R.id.passwordhintSwitcher)).getDisplayedChild());
        enterPassword(password, "olivaolive1");
        waitFor(signIn::isFinishing);
        assertEquals(MainActivity.class.getName(), started(signIn).getComponent().getClassName());
        UserInfo user = DataService.getInstance().getUserInfoFromDatabase();
        assertEquals("OC1001", user.card_id);
        assertEquals("Ana", user.name);
        assertEquals("ana.puig@example.com", user.email);
    }

    @Test
    public void newCardChoosesItsPassword() throws Exception {
        GetPasswordFragment password = scanToPassword("OC2002");
        assertEquals(1, ((ViewSwitcher) password.getView().findViewById(R.id.passwordhintSwitcher)).getDisplayedChild());
        enterPassword(password, "mynewpassword");
        waitFor(signIn::isFinishing);
        // A new card is stored with R.string.mysteriousname as its name.
        assertEquals(string(R.string.mysteriousname), DataService.getInstance().getUserInfoFromDatabase().name);
        // A direct login with the chosen password proves that the server kept it.
        assertTrue(post("login", "{\"card\":\"OC2002\",\"password\":\"mynewpassword\"}").contains("access_token"));
    }

    @Test
    public void wrongPasswordStaysAndStoresNothing() throws Exception {
        GetPasswordFragment password = scanToPassword("OC1001");
        enterPassword(password, "notmypassword");
        waitFor(() -> password.password.getError() != null);
        assertEquals(string(R.string.wrongpwd), password.password.getError().toString());
        // A refused password leaves the button at progress -1, while a too-short one is never sent
        // and stays at 0.
        assertEquals(-1, password.checkPasswordButton.getProgress());
        assertNull(DataService.getInstance().getUserInfoFromDatabase());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void tooShortPasswordIsNotSent() throws Exception {
        GetPasswordFragment password = scanToPassword("OC1001");
        enterPassword(password, "short");
        // The error is checked without waiting, so the length check happens locally before any
        // request.
        assertEquals(string(R.string.wrongpwdlength), password.password.getError().toString());
        assertEquals(0, password.checkPasswordButton.getProgress());
    }

    @Test
    public void unknownCardIsToldAndCanBeScannedAgain() throws Exception {
        scan("OC9999");
        waitFor(() -> ShadowToast.showedToast(string(R.string.unknown_card)));
        GetQRFragment qr = (GetQRFragment) shown();
        // lastStringScanned is reset to null, so scanning the same text again is handled anew
        // instead of being skipped.
        assertNull(qr.lastStringScanned);
        scan("OC9999");
        // Waits until four toasts in all have been shown across the two scans; the scanner must
        // still be the fragment shown.
        waitFor(() -> ShadowToast.shownToastCount() == 4);
        assertTrue(shown() instanceof GetQRFragment);
    }

    @Test
    public void qrTextThatIsNoCardIsIgnored() throws Exception {
        scan("http://example.com/OC1001");
        idle();
        // checkCard refuses this text, as RulesTest shows, so no progress starts and no toast
        // appears.
        assertEquals(0, ((GetQRFragment) shown()).getQRButton.getProgress());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void forgotPasswordMailsTheCardsEmail() throws Exception {
        GetPasswordFragment password = scanToPassword("OC1001");
        password.getView().findViewById(R.id.forgot).performClick();
        waitFor(() -> ShadowToast.showedToast(string(R.string.forgotemailsent)));
        // The first word of the first recorded mail is the card's email.
        assertEquals("ana.puig@example.com", server.mails.get(0).split(" ")[0]);
        // With the server stopped, the next request fails and gives the error toast.
        server.stop();
        password.getView().findViewById(R.id.forgot).performClick();
        waitFor(() -> ShadowToast.showedToast(string(R.string.forgotemailerror)));
        // the user leaves before the answer is in: it is still told
        int shown = ShadowToast.shownToastCount();
        password.getView().findViewById(R.id.forgot).performClick();
        controller.pause().stop().destroy();
        waitFor(() -> ShadowToast.shownToastCount() == shown + 1);
    }

    @Test
    public void leavingAtOnceSetsUpNoCamera() throws Exception {
        // A one-slot array lets the handler lambda record a failure from any thread.
        Throwable[] failure = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        try {
            // gone before the camera's setup, 100 ms on
            Robolectric.buildActivity(SignInActivity.class).setup().pause().stop().destroy();
            // Sleeps three times the setup delay so that any delayed setup has run, then idle()
            // flushes the main looper.
            Thread.sleep(300);
            idle();
        } finally {
            // The previous handler is restored in finally, so other tests keep their handling even
            // if this one fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(failure[0]);
    }

    @Test
    public void termsLinkOpensTheTermsPage() throws Exception {
        GetPasswordFragment password = scanToPassword("OC2002");
        password.getView().findViewById(R.id.terms).performClick();
        assertEquals(WebViewActivity.class.getName(), started(signIn).getComponent().getClassName());
        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The content view's first child is taken as the WebView.
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(string(R.string.api_url) + "terms", shadowOf(web).getLastLoadedUrl());
    }
}
