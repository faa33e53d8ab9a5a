package com.zalbedor;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the image pickers: a subclass sends the request to an outside app (the camera) from
 * the given activity, keeping in mProcessingPhotoUri where the image is to be found.
 */
public abstract class PickerManager {

    protected Activity activity;
    protected Uri mProcessingPhotoUri;

    public PickerManager(Activity activity) {
        this.activity = activity;
    }

    protected abstract void sendToExternalApp();

    /** A new empty JPEG file in DCIM/Camera, as a file: Uri; null if it can't be made. */
    protected Uri getImageFile() {
        String imageFileName = activity.getString(R.string.app_name)
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + "/Camera");
        storageDir.mkdirs();
        try {
            return Uri.fromFile(File.createTempFile(imageFileName, ".jpg", storageDir));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
