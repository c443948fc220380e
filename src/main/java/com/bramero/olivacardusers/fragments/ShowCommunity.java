/*
 * Shows the signed-in user's loyalty community, with its name, description, point total and
 * progress, followed by a list of its rewards from the server sorted by points. Data comes from
 * two Volley requests: getOneCommunity fetches the user's communities and keeps the one with the
 * most points, then setContent draws it and getCommunityRewards fetches, sorts and lists its
 * rewards. The chosen community is shared through DataService, so CommListActivity can change it
 * and onResume redraws from it. Tapping a reward whose merchant is in the local merchants table
 * opens a dialog that can lead to DetailActiviy for that merchant. A 401 from either request shows
 * a session-ended dialog whose button returns to sign-in through MainActivity.
 */
package com.bramero.olivacardusers.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.activities.CommListActivity;
import com.bramero.olivacardusers.activities.DetailActiviy;
import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.model.Community;
import com.bramero.olivacardusers.model.Merchant;
import com.bramero.olivacardusers.model.Reward;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Dialogs;
import com.bramero.olivacardusers.utils.Fonts;
import com.bramero.olivacardusers.utils.NetworkRequests;
import com.bramero.olivacardusers.utils.Utils;
import com.bramero.olivacardusers.utils.VolleyRequestQueue;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class ShowCommunity extends Fragment {

    private DataService dataService;
    private Dialogs dialogs;

    /**
     * The community being shown. It is replaced by the stored one in onCreateView and onResume,
     * and by the highest-point one in parseCommunitiesArray.
     */
    private Community currentCommunity;
    private UserInfo userInfo;
    private RuntimeExceptionDao<Community, Integer> communitiesDao;
    private RuntimeExceptionDao<Merchant, Integer> merchantsDao;
    private VolleyRequestQueue volleyRequestQueue;
    private ArrayList<Object> communitiesList;
    /**
     * Menu item used as a busy indicator while communities load. It is null until
     * onCreateOptionsMenu runs, so getOneCommunity and parseCommunitiesArray check it first.
     */
    private MenuItem refresh_logo;

    private CircularImageView mImageView;
    private TextView mPointsView;
    private ProgressBar mProgressView;
    private TextView mProgressTxt;
    private TextView mTitleView;
    private TextView mDescriptionTxt;
    private ScrollView mScrollView;
    private ListView lv;
    private TextView rewardsTxt;

    /**
     * Rewards of currentCommunity, sorted by required points. RewardsAdapter.getView indexes this
     * field directly, so it is always reassigned just before a new adapter is built over it.
     */
    private List<Reward> rewards;
    private Reward selectedReward;
    private Merchant selectedMerchant;

    /**
     * Copy of currentCommunity.points, set by setContent for the progress and points views.
     */
    private double points;
    private RewardsAdapter recAdapter;

    private Fonts fonts;
    private AlertDialog dialog;
    /**
     * True while no reward dialog is open. showHelpDialog opens one only while this is true, and
     * the dialog's two buttons set it back to true.
     */
    private boolean dialogDismissed;

    public ShowCommunity() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu run, so the list action and its refresh indicator appear.
        setHasOptionsMenu(true);
        dataService = DataService.getInstance(getActivity());
        communitiesList = new ArrayList<>();
        userInfo = dataService.getUserInfo();
        dialogs = Dialogs.getInstance(getActivity());
        communitiesDao = dataService.getCommunitiesDao();
        merchantsDao = dataService.getMerchantsDao();
        fonts = Fonts.getInstance(getActivity());
        volleyRequestQueue = VolleyRequestQueue.getInstance(getActivity()) ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Records an analytics event each time the view is created.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(getActivity(), getString(R.string.mixpanel_api));
        mixpanel.track("Fragment Community");
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.activity_detail_comm, container, false);
        // Reset for each new view so that a reward tap can open the dialog.
        dialogDismissed = true;
        mImageView = (CircularImageView)inflatedView.findViewById(R.id.detailImage);
        mPointsView = (TextView) inflatedView.findViewById(R.id.detailPoints);
        mScrollView = (ScrollView) inflatedView.findViewById(R.id.scroll);
        mScrollView.setSmoothScrollingEnabled(true);
        mProgressView = (ProgressBar) inflatedView.findViewById(R.id.detailProgress);
        mProgressTxt = (TextView) inflatedView.findViewById(R.id.detailProgressTxt);
        mTitleView = (TextView)inflatedView.findViewById(R.id.detailTitle);
        rewardsTxt = (TextView)inflatedView.findViewById(R.id.rewardsTitle);
        mDescriptionTxt = (TextView)inflatedView.findViewById(R.id.detailDescription);
        lv = (ListView)inflatedView.findViewById(R.id.rewardsList);
        mTitleView.setTypeface(fonts.getQuickSandBold());
        rewardsTxt.setTypeface(fonts.getQuickSandBold());
        currentCommunity = dataService.getCurrentCommunity();
        // A community stored from an earlier visit is drawn at once, before any network answer. If
        // there is none, or it has no id, nothing is drawn here.
        if(currentCommunity != null && currentCommunity.community_id != null) {
            setContent();
            // The list starts on the placeholder rewards until the answer to the request replaces
            // the adapter. setContent has already sent one rewards request, and this line sends a
            // second.
            rewards = new Reward().getEmptyList();
            getCommunityRewards();
            recAdapter = new RewardsAdapter(getActivity().getApplicationContext(), rewards);
            lv.setAdapter(recAdapter);
            addListeners();
            // Run after the adapter is set, since the list lives inside mScrollView.
            Utils.setListViewHeightBasedOnChildren(lv);
            mScrollView.smoothScrollTo(0,0);
        }
        // Always fetched, even with a stored community, so the highest-point community from the
        // server replaces the stored one.
        getOneCommunity();

        return inflatedView;
    }

    /**
     * set the community content from the currentCommunity
     */
    private void setContent() {
        // Drawing is skipped entirely when there is no community or it has no id.
        if (currentCommunity != null && currentCommunity.community_id != null) {
            mTitleView.setText(currentCommunity.name);
            points = currentCommunity.points;
            mProgressView.setMax(100);
            // Utils turns the raw points into a percentage, which is shown both on the bar (max
            // 100) and as the label text.
            mProgressView.setProgress(Utils.getpercentagePoints(points));
            mProgressTxt.setText(Utils.getpercentagePoints(points) + "%");
            mPointsView.setText("" + Utils.getintPoints(points));

            // The image is always the app's sign-in logo, not a picture of the community.
            mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.sign_in_logo));
            mDescriptionTxt.setText(currentCommunity.description);
            // Each call re-requests the rewards, so every redraw from onCreateView,
            // parseCommunitiesArray or onResume also refreshes the list.
            getCommunityRewards();
        }

    }

    /**
     * get for a given community the associated rewards from the network
     */
    private void getCommunityRewards() {
        // Needs currentCommunity and userInfo to be non-null, because the id and token are read
        // when the request is built.
        Request request = NetworkRequests.getCommunityRewards(currentCommunity.community_id, userInfo.client_id, userInfo.access_token,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // An answer for a screen the user has left is dropped.
                        if (!isAdded()) return;

                        rewards = dataService.getRewardsFromJsonArray(response);
                        // An empty answer is swapped for the placeholder list, so the list shows
                        // the no-rewards row instead of nothing.
                        if(rewards.isEmpty()){
                            rewards = new Reward().getEmptyList();
                        }
                        sortRewards();
                        // Stored after sorting, so readers of dataService see the same order as
                        // the list.
                        dataService.setRewards(rewards);
                        recAdapter = new RewardsAdapter(getActivity(), rewards);
                        lv.setAdapter(recAdapter);
                        // The click listener is bound again because a fresh adapter has just been
                        // set.
                        addListeners();
                        Utils.setListViewHeightBasedOnChildren(lv);
                        mScrollView.smoothScrollTo(0,0);    // scroll the view back to the top
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Only a 401 is handled. Any other failure, or an error without a network
                        // response, leaves the list as it was.
                        if(volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401 ){
                            Button okbutton = (Button) dialogs.showUnauthorizedDialog("DIALOG_SESSION_END").findViewById(
                                    R.id.persoDialogDismissButton);
                            okbutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((MainActivity)getActivity()).goToSignIn();
                                }
                            });
                        }
                    }
                });
        volleyRequestQueue.addToRequestQueue(request);
    }

    /**
     * sort the rewards by the minimum amount of points that are needed to acquire one
     */
    public void sortRewards() {
        // Sorts in place in ascending order. For example, rewards needing 50, null and 20 points
        // become null (counted as 0), 20, 50. Collections.sort is stable, so equal values keep the
        // server's order.
        Collections.sort(rewards, new Comparator<Reward>() {

            @Override
            public int compare(Reward lhs, Reward rhs) {
                return Integer.compare(requiredPoints(lhs), requiredPoints(rhs));
            }
        });

    }

    /**
     * The points a reward needs, as sorted and shown; a reward without a points value needs none.
     */
    private static int requiredPoints(Reward reward) {
        // A non-numeric string makes Integer.parseInt throw NumberFormatException.
        return reward.communityPoints == null ? 0 : Integer.parseInt(reward.communityPoints);
    }

    /**
     *  Get the programs of the user. The user has only one or no program from the server, suppose it's the program with the max points
     */
    protected void getOneCommunity() {
        // Swaps the menu item for a spinner, which parseCommunitiesArray clears after a successful
        // answer.
        if (refresh_logo !=null) {
            refresh_logo.setActionView(R.layout.actionbar_indeterminate_progress);
        }
        Request request = NetworkRequests.getCommunitiesList(userInfo.client_id, userInfo.access_token,
                new Response.Listener<JSONArray>(){
                    @Override
                    public void onResponse(JSONArray response) {
                        parseCommunitiesArray(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if(volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401 ){
                            Button okbutton = (Button) dialogs.showUnauthorizedDialog("DIALOG_SESSION_END").findViewById(
                                    R.id.persoDialogDismissButton);
                            okbutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((MainActivity)getActivity()).goToSignIn();
                                }
                            });
                        }
                    }
                });
        volleyRequestQueue.addToRequestQueue(request);
    }


    /**
     * retrieves the community with the max points for the user
     *
     * @param communitiesArray
     */
    private void parseCommunitiesArray(JSONArray communitiesArray){
        // An answer for a screen the user has left is dropped.
        if (!isAdded()) return;
        // max starts at 0 and the test is strict, so only communities with more than 0 points can
        // be chosen, and on a tie the earlier one wins. For example, points 10, 25, 25 select the
        // first 25.
        double max = 0;
        for(int i=0;i<communitiesArray.length();i++){
            JSONObject communityObject;
            try {
                communityObject = communitiesArray.getJSONObject(i);
                Community comm = new Community().parseCommunity(communityObject);
                if(comm.points > max){
                    currentCommunity = comm;
                    max = comm.points;
                }
            } catch (JSONException e) {
                // A malformed element is logged and skipped, and the remaining elements are still
                // checked.
                e.printStackTrace();
            }
        }
        // An empty array, or one with no positive-point community, gives the empty community
        // filled with the no-community texts.
        if(max == 0){
            currentCommunity = Community.getEmptyCommunity();
            currentCommunity.name = getString(R.string.nocomm);
            currentCommunity.description = getString(R.string.nocommdesc);
        }
        // Stored so that onResume and other screens see the same choice.
        dataService.setCurrentCommunity(currentCommunity);

        // Draws the chosen community, which also requests its rewards.
        setContent();
        if (refresh_logo !=null) {
            refresh_logo.setActionView(null);
        }
    }

    /**
     * Show a info pop-up dialog when an item of the list view is clicked (merchant name and info text)
     *
     *
     */
    private void showHelpDialog() {
        // Builds HTML with the reward description and merchant name in bold, which Html.fromHtml
        // renders below. Both values are inserted as they are.
        String popuptext = getResources().getString(R.string.reward_pop_1) +" <strong>" +selectedReward.description +"</strong> "
                + getResources().getString(R.string.reward_pop_2) + " <strong>" +selectedMerchant.name + "</strong> <br/><br/>"
                +  getResources().getString(R.string.reward_pop_3);
        // Keeps repeated taps from stacking several dialogs.
        if (dialogDismissed){
            dialog = Dialogs.getInstance(getActivity())
                    .createRewardsDialog();
            dialog.show();

            // Listeners and fonts are set after show(), because the dialog's views can only be
            // found with findViewById once it has been shown.
            addDialogListeners();
            TextView dialog_text = (TextView) dialog.findViewById(R.id.dialog_rewards_content);
            dialog_text.setTypeface(fonts.getOpenSans());
            TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_rewards_title);
            dialog_title.setTypeface(fonts.getPtSans());
            dialog_text.setText(Html.fromHtml(popuptext));
            dialogDismissed = false;
        }
    }

    /**
     * adds listener to the dialog
     */
    private void addDialogListeners() {
        LinearLayout cancelbtn = (LinearLayout)dialog.findViewById(R.id.cancelInfo);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog and re-arms the guard.
                dialog.dismiss();
                dialogDismissed = true;

            }
        });
        LinearLayout showbtn = (LinearLayout)dialog.findViewById(R.id.showInfo);
        showbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialogDismissed = true;
                // The merchant is stored in dataService before DetailActiviy starts.
                dataService.setCurrentMerchant(selectedMerchant);
                Intent intent = new Intent(getActivity(), DetailActiviy.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        // Redraws on return from the community stored in dataService, which CommListActivity sets
        // when a community is chosen there. This also re-requests the rewards through setContent.
        currentCommunity = dataService.getCurrentCommunity();
        setContent();
        super.onResume();
    }

    private void addListeners(){
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The item is taken from the adapter at click time, so it is the sorted reward
                // shown in that row.
                selectedReward = (Reward)adapterView.getAdapter().getItem(i);
                selectedMerchant = retrieveMerchantAssociatedToReward(selectedReward);
                // Nothing happens when no merchant matches the reward's merchantId.
                if(selectedMerchant != null){
                    showHelpDialog();
                }
            }
        });

    }

    /**
     * given a <code>Reward</code> retrieve the <code>Merchant</code> that is associated to it
     *
     * @param selectedReward
     * @return the <code>Merchant</code> that is associated to <code>selectedReward</code>
     */
    private Merchant retrieveMerchantAssociatedToReward(Reward selectedReward){
        // Scans every stored merchant and returns the first whose merchant_id equals the reward's
        // merchantId. It returns null when the DAO is missing or no merchant matches.
        if(merchantsDao != null){
            List<Merchant> merchants = merchantsDao.queryForAll();
            for(Merchant merchant: merchants){
                if(merchant.merchant_id.equals(selectedReward.merchantId))
                    return merchant;
            }
        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by the activity or an earlier call before this screen's menu is
        // inflated.
        menu.clear();
        inflater.inflate( R.menu.menu_comm, menu);
        refresh_logo = menu.findItem(R.id.action_list);
        // Starts another communities fetch now that refresh_logo exists to show progress.
        getOneCommunity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_list:
                // Opens the community list. A choice made there reaches this screen through
                // dataService in onResume.
                Intent intent = new Intent(getActivity(), CommListActivity.class);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the rows of the rewards list. Resource id 0 is passed because getView inflates
     * item_reward itself.
     */
    private class RewardsAdapter extends ArrayAdapter<Reward> {

        public RewardsAdapter(Context context, List<Reward> data) {
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused when one is given, but a new holder is still built each
            // time, looking up the row's views again.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.item_reward, parent, false);
            }
            RewardsViewHolder viewHolder = new RewardsViewHolder(view);
            double community_points = currentCommunity.points;
            int current_present_points = requiredPoints(rewards.get(position));
            // A reward is marked selectable and shows its check when the community has at least
            // the reward's points. For example, 120 points against 100 shows the check, while
            // against 150 it is hidden but keeps its space, because INVISIBLE is used.
            if (community_points >= current_present_points){
                rewards.get(position).selectable = true;
                viewHolder.rCheck.setVisibility(View.VISIBLE);
            } else {
                rewards.get(position).selectable = false;
                viewHolder.rCheck.setVisibility(View.INVISIBLE);

            }
            viewHolder.rPoints.setTypeface(fonts.getOpenSans());
            viewHolder.rPoints.setText("" + current_present_points);
            viewHolder.rOffer.setTypeface(fonts.getOpenSans());
            viewHolder.rOffer.setText(rewards.get(position).description);
            // The placeholder entry shows the no_rewards text and a blank points cell.
            if (rewards.get(position).description.equals(Reward.NO_REWARDS)) {
                viewHolder.rOffer.setText(getResources().getText(R.string.no_rewards));
                viewHolder.rPoints.setText(" ");
            }
            return view;
        }

    }

    // our viewHolder caches the items from the xml layout
    public static class RewardsViewHolder extends RecyclerView.ViewHolder {

        protected TextView rPoints;
        protected TextView rOffer;
        protected LinearLayout rRewardLayout;
        protected LinearLayout rSeparator;
        protected ImageView rCheck;

        public RewardsViewHolder(View v) {
            super(v);
            rPoints = (TextView) v.findViewById(R.id.reward_points);
            rOffer = (TextView) v.findViewById(R.id.reward_description);
            rRewardLayout = (LinearLayout) v.findViewById(R.id.reward_layout);
            rCheck = (ImageView) v.findViewById(R.id.reward_check);
        }
    }
}
