package com.quarovel.adviqo.adviqo_android.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.quarovel.adviqo.adviqo_android.logging.Logg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the gallery or camera for a fragment and turns the result into a local image file.
 */
public class IntentUtils {

    private static final String TAG = IntentUtils.class.getSimpleName();

    /**
     * isFromCamera and getFileFromIntentResult tell the two results apart only by these request
     * codes.
     */
    private static final int REQUEST_GALLERY = 201;
    private static final int REQUEST_CAMERA = 202;

    /**
     * File the camera was asked to write into; kept until the result arrives.
     */
    private static File sCameraFile;

    public static void startGalleryIntent(Fragment f) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        f.startActivityForResult(intent, REQUEST_GALLERY);
    }

    public static void startCameraIntent(Fragment f) {
        try {
            // The camera result is read from this file afterwards, not from the returned intent,
            // so the file must be fixed before the camera starts.
            sCameraFile = Utils.createImageFile(f.getActivity());
            sCameraFile.getParentFile().mkdirs();
        } catch (IOException e) {
            Logg.e(TAG, "startCameraIntent(): no image file: " + e.getMessage());
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sCameraFile));
        f.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public static boolean isFromCamera(int requestCode) {
        return requestCode == REQUEST_CAMERA;
    }

    /**
     * Camera: the file the camera wrote. Gallery: the picked image copied into the cache dir.
     * Null for other request codes or when there is no image.
     */
    public static File getFileFromIntentResult(Activity a, Intent data, int requestCode) {
        if (requestCode == REQUEST_CAMERA) {
            // The file is only returned if it exists when the result arrives.
            return sCameraFile != null && sCameraFile.exists() ? sCameraFile : null;
        }
        if (requestCode != REQUEST_GALLERY || data == null || data.getData() == null) {
            return null;
        }
        // The timestamp keeps successive picks apart; the name ends in .jpg whatever type the
        // picked image has.
        File file = new File(a.getCacheDir(), "gallery_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = a.getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // read() returns -1 at the end of the stream and never 0 for a non-empty buffer, so
            // the loop stops only at the end.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return file;
        } catch (IOException e) {
            Logg.e(TAG, "getFileFromIntentResult(): copy failed: " + e.getMessage());
            return null;
        }
    }
}
