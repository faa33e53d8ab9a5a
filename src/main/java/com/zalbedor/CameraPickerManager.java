/*
 * Launches the camera app to capture a photo into a file and keeps that file's URI in
 * mProcessingPhotoUri for handling the result. The file comes from getImageFileCompat, and the
 * result arrives under request code 200.
 */
package com.zalbedor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraPickerManager extends PickerManager {

    public CameraPickerManager(Activity activity) {
        super(activity);
    }


    @Override
    @SuppressLint("QueryPermissionsNeeded")
    protected void sendToExternalApp() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The URI is stored before the camera starts, because the camera writes to it and returns
        // no image data.
        mProcessingPhotoUri = getImageFileCompat();
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mProcessingPhotoUri);
        activity.startActivityForResult(intent, 200);
    }

    private Uri getImageFileCompat() {
        // On Android N and later, a FileProvider content URI is used because passing a file URI to
        // another app throws there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String imageFileName = activity.getString(R.string.app_name)
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
            File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    + "/Camera");
            File imageFile = null;
            try {
                imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
                return FileProvider.getUriForFile(activity, "com.zalbedor.provider", imageFile);

            } catch (IOException e) {
                e.printStackTrace();
                // Returns null when the file cannot be created, so the capture intent then carries
                // a null output URI.
                return null;
            }

        } else {
            return getImageFile();
        }
    }
}
