/*
 * Tests the face-check and ID-card flows on the face and idcard channels. Each flow starts with a
 * Dart call to MainActivity, which starts a screen for result; the test drives that screen, hands
 * its result back with receiveResult, and reads the JSON that MainActivity then sends on the
 * common event channel. lastData takes the newest event, checks its method field and returns its
 * data object, so it must be called only after the awaited event has arrived.
 */
package com.obraren.dzcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.obraren.dzcf.Application.DZCFApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FaceIdCardTest {
    private static final String FACE = "gdyl.flutter.methodchannel/face";
    private static final String CAMERA = Manifest.permission.CAMERA;

    private static JSONObject lastData(DartSide dart, String method) throws Exception {
        // Events arrive as JSON strings; the cast fails if the newest event is anything else.
        JSONObject event = new JSONObject((String) dart.events.get(dart.events.size() - 1));
        assertEquals(method, event.getString("method"));
        return event.getJSONObject("data");
    }

    /** Dart asks for a face check; the detector reports; the screen's result goes back. */
    private static JSONObject face(String type, FaceStatusEnum status, HashMap<String, String> images) throws Exception {
        // Camera is granted first, so the face call starts the screen right away instead of
        // requesting permission with code 17.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        DartSide dart = new DartSide();
        assertEquals(0, dart.call(FACE, "face", type));
        ShadowActivity main = shadowOf(dart.activity);
        IntentForResult started = main.getNextStartedActivityForResult();
        // The channel argument is passed to the screen as its TITLE extra.
        assertEquals(type, started.intent.getStringExtra("TITLE"));
        FaceLivenessExpActivity screen = Robolectric.buildActivity(FaceLivenessExpActivity.class, started.intent).setup().get();
        // Reports completion of the check with the given status and image map; the screen must
        // finish straight away.
        screen.onLivenessCompletion(status, "", images);
        assertTrue(screen.isFinishing());
        // The screen's own result code and intent are relayed, so what MainActivity reports
        // depends only on how the screen finished.
        main.receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return lastData(dart, "facedata");
    }

    @Test
    public void loginFaceChecksEyesAndSendsTheImage() throws Exception {
        HashMap<String, String> images = new HashMap<>();
        images.put("bestImage0", "SU1H");
        // The string stored under bestImage0 is passed on unchanged as face_data.
        assertEquals("SU1H", face("人脸登录", FaceStatusEnum.OK, images).getString("face_data"));
        // faceLivenessList is static on DZCFApp and is set by the face call from its title: this
        // title asks only for the eye action.
        assertEquals(Arrays.asList(LivenessTypeEnum.Eye), DZCFApp.faceLivenessList);
    }

    @Test
    public void timeoutAndCancelBecomeErrorMessages() throws Exception {
        assertEquals("人脸检测超时!", face("签名", FaceStatusEnum.Error_LivenessTimeout, null).getString("errorMsg"));
        // The other title asks for the mouth action after the eye.
        assertEquals(Arrays.asList(LivenessTypeEnum.Eye, LivenessTypeEnum.Mouth), DZCFApp.faceLivenessList);
        // OK without any image: the screen cancels.
        assertEquals("您取消了人脸检测操作!", face("签名", FaceStatusEnum.OK, new HashMap<>()).getString("errorMsg"));
    }

    @Test
    public void refusedCameraIsReportedAndLeadsToSettings() throws Exception {
        DartSide dart = new DartSide();
        dart.call(FACE, "face", "人脸登录");
        ShadowActivity main = shadowOf(dart.activity);
        assertEquals(17, main.getLastRequestedPermission().requestCode);
        // A denial is reported to Dart as a facedata event and also opens a dialog whose positive
        // button leads to the app's settings.
        dart.activity.onRequestPermissionsResult(17, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("缺少权限，请确保打开使用相机的权限!", lastData(dart, "facedata").getString("errorMsg"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = main.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opened is for this app's own package.
        assertEquals("package:com.obraren.dzcf", settings.getDataString());
    }

    @Test
    public void idcardImageBecomesBase64OrAnError() throws Exception {
        DartSide dart = new DartSide();
        // A reply of 0 means the call answered success after starting the camera screen.
        assertEquals(0, dart.call("gdyl.flutter.methodchannel/idcard", "idcard", null));
        IntentForResult started = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        // The camera writes its picture and names it.
        File file = new File(started.intent.getStringExtra(CameraActivity.KEY_OUTPUT_FILE_PATH));
        byte[] bytes = {1, 2, 3};
        // Three bytes encode to four Base64 characters, AQID.
        Files.write(file.toPath(), bytes);
        Intent result = new Intent().putExtra("idcard_image_path", file.getPath());
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The event carries the bytes of the file named by idcard_image_path, encoded as Base64.
        assertEquals(Base64.getEncoder().encodeToString(bytes), lastData(dart, "idcarddata").getString("idcard_data"));
        file.delete();
        // The same result after deleting the file: an unreadable path is reported to Dart as an
        // error message in the idcarddata event.
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("未识别到身份证图片数据", lastData(dart, "idcarddata").getString("errorMsg"));
    }
}
