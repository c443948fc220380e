/*
 * Decides where the app starts. It turns on Crashlytics reporting through Fabric, then loads the
 * stored user from the database. With no user, or no card_id, it treats the person as new and
 * opens the tabbed intro. Otherwise it caches the user in DataService and opens MainActivity. Both
 * routes finish this activity and send an "App Opened" event to Mixpanel, with a Type property of
 * "New User" or "Existing User".
 */
package com.bramero.olivacardusers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Utils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends AppCompatActivity {

    private MixpanelAPI mixpanel;

    private JSONObject props;

    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is built with disabled set to false, which turns it on, and is
        // registered with Fabric before the user is loaded.
        Crashlytics crashlytics = new Crashlytics.Builder().disabled(false).build();
        Fabric.with(this, crashlytics);

        DataService dataService = DataService.getInstance(this);

        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_api));
        props = new JSONObject();

        userInfo = dataService.getUserInfoFromDatabase();

        if (userInfo == null) { // Start app with instructions
            showIntro(null);
        } else if ((userInfo.card_id == null) || (userInfo.card_id.isEmpty())) { // Card_id doesn't exist, then card is not activated
            showIntro(null);
        } else { // has card_id, then card is activated

            // An empty name is replaced by the default placeholder name
            if ((userInfo.name != null) && (userInfo.name.isEmpty())) {
                // The surname is overwritten as well, even if it had a value. A null name is left
                // unchanged.
                userInfo.name = getResources().getText(R.string.mysteriousname).toString();
                userInfo.surname = getResources().getText(R.string.mysterioussurname).toString();
            }

            // The user is cached in DataService before MainActivity starts, since later screens
            // read it from there rather than from the database.
            dataService.setUserInfo(userInfo);
            goToMain();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is not used.
     */
    public void goToSignIn(View v) {
        finish();
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }

    public void goToMain() {
        // Finishing first removes this screen from the back stack, so back from MainActivity does
        // not return here.
        finish();
        try {
            // Missing birthdate or postal code become "empty", and a missing gender becomes
            // "undefined".
            props.put("BuildType", "release");
            props.put("CardId", userInfo.card_id);
            props.put("Points", userInfo.merchantPoints);

            if (Utils.isNullorEmpty(userInfo.birthdate)) {
                props.put("Birthday", "empty");
            }
            else {
                props.put("Birthday", userInfo.birthdate);
            }
            if (Utils.isNullorEmpty(userInfo.gender)){
                props.put("Gender", "undefined");
            }
            else{
                props.put("Gender", userInfo.gender);
            }
            if (Utils.isNullorEmpty(userInfo.postalcode)) {
                props.put("Postalcode", "empty");
            }
            else {
                props.put("Postalcode", userInfo.postalcode);
            }

            // Super properties go on every later Mixpanel event. Type is added afterwards, so only
            // this App Opened event carries it.
            mixpanel.registerSuperProperties(props);

            props.put("Type", "Existing User");
            mixpanel.track("App Opened", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void showIntro(View v) {
        finish();

        try {
            // Every profile property is set to the "New User" placeholder. Unlike goToMain, none
            // of them is registered as a super property.
            props.put("Type", "New User");
            props.put("CardId", "New User");
            props.put("Points", "New User");
            props.put("Birthday", "New User");
            props.put("Gender", "New User");
            props.put("Postalcode", "New User");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        mixpanel.track("App Opened", props);
        Intent intent = new Intent(this, IntroTabbedActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_intro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
