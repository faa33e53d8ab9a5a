/*
 * Hands a PDF address to an installed PDF viewer and then finishes, without showing a layout of
 * its own.
 */
package com.zalbedor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the PDF at extra textbook_file_src (titled textbook_file_demo_name) by handing its URL to
 * the system's PDF viewer, then finishes.
 */
public class Pdf extends AppCompatActivity {
    ApiUrl apiUrl = new ApiUrl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String src = getIntent().getStringExtra("textbook_file_src");
        String name = getIntent().getStringExtra("textbook_file_demo_name");
        // A missing or empty src shows a toast and finishes without launching anything.
        if (src == null || src.length() == 0) {
            Toast.makeText(getApplicationContext(), "فایلی برای نمایش وجود ندارد", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A relative src is joined to Website_name with exactly one slash: "docs/a.pdf" and
        // "/docs/a.pdf" both give Website_name + "/docs/a.pdf".
        if (!src.startsWith("http")) {
            // A path on the school's site.
            src = apiUrl.Website_name + (src.startsWith("/") ? "" : "/") + src;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(src), "application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, name);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "برنامه ای برای نمایش فایل PDF نصب نیست", Toast.LENGTH_LONG).show();
        }
        // Finishes whether or not a viewer opened.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so that Calligraphy applies its fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
