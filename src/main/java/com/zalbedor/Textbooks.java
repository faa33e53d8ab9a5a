package com.zalbedor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Activity hosting the textbooks: TextbooksListTab (shop) and TextbooksMyTab (my textbooks). An
 * optional "cat_id" extra is passed on to TextbooksListTab, which then loads that category first.
 */
public class Textbooks extends TabHostActivity {

    @Override
    protected int layout() {
        return R.layout.activity_textbooks;
    }

    @Override
    protected String title() {
        return "کتاب های آموزشی";
    }

    @Override
    protected Fragment tab(int position) {
        if (position == 1) {
            return new TextbooksMyTab();
        }
        TextbooksListTab textbooksListTab = new TextbooksListTab();
        String cat_id = getIntent().getStringExtra("cat_id");
        if (cat_id != null) {
            Bundle bundle = new Bundle();
            bundle.putString("cat_id", cat_id);
            textbooksListTab.setArguments(bundle);
        }
        return textbooksListTab;
    }
}
