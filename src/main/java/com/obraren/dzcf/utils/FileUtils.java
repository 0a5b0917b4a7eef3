/*
 * Reads a picture's EXIF orientation and maps the three pure rotations to degrees. Mirrored
 * orientations, a missing tag and normal orientation all give 0. A file that cannot be read throws
 * IOException from the ExifInterface constructor.
 */
package com.obraren.dzcf.utils;

import android.media.ExifInterface;

import java.io.IOException;

public class FileUtils {

    /** 0, 90, 180 or 270: the clockwise turn that makes the picture upright, from its EXIF orientation. */
    public static int readPictureFileDegree(String path) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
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
