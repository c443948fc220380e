/*
 * Drives the community screens with Robolectric against the stub API server the tests sign in to.
 * Each test opens MainActivity on drawer row 3 and waits for its background loads. It then checks
 * views, adapter items, the ORMLite communities table and the intents that taps start. The list
 * test seeds local rows before CommListActivity refreshes them, and the reward test edits the
 * server's data by reflection first.
 */
package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramero.olivacardusers.activities.CommListActivity;
import com.bramero.olivacardusers.activities.DetailActiviy;
import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.fragments.ShowCommunity;
import com.bramero.olivacardusers.model.Community;
import com.bramero.olivacardusers.model.Reward;
import com.bramero.olivacardusers.utils.DataService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

public class CommunityTest extends AppTestCase {

    @Test
    public void drawerRowShowsTheCommunityWithMostPointsAndItsRewards() throws Exception {
        // The user's merchants are stored before the screen opens; the info tap below ends with m5
        // as the current merchant.
        storeMerchants(signIn("OC1001", "olivaolive1"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragmentNumber", 3)).setup().get();
        ShowCommunity community = (ShowCommunity) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView rewards = main.findViewById(R.id.rewardsList);
        // Rewards load in the background, so the adapter may still be null after setup; two
        // rewards mark the load as done.
        waitFor(() -> rewards.getAdapter() != null && rewards.getAdapter().getCount() == 2);
        assertEquals("Sant Cugat Comerç", ((TextView) main.findViewById(R.id.detailTitle)).getText().toString());
        // Whole points go to the text and hundredths to the bar: the list test shows this
        // community as 3 while c1 holds the server's 3.45.
        assertEquals("3", ((TextView) main.findViewById(R.id.detailPoints)).getText().toString());
        assertEquals(45, ((ProgressBar) main.findViewById(R.id.detailProgress)).getProgress());
        // Rows are built before selectable is read, so each flag is checked after getView has run
        // for its position.
        rewards.getAdapter().getView(1, null, rewards);
        rewards.getAdapter().getView(0, null, rewards);
        assertTrue(((Reward) rewards.getAdapter().getItem(0)).selectable);
        assertFalse(((Reward) rewards.getAdapter().getItem(1)).selectable);

        // Tapping the first, selectable reward opens an AlertDialog whose info button starts the
        // merchant detail.
        rewards.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.showInfo).performClick();
        assertEquals(DetailActiviy.class.getName(), started(main).getComponent().getClassName());
        assertEquals("m5", DataService.getCurrentMerchant().merchant_id);

        community.onOptionsItemSelected(new RoboMenuItem(R.id.action_list));
        assertEquals(CommListActivity.class.getName(), started(main).getComponent().getClassName());
    }

    private static Community community(String id, double points) {
        Community community = new Community();
        community.community_id = id;
        community.name = id;
        community.points = points;
        return community;
    }

    @Test
    public void listKeepsTheServersCommunitiesWithPointsAndTheChosenOneShowsOnReturn() throws Exception {
        signIn("OC1001", "olivaolive1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragmentNumber", 3)).setup();
        waitFor(() -> DataService.getCurrentCommunity() != null);
        RuntimeExceptionDao<Community, Integer> communities = dataService().getCommunitiesDao();
        communities.create(community("c1", 1));
        // gone is not among the server's communities, so the refresh must delete it, while c1's 1
        // point should become the server's 3.45.
        communities.create(community("gone", 2));
        // stored with no points: the server's answer updates it and adds no second row
        communities.create(community("c3", 0));
        CommListActivity list = Robolectric.buildActivity(CommListActivity.class).setup().get();
        // Three rows with no gone mark the refresh as finished: c1 updated and c2 added.
        waitFor(() -> communities.countOf() == 3 && communities.queryForEq("community_id", "gone").isEmpty());
        Map<String, Double> stored = new HashMap<>();
        for (Community community : communities.queryForAll()) {
            stored.put(community.community_id, community.points);
        }
        assertEquals(Map.of("c1", 3.45, "c2", 1.2, "c3", 0.0), stored);
        RecyclerView shown = list.findViewById(R.id.cardList);
        idle();
        // c3 stays stored with 0 points but is not shown, so the list holds c1 and c2.
        assertEquals(2, shown.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = shown.findViewHolderForAdapterPosition(0);
        assertEquals("Sant Cugat Comerç", ((TextView) first.itemView.findViewById(R.id.commTitle)).getText().toString());
        assertEquals("3", ((TextView) first.itemView.findViewById(R.id.commPoints)).getText().toString());
        // Tapping the second row picks c2 and finishes the list; cycling main from pause to resume
        // redraws its drawer row for c2, whose 1.2 points show as 1.
        shown.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("c2", DataService.getCurrentCommunity().community_id);
        assertTrue(list.isFinishing());
        main.pause().stop().restart().start().resume();
        assertEquals("Rubí Botigues", ((TextView) main.get().findViewById(R.id.detailTitle)).getText().toString());
        assertEquals("1", ((TextView) main.get().findViewById(R.id.detailPoints)).getText().toString());
    }

    @Test
    public void rewardWithoutPointsCountsAsNoneAndComesFirst() throws Exception {
        // The stub server's data field is private, so reflection reaches the Gson object it
        // answers from; the edit comes before sign-in and any reward request.
        Field data = ApiServer.class.getDeclaredField("data");
        data.setAccessible(true);
        // the community feast's dinner, 5 points, comes with no points value
        ((JsonObject) data.get(server)).getAsJsonArray("rewards").get(8).getAsJsonObject().remove("communityPoints");
        signIn("OC1001", "olivaolive1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragmentNumber", 3)).setup().get();
        ListView rewards = main.findViewById(R.id.rewardsList);
        waitFor(() -> rewards.getAdapter() != null && rewards.getAdapter().getCount() == 2);
        // Counted as no points, this reward sorts ahead of the other one.
        assertEquals("A dinner at the community feast", ((Reward) rewards.getAdapter().getItem(0)).description);
    }

    @Test
    public void answersAfterLeavingTheScreenAreDropped() throws Exception {
        signIn("OC1001", "olivaolive1");
        // The base class helper opens drawer row 3 and leaves before the answers arrive; nothing
        // more is checked here.
        openDrawerRowAndLeaveAtOnce(3);
    }
}
