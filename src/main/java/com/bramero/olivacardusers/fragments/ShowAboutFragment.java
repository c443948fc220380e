/*
 * Shows the about screen. It puts the activity title in the QuickSand typeface through a
 * CustomTypefaceSpan and applies three typefaces from the Fonts singleton to the text views. It
 * records a Mixpanel "Fragment About" event each time its view is created, and an underlined terms
 * link opens WebViewActivity. onCreate loads fonts and onCreateView reads it, so that lifecycle
 * order must hold.
 */
package com.bramero.olivacardusers.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.activities.WebViewActivity;
import com.bramero.olivacardusers.model.CustomTypefaceSpan;
import com.bramero.olivacardusers.utils.Fonts;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class ShowAboutFragment extends Fragment {
    private Fonts fonts;

    /**
     * Returns a new fragment with no arguments bundle.
     */
    public static ShowAboutFragment newInstance(String param1, String param2) {
        ShowAboutFragment fragment = new ShowAboutFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs after the fragment is attached, so getActivity() is available; onCreateView depends
        // on fonts being set here.
        fonts = Fonts.getInstance(getActivity());
        // Set the title
        SpannableString s = new SpannableString(getActivity().getString(R.string.about));
        // The span covers the whole title, from 0 to its length; EXCLUSIVE_EXCLUSIVE leaves text
        // inserted at either edge unstyled.
        s.setSpan(new CustomTypefaceSpan(fonts.getQuickSand()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActivity().setTitle(s);
        super.onCreate(savedInstanceState);
    }

    public ShowAboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Metrics
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(getActivity(), getString(R.string.mixpanel_api));
        // The event is sent from onCreateView, so a view rebuilt from the back stack is counted
        // again.
        mixpanel.track("Fragment About");
        View inflatedView = inflater.inflate(R.layout.fragment_show_about, container, false);

        // Set fonts
        TextView titletxt = (TextView) inflatedView.findViewById(R.id.settings_help_title);
        TextView fillingtxt = (TextView) inflatedView.findViewById(R.id.settings_help_text);
        TextView contactData = (TextView) inflatedView.findViewById(R.id.contact_data);

        titletxt.setTypeface(fonts.getQuickSandBold());
        fillingtxt.setTypeface(fonts.getOpenSansLight());

        contactData.setTypeface(fonts.getQuickSand());

        TextView termsofservice = (TextView) inflatedView.findViewById(R.id.terms);
        // OR-ing in the underline flag keeps the other paint flags.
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
}
