/*
 * Checks MainActivity after sign-in against the stub server: the header and drawer rows, the
 * once-a-week prompt for an incomplete profile, and the feedback and about actions. Each test
 * builds the activity with Robolectric and reads the intent the last tap started through the base
 * class helper.
 */
package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.activities.ProfileActivity;
import com.bramero.olivacardusers.activities.WebViewActivity;
import com.bramero.olivacardusers.fragments.ShowAboutFragment;
import com.bramero.olivacardusers.fragments.ShowCommunity;
import com.bramero.olivacardusers.fragments.ShowListMerchantsFragment;
import com.bramero.olivacardusers.fragments.ShowMapFragment;
import com.bramero.olivacardusers.fragments.ShowQRFragment;
import com.bramero.olivacardusers.utils.DataService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTestCase {

    /**
     * Pending main-looper work runs first, so a fragment switch queued by a drawer tap or click is
     * committed before the container is read.
     */
    private static Fragment shown(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void showsTheUserAndTheDrawerRowsSwitchScreens() throws Exception {
        signIn("OC1001", "olivaolive1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ana Puig", ((TextView) main.findViewById(R.id.userName)).getText().toString());
        // A complete profile shows no prompt, and without a drawer extra the QR screen comes
        // first.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown(main) instanceof ShowQRFragment);
        assertEquals(4, ((ListView) main.findViewById(R.id.navList)).getAdapter().getCount());
        openDrawerRow(main, 1);
        assertTrue(shown(main) instanceof ShowMapFragment);
        openDrawerRow(main, 2);
        assertTrue(shown(main) instanceof ShowListMerchantsFragment);
        // The merchants screen loads rewards and subscribed merchants in the background; waiting
        // for four and three lets that finish before the next switch.
        waitFor(() -> DataService.getMyRewards().size() == 4 && DataService.getSubscribedMerchants().size() == 3);
        openDrawerRow(main, 3);
        assertTrue(shown(main) instanceof ShowCommunity);
    }

    @Test
    public void incompleteProfileAsksOnceAWeekAndOpensTheProfileToEdit() throws Exception {
        // A freshly registered card has an incomplete profile, so setup shows the prompt naming
        // the missing name.
        post("register", "{\"card\":\"OC2002\",\"password\":\"mynewpassword\"}");
        signIn("OC2002", "mynewpassword");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.diag_incomplete_content)).getText().toString()
                .contains(string(R.string.incomplete_name)));
        dialog.findViewById(R.id.showFill).performClick();
        Intent profile = started(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("editmode", false));

        // The shadow keeps the last dialog, so it is reset before a second launch; still null
        // afterwards means the prompt is not repeated within the week.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void feedbackStartsAnEmailAndAboutShowsTheTerms() throws Exception {
        signIn("OC1001", "olivaolive1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.feedback).performClick();
        // The feedback tap starts a chooser, so the email intent is read from its EXTRA_INTENT.
        Intent email = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(string(R.string.feedbackemail), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        main.findViewById(R.id.about).performClick();
        Fragment about = shown(main);
        assertTrue(about instanceof ShowAboutFragment);
        about.getView().findViewById(R.id.terms).performClick();
        assertEquals(WebViewActivity.class.getName(), started(main).getComponent().getClassName());
        // Opening the terms starts WebViewActivity and leaves the main screen running.
        assertFalse(main.isFinishing());
    }
}
