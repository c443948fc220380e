/*
 * Runs the main screen: a navigation drawer that swaps one of five fragments into a single
 * container, a header with the user's name and avatar, and a weekly prompt when the profile is
 * missing a name, birthdate or postal code. onCreate builds the fragments, fills the drawer and
 * shows the screen chosen by the "fragmentNumber" extra. selectItemFromDrawer is the one path for
 * changing screens, used by drawer taps, the about button and the back key. Merchant picks from
 * the list and QR fragments come in through the two listener callbacks and go to goToDetail, which
 * stores the merchant in DataService and opens the detail activity.
 */
package com.bramero.olivacardusers.activities;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.fragments.ShowAboutFragment;
import com.bramero.olivacardusers.fragments.ShowCommunity;
import com.bramero.olivacardusers.fragments.ShowListMerchantsFragment;
import com.bramero.olivacardusers.fragments.ShowMapFragment;
import com.bramero.olivacardusers.fragments.ShowQRFragment;
import com.bramero.olivacardusers.model.DrawerAdapter;
import com.bramero.olivacardusers.model.Merchant;
import com.bramero.olivacardusers.model.NavItem;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Dialogs;
import com.bramero.olivacardusers.utils.Fonts;
import com.bramero.olivacardusers.utils.ImageUtils;
import com.bramero.olivacardusers.utils.Utils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The two implemented interfaces are how the merchant list and QR fragments hand a chosen Merchant
 * back to this activity.
 */
public class MainActivity extends AppCompatActivity implements ShowListMerchantsFragment.OnListMerchantItemSelected, ShowQRFragment.OnBestOfferSelected {

    /**
     * Static, so it is shared by every instance, and each onCreate overwrites it from the
     * launching intent before it is used.
     */
    static int START_FRAGMENT_POSITION = 0;
    /**
     * 7 days × 24 h × 60 min × 60 s × 1000 ms = 604800000 ms. This is the least time between two
     * incomplete-profile prompts.
     */
    static long ONE_WEEK = 604800000L;


    private JSONObject props;
    private MixpanelAPI mixpanel;
    /**
     * Merchant to center the map on, taken from the intent. It is handed to the map fragment once
     * and then cleared.
     */
    private String centerMerchant;

    /**
     * Holds the incomplete-profile dialog that is showing; addDialogListeners and its click
     * handlers read this field, so it must be set first.
     */
    private AlertDialog dialog;

    private DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    RelativeLayout mDrawerPane;
    private ActionBarDrawerToggle mDrawerToggle;

    ArrayList<NavItem> mNavItems = new ArrayList<>();

    // user profile
    private TextView usernameTxt;

    private ImageUtils imageUtils;

    // fragments
    private Fragment fragment;
    private ShowMapFragment mapFragment;
    private ShowListMerchantsFragment merchlistFragment;
    private ShowQRFragment QRfragment;
    private ShowAboutFragment aboutFragment;
    private ShowCommunity communityFragment;

    DataService dataService;
    UserInfo userInfo;
    private Fonts fonts;
    /**
     * Drawer position now shown. onCreate sets it to -1, which matches no position, so the first
     * selection always loads a fragment.
     */
    private int lastPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before the content view is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_api));
        props = new JSONObject();
        // Analytics errors are caught and printed so that tracking cannot stop the screen from
        // being created.
        try {
            mixpanel.track("MainActivity");
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // if instance exists, use that or make a new one
        lastPosition = -1;

        // On a new activity object these fields are still null, so each onCreate builds a fresh
        // set of fragments.
        if (QRfragment == null) {
            QRfragment = new ShowQRFragment();
        }
        if (mapFragment == null) {
            mapFragment = new ShowMapFragment();
        }
        if (merchlistFragment == null) {
            merchlistFragment = new ShowListMerchantsFragment();
        }
        if (aboutFragment == null) {
            aboutFragment = new ShowAboutFragment();
        }
        if (communityFragment == null) {
            communityFragment = new ShowCommunity();
        }

        dataService = DataService.getInstance(this);
        userInfo = dataService.getUserInfo();

        fonts = Fonts.getInstance(this);

        this.imageUtils = ImageUtils.getInstance(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        usernameTxt = (TextView) findViewById(R.id.userName);
        usernameTxt.setText(userInfo.name + " " + userInfo.surname);

        // Avatar: saved profile picture or the default one
        CircularImageView avatar = (CircularImageView) findViewById(R.id.avatar);
        // Uses the stored profile picture if there is one, otherwise a bitmap decoded from the
        // bundled default drawable.
        if (imageUtils.profilePictureExists()) {
            avatar.setImageBitmap(ImageUtils.loadProfileImage());
        } else {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile);
            avatar.setImageBitmap(icon);
        }

        // Check if all the user data has been filled up, else show box
        // -1 = fully complete
        ImageView alertIcon = (ImageView) findViewById(R.id.alertIcon);
        // checkIfProfileNotFilled returns -1 when complete, otherwise the string resource id of
        // the first missing field.
        if (checkIfProfileNotFilled() != -1) {
            alertIcon.setVisibility(View.VISIBLE);

            // show popup max once a week
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            long lastcheck = sharedPref.getLong("lastuserbothering", 0);

            // With no stored timestamp, lastcheck is 0, so the difference is the full current
            // epoch time and the prompt shows on the first run. After that it waits until more
            // than 604800000 ms have passed.
            if (System.currentTimeMillis() - lastcheck > ONE_WEEK) {
                SharedPreferences.Editor shEditor = sharedPref.edit();
                shEditor.putLong("lastuserbothering", System.currentTimeMillis());
                // The timestamp is saved before the dialog is shown, so the week of quiet counts
                // from now even if the user just cancels.
                shEditor.commit();

                showIncompleteAlert(null);
            }

        } else {
            alertIcon.setVisibility(View.GONE);
        }


        // populate the slide nav
        mNavItems.add(new NavItem(getText(R.string.urOlivaCard).toString(), getText(R.string.urOlivaCardsummary).toString(), R.drawable.qr_green));
        // The order of these four items sets the drawer positions 0 to 3 that selectItemFromDrawer
        // maps to QR, map, merchant list and community.
        mNavItems.add(new NavItem(getText(R.string.mapOptions).toString(), getText(R.string.mapOptionSummary).toString(), R.drawable.map_marker_green));
        mNavItems.add(new NavItem(getText(R.string.rewardsOptions).toString(), getText(R.string.rewardsOptionsSummary).toString(), R.drawable.rewards_green));
        mNavItems.add(new NavItem(getText(R.string.communityOptions).toString(), getText(R.string.communityOptionsSummary).toString(), R.drawable.oliva_leafs_logo_rgb_large));

        // DrawerLayout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // Populate the options in the slider
        mDrawerPane = (RelativeLayout) findViewById(R.id.drawerPane);
        mDrawerList = (ListView) findViewById(R.id.navList);

        DrawerAdapter adapter = new DrawerAdapter(this, mNavItems);

        mDrawerList.setAdapter(adapter);

        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent email = new Intent(Intent.ACTION_SEND);

                String[] emailaddress = {getResources().getText(R.string.feedbackemail).toString()};
                email.putExtra(Intent.EXTRA_EMAIL, emailaddress);
                email.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.feedbacksubject));
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                email.setType("message/rfc822");

                startActivity(Intent.createChooser(email,   getResources().getText(R.string.getemailclient)));
            }
        });

        findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 99 shows the about fragment
                selectItemFromDrawer(99);
            }
        });

        //listener for the nav bar
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position equals the index in mNavItems, so it can be passed straight to
                // selectItemFromDrawer.
                selectItemFromDrawer(position);
            }
        });

        // ActionBarDrawerToggle ties together the the proper interactions between th sliding drawer
        // and app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.menu_open, R.string.menu_closed);

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState makes the toggle icon match the drawer's current open or closed state.
        mDrawerToggle.syncState();


        // starting screen and merchant to center on may come with the intent
        if (getIntent() != null) {
            // Falls back to 0 (the QR screen) when the extra is missing. centerMerchant stays null
            // when no merchant is passed.
            START_FRAGMENT_POSITION = getIntent().getIntExtra("fragmentNumber", 0);
            centerMerchant = getIntent().getStringExtra("centerMerchant");
        }
        else {
            START_FRAGMENT_POSITION = 0; // DO THIS IF NOTHING RECEIVED/
            centerMerchant = null;
        }

        // Because lastPosition is -1 here, this call always commits a fragment.
        selectItemFromDrawer(START_FRAGMENT_POSITION);

    }


    /**
     * Checks the fields in order name, birthdate, postal code and reports only the first empty
     * one. For example, if the name is set but the birthdate and postal code are both empty, it
     * returns incomplete_birthday.
     */
    private int checkIfProfileNotFilled() {
        int missingfield = -1; // AKA fully complete

        if (Utils.isNullorEmpty(userInfo.name)) {
            missingfield = R.string.incomplete_name;
        }

        else if (Utils.isNullorEmpty(userInfo.birthdate)) {
            missingfield = R.string.incomplete_birthday;
        }

        else if (Utils.isNullorEmpty(userInfo.postalcode)) {
            missingfield = R.string.incomplete_postalcode;
        }

        return missingfield;
    }

    /**
     * Shows the fragment for a drawer position: 0 QR, 1 map, 2 merchant list, 3 community, 99 about. Selecting
     * the current position again only closes the drawer.
     */
    private void selectItemFromDrawer(int position) {
        // Cleared so that a stale fragment from an earlier call is never reused.
        fragment = null;

        // don't reload the same screen
        if (lastPosition != position) {
            lastPosition = position;


            switch (position) {
                case 0:
                    fragment = QRfragment;
                    break;

                // Map
                case 1:
                    // The pending merchant is passed once and then set to null, so opening the map
                    // later from the drawer does not center on it again.
                    mapFragment.setCenterMerchant(centerMerchant);
                    centerMerchant = null;
                    fragment = mapFragment;
                    break;

                case 2:
                    fragment = merchlistFragment;
                    break;

                case 3:
                    fragment = communityFragment;
                    break;

                case 99:
                    fragment = aboutFragment;
                    break;

                default:
                    break;
            }
            // Insert the fragment by Replace any existing
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            ft.replace(R.id.container, fragment);
            ft.commit();

            // 99 has no row in the drawer list, so no list item is checked for the about screen.
            if (position != 99) {
                mDrawerList.setItemChecked(position, true);
            }

        }

        // Close the drawer
        mDrawerLayout.closeDrawer(mDrawerPane);
    }

    /**
     * The View parameter is ignored. It gives the method the signature of a click handler, and the
     * code also calls it with null.
     */
    public void showProfile(View v) {
        Intent intent = new Intent(this, ProfileActivity.class);
        // goto profile page
        startActivity(intent);
    }

    public void showIncompleteAlert(View v) {

        // The dialog's content views can only be looked up once it is showing, so show() must come
        // before the lookups and addDialogListeners.
        dialog = Dialogs.getInstance(this).createIncompleteDialog();
        dialog.show();

        // Need to add listeners
        addDialogListeners();

        // add in the fancy fonts
        TextView dialog_text = (TextView) dialog.findViewById(R.id.diag_incomplete_content);
        dialog_text.setTypeface(fonts.getOpenSans());

        TextView dialog_title = (TextView) dialog.findViewById(R.id.diag_incomplete_title);
        dialog_title.setTypeface(fonts.getPtSans());


        // Html.fromHtml renders the strong and br tags that getPopupText puts around the missing
        // field's name.
        dialog_text.setText(Html.fromHtml(getPopupText(checkIfProfileNotFilled())));
    }




    /**
     * The output is the "still" text, a space, the named field in bold, a period and a line break,
     * then the "please" text and a period. filling must be a valid string resource id, so this is
     * only called when the profile is incomplete.
     */
    private String getPopupText(int filling) {
        return getString(R.string.incomplete_still)  + " <strong>" + getString(filling) + "</strong>. <br/>" +  getString(R.string.incomplete_please) + ". ";
    }

    private void addDialogListeners() {

        LinearLayout cancelFill = (LinearLayout) dialog.findViewById(R.id.cancelFill);
        cancelFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        LinearLayout showFill = (LinearLayout) dialog.findViewById(R.id.showFill);
        showFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the profile activity opens with "editmode"
                // set to true.
                dialog.dismiss();

                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("editmode", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * The drawer toggle gets the event first, so the home icon opens or closes the drawer before
     * the menu switch is reached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...

        switch(item.getItemId()) {
            // Show the profile button
            case R.id.action_logo:
                showProfile(null);
                return true;

            default:
                // Returning false lets the framework handle items this activity does not handle.
                return false;

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * A pick from the merchant list is tagged "list" so that goToDetail animates from the list's
     * image.
     */
    @Override
    public void OnItemSelected(Merchant merch) {


        goToDetail(merch, "list");
    }

    /**
     * A best offer picked on the QR screen is tagged "qr", which opens the detail screen without a
     * shared-element transition.
     */
    @Override
    public void OnBestOfferSelected(Merchant merch) {

        goToDetail(merch, "qr");
    }

    /**
     * The origin values handled are "qr", "list" and "map". The merchant goes through DataService,
     * because the intent carries only the optional "position" extra.
     */
    public void goToDetail(Merchant merchant, String origin) {
        dataService.setCurrentMerchant(merchant);
        Intent intent = new Intent(this, DetailActiviy.class);


        // makeSceneTransitionAnimation needs API level 21, so on older versions the detail screen
        // opens without an animation.
        if (Build.VERSION.SDK_INT >= 21) {

            ImageView detailImage = null;
            Bundle extras = new Bundle();
            String position = "";

            // 3 different entrypoints. QR, list and map
            if (origin.equals("qr")) {

                startActivity(intent);

            } else {
                if (origin.equals("list")) {
                    detailImage = merchlistFragment.detailImage;
                    // "position" holds the merchant's own position value when coming from the
                    // list, or the literal "map" when coming from the map.
                    position = merchant.position;
                } else if (origin.equals("map")) {
                    detailImage = mapFragment.infoImage;
                    position = "map";
                }

                extras.putString("position", position);

                intent.putExtras(extras);

                // The shared-element transition uses the image view exposed by the source fragment
                // and that view's transition name.
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, detailImage, ViewCompat.getTransitionName(detailImage));


                startActivity(intent, options.toBundle());
            }

        } else {
            // older versions start without the transition

            startActivity(intent);
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes the app only from the QR screen. From any other screen it returns to QR
        // first.
        if (QRfragment != null && QRfragment.isVisible()) {
            finish();
        } else {
            selectItemFromDrawer(0);
        }
    }

    @Override
    protected void onResume() {
        // The user data is reloaded so that name changes made in another activity, such as
        // ProfileActivity, show when the user comes back.
        userInfo = dataService.getUserInfo();
        usernameTxt.setText(userInfo.name + " " + userInfo.surname);

        super.onResume();
    }


    @Override
    protected void onDestroy() {
        // flush sends any queued analytics events before the activity is destroyed.
        mixpanel.flush();
        super.onDestroy();
    }

    /**
     * Opens the sign-in screen on top of this activity without finishing it.
     */
    public void goToSignIn() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }
}
