package com.zalbedor;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * A screen of tabs in the form of Packages: the pager "container" and the tab strip "tabs" of its
 * layout, whose TabItems name the tabs, the custom action-bar title of ScreenActivity, and the
 * "gototab" extra (tab1, tab2, ...) choosing the page. Back and the home arrow lead to MainActivity.
 */
public abstract class TabHostActivity extends ScreenActivity {

    protected abstract int layout();

    protected abstract String title();

    /** The fragment of the tab at that position. */
    protected abstract Fragment tab(int position);

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout(layout());
        set_title(title());

        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tab(position);
            }

            @Override
            public int getCount() {
                return tabLayout.getTabCount();
            }
        });
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        Typeface iranFont = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");

        //custom tabs font (the labels are the TabItems' texts in the layout)
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_custom, null);
            tv.setTypeface(iranFont);
            tabLayout.getTabAt(i).setCustomView(tv);
        }

        //go to tab from outside of the tabview activity: "tab1" is the first page
        String gototab = getIntent().getStringExtra("gototab");
        if (gototab != null && gototab.startsWith("tab")) {
            mViewPager.setCurrentItem(Integer.parseInt(gototab.substring(3)) - 1);
        }
    }

    //go back to home of app when back arrow clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
