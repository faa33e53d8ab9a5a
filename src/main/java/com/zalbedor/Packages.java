/*
 * Hosts the package screens as three swipeable tabs in a right-to-left layout. onCreate links a
 * ViewPager and a TabLayout in both directions, sets a custom action bar title and tab fonts, and
 * reads optional intent extras. The gototab extra picks the starting page, while package_id and
 * getknow are kept for the first tab. SectionsPagerAdapter creates each tab's fragment and passes
 * those two values to PackageAddTab as arguments. Both the up arrow and the back key lead to
 * MainActivity.
 */
package com.zalbedor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.android.material.tabs.TabLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity hosting three tabs. Index 0 is PackageAddTab, which receives package_id and getknow as
 * arguments. Index 1 is PackageListTab. Index 2 is PackageCustomTab.
 */
public class Packages extends AppCompatActivity {

    ApiUrl apiUrl = new ApiUrl();
    private RequestQueue requestQueue;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    public Handler mHandler;
    public boolean continue_or_stop;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * "n" is the value PackageAddTab receives when the intent lacks the matching extra.
     */
    private String package_id="n";
    private String getknow="n";

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packages);
        // Forces right-to-left layout for the whole window. setLayoutDirection needs API 17, which
        // is why onCreate is marked JELLY_BEAN_MR1.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar actionBar = getSupportActionBar();
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());


        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        //view pager page change listener
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Together with the page-change listener above, swiping the pager moves the selected tab
        // and tapping a tab moves the pager.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        //custom font for tabs
        Typeface iranFont = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");

        //set custom title to actionbar
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setText("بسته های آموزشی");
        textView.setTextSize(21f);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(iranFont); //setting the custom font for TextView
        // DISPLAY_SHOW_CUSTOM on its own replaces the default title with the TextView built above.
        // setDisplayHomeAsUpEnabled then adds back the up arrow that onOptionsItemSelected
        // handles.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //custom tabs font
        for(int i=0; i < tabLayout.getTabCount(); i++) {
            // Each tab gets an inflated tab_custom TextView so that the IRANSans typeface can be
            // applied to it.
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_custom,null);
            tv.setTypeface(iranFont);
            tabLayout.getTabAt(i).setCustomView(tv);
        }

        //go to tab from outside of the tabview activity
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("gototab")) {
            // Only "tab1" and "tab2" are matched, selecting pages 0 and 1; any other value leaves
            // the pager on its default first page.
            String gototab = getIntent().getExtras().getString("gototab");
            if(gototab.equals("tab1")) {
                mViewPager.setCurrentItem(0);
            }
            if(gototab.equals("tab2")) {
                mViewPager.setCurrentItem(1);
            }
        }

        // When present, these extras replace the "n" defaults that getItem passes to
        // PackageAddTab.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("package_id"))
            package_id = getIntent().getExtras().getString("package_id");
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("getknow"))
            getknow = getIntent().getExtras().getString("getknow");
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        //check for if device connected to internet or not
        this.connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        return this.activeNetworkInfo != null && this.activeNetworkInfo.isConnected();
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
                super(fm);
        }

        /**
         * Returns null outside 0..2. getCount keeps the pager within that range.
         */
        @Override
        public Fragment getItem(int position)
        {
            // Builds a fresh fragment for each index. Only PackageAddTab receives arguments,
            // namely the package_id and getknow held by the activity.
            switch (position) {
                case 0:
                    PackageAddTab packageAddTab = new PackageAddTab();
                    Bundle bundle = new Bundle();
                    bundle.putString("package_id", package_id);
                    bundle.putString("getknow", getknow);
                    packageAddTab.setArguments(bundle);
                    return packageAddTab;
                case 1:
                    return new PackageListTab();
                case 2:
                    return new PackageCustomTab();
            }
            return null;
        }




        /**
         * Fixes the pager at three pages, so getItem is only asked for positions 0 to 2.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist for the first two pages only; index 2 gets null.
            switch (position) {
                case 0:
                    return "tab1";
                case 1:
                    return "tab2";
            }
            return null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with CalligraphyContextWrapper so views inflated by this activity
        // go through that library's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    //go back to home of app when back arrow clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow starts MainActivity without finishing this activity.
        if (id == android.R.id.home) {
            Intent intent=new Intent(getApplicationContext(),MainActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity. MainActivity is then started with CLEAR_TOP
        // and NEW_TASK, so an existing instance in the task is brought forward with the activities
        // above it cleared.
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
