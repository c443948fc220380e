/*
 * Inflates fragment_tab_3 and gives its intro3 text view the bold QuickSand typeface from the
 * shared Fonts instance.
 */
package com.bramero.olivacardusers.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.utils.Fonts;

public class Tab3Fragmnet extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View inflatedView = inflater.inflate(R.layout.fragment_tab_3, container, false);
        TextView tab3txt = (TextView) inflatedView.findViewById(R.id.intro3);
        tab3txt.setTypeface(Fonts.getInstance(getActivity()).getQuickSandBold());
        return inflatedView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only delegates to the superclass; this tab does no setup that needs the activity.
        super.onActivityCreated(savedInstanceState);
    }
}
