/*
 * Shows the merchant currently held by DataService: its name, category icon, points, description,
 * first address, phone, email and a list of rewards. onCreate fills the views from that cached
 * merchant and a placeholder reward list. onCreateOptionsMenu then requests fresh details over
 * Volley. The success listener replaces the merchant, stores it and the sorted rewards back in
 * DataService, and rebuilds the list adapter. While drawing each row, the adapter marks the reward
 * as selectable or not, and the item click listener passes that flag to a HelpDialog. A 401
 * response shows a session-ended dialog that leads to sign-in.
 */
package com.bramero.olivacardusers.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.model.Address;
import com.bramero.olivacardusers.model.CustomTypefaceSpan;
import com.bramero.olivacardusers.model.Merchant;
import com.bramero.olivacardusers.model.Reward;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.Constants;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Dialogs;
import com.bramero.olivacardusers.utils.Fonts;
import com.bramero.olivacardusers.utils.HelpDialog;
import com.bramero.olivacardusers.utils.NetworkRequests;
import com.bramero.olivacardusers.utils.Utils;
import com.bramero.olivacardusers.utils.VolleyRequestQueue;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActiviy extends AppCompatActivity implements HelpDialog.OnHelpDialogListener {

    private MixpanelAPI mixpanel;
    
    private JSONObject props;
    
    private DetailActiviy mActivity;

    private ImageView mImageView;

    private TextView mTitleView;

    private ProgressBar mProgressView;

    private TextView mProgressTxt;

    private ScrollView mScrollView;

    private TextView mPointsView;

    /**
     * Replaced by the refreshed merchant in the success listener, and read by the adapter for the
     * points balance each time a row is drawn.
     */
    Merchant currentMerchant;

    private UserInfo userInfo;

    private AlertDialog unsubscribedialog;

    private TextView emailTxt;

    private TextView phoneTxt;

    private TextView addressTxt;

    /**
     * Shared by the adapter, sortRewards and the click listener. Whenever this field is
     * reassigned, the adapter must be rebuilt, because getView indexes this field rather than the
     * adapter's own list.
     */
    private List<Reward> rewards;

    private RewardsAdapter recAdapter;

    private ListView lv;

    private boolean subscribed;

    private VolleyRequestQueue volleyRequestQueue;

    private Address address;

    private ActionBar actionBar;

    private HelpDialog helpDialog;

    private final static float MAX_TEXT_SCALE_DELTA = 0.3f;

    private final static boolean TOOLBAR_IS_STICKY = true;

    Fonts fonts;

    /**
     * True when the merchant mode is "credeem". It chooses the layout, whole-number points display
     * and the progress bar, and makes rewards use communityPoints instead of merchantPoints.
     */
    private boolean redeemMode;

    private Dialogs dialogs;

    private MenuItem fav_logo;

    DataService dataService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_api));

        props = new JSONObject();
        mixpanel.track("Fragment Detail");

        // Stays empty when there are no extras, so the transition name at 169 becomes just
        // "detailImage".
        String mPositionRef = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPositionRef = extras.getString("position");
        }

        mActivity = this;
        dataService = DataService.getInstance(this);
        // DataService must already hold a merchant and user before this activity starts; both are
        // dereferenced below without checks.
        currentMerchant = dataService.getCurrentMerchant();
        userInfo = dataService.getUserInfo();

        dialogs = Dialogs.getInstance(this);
        fonts = Fonts.getInstance(this);
        volleyRequestQueue = VolleyRequestQueue.getInstance(this);

        // The null check comes first because a merchant without a mode falls back to the normal
        // layout. Only the redeem layout is searched for the progress views at 176.
        if (currentMerchant.mode != null && currentMerchant.mode.equals("credeem")){           
            redeemMode = true;
            setContentView(R.layout.activity_detail_comm_merchant);
        }
        else{
            redeemMode = false;
            setContentView(R.layout.activity_detail_activiy);
        }
        actionBar = getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SpannableString s = new SpannableString(getString(R.string.merchant_details));
        // The span covers the whole string, from 0 to its length, so the entire action bar title
        // uses the QuickSand typeface.
        s.setSpan(new CustomTypefaceSpan(fonts.getQuickSand()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);

        mImageView = (ImageView) findViewById(R.id.detailImage);
        mPointsView = (TextView) findViewById(R.id.detailPoints);

        mScrollView = (ScrollView) findViewById(R.id.scroll);
        mScrollView.setSmoothScrollingEnabled(true);

        mTitleView = (TextView) findViewById(R.id.detailTitle);
        setTitle(null);
        ViewCompat.setTransitionName(mImageView, "detailImage"+mPositionRef);

        mTitleView.setTypeface(fonts.getQuickSandBold());
        mTitleView.setText(currentMerchant.name);


        if (redeemMode) {   
            mProgressView = (ProgressBar) findViewById(R.id.detailProgress);
            mProgressTxt = (TextView) findViewById(R.id.detailProgressTxt);

            // points is a string and must parse as a number, otherwise parseDouble throws and
            // onCreate fails. The same percentage drives both the bar, whose maximum is 100, and
            // its label.
            double points = Double.parseDouble(currentMerchant.points);
            mProgressView.setMax(100);
            mProgressView.setProgress(Utils.getpercentagePoints(points));
            mProgressTxt.setText(Utils.getpercentagePoints(points) + "%");
        }

           // The image is the category's round icon and not a merchant photo.
           int infoimageresource = Utils.getIconResourceFromCategory(currentMerchant.category, Constants.TYPE_ROUND_IMAGE, currentMerchant.mode);
           Bitmap bmImg = BitmapFactory.decodeResource(getResources(), infoimageresource);
           mImageView.setImageBitmap(bmImg);

        TextView descriptionTxt = (TextView) findViewById(R.id.detailDescription);
        if (currentMerchant.description == null || currentMerchant.description.isEmpty()) {
            descriptionTxt.setVisibility(View.GONE);
        }
        else {
            descriptionTxt.setText(currentMerchant.description);
            descriptionTxt.setVisibility(View.VISIBLE);
        }

        addressTxt = (TextView) findViewById(R.id.detailAddress);
        phoneTxt = (TextView) findViewById(R.id.detailPhone);
        emailTxt = (TextView) findViewById(R.id.detailEmail);
        TextView rewardsTxt = (TextView) findViewById(R.id.rewardsTitle);
        TextView infoTxt = (TextView) findViewById(R.id.infoTitle);

        // Redeem mode shows the balance as whole points from Utils.getintPoints. Otherwise the raw
        // string is shown followed by the localized word for points.
        if (redeemMode)
            mPointsView.setText("" + Utils.getintPoints(Double.parseDouble(currentMerchant.points)));
        else
            mPointsView.setText(currentMerchant.points + " " + getText(R.string.points).toString());
        rewardsTxt.setTypeface(fonts.getQuickSandBold());
        infoTxt.setTypeface(fonts.getQuickSandBold());

        emailTxt.setText(currentMerchant.email);
        // With no addresses, an empty Address is used so address.description can still be read at
        // 220.
        if (currentMerchant.getAddresses()== null || currentMerchant.getAddresses().isEmpty()) {
            address = new Address();
        }
        else {
            address = currentMerchant.getAddresses().iterator().next();
        }

        addressTxt.setText(address.description);

        phoneTxt.setText(currentMerchant.phone);

        addressTxt.setTypeface(fonts.getOpenSans());
        phoneTxt.setTypeface(fonts.getOpenSans());
        emailTxt.setTypeface(fonts.getOpenSans());

        // Tapping the address opens MainActivity on fragment 1 with this merchant's id to center
        // on, and closes this screen.
        findViewById(R.id.detailAddressLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, MainActivity.class);
                intent.putExtra("fragmentNumber", 1);
                intent.putExtra("centerMerchant", currentMerchant.merchant_id);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.detailEmailLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent email = new Intent(Intent.ACTION_SEND);
                String[] emailaddress = {currentMerchant.email};
                email.putExtra(Intent.EXTRA_EMAIL, emailaddress);
                // The message/rfc822 type limits the chooser to apps that handle email.
                email.setType("message/rfc822");
                startActivity(Intent.createChooser(email, getResources().getText(R.string.getemailclient)));
            }
        });

        findViewById(R.id.detailPhoneLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On devices without telephony the tap does nothing.
                if (Utils.deviceHasPhone(getApplicationContext())) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentMerchant.phone));
                    startActivity(intent);
                }
            }
        });

        // This list is shown until the network refresh replaces it.
        rewards = new Reward().getEmptyList();

        lv = (ListView) findViewById(R.id.rewardsList);

        recAdapter = new RewardsAdapter(this, rewards);
        lv.setAdapter(recAdapter);

        addListeners();

        // The ListView sits inside a ScrollView, so its height is set from its children. This is
        // repeated after every adapter change, followed by a scroll back to the top.
        Utils.setListViewHeightBasedOnChildren(lv);
        mScrollView.smoothScrollTo(0,0);
    }

    @Override
    public void onBackPressed() {
        // Finishing after the transition lets the shared detailImage element animate back where
        // transitions are supported.
        supportFinishAfterTransition();
    }

    private void setupTransition() {
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
    }

    // Callbacks Overrrides

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_clear, menu);
        // The refresh is started from menu creation, so each time the menu is built a new detail
        // request is queued.
        refreshMerchantDetails();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed so it uses the same transition finish as the back
                // key.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void refreshMerchantDetails() {
        if (fav_logo != null)
            fav_logo.setActionView(R.layout.actionbar_indeterminate_progress);
        // Uses the cached user's client_id and access_token, and attaches the two listeners built
        // below.
        Request request = NetworkRequests.getMerchantDetail(currentMerchant.merchant_id, userInfo.client_id, userInfo.access_token, detailResponseSuccessful(), detailResponseError());
        volleyRequestQueue.addToRequestQueue(request);
    }

    private Response.ErrorListener detailResponseError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a 401 with a network response is handled. Timeouts and other failures,
                // which may have no networkResponse, leave the cached data on screen without
                // notice.
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {
                        // HTTP Status Code: 401 Unauthorized
                        AlertDialog dialog = dialogs.showUnauthorizedDialog("DIALOG_SESSION_END");
                        Button okbutton = (Button) dialog.findViewById(R.id.persoDialogDismissButton);
                        okbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(DetailActiviy.this, SignInActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        };
    }

    private Response.Listener<JSONObject> detailResponseSuccessful() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The parsed merchant replaces the cached one both here and in DataService, so
                    // later screens see the refreshed data.
                    Merchant merch = dataService.parseMerchant(response);
                    currentMerchant = merch;
                    dataService.setCurrentMerchant(currentMerchant);

                    // The mode is checked again because it may differ from the cached merchant.
                    // The layout chosen in onCreate is not swapped, only the points text and the
                    // reward point field used.
                    if ("credeem".equals(currentMerchant.mode)) {
                        redeemMode = true;
                        mPointsView.setText("" + Utils.getintPoints(Double.parseDouble(currentMerchant.points)));
                    } else {
                        redeemMode = false;
                        mPointsView.setText(currentMerchant.points + " " + getText(R.string.points).toString());
                    }

                    emailTxt.setText(currentMerchant.email);
                    // Only the first address is shown. With no addresses the previous text is
                    // kept.
                    if (currentMerchant.getAddresses() != null && !currentMerchant.getAddresses().isEmpty()) {
                        addressTxt.setText(currentMerchant.getAddresses().iterator().next().description);
                    }
                    phoneTxt.setText(currentMerchant.phone);
                    // Rewards change only when the response has a "rewards" key. An empty array
                    // falls back to the placeholder list, which is sorted before it is stored.
                    if (response.has("rewards")) {
                        JSONArray rewardsjson = response.getJSONArray("rewards");
                        rewards = dataService.getRewardsFromJsonArray(rewardsjson);
                        if (rewards.isEmpty())
                            rewards = new Reward().getEmptyList();
                        sortRewards();
                        dataService.setRewards(rewards);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }

                // A new adapter is needed because rewards may now point to a different list.
                recAdapter = new RewardsAdapter(DetailActiviy.this, rewards);
                lv.setAdapter(recAdapter);
                addListeners();

                Utils.setListViewHeightBasedOnChildren(lv);
                mScrollView.smoothScrollTo(0,0);
            }
        };
    }

    /**
     * Sorts rewards in place, ascending by merchantPoints parsed as integers, even in redeem mode
     * where rows show communityPoints. For example "50" sorts before "200", which plain string
     * order would reverse. A non-integer value makes Integer.valueOf throw NumberFormatException.
     */
    public void sortRewards() {
        Collections.sort(rewards, new Comparator<Reward>() {
            @Override
            public int compare(Reward lhs, Reward rhs) {

                return Integer.valueOf(lhs.merchantPoints).compareTo(Integer.valueOf(rhs.merchantPoints));
            }
        });
    }

    /**
     * Called again after each adapter rebuild. The listener reads the row's reward from whichever
     * adapter is current.
     */
    private void addListeners() {

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Reward reward = (Reward)adapterView.getAdapter().getItem(position);
                // selectable is set by the adapter when the row is drawn, so it reflects the last
                // rendering. As in the adapter, redeem mode counts community points, whose
                // balance may have decimals; the dialog shows whole points.
                String rewardPoints = redeemMode ? reward.communityPoints : reward.merchantPoints;
                showHelpDialog(reward.selectable, Integer.valueOf(rewardPoints), Utils.getintPoints(Double.parseDouble(currentMerchant.points)), reward.description);
            }
        });
    }

    /**
     * The dialog is kept in helpDialog so onDismissDialog can close it. addContent runs before
     * show, so the content is set when the dialog first appears.
     */
    private void showHelpDialog(boolean enoughpoints, int maxpoints, int currentpoints, String reward) {
        helpDialog = HelpDialog.newInstance();
        helpDialog.addContent(enoughpoints, maxpoints, currentpoints, reward);
        helpDialog.show(getFragmentManager(), "help");
    }

    @Override
    public void onDismissDialog() {
        // HelpDialog calls this through OnHelpDialogListener. The field is set only after a row
        // has been tapped.
        helpDialog.dismiss();
    }

    private class RewardsAdapter extends ArrayAdapter<Reward> {

        public RewardsAdapter(Context context, List<Reward> data) {
            // The resource id 0 is never used for inflation, because getView inflates item_reward
            // itself.
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_reward, parent, false);
            }

            // A fresh holder is built on every call, so the child views are looked up again for
            // each row.
            RewardsViewHolder viewHolder = new RewardsViewHolder(view);

            double merchant_points = Double.valueOf(currentMerchant.points);
            int currentPresentPoints;
            if (redeemMode)
                currentPresentPoints = Integer.valueOf(rewards.get(position).communityPoints);
            else
                currentPresentPoints = Integer.valueOf(rewards.get(position).merchantPoints);

            // A reward is selectable only if its cost is nonzero and the balance is strictly
            // greater. For example, a balance of 120.5 against a cost of 100 is selectable, while
            // 100 against 100, or any cost of 0, is not.
            if (currentPresentPoints != 0 && merchant_points > currentPresentPoints) {
                rewards.get(position).selectable = true;
                viewHolder.rCheck.setVisibility(View.VISIBLE);
                viewHolder.rCheck.setImageAlpha(255);
            }
            else {
                rewards.get(position).selectable = false;
                // Unselectable rows still show the check, but faded to alpha 40 out of 255. A
                // recycled view gets full alpha back when it is reused for a selectable row.
                viewHolder.rCheck.setVisibility(View.VISIBLE);
                viewHolder.rCheck.setImageAlpha(40);
            }

            viewHolder.rPoints.setTypeface(fonts.getOpenSans());
            viewHolder.rPoints.setText("" + currentPresentPoints);
            viewHolder.rOffer.setTypeface(fonts.getOpenSans());
            viewHolder.rOffer.setText(rewards.get(position).description);
            // The placeholder reward is recognized by its description. It shows the localized
            // no-rewards text with a blank points column.
            if (rewards.get(position).description.equals(Reward.NO_REWARDS)) {
                viewHolder.rOffer.setText(getResources().getText(R.string.no_rewards));
                viewHolder.rPoints.setText(" ");
            }

            return view;
        }
    }


    /**
     * It extends RecyclerView.ViewHolder only to group the four view lookups for a ListView row.
     */
    public static class RewardsViewHolder extends RecyclerView.ViewHolder {

        protected TextView rPoints;
        protected TextView rOffer;
        protected LinearLayout rRewardLayout;
        protected ImageView rCheck;

        public RewardsViewHolder(View v) {
            super(v);
            rPoints = (TextView)  v.findViewById(R.id.reward_points);
            rOffer = (TextView)  v.findViewById(R.id.reward_description);
            rRewardLayout = (LinearLayout) v.findViewById(R.id.reward_layout);
            rCheck = (ImageView) v.findViewById(R.id.reward_check);
        }
    }
}
