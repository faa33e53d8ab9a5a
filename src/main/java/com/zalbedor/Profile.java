/*
 * Fills the form first from the local user row and then, when online, from url_profile_load_info,
 * whose values overwrite the local ones. Each action goes through post(), which shows a progress
 * dialog that the response or error handler dismisses. After a successful update, password change
 * or photo change, the local user row is updated under username, so later screens and requests see
 * the new values. A photo change runs in three steps: permissions via Dexter, ImagePickerActivity
 * for the image, then onActivityResult decodes it and change_avatar uploads it.
 */
package com.zalbedor;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile: details loaded from url_profile_load_info, name and family saved through
 * url_profile_update, the password changed through url_profile_change_password, and the photo
 * changed through url_profile_change_avatar. Saved values are written to the local user row too,
 * so the drawer and later requests use them; the photo is kept at cacheDir/img/<avatar>.
 */
public class Profile extends ScreenActivity {
    /**
     * Request code linking launchPicker's startActivityForResult to onActivityResult.
     */
    public static final int REQUEST_IMAGE = 100;
    /**
     * The avatar file name. It starts from the local row and takes the server's name after an
     * upload.
     */
    private String avatar;
    private TextView tv_username, tv_mobile, tv_grade;
    private EditText txt_name, txt_family, txt_new_password, txt_new_password_repeat;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout(R.layout.profile);
        set_title("پروفایل کاربری");
        make_queue();
        // A Cursor on the local user row, read by column index below and closed once read.
        Cursor res = read_user();

        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_mobile = (TextView) findViewById(R.id.tv_mobile);
        tv_grade = (TextView) findViewById(R.id.tv_grade);
        txt_name = (EditText) findViewById(R.id.txt_name);
        txt_family = (EditText) findViewById(R.id.txt_family);
        txt_new_password = (EditText) findViewById(R.id.txt_new_password);
        txt_new_password_repeat = (EditText) findViewById(R.id.txt_new_password_repeat);
        Button btn_save = (Button) findViewById(R.id.btn_save);
        Button btn_change_password = (Button) findViewById(R.id.btn_change_password);
        Button btn_change_avatar = (Button) findViewById(R.id.btn_change_avatar);

        tv_username.setText(username);
        // Columns 3, 4, 5 and 8 of the row feed name, family, mobile and avatar. Grade is not read
        // from the row, so it stays blank until the server answers.
        txt_name.setText(res.getString(3));
        txt_family.setText(res.getString(4));
        tv_mobile.setText(res.getString(5));
        avatar = res.getString(8);
        res.close();

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_profile();
            }
        });
        btn_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change_password();
            }
        });
        btn_change_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // When offline, the local values stay and dialog_connection is shown. This request sends
        // no parameters beyond what post() adds.
        if (isNetworkAvailable()) {
            post(apiUrl.url_profile_load_info, new HashMap<String, String>(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        // When success is "true", the server's values replace the form; otherwise
                        // its message is toasted and the local values stay.
                        if (jo.getString("success").equals("true")) {
                            txt_name.setText(jo.getString("name"));
                            txt_family.setText(jo.getString("family"));
                            tv_mobile.setText(jo.getString("mobile"));
                            tv_grade.setText(jo.getString("grade"));
                        } else {
                            Toast.makeText(getApplicationContext(), jo.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Dismissed after parsing, even when parsing failed.
                    dialog_load.dismiss();
                }
            });
        } else {
            dialog_connection();
        }
    }

    private void save_profile() {
        final String name = txt_name.getText().toString().trim();
        final String family = txt_family.getText().toString().trim();
        // Both fields are trimmed and must be non-empty, so a name of only spaces is refused
        // before any request.
        if (name.length() == 0 || family.length() == 0) {
            Toast.makeText(getApplicationContext(), "لطفا نام و نام خانوادگی را وارد کنید", Toast.LENGTH_LONG).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("family", family);
        post(apiUrl.url_profile_update, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getString("success").equals("true")) {
                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        values.put("family", family);
                        // The local row changes only after the server reports success, and it
                        // takes the trimmed values that were sent.
                        mydb.getWritableDatabase().update("user", values, "username=?", new String[]{username});
                    }
                    Toast.makeText(getApplicationContext(), jo.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog_load.dismiss();
            }
        });
    }

    private void change_password() {
        final String new_password = txt_new_password.getText().toString().trim();
        // Refused when empty or when the repeat differs after trimming: "abc" and "abc " match,
        // but "abc" and "abd" do not.
        if (new_password.length() == 0 || !new_password.equals(txt_new_password_repeat.getText().toString().trim())) {
            Toast.makeText(getApplicationContext(), "رمز عبور جدید و تکرار آن را یکسان وارد کنید", Toast.LENGTH_LONG).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("new_password", new_password);
        post(apiUrl.url_profile_change_password, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getString("success").equals("true")) {
                        // The stored password is what later requests send, so it follows the change.
                        password = jo.optString("password", new_password);
                        ContentValues values = new ContentValues();
                        values.put("password", password);
                        mydb.getWritableDatabase().update("user", values, "username=?", new String[]{username});
                        // Cleared only on success, so a failed change keeps the typed text for
                        // another try.
                        txt_new_password.setText("");
                        txt_new_password_repeat.setText("");
                    }
                    Toast.makeText(getApplicationContext(), jo.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog_load.dismiss();
            }
        });
    }

    /** Dexter asks for CAMERA and WRITE_EXTERNAL_STORAGE; the picker's options appear when both are granted. */
    private void selectImage() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // If either permission is denied, nothing is shown and no message is
                        // given.
                        if (report.areAllPermissionsGranted()) {
                            ImagePickerActivity.showImagePickerOptions(Profile.this, new ImagePickerActivity.PickerOptionListener() {
                                @Override
                                public void onTakeCameraSelected() {
                                    launchPicker(0);
                                }

                                @Override
                                public void onChooseGallerySelected() {
                                    launchPicker(1);
                                }
                            });
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Goes straight on to the system prompt instead of showing an explanation
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /** Option 0 takes a photo with the camera, 1 picks one from the gallery; both at most 1000 by 1000 pixels. */
    private void launchPicker(int option) {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", option);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        // The result comes back in onActivityResult under REQUEST_IMAGE.
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored; data is read only for RESULT_OK.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // The picker returns the image Uri in the "path" extra, which getBitmap then decodes
            // in full.
            Uri uri = data.getParcelableExtra("path");
            try {
                // A failed decode is logged, and no upload happens.
                change_avatar(MediaStore.Images.Media.getBitmap(getContentResolver(), uri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the photo as a Base64 JPEG in image_name. On success the row's avatar takes the name
     * the server answers (if any) and the photo is kept at cacheDir/img/<avatar>.
     */
    private void change_avatar(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 60; the same bytes are uploaded and, on success, written to the cache.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        final byte[] photo = out.toByteArray();
        HashMap<String, String> params = new HashMap<>();
        // Base64.DEFAULT adds line breaks every 76 characters. N bytes become about 4N/3
        // characters, so 30000 bytes give 40000 characters plus line breaks.
        params.put("image_name", Base64.encodeToString(photo, Base64.DEFAULT));
        post(apiUrl.url_profile_change_avatar, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getString("success").equals("true")) {
                        // Without an avatar key the old name is kept, so the cached file with that
                        // name is overwritten.
                        avatar = jo.optString("avatar", avatar);
                        ContentValues values = new ContentValues();
                        values.put("avatar", avatar);
                        mydb.getWritableDatabase().update("user", values, "username=?", new String[]{username});
                        File file = new File(getCacheDir() + "/img/" + avatar);
                        // Creates cacheDir/img on first use; opening the stream needs the folder
                        // to exist.
                        file.getParentFile().mkdirs();
                        FileOutputStream stream = new FileOutputStream(file);
                        stream.write(photo);
                        stream.close();
                    }
                    // The toast shows on both success and failure.
                    Toast.makeText(getApplicationContext(), jo.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                dialog_load.dismiss();
            }
        });
    }

    /**
     * Posts params plus the stored username and password to url, behind a progress dialog without
     * a button; offline, or when the request fails, a toast says so.
     */
    private void post(String url, Map<String, String> params, Response.Listener<String> listener) {
        // Checked here because save, password and photo actions can be started while offline.
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The error listener closes the progress dialog and shows a toast, in place of the success
        // listener's dismiss.
        requestQueue.add(user_request(url, params, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
                Toast.makeText(getApplicationContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        }));
        // Shown after queuing. Volley delivers responses on the main thread, so the dialog is up
        // before any listener can dismiss it.
        show_load("لطفا صبر کنید ...", null);
    }
}
