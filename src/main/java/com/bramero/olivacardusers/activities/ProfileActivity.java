/*
 * Shows the signed-in user's profile and lets the user edit and send it back to the server.
 * onCreate reads the stored UserInfo from DataService, builds the toolbar, avatar and alert card,
 * and has setContent fill both the display views and the edit views. Then refreshUserInfo fetches
 * fresh data, saves it and calls setContent again. Five ViewSwitchers flip between display and
 * edit views through switchToEdit, kept in step with the editmode flag. updateProcess sends the
 * edited values and, on success, copies them into userInfo, leaves edit mode, saves and redraws.
 */
package com.bramero.olivacardusers.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Fonts;
import com.bramero.olivacardusers.utils.ImageUtils;
import com.bramero.olivacardusers.utils.NetworkRequests;
import com.bramero.olivacardusers.utils.Utils;
import com.bramero.olivacardusers.utils.VolleyRequestQueue;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pkmmte.view.CircularImageView;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    Fonts fonts;

    private ViewSwitcher mGenderSwitcher;
    private ViewSwitcher mNameSwitcher;
    private ViewSwitcher mButtonSwitcher;
    private ViewSwitcher mPostcodeSwitcher;
    private ViewSwitcher mBdaySwitcher;

    private DataService dataService;

    private UserInfo userInfo;
    /**
     * Kept in a field so the update success listener can copy exactly the values that were sent
     * into userInfo.
     */
    private UserInfo tmpUserInfo;

    private EditText nameEdit;
    private EditText surnameEdit;
    private EditText postcodeEdit;
    private EditText bdayEdit;


    /**
     * Mirrors whether the switchers currently show their edit views; change it only through
     * switchToEdit so the two stay in step.
     */
    private boolean editmode = false;
    private TextView mTitleView;
    /**
     * Holds the birthdate being shown or picked: setContent loads it from the stored value, the
     * date picker changes it, and updateProcess reads its milliseconds.
     */
    private Calendar calendar;

    /**
     * Null until onCreateOptionsMenu runs; the update success listener passes it to
     * onOptionsItemSelected to leave edit mode.
     */
    private MenuItem edit_button;

    private RadioGroup radioGroup;

    private int mColor;
    private DatePickerDialog datePickerDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_show_profile);


        fonts = Fonts.getInstance(this);
        dataService = DataService.getInstance(this);
        userInfo = dataService.getUserInfo();

        // Called for its effect before the static ImageUtils calls below; the returned instance
        // isn't kept.
        ImageUtils.getInstance(this);

        //Mixpanel
        MixpanelAPI mMixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_api));
        // Tracked each time the activity is created, including after a recreate.
        mMixpanel.track("Fragment Profile");

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected answers with
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        CircularImageView avatar = (CircularImageView) findViewById(R.id.detail_img);
        // Shows the saved profile picture if one exists, otherwise the bundled default image.
        if (ImageUtils.profilePictureExists()) {
            avatar.setImageBitmap(ImageUtils.loadProfileImage());
        } else {
            Bitmap bitmapfromPath = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile);
            avatar.setImageBitmap(bitmapfromPath);

        }

        mTitleView = (TextView) findViewById(R.id.toolbartitle);
        // Clears the default toolbar title; the user's name is shown in mTitleView by setContent
        // instead.
        setTitle(null);




        // Tapping the alert card opens edit mode so the missing fields can be filled in.
        CardView cardAlert = (CardView) findViewById(R.id.card_alert);

        cardAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Already editing, e.g. opened with the editmode extra: the switchers stay put.
                if (!editmode)
                    switchToEdit(true);
            }
        });

        // Checked once, from the stored data only, so neither refreshUserInfo nor a successful
        // update changes the card's visibility.
        boolean alertNeeded = checkIfProfileNotFilled();
        if (alertNeeded) {
            cardAlert.setVisibility(View.VISIBLE);
        } else {
            cardAlert.setVisibility(View.GONE);
        }

        editmode = false;
        mGenderSwitcher = (ViewSwitcher) findViewById(R.id.genderSwitcher);
        mNameSwitcher = (ViewSwitcher) findViewById(R.id.nameSwitcher);
        mPostcodeSwitcher = (ViewSwitcher) findViewById(R.id.postcodeSwitcher);
        mButtonSwitcher = (ViewSwitcher) findViewById(R.id.buttonSwitcher);
        mBdaySwitcher = (ViewSwitcher) findViewById(R.id.bdaySwitcher);


        calendar = Calendar.getInstance();

        mColor = getResources().getColor(R.color.oliva_green);
        findViewById(R.id.tool_bar).setBackgroundColor(mColor);
        // Receives the colour value itself, not a resource id, and passes it straight to
        // setStatusBarColor.
        changeStatusBarColor(mColor);


        // Must run after calendar and mColor are set, because setContent reads the stored
        // birthdate into calendar and colours its text views with mColor.
        setContent();

        // Open in edit mode if the caller asked for it
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            editmode = extras.getBoolean("editmode");
        }
        if (editmode) {
            switchToEdit(true);
        }

        // The stored data is already on screen; the server response, if it arrives, redraws it
        // through setContent.
        refreshUserInfo();

    }


    private void changeStatusBarColor(int colorID) {
        // setStatusBarColor exists from API 21. The window must draw the system bar backgrounds
        // and must not be translucent, or the colour isn't shown.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(colorID);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);

        edit_button = menu.findItem(R.id.action_edit);

        return true;
    }


    /**
     * Toggles edit mode with the edit item, leaves edit mode on any item while editing,
     * and goes back on the home item.
     *
     * @param item pressed item in the options menu
     * @return true if the item was handled here, otherwise the result of the superclass
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.equals(edit_button) && !editmode)
            switchToEdit(true);
        else if (editmode)
            switchToEdit(false);
        else if (item.getItemId() == android.R.id.home)
            this.onBackPressed();
        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * ViewSwitcher's showNext and showPrevious wrap around between its two children, so a call
     * that doesn't change editmode would put the views out of step with the flag. That is why each
     * caller checks editmode first.
     */
    public void switchToEdit(boolean yes) {
        if (yes) {
            editmode = true;
            mGenderSwitcher.showNext();
            mPostcodeSwitcher.showNext();
            mNameSwitcher.showNext();
            mButtonSwitcher.showNext();
            mBdaySwitcher.showNext();
        } else {
            editmode = false;
            mGenderSwitcher.showPrevious();
            mNameSwitcher.showPrevious();
            mPostcodeSwitcher.showPrevious();
            mButtonSwitcher.showPrevious();
            mBdaySwitcher.showPrevious();
        }
    }


    /**
     * Returns true when Utils.isNullorEmpty reports any of name, birthdate or postalcode; surname
     * isn't checked.
     */
    private boolean checkIfProfileNotFilled() {

        boolean missingfield = false;

        if (Utils.isNullorEmpty(userInfo.name) || Utils.isNullorEmpty(userInfo.birthdate) || Utils.isNullorEmpty(userInfo.postalcode)) {
            missingfield = true;
        }


        return missingfield;

    }


    /**
     * Safe to call again: it looks up the views each time and overwrites both display and edit
     * texts. It also creates a new date picker from the current calendar value and rebinds the
     * birthday field's click listener.
     */
    private void setContent() {

        //Title
        mTitleView.setTypeface(fonts.getPtSans());
        mTitleView.setText(this.userInfo.name + " " + this.userInfo.surname);


        nameEdit = (EditText) findViewById(R.id.nameEdit);
        surnameEdit = (EditText) findViewById(R.id.surnameEdit);
        nameEdit.setText(this.userInfo.name);
        surnameEdit.setText(this.userInfo.surname);

        //Textviews & Iconviews
        TextView mailTxt = (TextView) findViewById(R.id.profileMail);
        TextView mailIcon = (TextView) findViewById(R.id.profileMailIcon);

        TextView cardTxt = (TextView) findViewById(R.id.profileCard);
        TextView cardIcon = (TextView) findViewById(R.id.profileCardIcon);

        TextView genderTxt = (TextView) findViewById(R.id.profileGender);
        TextView genderIcon = (TextView) findViewById(R.id.profileGenderIcon);

        TextView postcodeTxt = (TextView) findViewById(R.id.profilePostalcode);
        TextView postcodeIcon = (TextView) findViewById(R.id.profilePostalcodeIcon);
        postcodeEdit = (EditText) findViewById(R.id.profilePostalcodeEdit);
        TextView postcodeIconEdit = (TextView) findViewById(R.id.profilePostalcodeIconEdit);

        TextView formMaleicon = (TextView) findViewById(R.id.radioMale);
        RadioButton radioMale = (RadioButton) findViewById(R.id.radioMale);
        RadioButton radioFemale = (RadioButton) findViewById(R.id.radioFemale);
        RadioButton radioUndefined = (RadioButton) findViewById(R.id.radioUndefined);

        TextView bdayTxt = (TextView) findViewById(R.id.profileBday);
        bdayEdit = (EditText) findViewById(R.id.profileBdayEdit);

        TextView formBirthdayicon = (TextView) findViewById(R.id.profileBdayIcon);
        TextView formBirthdayiconedit = (TextView) findViewById(R.id.profileBdayIconEdit);

        TextView formFemaleicon = (TextView) findViewById(R.id.radioFemale);
        TextView formUndefinedicon = (TextView) findViewById(R.id.radioUndefined);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        //Postcode
        postcodeIcon.setTypeface(fonts.getFontAwesome());
        postcodeTxt.setTextColor(mColor);

        postcodeIconEdit.setTypeface(fonts.getFontAwesome());
        postcodeIconEdit.setTextColor(mColor);
        postcodeEdit.setTextColor(mColor);

        // A postcode is shown only if it has more than one character; for example "5" gets the
        // no_postcode text and leaves the edit field as it was.
        if (this.userInfo.postalcode != null && !this.userInfo.postalcode.isEmpty() && this.userInfo.postalcode.length() > 1) {
            postcodeTxt.setText(this.userInfo.postalcode);
            postcodeEdit.setText(this.userInfo.postalcode);

        } else {
            postcodeTxt.setText(getText(R.string.no_postcode));
        }

        formMaleicon.setTypeface(fonts.getFontAwesome());
        formFemaleicon.setTypeface(fonts.getFontAwesome());
        formUndefinedicon.setTypeface(fonts.getFontAwesome());

        //Gender
        genderIcon.setTypeface(fonts.getFontAwesome());
        genderTxt.setTextColor(mColor);
        // Only the exact strings "m" and "f" select male or female; null, "" or any other value
        // shows and checks the undefined option.
        String genderselected = this.userInfo.gender;
        if (genderselected != null && genderselected.equals("m")) {
            genderIcon.setText(R.string.icon_male);
            genderTxt.setText(R.string.male);
            radioMale.setChecked(true);

        } else if (genderselected != null && genderselected.equals("f")) {
            genderIcon.setText(R.string.icon_female);
            genderTxt.setText(R.string.female);
            radioFemale.setChecked(true);

        } else {
            genderIcon.setText(R.string.icon_android);
            genderTxt.setText(R.string.undefined);
            radioUndefined.setChecked(true);
        }

        //Email
        mailIcon.setTypeface(fonts.getFontAwesome());
        mailTxt.setTextColor(mColor);
        mailTxt.setText(this.userInfo.email);

        //Card

        cardIcon.setTypeface(fonts.getFontAwesome());
        cardTxt.setTextColor(mColor);
        cardTxt.setText(this.userInfo.card_id);

        //Birthday
        bdayTxt.setText(Utils.prettyPrintDate(this.userInfo.birthdate));
        bdayTxt.setTextColor(mColor);

        bdayEdit.setText(Utils.prettyPrintDate(this.userInfo.birthdate));
        bdayEdit.setTextColor(mColor);


        // The birthdate is stored as a millisecond string; null, empty or the literal text "null"
        // starts the picker at epoch 0 in the device's time zone. Any other non-numeric text makes
        // Long.valueOf throw NumberFormatException.
        if (this.userInfo.birthdate == null || this.userInfo.birthdate.isEmpty() || this.userInfo.birthdate.equals("null")) {

            calendar.setTimeInMillis(0);
        } else {
            calendar.setTimeInMillis(Long.valueOf(this.userInfo.birthdate));

        }


        // Opens on the year, month and day that calendar holds at this moment; later picks change
        // calendar, not this dialog's start date.
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day are set, so the time-of-day fields keep their earlier
                // values and are included in the milliseconds sent by updateProcess.
                calendar.set(year, monthOfYear, dayOfMonth);
                bdayEdit.setText(Utils.prettyPrintDate(String.valueOf(calendar.getTimeInMillis())));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));


        formBirthdayicon.setTypeface(fonts.getFontAwesome());
        formBirthdayicon.setTextColor(mColor);

        formBirthdayiconedit.setTypeface(fonts.getFontAwesome());
        formBirthdayiconedit.setTextColor(mColor);

        // The listener reads the field at click time, so it always shows the dialog created by the
        // latest setContent.
        bdayEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });


    }


    private void refreshUserInfo() {



        // Authenticated with the stored client_id and access_token; Volley delivers both listeners
        // on the main thread, where they can touch the views.
        Request request = NetworkRequests.retrieveUserInfo(this.userInfo.client_id, this.userInfo.access_token, retrieveUserInfoSuccessResponseHandler(), retrieveUserInfoErrorResponseHandler());
        VolleyRequestQueue.getInstance(this).addToRequestQueue(request);

    }


    /**
     * Only starts SignInActivity; nothing here finishes this activity or clears the stored user.
     */
    public void logoutProcess(View v) {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }

    private Response.Listener<JSONObject> retrieveUserInfoSuccessResponseHandler() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    // If parsing throws, the assignment doesn't happen, so the field keeps its
                    // object and the screen isn't redrawn.
                    userInfo = UserInfo.parseUserInfoJson(userInfo, response);


                    // Only an empty name is replaced by the placeholder name and surname; a null
                    // name is left as it is.
                    if (userInfo.name != null && userInfo.name.isEmpty()) {

                        userInfo.name = getResources().getText(R.string.mysteriousname).toString();
                        userInfo.surname = getResources().getText(R.string.mysterioussurname).toString();
                    }
                    // The saved object returned by DataService replaces the field before the views
                    // are redrawn from it.
                    userInfo = DataService.getInstance().saveUserInfoIntoDatabase(userInfo);
                    setContent();




                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Errors are ignored: the stored values stay on screen and no message is shown.
     */
    private Response.ErrorListener retrieveUserInfoErrorResponseHandler() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }


    /**
     * Builds a new UserInfo from the edit fields and sends it; the birthdate comes from calendar
     * when the date field shows one, not from the field's text. The undefined choice is sent as an
     * empty gender.
     */
    public void updateProcess(View v) {

        // Fields not assigned below, such as email and card_id, keep the defaults of a new
        // UserInfo.
        tmpUserInfo = new UserInfo();

        tmpUserInfo.name = nameEdit.getText().toString();
        tmpUserInfo.surname = surnameEdit.getText().toString();


        tmpUserInfo.postalcode = postcodeEdit.getText().toString();
        // With no date stored or picked, the stored value is sent, not the picker's epoch 0.
        tmpUserInfo.birthdate = bdayEdit.getText().length() == 0 ? this.userInfo.birthdate
                : String.valueOf(calendar.getTimeInMillis());

        // Copied from the stored user, since the edit form has no fields for them.
        tmpUserInfo.access_token = this.userInfo.access_token;
        tmpUserInfo.client_id = this.userInfo.client_id;

        // getCheckedRadioButtonId returns -1 when nothing is checked, which also lands in the
        // empty-gender branch.
        int genderselected = radioGroup.getCheckedRadioButtonId();
        if (genderselected == R.id.radioMale) {
            tmpUserInfo.gender = "m";
        } else if (genderselected == R.id.radioFemale) {
            tmpUserInfo.gender = "f";
        } else {
            tmpUserInfo.gender = "";
        }

        Request request = NetworkRequests.updateUserInfo(tmpUserInfo,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        // Only the five edited fields are copied; email, card and credentials in
                        // userInfo stay as they were.
                        userInfo.name = tmpUserInfo.name;
                        userInfo.surname = tmpUserInfo.surname;
                        userInfo.postalcode = tmpUserInfo.postalcode;
                        userInfo.birthdate = tmpUserInfo.birthdate;
                        userInfo.gender = tmpUserInfo.gender;

                        // While editmode is still true, any item leaves edit mode, so passing the
                        // edit item flips the switchers back to the display views.
                        onOptionsItemSelected(edit_button);

                        // Saved before setContent so the stored copy and the redrawn views hold
                        // the same values.
                        dataService.saveUserInfoIntoDatabase(userInfo);
                        setContent();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        // Edit mode and userInfo are left unchanged, so the typed values stay in
                        // place for another try.
                        Toast.makeText(getApplicationContext(), getString(R.string.error_updating), Toast.LENGTH_SHORT).show();

                    }
                });

        VolleyRequestQueue.getInstance(this).addToRequestQueue(request);

    }

}
