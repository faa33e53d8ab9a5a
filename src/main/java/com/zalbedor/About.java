/*
 * Fills the about layout with a description text set in code and wires its one button to open
 * LearnApp; nothing is loaded from the server here.
 */
package com.zalbedor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

/**
 * The "about us" page: a short text and a button to LearnApp, the app's tutorial videos.
 */
public class About extends ScreenActivity {

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout(R.layout.about_app);
        set_title("درباره ما");

        // The description comes from the literal below rather than from the layout, so changing
        // the text means editing it here.
        TextView tv_about = (TextView) findViewById(R.id.tv_about);
        tv_about.setText("این اپلیکیشن برای دانش آموزان ساخته شده است تا با آزمون های آنلاین، بسته ها و کتاب های آموزشی، کلینیک رفع اشکال و مسابقه ها درس بخوانند و پیشرفت خود را ببینند.");
        Button btn_learn_app = (Button) findViewById(R.id.btn_learn_app);
        btn_learn_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without flags, LearnApp goes on top of this screen, so back returns
                // here.
                startActivity(new Intent(About.this, LearnApp.class));
            }
        });
    }
}
