package com.zalbedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picks an image, with no screen of its own: extra "image_picker_option" 0 takes a photo with the
 * camera app (through CameraPickerManager), 1 picks one from the gallery. It returns RESULT_OK
 * with the image's Uri in the Parcelable extra "path". With "set_bitmap_max_width_height" true,
 * an image larger than "max_width" x "max_height" is scaled down into a JPEG in the cache
 * directory. There is no cropping: the aspect-ratio extras are not used.
 */
public class ImagePickerActivity extends AppCompatActivity {

    public interface PickerOptionListener {
        void onTakeCameraSelected();

        void onChooseGallerySelected();
    }

    private static final int REQUEST_IMAGE_CAPTURE = 200;
    private static final int REQUEST_GALLERY_IMAGE = 201;

    private Uri cameraUri;

    /** Asks whether to take the image with the camera or choose it from the gallery. */
    public static void showImagePickerOptions(Context context, final PickerOptionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("انتخاب تصویر");
        String[] options = {"گرفتن عکس با دوربین", "انتخاب از گالری"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    listener.onTakeCameraSelected();
                } else {
                    listener.onChooseGallerySelected();
                }
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recreated while the camera or gallery app was open: keep waiting for its result.
            cameraUri = savedInstanceState.getParcelable("camera_uri");
            return;
        }
        int option = getIntent().getIntExtra("image_picker_option", -1);
        if (option == 0) {
            // CameraPickerManager makes its file in DCIM/Camera, which must exist.
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
            CameraPickerManager cameraPickerManager = new CameraPickerManager(this);
            cameraPickerManager.sendToExternalApp();
            cameraUri = cameraPickerManager.mProcessingPhotoUri;
            if (cameraUri == null) {
                cancel();
            }
        } else if (option == 1) {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickIntent, REQUEST_GALLERY_IMAGE);
        } else {
            cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("camera_uri", cameraUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = null;
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                uri = cameraUri;
            } else if (requestCode == REQUEST_GALLERY_IMAGE && data != null) {
                uri = data.getData();
            }
        }
        if (uri == null) {
            cancel();
            return;
        }
        if (getIntent().getBooleanExtra("set_bitmap_max_width_height", false)) {
            uri = scaleDown(uri, getIntent().getIntExtra("max_width", 1000),
                    getIntent().getIntExtra("max_height", 1000));
        }
        Intent result = new Intent();
        result.putExtra("path", uri);
        setResult(RESULT_OK, result);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** The image scaled to fit maxWidth x maxHeight, as a cached JPEG; the given Uri if it fits or fails. */
    private Uri scaleDown(Uri uri, int maxWidth, int maxHeight) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
                return uri;
            }
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return uri;
        }
    }
}
