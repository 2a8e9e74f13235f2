package com.dalledor.apps.iform.core.multiPhoto.common;

import android.content.Context;
import android.media.ExifInterface;
import android.media.Image;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.io.File;

/**
 * File helpers of the multi-photo camera: writing a captured JPEG and reading its EXIF rotation.
 */
public final class FileSystem {

    private static final String TAG = "FileSystem";

    private FileSystem() {
    }

    /**
     * Writes the JPEG bytes of a captured image to file and closes the image.
     */
    public static void saveImage(Context context, Image image, File file) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "Failed to save image " + file, e);
        } finally {
            image.close();
        }
    }

    /**
     * The clockwise rotation in degrees that the EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int setExif(Context context, ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
