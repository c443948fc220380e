/*
 * Covers the subscribed merchants list, the rewards list with its help dialog and map travel, and
 * the merchant detail, all against the stub server after sign-in. Some tests parse rewards or a
 * merchant straight from the server's JSON into DataService before the screen starts, so what the
 * screen shows can be checked without its own load. Others open MainActivity on drawer row 2 and
 * wait for its background loads.
 */
package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramero.olivacardusers.activities.DetailActiviy;
import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.activities.RewardsListActivity;
import com.bramero.olivacardusers.activities.SignInActivity;
import com.bramero.olivacardusers.model.BestOffer;
import com.bramero.olivacardusers.model.Reward;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;
import com.github.lzyzsd.circleprogress.ArcProgress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MerchantsTest extends AppTestCase {

    @Test
    public void listShowsSubscribedMerchantsAndTheRewardsCount() throws Exception {
        signIn("OC1001", "olivaolive1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragmentNumber", 2)).setup().get();
        RecyclerView merchants = main.findViewById(R.id.cardList);
        // The list is ready once the adapter has the three subscribed merchants and DataService
        // holds four rewards, the count the offer card reports.
        waitFor(() -> merchants.getAdapter().getItemCount() == 3 && DataService.getMyRewards().size() == 4);
        idle();
        assertEquals("4 " + string(R.string.rewards_available), ((TextView) main.findViewById(R.id.offerTitle)).getText().toString());
        main.findViewById(R.id.cardOffer).performClick();
        assertEquals(RewardsListActivity.class.getName(), started(main).getComponent().getClassName());

        RecyclerView.ViewHolder first = merchants.findViewHolderForAdapterPosition(0);
        assertEquals("Forn de la Plaça", ((TextView) first.itemView.findViewById(R.id.rewTitle)).getText().toString());
        assertEquals("120", ((TextView) first.itemView.findViewById(R.id.rewPoints)).getText().toString());
        first.itemView.performClick();
        assertEquals(DetailActiviy.class.getName(), started(main).getComponent().getClassName());
        assertEquals("m1", DataService.getCurrentMerchant().merchant_id);
    }

    @Test
    public void rewardDialogTravelsToTheMerchantOnTheMap() throws Exception {
        UserInfo user = signIn("OC1001", "olivaolive1");
        // Rewards are parsed from the server's JSON into DataService's list, so
        // RewardsListActivity shows them without loading them itself.
        JSONArray rewards = new JSONArray(get("rewards", user));
        for (int i = 0; i < rewards.length(); i++) {
            DataService.getMyRewards().add(DataService.getInstance().parseMyReward(rewards.getJSONObject(i)));
        }
        // Copying through toString leaves the parsed first reward untouched when merchantId is
        // removed; the copy is added last, at position 4 after the server's four.
        JSONObject noMerchant = new JSONObject(rewards.getJSONObject(0).toString());
        noMerchant.remove("merchantId");
        DataService.getMyRewards().add(DataService.getInstance().parseMyReward(noMerchant));
        RewardsListActivity list = Robolectric.buildActivity(RewardsListActivity.class).setup().get();
        RecyclerView cards = list.findViewById(R.id.cardList);
        idle();
        // a row recycled for the reward with no merchant keeps neither the merchant nor its tap
        RecyclerView.ViewHolder row = cards.findViewHolderForAdapterPosition(3);
        // Position 3's holder is bound to position 4's data, so any merchant left from its first
        // binding would still show here.
        cards.getAdapter().bindViewHolder(row, 4);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.offLoc)).getText().toString());
        row.itemView.findViewById(R.id.cardOffer).performClick();
        idle();
        assertNull(list.getFragmentManager().findFragmentByTag("help"));
        // Binding it back to position 3 restores the last server reward, whose tap opens the help
        // dialog with a full arc.
        cards.getAdapter().bindViewHolder(row, 3);
        BestOffer last = DataService.getMyRewards().get(3);
        cards.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.cardOffer).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) list.getFragmentManager().findFragmentByTag("help");
        assertEquals(100, ((ArcProgress) dialog.getDialog().findViewById(R.id.helpProgress)).getProgress());
        // Travel starts MainActivity on the map row centred on that reward's merchant and closes
        // the list.
        dialog.getDialog().findViewById(R.id.travel).performClick();
        Intent map = started(list);
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(1, map.getIntExtra("fragmentNumber", 0));
        assertEquals(last.merchantId, map.getStringExtra("centerMerchant"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void rewardsAnsweredAfterLeavingTheListAreKept() throws Exception {
        signIn("OC1001", "olivaolive1");
        // Unlike the community row, rewards answered after leaving the merchants row still reach
        // DataService.
        openDrawerRowAndLeaveAtOnce(2);
        assertEquals(4, DataService.getMyRewards().size());
    }

    /**
     * Fetches one merchant's JSON from the stub server and makes it current; the activity is built
     * only after that, so it starts with this merchant.
     */
    private DetailActiviy openDetail(UserInfo user, String merchantId) throws Exception {
        DataService.setCurrentMerchant(dataService().parseMerchant(new JSONObject(get("merchants/" + merchantId, user))));
        return Robolectric.buildActivity(DetailActiviy.class).setup().get();
    }

    @Test
    public void detailShowsRewardsByPointsAndItsActions() throws Exception {
        DetailActiviy detail = openDetail(signIn("OC1001", "olivaolive1"), "m1");
        assertEquals("Forn de la Plaça", ((TextView) detail.findViewById(R.id.detailTitle)).getText().toString());
        assertEquals("120 " + string(R.string.points), ((TextView) detail.findViewById(R.id.detailPoints)).getText().toString());
        ListView rewards = detail.findViewById(R.id.rewardsList);
        waitFor(() -> rewards.getAdapter().getCount() == 3);
        // With 120 points, the rewards at 50 and 100 are reachable and the one at 200 is not; each
        // row is built with getView before its flag is read.
        int[] points = {50, 100, 200};
        boolean[] reachable = {true, true, false};
        for (int i = 0; i < 3; i++) {
            rewards.getAdapter().getView(i, null, rewards);
            Reward reward = (Reward) rewards.getAdapter().getItem(i);
            assertEquals(points[i], Integer.parseInt(reward.merchantPoints));
            assertEquals(reachable[i], reward.selectable);
        }
        // Tapping the 50-point reward opens the help dialog saying there are enough points; its OK
        // button removes the dialog fragment.
        rewards.performItemClick(null, 0, 0);
        idle();
        DialogFragment help = (DialogFragment) detail.getFragmentManager().findFragmentByTag("help");
        assertEquals(string(R.string.enough_points), ((TextView) help.getDialog().findViewById(R.id.helpText)).getText().toString());
        help.getDialog().findViewById(R.id.helperok).performClick();
        idle();
        assertFalse(help.isAdded());

        detail.findViewById(R.id.detailEmailLayout).performClick();
        // The email tap starts a chooser whose EXTRA_INTENT holds the merchant's address.
        Intent email = started(detail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("forn@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Telephony is switched on before the phone tap, which then starts an intent with a tel:
        // URI.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        detail.findViewById(R.id.detailPhoneLayout).performClick();
        assertEquals("tel:+34930000001", started(detail).getDataString());
        detail.findViewById(R.id.detailAddressLayout).performClick();
        // The address tap opens the map row centred on this merchant.
        Intent map = started(detail);
        assertEquals(1, map.getIntExtra("fragmentNumber", 0));
        assertEquals("m1", map.getStringExtra("centerMerchant"));
    }

    @Test
    public void communityMerchantDetailCountsCommunityPoints() throws Exception {
        DetailActiviy detail = openDetail(signIn("OC1001", "olivaolive1"), "m5");
        // m5 belongs to a community, so the detail shows community points, 3 and 45 as on the
        // community drawer row.
        assertEquals("3", ((TextView) detail.findViewById(R.id.detailPoints)).getText().toString());
        assertEquals(45, ((ProgressBar) detail.findViewById(R.id.detailProgress)).getProgress());
        ListView rewards = detail.findViewById(R.id.rewardsList);
        waitFor(() -> rewards.getAdapter().getCount() == 2);
        rewards.getAdapter().getView(0, null, rewards);
        rewards.performItemClick(null, 0, 0);
        idle();
        DialogFragment help = (DialogFragment) detail.getFragmentManager().findFragmentByTag("help");
        assertEquals(string(R.string.enough_points), ((TextView) help.getDialog().findViewById(R.id.helpText)).getText().toString());
        // 3 whole points against the 2 the reward needs: a full arc
        assertEquals(2, ((ArcProgress) help.getDialog().findViewById(R.id.helpProgress)).getProgress());
    }

    @Test
    public void detailOfAnEndedSessionAsksToSignIn() throws Exception {
        UserInfo user = signIn("OC1001", "olivaolive1");
        DataService.setCurrentMerchant(dataService().parseMerchant(new JSONObject(get("merchants/m2", user))));
        // Restarting the stub server ends the signed-in session, so the detail's load ends in the
        // session-end dialog.
        restartServer();
        DetailActiviy detail = Robolectric.buildActivity(DetailActiviy.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(string(R.string.session_end_title),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title)).getText().toString());
        // Dismissing that dialog leads to SignInActivity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.persoDialogDismissButton).performClick();
        assertEquals(SignInActivity.class.getName(), started(detail).getComponent().getClassName());
    }
}
