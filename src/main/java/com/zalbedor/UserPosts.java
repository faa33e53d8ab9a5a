package com.zalbedor;

import androidx.fragment.app.Fragment;

/**
 * Activity hosting the user's posts (UserPostMyListTab2, the only tab). Callers send "gototab"
 * tab1 or tab2; with one tab both land on it.
 */
public class UserPosts extends TabHostActivity {

    @Override
    protected int layout() {
        return R.layout.activity_user_posts;
    }

    @Override
    protected String title() {
        return "پست های کاربران";
    }

    @Override
    protected Fragment tab(int position) {
        return new UserPostMyListTab2();
    }
}
