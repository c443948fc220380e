/*
 * Lists the user's rewards from DataService in a vertical RecyclerView, wrapped in alpha and scale
 * animation adapters. Tapping a reward that has a merchant id opens GetRewardDialog and remembers
 * that merchant. The dialog then calls back either to be dismissed or to open MainActivity aimed
 * at the remembered merchant, after which this list finishes.
 */
package com.bramero.olivacardusers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.model.BestOffer;
import com.bramero.olivacardusers.utils.Constants;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Fonts;
import com.bramero.olivacardusers.utils.GetRewardDialog;
import com.bramero.olivacardusers.utils.Utils;

import java.util.List;

import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.adapters.ScaleInAnimationAdapter;

public class RewardsListActivity extends AppCompatActivity implements GetRewardDialog.OnGetRewardDialogListener {

    private DataService dataService;
    private TextView detailTitle;
    private RecyclerView recList;
    private CardsAdapter recAdapter;
    private Fonts fonts;
    private List<BestOffer> myRewards;
    private GetRewardDialog getRewardDialog;
    private String merchantSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_list_rewards);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        dataService = DataService.getInstance(this);
        fonts = Fonts.getInstance(this);
        // The adapter keeps this same list reference; it must not be null, since getItemCount
        // calls size on it.
        myRewards = DataService.getMyRewards();

        recList = (RecyclerView) findViewById(R.id.cardList);


        // Tells RecyclerView that changes to its items never change its own size, so it can skip
        // relayout on item changes.
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recList.setLayoutManager(llm);

        CardsAdapter recAdapter = new CardsAdapter(myRewards);
        AlphaInAnimationAdapter alphaAdapter = new AlphaInAnimationAdapter(recAdapter);
        alphaAdapter.setDuration(1200);
        // The scale adapter wraps the alpha adapter, which wraps the cards adapter, so each item
        // fades in over 1200 ms while scaling in over 600 ms.
        ScaleInAnimationAdapter mAdapter = new ScaleInAnimationAdapter(alphaAdapter);
        mAdapter.setDuration(600);

        recList.setAdapter(mAdapter);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_clear, menu);
        return true;
    }


    /**
     * Remembers the merchant so that onTravel, called later from the dialog, can pass it on; each
     * press replaces the dialog held in getRewardDialog.
     */
    private void onButtonPressed(String merchantId) {
        getRewardDialog = GetRewardDialog.newInstance();
        getRewardDialog.show(getFragmentManager(), "help");
        merchantSelected = merchantId;
    }

    @Override
    public void onDismissDialog() {
        // Dismisses the most recently shown dialog, the one held in getRewardDialog.
        getRewardDialog.dismiss();
    }

    @Override
    public void onTravel() {

        // Opens MainActivity with fragmentNumber 1 and the remembered merchant id; finish then
        // drops this list from the back stack.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fragmentNumber", 1);
        intent.putExtra("centerMerchant", merchantSelected);
        startActivity(intent);
        finish();

    }


    /**
     * Caches the views of one item_bestoffer row; being static, it holds no reference to the
     * activity.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        protected TextView vTitle;
        protected TextView vLocText;
        protected TextView vLocIcon;
        protected ImageView vLogo;
        protected CardView vCard;
        protected LinearLayout vBar;


        public CardViewHolder(View v) {
            super(v);
            vTitle = (TextView) v.findViewById(R.id.offerTitle);
            vLogo = (ImageView) v.findViewById(R.id.item_logo);
            vLocText = (TextView) v.findViewById(R.id.offLoc);
            vLocIcon = (TextView) v.findViewById(R.id.offLocIcon);
            vCard = (CardView) v.findViewById(R.id.cardOffer);
            vBar = (LinearLayout) v.findViewById(R.id.colorband);
        }
    }

    /**
     * An inner class, because binding uses the activity's resources, fonts and onButtonPressed.
     */
    public class CardsAdapter extends RecyclerView.Adapter<CardViewHolder> {


        private List<BestOffer> boffs;


        public CardsAdapter(List<BestOffer> boffList) {
            this.boffs = boffList;

        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.item_bestoffer, parent, false);
            return new CardViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {

            final BestOffer boff = boffs.get(position);
            // The same category lookup gives the round icon and the band colour resource.
            int iconResource = Utils.getIconResourceFromCategory(boff.merchantCategory, Constants.TYPE_ROUND_IMAGE, "normal");
            holder.vLogo.setBackgroundResource(iconResource);

            // With TYPE_COLOR the lookup gives a colour resource id, which getColor turns into the
            // colour value for the band.
            int mColor = getResources().getColor(Utils.getIconResourceFromCategory(boff.merchantCategory, Constants.TYPE_COLOR, "normal"));

            holder.vTitle.setText(boff.description);
            holder.vTitle.setTypeface(fonts.getQuickSandBold());
            holder.vBar.setBackgroundColor(mColor);


            // Rewards with no merchant id get no location text and no click listener; both are
            // cleared, so a recycled holder keeps none from an earlier row.
            holder.vLocText.setText(null);
            holder.vCard.setOnClickListener(null);
            if (boff.merchantId != null) {

                // Typefaces are set only for rows that show a merchant name and location icon.
                holder.vLocIcon.setTypeface(fonts.getFontAwesome());
                holder.vLocText.setTypeface(fonts.getOpenSans());

                holder.vLocText.setText(boff.merchantName);
                holder.vCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButtonPressed(boff.merchantId);
                    }
                });
            }


        }


        @Override
        public int getItemCount() {
            // Follows the size of the shared list passed in at construction.
            return boffs.size();
        }

    }




}
