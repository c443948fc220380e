/*
 * Runs the intro slideshow: a ViewPager with TabsPagerAdapter pages, a CircleIndicator bound to
 * the pager, and a get-started text that closes the intro and opens SignInActivity.
 */
package com.bramero.olivacardusers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.fragments.TabsPagerAdapter;
import com.bramero.olivacardusers.utils.Fonts;

import me.relex.circleindicator.CircleIndicator;

public class IntroTabbedActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro_tabbed);

        // v4
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        TabsPagerAdapter mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);

        CircleIndicator defaultIndicator = (CircleIndicator) findViewById(R.id.indicator_default);
        // The indicator is bound after the adapter is set, so it follows the pager's pages.
        defaultIndicator.setViewPager(mViewPager);

        TextView getstartedtxt = (TextView)findViewById(R.id.intro_txt);
        getstartedtxt.setTypeface(Fonts.getInstance(this).getOpenSans());
        getstartedtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Since IntroActivity already finished itself, closing this screen leaves no intro
                // screen behind SignInActivity on the back stack.
                finish();
                Intent intent = new Intent(IntroTabbedActivity.this, SignInActivity.class);
                startActivity(intent);
            }
        });
    }
}
