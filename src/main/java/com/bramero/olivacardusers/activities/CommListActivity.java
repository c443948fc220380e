/*
 * Shows the user's communities that have points as a vertical list of cards, first from locally
 * stored rows and then synced with the server. onCreate loads every stored community, drops those
 * without positive points and binds them. onCreateOptionsMenu keeps the refresh menu item and
 * starts the network request, so syncing begins only once the menu exists. The success handler
 * reconciles the server array with the stored rows by inserting, updating and deleting, then
 * reloads, filters and rebinds. Tapping a card stores that community as current in DataService and
 * goes back, and a 401 error offers a way to sign in again.
 */
package com.bramero.olivacardusers.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.bramero.olivacardusers.model.Community;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.Constants;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Dialogs;
import com.bramero.olivacardusers.utils.Fonts;
import com.bramero.olivacardusers.utils.NetworkRequests;
import com.bramero.olivacardusers.utils.VolleyRequestQueue;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommListActivity extends AppCompatActivity {

    private RuntimeExceptionDao<Community, Integer> communitiesDao;
    /**
     * Has two roles: the filtered list on screen, and, during parseCommunitiesArray, a working
     * copy of all stored rows that processCommunity shrinks until only rows to delete remain.
     */
    private List<Community> communitiesList;

    private RecyclerView recList;
    private CardsAdapter recAdapter;
    private UserInfo userInfo;
    private DataService dataService;
    private VolleyRequestQueue volleyRequestQueue;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    private MenuItem refresh_logo;

    private Fonts fonts;
    private TextView detailTitle;

    private Dialogs dialogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_show_list_communities);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        dataService = DataService.getInstance(this);
        communitiesList = new ArrayList<Community>();
        userInfo = dataService.getUserInfo();
        dialogs = Dialogs.getInstance(this);
        communitiesDao = dataService.getCommunitiesDao();
        fonts = Fonts.getInstance(this);
        volleyRequestQueue = VolleyRequestQueue.getInstance(this);

        recList = (RecyclerView) findViewById(R.id.cardList);
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);

        // Replaces the empty list created above with every stored row, before any network data
        // arrives.
        communitiesList = communitiesDao.queryForAll();
        removeNoPoints();
        recAdapter = new CardsAdapter(communitiesList);
        recList.setAdapter(recAdapter);
    }

    /**
     * Keeps only communities with points above zero, e.g. points 0, 12.5 and -1 leave just the
     * 12.5 one; a null or empty list is left as it is. A new list is built instead of removing in
     * place, so an adapter still holding the old list is not changed under it.
     */
    private void removeNoPoints() {
        if (communitiesList != null && !communitiesList.isEmpty()) {
            List<Community> goodList = new ArrayList<Community>();
            for (Community comm : communitiesList) {
                if (comm.points > 0)
                    goodList.add(comm);
            }
            communitiesList = goodList;
        }
    }

    private void refreshCommunities() {

        // Swaps the menu item for a progress spinner; parseCommunitiesArray puts the item back.
        if (refresh_logo != null)
            refresh_logo.setActionView(R.layout.actionbar_indeterminate_progress);

        // The request is sent with the stored client id and access token; its result arrives later
        // in one of the two handlers.
        Request request = NetworkRequests.getCommunitiesList(userInfo.client_id,
                userInfo.access_token, getCommunitiesSuccesHandler(), getCommunitiesErrorHandler());


        volleyRequestQueue.addToRequestQueue(request);
    }

    private Response.Listener<JSONArray> getCommunitiesSuccesHandler() {
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                parseCommunitiesArray(response);
            }
        };
    }

    private void parseCommunitiesArray(JSONArray communitiesArray) {

        // Matched against every stored row, those with zero points too, not the filtered list
        // on screen, so a returned zero-point community is updated and not added again.
        communitiesList = communitiesDao.queryForAll();
        // Each element is parsed and saved on its own, so a JSONException skips only that element
        // and the loop goes on.
        for (int i = 0; i < communitiesArray.length(); i++) {
            JSONObject communityObject;
            try {
                communityObject = communitiesArray.getJSONObject(i);
                Community comm = new Community().parseCommunity(communityObject);
                processCommunity(comm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Whatever is left was not returned by the server anymore
        if (!communitiesList.isEmpty())
            communitiesDao.delete(communitiesList);

        // Reloaded after the writes so the screen shows the stored rows, with their database ids,
        // rather than the parsed objects.
        communitiesList = communitiesDao.queryForAll();
        removeNoPoints();

        if (refresh_logo != null)
            refresh_logo.setActionView(null);
        // A new adapter is set because communitiesList now refers to a different list than the one
        // the previous adapter holds.
        CardsAdapter recAdapter = new CardsAdapter(communitiesList);
        recList.setAdapter(recAdapter);


    }

    private Response.ErrorListener getCommunitiesErrorHandler() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors with no HTTP response, such as a failed connection, have no
                // networkResponse and fall through with nothing shown.
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {

                        // The dialog's dismiss button is looked up by id; its click opens
                        // SignInActivity and leaves this activity on the stack.
                        Button okbutton = (Button) dialogs.showUnauthorizedDialog("DIALOG_SESSION_END")
                                .findViewById(R.id.persoDialogDismissButton);
                        okbutton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(CommListActivity.this, SignInActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }


        };
    }

    /**
     * Matches by community_id. Example: stored A with id 3 and B with id 4, server returns A and
     * C; A gets id 3 and is updated and removed from the list, C is created, and B is left behind
     * to be deleted.
     */
    private void processCommunity(Community newcomm) {

        int action = Constants.MERCHANT_ACTION_INSERT;

        if (communitiesList != null && !communitiesList.isEmpty()) {
            for (Community existingComm : communitiesList) {
                if (existingComm.community_id.equals(newcomm.community_id)) {
                    // Copying the local database id makes update write to the existing row rather
                    // than a new one.
                    newcomm.setId(existingComm.getId());
                    action = Constants.MERCHANT_ACTION_UPDATE;
                    // Removing inside the for-each is allowed only because the break right after
                    // ends the iteration before the iterator is used again.
                    communitiesList.remove(existingComm);
                    break;
                }
            }
        }

        if (action == Constants.MERCHANT_ACTION_INSERT)
            communitiesDao.create(newcomm);
        else if (action == Constants.MERCHANT_ACTION_UPDATE)
            communitiesDao.update(newcomm);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Saved so the refresh code can show and clear the spinner on this item.
        refresh_logo = menu.findItem(R.id.action_logo);

        // The sync runs each time the options menu is created.
        refreshCommunities();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;

        // The up arrow acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Records the chosen community for the previous screen to read, then returns to it.
     */
    private void onButtonPressed(Community comm) {

        dataService.setCurrentCommunity(comm);
        onBackPressed();
    }

    public class CardsAdapter extends RecyclerView.Adapter<CardViewHolder> {

        private List<Community> communitiesList;
        private Context mContext;
        private String mColor;

        public CardsAdapter(List<Community> communitiesList) {
            this.communitiesList = communitiesList;
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            mContext = parent.getContext();
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.item_card_community, parent, false);


            return new CardViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final CardViewHolder holder, int position) {

            // Declared final so the click listener below captures the community for this position.
            final Community comm = communitiesList.get(position);

            holder.vCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    detailTitle = holder.vTitle;
                    onButtonPressed(comm);

                }
            });

            holder.vTitle.setText(comm.name);
            holder.vTitle.setTypeface(fonts.getQuickSandBold());

            holder.vPoints.setTypeface(fonts.getPtSans());
            // Points are floored and cast to int, so 12.7 shows as "12".
            holder.vPoints.setText(((int) Math.floor(comm.points)) + "");


            // Every card shows the same drawable, decoded again on each bind.
            holder.vImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.oliva_leafs_logo_rgb_large));
        }

        @Override
        public int getItemCount() {
            return communitiesList.size();
        }
    }

    /**
     * Looks up the card's views once per inflated item so onBindViewHolder can reuse them without
     * further findViewById calls.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {


        protected TextView vTitle;
        protected CircularImageView vImage;
        protected TextView vPoints;
        protected ImageView vCircle;
        protected LinearLayout vCard;

        public CardViewHolder(View v) {
            super(v);

            vTitle = (TextView) v.findViewById(R.id.commTitle);
            vImage = (CircularImageView) v.findViewById(R.id.commImg);
            vPoints = (TextView) v.findViewById(R.id.commPoints);
            vCircle = (ImageView) v.findViewById(R.id.commCircle);
            vCard = (LinearLayout) v.findViewById(R.id.card_community_view);
        }


    }
}
