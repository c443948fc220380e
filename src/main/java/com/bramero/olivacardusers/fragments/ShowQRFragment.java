/*
 * Shows the user's card QR code at the top of a shuffled list of best offers, with a button row at
 * the end. onActivityCreated first fills the list from the cached merchants and offers, then
 * fetches fresh offers over Volley; 1.5 s after a response, parseOffers filters and reshuffles
 * them and notifies the adapter. Binding the header row starts BuildQR, which fills qrview off the
 * main thread. Tapping an offer card resolves its merchant through merchMap and hands it to the
 * host activity, which must implement OnBestOfferSelected. The footer button scrolls back up,
 * cycles its label and fetches again.
 */
package com.bramero.olivacardusers.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.model.BestOffer;
import com.bramero.olivacardusers.model.CustomTypefaceSpan;
import com.bramero.olivacardusers.model.Merchant;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.Constants;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Dialogs;
import com.bramero.olivacardusers.utils.Fonts;
import com.bramero.olivacardusers.utils.ImageUtils;
import com.bramero.olivacardusers.utils.NetworkRequests;
import com.bramero.olivacardusers.utils.Utils;
import com.bramero.olivacardusers.utils.VolleyRequestQueue;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator;
import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.adapters.ScaleInAnimationAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowQRFragment extends Fragment {

    RecyclerView recList;
    private LinearLayoutManager llManager;

    /**
     * Outermost adapter in the chain; parseOffers notifies this one after the backing list
     * changes.
     */
    private ScaleInAnimationAdapter mAdapter;

    /**
     * Points at the QR image of the most recently bound header row; BuildQR draws into it.
     */
    private ImageView qrview;
    private Fonts fonts;
    private Activity mActivity;
    private TextView offersStart;
    private OnBestOfferSelected mListener;
    DataService dataService;
    UserInfo userInfo;
    private List<BestOffer> bestOffersList;
    /**
     * The list CardsAdapter holds by reference. filterValidMerchantsAndRandomize rebuilds it in
     * place, so the adapter sees each refresh. Its layout is a blank header, then the offers or
     * one empty offer, then a blank footer.
     */
    private List<BestOffer> bestOffersAdapterList;
    private List<Merchant> merchantList;
    /**
     * Filled during filtering, keyed by merchant id, so a tapped card can be turned back into its
     * Merchant.
     */
    private ArrayMap<String, Merchant> merchMap;
    private ImageUtils imageUtils;
    /**
     * True from onCreate and cleared after a successful parse, so a later onActivityCreated on the
     * same instance reuses the cached list instead of fetching.
     */
    private boolean refresh;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Set in onCreateOptionsMenu. It can still be null when a refresh starts, hence the null
     * checks before each spinner change.
     */
    private MenuItem blank_logo;
    private MenuItem profile_menu;
    private TextView actionBarTitleView;
    private String[] offersButtonTextArray;
    /**
     * Index into offersButtonTextArray; the footer click advances it and wraps it back to 0.
     */
    private int offersButtonTextIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refresh = true;
        setHasOptionsMenu(true);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_show_qr, container, false);

        recList = (RecyclerView) inflatedView.findViewById(R.id.offersList);

        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SlideInLeftAnimator itemAnimator = new SlideInLeftAnimator();
        recList.setItemAnimator(itemAnimator);
        recList.getItemAnimator().setAddDuration(1000);

        llManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recList.setLayoutManager(llManager);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final MixpanelAPI mixpanel = MixpanelAPI.getInstance(mActivity, getString(R.string.mixpanel_api));
        mixpanel.track("Fragment QR");

        dataService = DataService.getInstance(mActivity);
        fonts = Fonts.getInstance(mActivity);
        userInfo = dataService.getUserInfo();
        imageUtils = ImageUtils.getInstance(mActivity);

        // The in-memory merchant cache is tried first; the database is read only when it is empty.
        merchantList = DataService.getMerchants();
        if (merchantList.isEmpty()) {
            merchantList = dataService.getMerchantsDao().queryForAll();
        }
        // Both collections must exist before filterValidMerchantsAndRandomize runs, because it
        // writes into them.
        merchMap = new ArrayMap<>();
        bestOffersAdapterList = new ArrayList<>();

        SpannableString s = new SpannableString(mActivity.getString(R.string.urOlivaCard));
        s.setSpan(new CustomTypefaceSpan( fonts.getQuickSand()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mActivity.setTitle(s);

        offersButtonTextArray  = mActivity.getResources().getStringArray(R.array.showMore);
        offersButtonTextIndex = 0;

        bestOffersList = DataService.getBestOffersList();
        // Renders the cached offers straight away, so the list is not blank while the request is
        // in flight.
        filterValidMerchantsAndRandomize();

        CardsAdapter recAdapter = new CardsAdapter(bestOffersAdapterList);

        AlphaInAnimationAdapter alphaAdapter = new AlphaInAnimationAdapter(recAdapter);
        alphaAdapter.setDuration(1200);
        // The animation adapters of recyclerview-animators 1.1.0 don't pass the view type on, so
        // the outer one asks the cards adapter for it.
        mAdapter = new ScaleInAnimationAdapter(alphaAdapter) {
            @Override
            public int getItemViewType(int position) {
                return recAdapter.getItemViewType(position);
            }
        };
        mAdapter.setDuration(600);
        recList.setAdapter(mAdapter);
        // Only the first creation, or one before any successful parse, triggers the network
        // request.
        if (refresh) {
            refreshOffers();
        }
    }

    /**
     * An offer is kept only if some merchant's merchant_id equals its merchantId, so offers whose
     * merchant is unknown locally are dropped. The kept list is shuffled with a fresh nanoTime
     * seed, so the order changes on every call. The adapter list always ends with at least three
     * rows: for example, two valid offers give [header, offer, offer, footer], size 4 with the
     * footer at index 3, and none gives [header, empty offer, footer].
     */
    private void filterValidMerchantsAndRandomize() {

        List<BestOffer> tmpList = new ArrayList<>();
        for (BestOffer boff : bestOffersList) {
            boolean isValid = false;
            for (Merchant merch : merchantList) {
                if (merch.merchant_id.equals(boff.merchantId)) {
                    merchMap.put(boff.merchantId, merch);
                    isValid = true;
                    break;
                }
            }
            if (isValid && boff.merchantId != null) {
                tmpList.add(boff);
            }
        }
        if (!tmpList.isEmpty()) {
            long seed = System.nanoTime();
            Collections.shuffle(tmpList, new Random(seed));
        }
        // The field now holds the filtered, shuffled list, which parseOffers then stores in the
        // DataService cache.
        bestOffersList = tmpList;
        bestOffersAdapterList.clear();
        // Placeholder for the header row; its contents are never read when binding.
        bestOffersAdapterList.add(new BestOffer());
        if (bestOffersList.isEmpty()) {
            bestOffersAdapterList.add(BestOffer.getEmptyBestOffer(mActivity));
        } else {
            bestOffersAdapterList.addAll(bestOffersList);
        }
        // Placeholder for the footer button row.
        bestOffersAdapterList.add(new BestOffer());

    }

    private void refreshOffers() {

        if (blank_logo != null) {
            // While the request runs, the blank menu item shows a progress spinner in place of its
            // icon.
            blank_logo.setActionView(R.layout.actionbar_indeterminate_progress);
        }

        Request request = NetworkRequests.getBestOffers(userInfo.client_id, userInfo.access_token, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(final JSONArray response) {
                // The Handler is bound to the looper of the thread delivering the response, and
                // parsing waits 1500 ms on it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        parseOffers(response);
                    }
                }, 1500);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is removed on every error, but only a 401 gets a visible reaction.
                if (blank_logo != null) {
                    blank_logo.setActionView(null);
                }
                // A 401 opens the session-end dialog, whose OK button sends the user to sign-in.
                // This needs the host to be a MainActivity.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    Dialog unauthorizedLogoutDialog = Dialogs.getInstance(mActivity).showUnauthorizedDialog("DIALOG_SESSION_END");
                    Button okbutton = (Button) unauthorizedLogoutDialog.findViewById(R.id.persoDialogDismissButton);
                    okbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) mActivity).goToSignIn();
                        }
                    });
                }
            }
        }
        );
        VolleyRequestQueue.getInstance(mActivity).addToRequestQueue(request);
    }

    /**
     * Entries that fail to parse are logged and skipped, so one bad object does not drop the rest.
     * The result is filtered and cached, the spinner stops, and refresh is cleared so later view
     * recreations skip the fetch.
     */
    private void parseOffers(JSONArray offersArray) {

        bestOffersList = new ArrayList<>();
        for (int i = 0; i < offersArray.length(); i++) {
            try {
                JSONObject offerObject = offersArray.getJSONObject(i);
                BestOffer boff = BestOffer.parseBestOffer(offerObject);
                bestOffersList.add(boff);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        filterValidMerchantsAndRandomize();

        DataService.setBestOffersList(bestOffersList);

        if (blank_logo != null) {
            blank_logo.setActionView(null);
        }
        refresh = false;
        mAdapter.notifyDataSetChanged();

    }

    private void setQR() {
        // Called on every bind of the header row, so each rebind starts a new background task.
        new BuildQR().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears the items already in the menu, so this fragment's menu replaces them.
        menu.clear();
        inflater.inflate(R.menu.menu_clear_transparent, menu);
        blank_logo = menu.findItem(R.id.action_blank);
    }

    public interface OnBestOfferSelected {
        void OnBestOfferSelected(Merchant merchant);
    }

    /**
     * Does nothing when the id has no mapped merchant or no listener is attached.
     */
    public void onButtonPressed(String merchid) {
        Merchant merch = merchMap.get(merchid);
        if (mListener != null && merch != null) {
            mListener.OnBestOfferSelected(merch);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast on attach, with a clearer message, if the host does not implement the
            // callback.
            mListener = (OnBestOfferSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBestOfferSelected");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so card taps after detaching are ignored.
        mListener = null;
    }

    /**
     * One holder type serves the header, offer and footer layouts. Lookups for ids that a layout
     * lacks return null, so each field is usable only with the layouts that contain it.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        protected TextView vTitle, vLocText, vLocIcon, vQRHint;
        protected ImageView vLogo, vQR;
        protected CardView vCard;
        protected LinearLayout vBar;
        protected LinearLayout vButton;
        protected TextView vButtonText;

        public CardViewHolder(View v) {
            super(v);
            vTitle = (TextView) v.findViewById(R.id.offerTitle);
            vLogo = (ImageView) v.findViewById(R.id.item_logo);
            vLocText = (TextView) v.findViewById(R.id.offLoc);
            vLocIcon = (TextView) v.findViewById(R.id.offLocIcon);
            vCard = (CardView) v.findViewById(R.id.cardOffer);
            vBar = (LinearLayout) v.findViewById(R.id.colorband);

            vQR = (ImageView) v.findViewById(R.id.qr);
            vQRHint = (TextView) v.findViewById(R.id.qr_hint);

            vButton = (LinearLayout) v.findViewById(R.id.showMoreOffers);
            vButtonText = (TextView) v.findViewById(R.id.showMoreText);

        }

    }

    public class CardsAdapter extends RecyclerView.Adapter<CardViewHolder> {
        private List<BestOffer> boffs;

        public CardsAdapter(List<BestOffer> boffList) {
            boffs = boffList;
        }


        @Override
        public int getItemViewType(int position) {
            // Position 0 gives -1 (header), the last index gives 1 (footer), and everything else
            // gives 0 (offer). For three rows, positions 0, 1 and 2 map to -1, 0 and 1.
            return position == 0 ? -1 : position == getLastIndex() ? 1 : 0;
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Starts with the offer layout and replaces it for the header and footer types.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bestoffer, parent, false);
            if (viewType == -1) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_main_header, parent, false);
            } else if (viewType == 1) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_button, parent, false);
            }

            return new CardViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {
            // At the header and footer positions this is a blank placeholder and is not used.
            final BestOffer boff = boffs.get(position);

            if (position == 0) {
                holder.vQRHint.setTypeface(fonts.getQuickSandRegular());
                qrview = holder.vQR;
                setQR();
            } else if (position == getLastIndex()) {
                // Fewer than 5 rows means at most two offers. The label then becomes the refresh
                // text; otherwise the layout's own text stays.
                if (getItemCount() < 5) {
                    holder.vButtonText.setText(getString(R.string.refresh));
                }
                holder.vButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Scrolls up by the first visible child's height times (rows − 4), clamped
                        // at 0. For example, 8 rows of 300 px scroll by −1200 px.
                        int height = recList.getChildAt(0).getHeight();
                        int num = getItemCount() - 4;
                        if (num < 0) {
                            num = 0;
                        }
                        int diff = -(height * num);
                        recList.smoothScrollBy(0, diff);

                        // Cycles through the labels: with three labels the index goes 0, 1, 2, 0.
                        offersButtonTextIndex++;
                        if (offersButtonTextIndex >= offersButtonTextArray.length) {
                            offersButtonTextIndex = 0;
                        }
                        holder.vButtonText.setText(offersButtonTextArray[offersButtonTextIndex]);

                        refreshOffers();

                    }
                });
            } else {
                // The category picks both the round icon and the colour used for the side band.
                int iconResource = Utils.getIconResourceFromCategory(boff.merchantCategory, Constants.TYPE_ROUND_IMAGE, "normal");
                holder.vLogo.setBackgroundResource(iconResource);
                int mColor = getResources().getColor(Utils.getIconResourceFromCategory(boff.merchantCategory, Constants.TYPE_COLOR, "normal"));

                holder.vTitle.setText(boff.description);
                holder.vTitle.setTypeface(fonts.getQuickSandBold());

                holder.vBar.setBackgroundColor(mColor);

                // Offers without a merchant id get no location text and no click handler.
                if (boff.merchantId != null) {

                    holder.vLocIcon.setTypeface(fonts.getFontAwesome());

                    holder.vLocText.setTypeface(fonts.getOpenSans());
                    holder.vLocText.setText(boff.merchantName);

                    holder.vCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ShowQRFragment.this.onButtonPressed(boff.merchantId);
                        }
                    });
                }


            }

        }

        @Override
        public int getItemCount() {
            return boffs.size();
        }

        public int getLastIndex() {
            return boffs.size() - 1;
        }

    }


    //Generates the QR image in the background
    private class BuildQR extends AsyncTask<Void, Void, Bitmap> {
        /**
         * If only card_id is set, this derives card_id_android by appending "-a", which changes
         * the shared userInfo. It then loads a stored bitmap for that id, or generates one and
         * saves it. It returns null when there is no usable id.
         */
        @Override
        protected Bitmap doInBackground(Void... voids) {

            if (userInfo.card_id_android == null && userInfo.card_id != null) {
                userInfo.card_id_android = userInfo.card_id + "-a";
            }
            if (userInfo.card_id_android != null && !userInfo.card_id_android.isEmpty()) {
                Bitmap qrBitmap = imageUtils.loadQRImage(userInfo.card_id_android);
                if (qrBitmap == null) {
                    qrBitmap = Utils.generateQR(mActivity, userInfo.card_id_android);
                    imageUtils.saveQRImage(qrBitmap, userInfo.card_id_android);
                }
                return qrBitmap;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap qr) {
            // A null result leaves the QR view unchanged.
            if (qr != null) {
                qrview.setImageBitmap(qr);
            }
        }
    }

}
