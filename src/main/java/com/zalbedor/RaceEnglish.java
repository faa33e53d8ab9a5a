package com.zalbedor;

import androidx.fragment.app.Fragment;

/**
 * Activity hosting the English race: RaceEnglishtab1 (today's race) and RaceEnglishListTab2 (past
 * races). Opened from MainActivity without extras.
 */
public class RaceEnglish extends TabHostActivity {

    @Override
    protected int layout() {
        return R.layout.activity_race_english;
    }

    @Override
    protected String title() {
        return "پرگاس لئو";
    }

    @Override
    protected Fragment tab(int position) {
        switch (position) {
            case 0:
                return new RaceEnglishtab1();
            default:
                return new RaceEnglishListTab2();
        }
    }
}
