package com.zalbedor;

import androidx.fragment.app.Fragment;

/**
 * Activity hosting the test lists: TestTab1 (4-option tests), TestTab2 (full tests), TestTab3
 * (descriptive tests). Opened from the MainActivity drawer without extras.
 */
public class Test extends TabHostActivity {

    @Override
    protected int layout() {
        return R.layout.activity_test;
    }

    @Override
    protected String title() {
        return "آزمون ها";
    }

    @Override
    protected Fragment tab(int position) {
        switch (position) {
            case 0:
                return new TestTab1();
            case 1:
                return new TestTab2();
            default:
                return new TestTab3();
        }
    }
}
