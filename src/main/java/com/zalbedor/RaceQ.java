package com.zalbedor;

import androidx.fragment.app.Fragment;

/**
 * Activity hosting the math race: RaceQtab1 (today's race) and RaceListTab2 (past races). Opened
 * from MainActivity and from NotificationService's race notification, without extras.
 */
public class RaceQ extends TabHostActivity {

    @Override
    protected int layout() {
        return R.layout.activity_race_q;
    }

    @Override
    protected String title() {
        return "پرگاس 21";
    }

    @Override
    protected Fragment tab(int position) {
        switch (position) {
            case 0:
                return new RaceQtab1();
            default:
                return new RaceListTab2();
        }
    }
}
