/*
 * Shows the server's terms page in a WebView built in code; the address is api_url with "terms"
 * appended, and no separator is added.
 */
package com.bramero.olivacardusers.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.bramero.olivacardusers.R;

/**
 * The terms of service page of the app's server.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        getSupportActionBar().setTitle(R.string.terms);
        webView.loadUrl(getString(R.string.api_url) + "terms");
    }
}
