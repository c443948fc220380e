/*
 * Shows the user's subscribed merchants as a vertical card list and a summary card counting their
 * rewards, and refreshes both from the network. When the host activity is created, it reads the
 * cached merchants and rewards from DataService and builds the adapter on the same merchant list
 * object. It then sends one merchants request and one rewards request unless a merchants response
 * has already arrived. Each success handler refills its shared list, stores it back in DataService
 * and updates the views. The action-bar spinner is cleared once both finished flags are true, or
 * at once on any error. Tapping a card passes its Merchant to the host through
 * OnListMerchantItemSelected.
 */
package com.bramero.olivacardusers.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.activities.RewardsListActivity;
import com.bramero.olivacardusers.model.BestOffer;
import com.bramero.olivacardusers.model.CustomTypefaceSpan;
import com.bramero.olivacardusers.model.Merchant;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.Constants;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Dialogs;
import com.bramero.olivacardusers.utils.Fonts;
import com.bramero.olivacardusers.utils.NetworkRequests;
import com.bramero.olivacardusers.utils.Utils;
import com.bramero.olivacardusers.utils.VolleyRequestQueue;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities that contain this fragment must implement the
 * {@link ShowListMerchantsFragment.OnListMerchantItemSelected} interface
 * to handle interaction events.
 */
public class ShowListMerchantsFragment extends Fragment {

    /**
     * Host activity as set in onAttach and cleared in onDetach; card taps only reach it while it
     * is non-null.
     */
    private OnListMerchantItemSelected mListener;
    private LinearLayoutManager llm;
    private CardsAdapter recAdapter;
    private Activity mActivity;
    DataService dataService;
    private Dialogs dialogs;
    private Fonts fonts;
    private VolleyRequestQueue volleyRequestQueue;
    private TextView rewardsTitle;
    private TextView rewardsSubTitle;
    private ImageView rewardsImage;
    private TextView rewardsIcon;
    private CardView cardOffer;
    /**
     * Rewards list shared with DataService; the count shown on the summary card is its size.
     */
    List<BestOffer> myrewards;
    /**
     * The same list object the adapter holds, so clearing and refilling it here and then calling
     * notifyDataSetChanged redraws the cards without a new adapter.
     */
    List<Merchant> subscribedmerchList;
    RecyclerView recList;
    UserInfo userInfo;
    /**
     * Menu item that holds the progress spinner as its action view; it is null until
     * onCreateOptionsMenu has run, and every use checks for that.
     */
    private MenuItem blank_logo;

    private RuntimeExceptionDao<Merchant, Integer> merchantsDao;
    /**
     * True from onCreate until the first merchants response is parsed, so later onActivityCreated
     * calls on the same instance skip the automatic refresh.
     */
    private boolean refresh;
    /**
     * Set by the merchants handler, and by the error handler together with the rewards flag; the
     * spinner is removed only when both flags are true.
     */
    private boolean merchants_refresh_finished;
    private boolean rewards_refresh_finished;
    public ImageView detailImage;
    public TextView detailTitle;
    public TextView detailPoints;

    /**
     * Fetches the shared helper instances once per fragment instance and turns on the options menu
     * so this fragment can replace its items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mActivity = getActivity();
        refresh = true;

        dataService = DataService.getInstance(mActivity);
        dialogs = Dialogs.getInstance(mActivity);
        merchantsDao = dataService.getMerchantsDao();

        fonts = Fonts.getInstance(mActivity);

        volleyRequestQueue = VolleyRequestQueue.getInstance(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_show_list_merchants, container, false);
        // Cleared each time the view is rebuilt, so it refers to no card until the next card tap.
        detailTitle = null;
        rewardsTitle = (TextView) v.findViewById(R.id.offerTitle);
        rewardsSubTitle = (TextView) v.findViewById(R.id.offLoc);
        rewardsImage = (ImageView) v.findViewById(R.id.item_logo);
        rewardsIcon = (TextView) v.findViewById(R.id.offLocIcon);
        cardOffer = (CardView) v.findViewById(R.id.cardOffer);
        recList = (RecyclerView) v.findViewById(R.id.cardList);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        llm = new LinearLayoutManager(mActivity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        // Lets the RecyclerView skip remeasuring itself when the adapter's contents change.
        recList.setHasFixedSize(true);

        recList.setLayoutManager(llm);

        rewardsTitle.setTypeface(fonts.getPtSans());
        rewardsSubTitle.setTypeface(fonts.getOpenSans());
        rewardsImage.setImageResource(R.drawable.rewards_green);
        rewardsIcon.setTypeface(fonts.getFontAwesome());

    }

    /**
     * Runs after the views exist, so it can fill them from the cached lists before any network
     * reply arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(mActivity, getString(R.string.mixpanel_api));
        mixpanel.track("Fragment MyMerchants");
        SpannableString s = new SpannableString(mActivity.getString(R.string.rewardsOptions));
        s.setSpan(new CustomTypefaceSpan(fonts.getQuickSand() ), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mActivity.setTitle(s);

        subscribedmerchList = DataService.getSubscribedMerchants();
        myrewards = DataService.getMyRewards();
        userInfo = dataService.getUserInfo();
        merchants_refresh_finished = false;
        rewards_refresh_finished = false;
        // For example, with 3 cached rewards the title reads "3 " followed by the
        // rewards_available text; with none, both lines show the empty-state strings.
        if(myrewards.size() > 0) {
            rewardsTitle.setText(myrewards.size() + " " + getString(R.string.rewards_available));
            rewardsSubTitle.setText(getString(R.string.click_here));
        }
        else{
            rewardsTitle.setText(getString(R.string.no_myrewards));
            rewardsSubTitle.setText(getString(R.string.zero_rewards));
        }
        cardOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The size is checked at tap time, so the rewards screen opens only if the list is
                // non-empty at that moment, including after a refresh.
                if(myrewards.size() > 0){
                    Intent intent = new Intent(mActivity, RewardsListActivity.class);
                    startActivity(intent);
                }
            }
        });
        recAdapter = new CardsAdapter(subscribedmerchList);
        recList.setAdapter(recAdapter);
        if(refresh) refreshMerchantsAndRewards();
    }

    /**
     * Each call returns a new listener that forwards the parsed JSON array to parseMerchantsArray.
     */
    private Response.Listener<JSONArray> getMerchantsSuccesHandler(){
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                parseMerchantsArray(response);
            }
        };
    }

    private Response.Listener<JSONArray> getRewardsSuccesHandler(){
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                parseRewardsArray(response);
            }
        };
    }

    /**
     * Every error, from either request, marks both refreshes finished and removes the spinner,
     * even if the other request is still pending. Only a 401 response brings up the session-ended
     * dialog; other failures leave the current lists on screen.
     */
    private Response.ErrorListener getErrorHandler(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                merchants_refresh_finished = true;
                rewards_refresh_finished = true;
                if(blank_logo!=null) blank_logo.setActionView(null);
                if(error.networkResponse!=null){
                    if(error.networkResponse.statusCode==401){
                        Button okbutton = (Button) dialogs.showUnauthorizedDialog("DIALOG_SESSION_END")
                                .findViewById(R.id.persoDialogDismissButton);
                        okbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((MainActivity) mActivity).goToSignIn();
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Rebuilds the rewards list in place. An entry that throws JSONException is logged and
     * skipped, so 5 entries with one bad one give 4 rewards and a title starting with "4 ".
     */
    private void parseRewardsArray(JSONArray rewardsArray){
        myrewards.clear();
        for(int i = 0 ; i< rewardsArray.length(); i++){
            try {
                JSONObject rewardObject = rewardsArray.getJSONObject(i);
                BestOffer boff = dataService.parseMyReward(rewardObject);
                myrewards.add(boff);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DataService.setMyRewards(myrewards);
        if(myrewards.size() > 0) {
            // Uses mActivity.getString rather than the fragment's getString, since this runs in an
            // asynchronous network callback.
            rewardsTitle.setText(myrewards.size() + " " + mActivity.getString(R.string.rewards_available));
            rewardsSubTitle.setText(mActivity.getString(R.string.click_here));
        }
        else{
            rewardsTitle.setText(mActivity.getString(R.string.no_myrewards));
            rewardsSubTitle.setText(mActivity.getString(R.string.zero_rewards));
        }
        rewards_refresh_finished = true;
        if((blank_logo!=null) &&
                merchants_refresh_finished &&
                rewards_refresh_finished)  blank_logo.setActionView(null);
    }

    /**
     * Rebuilds the merchant list in place; an entry that throws JSONException or SQLException
     * while parsing is logged and left out, and the rest are still added.
     */
    private void parseMerchantsArray(JSONArray merchantsArray){
        dataService.getAllAddresses();
        subscribedmerchList.clear();
        for(int i = 0 ; i< merchantsArray.length(); i++){
            try {
                JSONObject merchantObject = merchantsArray.getJSONObject(i);
                Merchant merchant = dataService.parseMerchant(merchantObject);
                subscribedmerchList.add(merchant);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        DataService.setSubscribedMerchants(subscribedmerchList);
        // After the first successful merchants response, returning to this fragment shows the
        // cached list without refetching.
        refresh = false;

        merchants_refresh_finished = true;
        if((blank_logo!=null) &&
                merchants_refresh_finished &&
                rewards_refresh_finished)  blank_logo.setActionView(null);
        // Works only because the adapter holds this same list object.
        recAdapter.notifyDataSetChanged();
    }

    /**
     * Needs userInfo, which onActivityCreated sets, so it must not run before that. Both requests
     * carry the client id and access token and are queued together, so their responses can arrive
     * in either order.
     */
    private void refreshMerchantsAndRewards(){
        // If the menu has not been created yet, no spinner is shown for this refresh.
        if(blank_logo!=null) blank_logo.setActionView(R.layout.actionbar_indeterminate_progress);
        // Every refresh waits for both new responses before the spinner goes.
        merchants_refresh_finished = false;
        rewards_refresh_finished = false;
        Request GetSubscribedMerchantsRequest = NetworkRequests.getSubscribedMerchants(
                userInfo.client_id,
                userInfo.access_token,
                getMerchantsSuccesHandler(),
                getErrorHandler());
        Request GetMyRewardsRequest = NetworkRequests.getMyRewards(
                userInfo.client_id,
                userInfo.access_token,
                getRewardsSuccesHandler(),
                getErrorHandler());
        volleyRequestQueue.addToRequestQueue(GetSubscribedMerchantsRequest);
        volleyRequestQueue.addToRequestQueue(GetMyRewardsRequest);
    }

    /**
     * Ignores the tap if no host is attached, such as after onDetach.
     */
    public void onButtonPressed(Merchant merch) {
        if (mListener != null) {
            mListener.OnItemSelected(merch);
        }
    }

    /**
     * Fails fast with a descriptive ClassCastException when the host does not implement the
     * selection interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnListMerchantItemSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListMerchantItemSelected");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by other menu owners before inflating this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_clear_transparent, menu);
        blank_logo = menu.findItem(R.id.action_blank);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // A manual refresh runs even after the first load, since it does not check the refresh
            // flag.
            case R.id.action_refresh:
                refreshMerchantsAndRewards();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public interface OnListMerchantItemSelected {
        void OnItemSelected(Merchant merch);
    }



    /**
     * Caches the four views of one item_card row so binding does not repeat the findViewById
     * lookups.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        protected TextView vTitle;
        protected ImageView vTitleIcon;
        protected TextView vPoints;
        protected LinearLayout vCard;

        public CardViewHolder(View v) {
            super(v);
            vTitle = (TextView) v.findViewById(R.id.rewTitle);
            vTitleIcon = (ImageView) v.findViewById(R.id.rewImg);
            vPoints =  (TextView) v.findViewById(R.id.rewPoints);
            vCard =  (LinearLayout) v.findViewById(R.id.rewCard);
        }
    }

    public class CardsAdapter extends RecyclerView.Adapter<CardViewHolder> {

        private List<Merchant> merchantList;

        public CardsAdapter(List<Merchant> merchantList) {
            this.merchantList = merchantList;
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.item_card, viewGroup, false);

            return new CardViewHolder(itemView);
        }

        /**
         * Binds one merchant to a recycled holder; every property set here is set on each bind so
         * that nothing remains from the merchant the holder showed before.
         */
        @Override
        public void onBindViewHolder(CardViewHolder holder, int i) {
            final Merchant merch = merchantList.get(i);
            // Copied into a final local so the click listener sees the position it was bound with.
            final int position = i;
            holder.vCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked card's views are stored in the fragment's public fields before
                    // the host is notified, so they refer to this card when OnItemSelected runs.
                    detailImage = (ImageView) view.findViewById(R.id.rewImg);
                    detailTitle = (TextView) view.findViewById(R.id.rewTitle);
                    detailPoints = (TextView) view.findViewById(R.id.rewPoints);
                    // For example, position 2 gets the transition name "detailImage2", and
                    // merch.position becomes the string "2".
                    ViewCompat.setTransitionName(detailImage, "detailImage"+position);
                    merch.position = ""+position;
                    onButtonPressed(merch);
                }
            });
            holder.vTitle.setText(merch.name);
            holder.vTitle.setTypeface(fonts.getQuickSandBold());
            holder.vPoints.setTypeface(fonts.getPtSans());
            // Merchants in "normal" mode show their own points. Any other mode shows the user's
            // merchantPoints.
            if(merch.mode.equals("normal")) holder.vPoints.setText(""+merch.points);
            else holder.vPoints.setText(""+userInfo.merchantPoints);
            // "credeem" merchants are not shown in this list
            if(merch.mode.equals("credeem")) {
                // Its item still takes a slot in getItemCount but is drawn with no space.
                holder.vCard.setVisibility(View.GONE);
            }
            else{
                // Set explicitly because a holder recycled from a hidden card would otherwise stay
                // GONE.
                holder.vCard.setVisibility(View.VISIBLE);
                // The icon depends on the merchant's category and mode and is decoded from
                // resources on every bind. Both mode comparisons above need merch.mode to be
                // non-null.
                int infoimageresource =  Utils.getIconResourceFromCategory( merch.category, Constants.TYPE_ROUND_IMAGE, merch.mode );
                holder.vTitleIcon.setImageBitmap( BitmapFactory.decodeResource( getResources(), infoimageresource ) );
            }

        }

        @Override
        public int getItemCount() {
            // Counts every merchant in the shared list, including hidden ones.
            return merchantList.size();
        }

    }

}
