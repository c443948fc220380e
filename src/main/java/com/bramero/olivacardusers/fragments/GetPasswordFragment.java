/*
 * Collects the sign-in password, writes it into the shared temporary user record held by
 * DataService, and then hands control to SignInActivity.checkPassword while the button shows an
 * endless progress animation. The "existingPassword" argument decides which hint and which field
 * the two view switchers show. A "forgot" link sends a reset-email request through Volley, tagged
 * with the device locale's country. The processing flag keeps that request to one at a time and
 * also blocks password submission while it runs. A terms link opens WebViewActivity.
 */
package com.bramero.olivacardusers.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dd.processbutton.iml.ActionProcessButton;
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.activities.SignInActivity;
import com.bramero.olivacardusers.activities.WebViewActivity;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.NetworkRequests;
import com.bramero.olivacardusers.utils.VolleyRequestQueue;

import java.util.Locale;

import org.json.JSONObject;

public class GetPasswordFragment extends Fragment {

    public EditText password;
    public ActionProcessButton checkPasswordButton;
    private DataService dataService;
    private UserInfo dataUserSocialTmp;
    /**
     * True only while a forgot-email request is outstanding: sendEmail sets it, and both Volley
     * callbacks clear it.
     */
    private boolean processing;
    private ViewSwitcher passwordHintSwitcher;
    private ViewSwitcher passwordSwitcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View inflatedView =  inflater.inflate(R.layout.fragment_getpassword, container, false);
        dataService = DataService.getInstance(getActivity());
        // This fragment writes the password into this shared record and reads its email, so the
        // record must already hold the email before the forgot link is used.
        dataUserSocialTmp = DataService.getDataUserSocialTmp();
        processing = false;
        password = (EditText) inflatedView.findViewById(R.id.registerPassword);
        checkPasswordButton = (ActionProcessButton)inflatedView.findViewById(R.id.checkPasswordButton);
        checkPasswordButton.setMode(ActionProcessButton.Mode.ENDLESS);
        checkPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password needs at least 8 characters, so "abcdefgh" passes and "abcdefg"
                // fails; while a forgot-email request runs, the else branch shows the length error
                // too.
                if (processing == false && password.getText().toString().length() > 7) {
                    hideKeyboard();
                    // Progress 1 starts the endless-mode animation; the activity's checkPassword
                    // deals with the outcome.
                    checkPasswordButton.setProgress(1);
                    dataUserSocialTmp.password = password.getText().toString();
                    // The record is stored back before the activity is called, so checkPassword
                    // can read the new password from DataService.
                    DataService.setDataUserSocialTmp(dataUserSocialTmp);
                    ((SignInActivity)getActivity()).checkPassword();
                }
                else {
                    password.setError(getString(R.string.wrongpwdlength));
                }
            }
        });

        passwordHintSwitcher = (ViewSwitcher) inflatedView.findViewById(R.id.passwordhintSwitcher);
        passwordSwitcher = (ViewSwitcher) inflatedView.findViewById(R.id.passwordSwitcher);

        // Switch hint and field views when there is no existing password
        boolean existingPassword = this.getArguments().getBoolean("existingPassword", false);
        // A missing key defaults to false, so both switchers move to their second child;
        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle.
        if (!existingPassword) {
            passwordHintSwitcher.showNext();
            passwordSwitcher.showNext();
        }

        // Events
        TextView forgot = (TextView) inflatedView.findViewById(R.id.forgot);
        // OR-ing in the underline flag keeps the TextView's other paint flags.
        forgot.setPaintFlags(forgot.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        TextView termsofservice = (TextView) inflatedView.findViewById(R.id.terms);
        termsofservice.setPaintFlags(termsofservice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsofservice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent terms = new Intent(getActivity(), WebViewActivity.class);
                startActivity(terms);
            }
        });

        return inflatedView;
    }

    private void sendEmail() {
        if (processing == false) {
            processing = true;
            Locale locale = getResources().getConfiguration().locale;
            // The country code is lowercased before it is sent, so a locale with country "ES"
            // sends "es".
            String country = locale.getCountry().toLowerCase();
            checkPasswordButton.setProgress(1);
            Request req = NetworkRequests.forgotEmail(dataUserSocialTmp.email, country, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    processing = false;
                    // Progress 0 returns the button to its idle look; the error callback uses -1
                    // for the error look.
                    checkPasswordButton.setProgress(0);
                    // The button's context still holds when the user has left this step.
                    Toast.makeText(checkPasswordButton.getContext(), R.string.forgotemailsent, Toast.LENGTH_LONG).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    processing = false;
                    checkPasswordButton.setProgress(-1);
                    Toast.makeText(checkPasswordButton.getContext(), R.string.forgotemailerror, Toast.LENGTH_LONG).show();
                }
            });
            // Volley runs the request off the main thread and delivers the callbacks on the main
            // thread, and processing stays true until one of them runs.
            VolleyRequestQueue.getInstance(getActivity()).addToRequestQueue(req);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void hideKeyboard() {
        // Only hide the keyboard when a view has focus
        View view = getActivity().getCurrentFocus();
        // If nothing has focus there is no window token to pass, so the keyboard is left as it is.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
