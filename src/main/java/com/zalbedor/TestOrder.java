package com.zalbedor;

import androidx.fragment.app.Fragment;

/**
 * Activity hosting the user's ordered tests (TestOrderTab2, the only tab). Opened from MainActivity
 * and DoExamOrder without extras.
 */
public class TestOrder extends TabHostActivity {

    @Override
    protected int layout() {
        return R.layout.activity_test_order;
    }

    @Override
    protected String title() {
        return "آزمون های سفارشی";
    }

    @Override
    protected Fragment tab(int position) {
        return new TestOrderTab2();
    }
}
