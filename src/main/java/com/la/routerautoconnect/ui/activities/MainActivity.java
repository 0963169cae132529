/*
 * Sets up the main screen as two swipeable pages under a tab strip. A ViewPager's adapter creates
 * a ConnectionTab at position 0 and a LogTab at any other position. The TabLayout is bound to that
 * pager, so each tab takes its label from getPageTitle.
 */
package com.la.routerautoconnect.ui.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.la.routerautoconnect.R;
import com.la.routerautoconnect.ui.activities.base.BaseActivity;
import com.la.routerautoconnect.ui.fragments.ConnectionTab;
import com.la.routerautoconnect.ui.fragments.LogTab;

/**
 * Launcher: the Connection and Logs tabs over a ViewPager.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new ConnectionTab() : new LogTab();
            }

            @Override
            public int getCount() {
                // The count of 2 must match the two positions that getItem and getPageTitle
                // handle; any other position falls into the Logs branch of both.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Connection" : "Logs";
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
