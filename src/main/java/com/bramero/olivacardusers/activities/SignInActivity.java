/*
 * Signs a card in through three server calls on the app's Volley queue. checkQRProcess asks
 * whether the scanned card exists and has a password, then puts the password fragment in place of
 * the scanner. checkPassword logs in or registers according to that answer. saveUser wipes the
 * earlier card's stored data, saves the new credentials and fetches the profile before opening
 * MainActivity. The card id and email pass between these steps in DataService's temporary
 * UserInfo, and checkQRProcess must answer before checkPassword runs, since it sets
 * existingPassword.
 */
package com.bramero.olivacardusers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.fragments.GetPasswordFragment;
import com.bramero.olivacardusers.fragments.GetQRFragment;
import com.bramero.olivacardusers.model.Address;
import com.bramero.olivacardusers.model.BestOffer;
import com.bramero.olivacardusers.model.DatabaseHelper;
import com.bramero.olivacardusers.model.Merchant;
import com.bramero.olivacardusers.model.Reward;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.NetworkRequests;
import com.bramero.olivacardusers.utils.VolleyRequestQueue;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in: the card's QR code is scanned (GetQRFragment), checked with the server, then the card's
 * password is entered or, for a new card, chosen (GetPasswordFragment).
 */
public class SignInActivity extends AppCompatActivity {

    private GetQRFragment qrFragment;
    private GetPasswordFragment passwordFragment;
    /**
     * Kept from onCreate so that saveUser stores the user through the same DataService instance.
     */
    private DataService dataService;
    /**
     * Whether the scanned card has a password yet: login when it has, register when not.
     */
    private boolean existingPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        dataService = DataService.getInstance(this);

        qrFragment = new GetQRFragment();
        // The scanner fills the container first; a successful card check later replaces it in the
        // same container with the password fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, qrFragment).commit();
    }

    public void checkQRProcess(final String card) {
        // Progress 1 marks the check as running; the callbacks later set 100 on success or -1 on
        // failure.
        qrFragment.getQRButton.setProgress(1);
        Request request = NetworkRequests.checkCard(card, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                qrFragment.getQRButton.setProgress(100);
                // The card id and the server's email are kept in the shared temporary UserInfo,
                // because checkPassword and saveUser read them from there, not from this response;
                // optString gives an empty text when email is missing.
                UserInfo dataUserSocialTmp = DataService.getDataUserSocialTmp();
                dataUserSocialTmp.card_id = card;
                dataUserSocialTmp.email = response.optString("email");
                DataService.setDataUserSocialTmp(dataUserSocialTmp);
                // optBoolean gives false when the key is absent, so such a reply leads to
                // registration instead of login.
                existingPassword = response.optBoolean("password");

                passwordFragment = new GetPasswordFragment();
                Bundle arguments = new Bundle();
                // The same flag goes to the fragment as its existingPassword argument.
                arguments.putBoolean("existingPassword", existingPassword);
                passwordFragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, passwordFragment).commit();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                qrFragment.getQRButton.setProgress(-1);
                // Only an HTTP 404 answer counts as an unknown card; no network response at all
                // (timeout, no connection) or any other status is shown as a connection error.
                boolean unknown = error.networkResponse != null && error.networkResponse.statusCode == 404;
                Toast.makeText(SignInActivity.this, unknown ? R.string.unknown_card : R.string.connection_error,
                        Toast.LENGTH_LONG).show();
                // Scanning goes on, and the same card may be scanned again.
                qrFragment.lastStringScanned = null;
                qrFragment.startCameraPreview();
            }
        });
        VolleyRequestQueue.getInstance(this).addToRequestQueue(request);
    }

    public void checkPassword() {
        // The password must already be in the temporary UserInfo, next to the card id stored by
        // checkQRProcess.
        UserInfo dataUserSocialTmp = DataService.getDataUserSocialTmp();
        Response.Listener<JSONObject> signedIn = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                saveUser(response);
            }
        };
        Response.ErrorListener refused = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                passwordFragment.checkPasswordButton.setProgress(-1);
                // A 401 answer is shown on the password field as a wrong password; anything else,
                // including no response, as a connection error.
                boolean wrong = error.networkResponse != null && error.networkResponse.statusCode == 401;
                passwordFragment.password.setError(getString(wrong ? R.string.wrongpwd : R.string.connection_error));
            }
        };
        // Both endpoints share the same two callbacks, so login and registration end the same way
        // in saveUser.
        Request request = existingPassword
                ? NetworkRequests.login(dataUserSocialTmp.card_id, dataUserSocialTmp.password, signedIn, refused)
                : NetworkRequests.register(dataUserSocialTmp.card_id, dataUserSocialTmp.password, signedIn, refused);
        VolleyRequestQueue.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Forgets what was stored for an earlier card, stores the new user and fetches its profile.
     */
    private void saveUser(JSONObject credentials) {
        // The database tables of the previous card are cleared before the new user is saved, and
        // the helper is closed at once.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        dbHelper.clearDatabases(dbHelper.getConnectionSource());
        dbHelper.close();
        // The in-memory lists and community are emptied as well, so no merchants, offers or
        // rewards of an earlier card show before the new ones load.
        DataService.setMerchants(new ArrayList<Merchant>());
        DataService.setSubscribedMerchants(new ArrayList<Merchant>());
        DataService.setAddressesList(new ArrayList<Address>());
        DataService.setMyRewards(new ArrayList<BestOffer>());
        DataService.setBestOffersList(new ArrayList<BestOffer>());
        DataService.setRewards(new ArrayList<Reward>());
        DataService.setCurrentCommunity(null);

        UserInfo dataUserSocialTmp = DataService.getDataUserSocialTmp();
        UserInfo user = new UserInfo();
        user.card_id = dataUserSocialTmp.card_id;
        user.email = dataUserSocialTmp.email;
        // getString throws if a key is missing; the trace is printed and the user is still saved,
        // so client_id may be set while access_token is not.
        try {
            user.client_id = credentials.getString("client_id");
            user.access_token = credentials.getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The instance returned here is the one the profile callback fills in and saves again.
        final UserInfo userInfo = dataService.saveUserInfoIntoDatabase(user);

        Request request = NetworkRequests.retrieveUserInfo(userInfo.client_id, userInfo.access_token,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            UserInfo.parseUserInfoJson(userInfo, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Only an empty name, not a null one, gets the placeholder name and
                        // surname.
                        if (userInfo.name != null && userInfo.name.isEmpty()) {
                            userInfo.name = getResources().getText(R.string.mysteriousname).toString();
                            userInfo.surname = getResources().getText(R.string.mysterioussurname).toString();
                        }
                        // The user is saved a second time, now with the profile fields, before
                        // MainActivity starts.
                        dataService.saveUserInfoIntoDatabase(userInfo);
                        // finish takes sign-in off the back stack, so Back from MainActivity does
                        // not return here.
                        startActivity(new Intent(SignInActivity.this, MainActivity.class));
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The user and credentials are already in the database at this point, but
                        // MainActivity is not started.
                        passwordFragment.checkPasswordButton.setProgress(-1);
                        Toast.makeText(SignInActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                    }
                });
        VolleyRequestQueue.getInstance(this).addToRequestQueue(request);
    }
}
