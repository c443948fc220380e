/*
 * Robolectric tests of the main screen's offers list after card OC1001 signs in. Each test builds
 * MainActivity and waits for the list's row count before touching it. The first test stores
 * merchants, clicks an offer and checks that DetailActiviy starts with the matching current
 * merchant. The second test has no merchants stored: it clicks the last row after the server
 * restarts, which is answered 401, and checks that the label changes, a dialog shows and
 * dismissing it starts SignInActivity.
 */
package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bramero.olivacardusers.activities.DetailActiviy;
import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.activities.SignInActivity;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.ImageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class QRScreenTest extends AppTestCase {

    @Test
    public void showsTheCardsQRAndTheOffersOfKnownMerchants() throws Exception {
        UserInfo user = signIn("OC1001", "olivaolive1");
        storeMerchants(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView offers = main.findViewById(R.id.offersList);
        // header, the three offers of stored merchants, button
        waitFor(() -> offers.getAdapter().getItemCount() == 5);
        ImageUtils images = ImageUtils.getInstance(RuntimeEnvironment.getApplication());
        // The offer is only inspected after ImageUtils can load the QR image keyed "OC1001-a" and
        // idle() has run, so the list has settled by then.
        waitFor(() -> images.loadQRImage("OC1001-a") != null);

        idle();
        // Position 1 is the first offer, because the header takes position 0.
        RecyclerView.ViewHolder offer = offers.findViewHolderForAdapterPosition(1);
        String title = ((TextView) offer.itemView.findViewById(R.id.offerTitle)).getText().toString();
        offer.itemView.performClick();
        assertEquals(DetailActiviy.class.getName(), started(main).getComponent().getClassName());
        assertNotNull(DataService.getCurrentMerchant().merchant_id);
        // The test reads the clicked offer's title and maps it through offerMerchant rather than
        // assuming which offer comes first, so the list's order does not matter here.
        assertEquals(DataService.getCurrentMerchant().merchant_id, offerMerchant(title));
    }

    /**
     * Maps a title to its merchant by prefix: "Two croissants…" gives m1, "Double points…" gives
     * m2, and any other title falls through to m6.
     */
    private static String offerMerchant(String description) {
        return description.startsWith("Two croissants") ? "m1" : description.startsWith("Double points") ? "m2" : "m6";
    }

    @Test
    public void lastButtonStepsThroughItsLabelsAndRefreshesAndEndedSessionAsksToSignIn() throws Exception {
        signIn("OC1001", "olivaolive1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView offers = main.findViewById(R.id.offersList);
        // no merchant is stored yet: header, the "no offers" card, button
        waitFor(() -> offers.getAdapter().getItemCount() == 3 && offers.findViewHolderForAdapterPosition(2) != null);
        // Position 2 is the button row, the last of the three rows.
        TextView label = offers.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.showMoreText);
        assertEquals(string(R.string.refresh), label.getText().toString());
        // a new server forgot the sign-in: the refresh is answered 401
        restartServer();
        offers.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The label is asserted right after the click with no wait, so the switch to the second
        // entry of R.array.showMore must happen synchronously inside the click.
        assertEquals(main.getResources().getStringArray(R.array.showMore)[1], label.getText().toString());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.persoDialogDismissButton).performClick();
        assertEquals(SignInActivity.class.getName(), started(main).getComponent().getClassName());
    }
}
