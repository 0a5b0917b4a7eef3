/*
 * Drives FileChooserActivity and CropperActivity through Robolectric: picking from the gallery,
 * taking a photo through the file provider, refusing permissions, cancelling, and cropping. Images
 * are real JPEGs written by jpeg() with an EXIF orientation, and assertUpright checks that the
 * activity rewrote the file, so a 40x20 picture tagged as turned by 90 or 270 degrees decodes as
 * 20x40. Every outcome is checked through assertResult, which needs the activity finishing with
 * the given result code and data URI.
 */
package com.obraren.dzcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode gives Bitmap real pixel storage, so compress and decodeFile write and read
 * actual JPEG sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooserCropperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The chooser asks for both permissions together; choose() grants them up front, while the
     * permission test answers the request itself.
     */
    private final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** A w x h JPEG whose EXIF says how to turn it. */
    private static File jpeg(File file, int w, int h, int orientation) throws Exception {
        // The bitmap is blank and only its size matters; the orientation tag is written after
        // compressing, so the pixels stay w x h and only EXIF says how to show them.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static void assertUpright(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // Width and height are joined into one string, so a failure shows both, for example 40x20
        // when the file was left unturned.
        assertEquals("20x40", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Opens the chooser, permissions granted, and clicks a button of its dialog. */
    private FileChooserActivity choose(int button) {
        // Granting before the activity is built makes it show its dialog at once instead of
        // requesting permissions.
        shadowOf(app).grantPermissions(permissions);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Idling runs the work posted by the click, so the picker or camera intent is already
        // queued when choose returns.
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    private static void assertResult(Activity activity, int code, Uri uri) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        // getData is called on the result intent, so even a cancelled result must set an intent,
        // with null data.
        assertEquals(uri, shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void galleryImageIsTurnedUprightInPlace() throws Exception {
        File file = jpeg(new File(app.getCacheDir(), "wide.jpg"), 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        FileChooserActivity chooser = choose(R.id.btn_choose_img);
        ShadowActivity.IntentForResult picker = shadowOf(chooser).getNextStartedActivityForResult();
        // The picker's answer names the file itself; the chooser must return that same URI and
        // rotate the file in place.
        shadowOf(chooser).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertResult(chooser, Activity.RESULT_OK, Uri.fromFile(file));
        assertUpright(file);
    }

    @Test
    public void cameraPhotoComesBackThroughTheFileProvider() throws Exception {
        FileChooserActivity chooser = choose(R.id.btn_open_camera);
        ShadowActivity.IntentForResult camera = shadowOf(chooser).getNextStartedActivityForResult();
        // The camera intent comes wrapped in a chooser: the capture intent sits in EXTRA_INTENT
        // and holds the output URI in EXTRA_OUTPUT.
        Uri output = camera.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.obraren.dzcf.fileprovider", output.getAuthority());
        // The photo is written at imageTakePaths, the file behind the provider URI, before the
        // camera result is delivered.
        File photo = jpeg(new File(chooser.imageTakePaths), 40, 20, ExifInterface.ORIENTATION_ROTATE_270);
        // A null data intent is sent, so the chooser has to answer with the URI it made itself.
        shadowOf(chooser).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertResult(chooser, Activity.RESULT_OK, output);
        assertUpright(photo);

        // The process may die while the camera is open: a new chooser gets the result.
        chooser = choose(R.id.btn_open_camera);
        output = shadowOf(chooser).getNextStartedActivityForResult().intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // 20x40 with normal orientation, so this file needs no turning.
        jpeg(new File(chooser.imageTakePaths), 20, 40, ExifInterface.ORIENTATION_NORMAL);
        Bundle state = new Bundle();
        // The saved bundle must carry the photo path and URI, because the rebuilt chooser has to
        // answer with the earlier output URI.
        new Instrumentation().callActivityOnSaveInstanceState(chooser, state);
        chooser = Robolectric.buildActivity(FileChooserActivity.class).setup(state).get();
        // Called directly with the camera request code because the rebuilt activity never started
        // the camera itself.
        chooser.onActivityResult(ConstantValue.REQUEST_UPLOAD_FILE_FROM_CAMERA_CODE, Activity.RESULT_OK, null);
        assertResult(chooser, Activity.RESULT_OK, output);
    }

    @Test
    public void permissionsCancelButtonAndCancelledPicker() {
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        // With nothing granted, the chooser asks for both permissions as soon as it starts, with
        // request code 19.
        assertEquals(19, shadowOf(chooser).getLastRequestedPermission().requestCode);
        // One denial among the two results is enough for the hint dialog to appear.
        chooser.onRequestPermissionsResult(19, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.lacksPermissions_filechoose_hint),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The cancel button finishes with RESULT_CANCELED and a result intent whose data is null.
        assertResult(choose(R.id.btn_cancel), Activity.RESULT_CANCELED, null);
        chooser = choose(R.id.btn_choose_img);
        // A cancelled picker also ends the chooser with RESULT_CANCELED and no data.
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertResult(chooser, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void cropperSavesASquareJpegOrCloses() throws Exception {
        File src = jpeg(new File(app.getCacheDir(), "src.jpg"), 60, 30, ExifInterface.ORIENTATION_NORMAL);
        // The cropper reads its source from the srcUriString extra; 60x30 is not square, so a
        // square output shows that a crop took place.
        Intent intent = new Intent(app, CropperActivity.class).putExtra("srcUriString", Uri.fromFile(src).toString());
        // Robolectric's fake media provider refuses _data: the row is only recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, intent).setup().get();
        cropper.startCropper(null);
        // Saving the crop records one MediaStore insert whose DATA column holds the path of the
        // written JPEG.
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        String path = row.getAsString(MediaStore.Images.ImageColumns.DATA);
        assertTrue(path.startsWith(CropperActivity.PATH));
        Bitmap crop = BitmapFactory.decodeFile(path);
        assertEquals(crop.getWidth(), crop.getHeight());
        // The result URI is the recorded row, id 1, appended to the external images URI.
        assertResult(cropper, Activity.RESULT_OK, Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"));

        cropper = Robolectric.buildActivity(CropperActivity.class, intent).setup().get();
        // Closing finishes the cropper without setting any result intent.
        cropper.closeCropper(null);
        assertTrue(cropper.isFinishing());
        assertEquals(null, shadowOf(cropper).getResultIntent());
    }
}
