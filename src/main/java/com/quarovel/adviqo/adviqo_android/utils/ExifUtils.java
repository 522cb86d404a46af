package com.quarovel.adviqo.adviqo_android.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class ExifUtils {

    /**
     * Returns the bitmap rotated upright according to the EXIF orientation. The given bitmap is
     * recycled when a rotated copy is returned; mirrored orientations are not handled.
     */
    public static Bitmap considerOrientatiton(Bitmap bm, ExifInterface exif) {
        int degrees;
        // A missing orientation tag reads as ORIENTATION_NORMAL, so the bitmap is returned
        // unchanged.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bm;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        // createBitmap may return the source instance itself; recycling it then would break the
        // bitmap being returned.
        if (rotated != bm) {
            bm.recycle();
        }
        return rotated;
    }
}
