/*
 * Shows an image given by a Uri string in a square crop view and saves the cropped area as a JPEG.
 * onCreate loads the bitmap from the intent's srcUriString extra. startCropper writes the crop to
 * a timestamped file under PATH through insertImage, registers it in the media store and returns
 * the new content Uri as the result data. A load or save failure ends the activity with
 * RESULT_CANCELED.
 */
package com.obraren.dzcf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropperActivity extends Activity {

    private static final String TAG = "CropperActivity";

    /**
     * Media-store table that insertImage adds its rows to.
     */
    public static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Directory for cropped files; insertImage creates it when missing.
     */
    public static final String PATH = Environment.getExternalStorageDirectory().toString() + "/temp/";

    private CropImageView mCropImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper);

        // 获取要操作的图片URI
        final Intent intent = getIntent();
        // The extra must be present, because Uri.parse throws on a null string.
        Uri uri = Uri.parse(intent.getStringExtra("srcUriString"));

        mCropImageView = findViewById(R.id.CropImageView);

        try {
            mCropImageView.setImageBitmap(MediaStore.Images.Media
                    .getBitmap(getContentResolver(), uri));
            mCropImageView.setFixedAspectRatio(true);//锁定宽高比例
            // 20 by 20 is a 1:1 ratio, so the crop frame is square.
            mCropImageView.setAspectRatio(20,20);//设置宽高比例
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // Ends the activity as canceled when the image cannot be read.
            closeCropper(null);
        }
    }

    public void startCropper(View view) {
        Bitmap bitmap = mCropImageView.getCroppedImage();
        // One millisecond value names the file and sets its date taken; now = 1234 gives 1234.jpg.
        final long now = System.currentTimeMillis();

        final String filename = now + ".jpg";
        final Uri uri = insertImage(getContentResolver(), filename, now, PATH, filename, bitmap, null);
        // The pixels are already compressed into the file, so the bitmap is freed here.
        bitmap.recycle();

        Intent intent = new Intent();
        intent.setData(uri);
        // A null Uri from insertImage, meaning the write or insert failed, is reported as
        // canceled.
        setResult(uri != null ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    public void closeCropper(View view) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * Writes source as JPEG at quality 80, or jpegData when source is null, to directory + name,
     * then inserts a media-store row pointing at that path and returns its Uri. directory must end
     * with a separator, since filePath is plain concatenation.
     */
    private Uri insertImage(ContentResolver cr, String title, long dateTaken,
                            String directory, String name, Bitmap source, byte[] jpegData) {
        OutputStream outputStream = null;
        String filePath = directory + name;
        try {
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(directory, name);
            // createNewFile returns false when the file already exists; then nothing is written
            // and the existing file is left in place.
            if (file.createNewFile()) {
                outputStream = new FileOutputStream(file);
                if (source != null) {
                    source.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                } else {
                    outputStream.write(jpegData);
                }
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable ignored) {
                }
            }
        }
        // The row is inserted even when no bytes were written in this call.
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
        return cr.insert(IMAGE_URI, values);
    }
}
