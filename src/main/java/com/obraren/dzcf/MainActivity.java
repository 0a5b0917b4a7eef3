/*
 * Hosts the Flutter UI and connects its Dart code to native services: face liveness capture, ID
 * card photos, certificate download and signing, video meetings, a push-message connection, speech
 * recognition and synthesis, calendar events and video playback. onCreate sets up the SDK objects,
 * and configureFlutterEngine registers the method channels that Dart calls into. Most long-running
 * work does not answer through the method result, which is usually just 0. Its outcome instead
 * goes back later as a JSON string with "method", "success" and "data" fields on the common event
 * channel, through eventSink_common. Push-message callbacks go the other way, invoking Dart
 * methods on the two IM channels. Permission prompts use request codes 17 (face), 18 (meeting) and
 * 20 (speech), and onRequestPermissionsResult resumes the matching flow.
 */
package com.obraren.dzcf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.farsunset.cim.sdk.android.CIMEventListener;
import com.farsunset.cim.sdk.android.CIMListenerManager;
import com.farsunset.cim.sdk.android.CIMPushManager;
import com.farsunset.cim.sdk.android.model.Message;
import com.farsunset.cim.sdk.android.model.ReplyBody;
import com.farsunset.cim.sdk.android.model.SentBody;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvent;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.inpor.fastmeetingcloud.domain.GlobalData;
import com.inpor.fastmeetingcloud.sdk.HstLoginManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsVideo;
import com.obraren.dzcf.Application.DZCFApp;
import com.obraren.dzcf.alarm_calendar.CalendarProviderUtil;
import com.obraren.dzcf.alarm_calendar.Calendars;
import com.obraren.dzcf.helper.PushHelper;
import com.obraren.dzcf.utils.IatJsonParser;
import com.obraren.dzcf.utils.ImageUtil;
import com.obraren.dzcf.utils.PermissionUtils;
import com.obraren.dzcf.utils.ToastUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FlutterActivity implements CIMEventListener {
    /**
     * Set to this activity in onCreate; enterMeeting uses it as the context for its toasts.
     */
    private Context mContext = null;
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * These names must match, character for character, the channel names the Dart side opens. The
     * common and both IM channels use the JSON codec, so their arguments arrive as org.json
     * values. The other channels use Flutter's standard codec, where maps arrive as java.util.Map.
     */
    private static final String METHODCHANNEL_COMMON = "com.evlelix.methodchannel/common";
    private static final String METHODCHANNEL_IM_CLIENT = "com.evlelix.im/im_client";
    private static final String METHODCHANNEL_IM_CHAT_MANAGER = "com.evlelix.im/im_chat_manager";
    private static final String EVENTCHANNEL_COMMON = "gdyl.flutter.eventchannel/common";
    private static final String METHODCHANNEL_SIGN = "gdyl.flutter.methodchannel/sign";
    private static final String METHODCHANNEL_MEETING = "gdyl.flutter.methodchannel/meeting";
    private static final String METHODCHANNEL_ANDROID = "gdyl.flutter.methodchannel/android";
    private static final String METHODCHANNEL_ANDROID_CHECK_UPDATE = "gdyl.flutter.methodchannel/android_check_update";
    private static final String METHODCHANNEL_FACE = "gdyl.flutter.methodchannel/face";
    private static final String METHODCHANNEL_IDCARD = "gdyl.flutter.methodchannel/idcard";
    private static final String METHODCHANNEL_CALENDARS = "gdyl.flutter.methodchannel/calendars";
    /** Address of the push-message server that "connect" reaches. */
    public static String CIM_HOST = "203.0.113.10";
    /**
     * Port used together with CIM_HOST when Dart calls "connect" on the IM client channel. Both
     * fields are public and static, so they can be changed before that call.
     */
    public static int CIM_PORT = 23456;

    /**
     * Assigned in configureFlutterEngine; handles push tokens, badges, speech and video calls from
     * Dart.
     */
    private MethodChannel _methodchannel_common;
    /**
     * Assigned in configureFlutterEngine. The push-connection callbacks below invoke
     * onConnectFinished, onConnectionClosed, onConnectFailed and onBindFinished on it.
     */
    private MethodChannel _channel_Im_Client;
    /**
     * Assigned in configureFlutterEngine. onMessageReceived uses it to deliver incoming push
     * messages to Dart as onMessagesReceived.
     */
    private MethodChannel _channel_Im_Chat_Manager;
    /**
     * Holds the id set by "current_user" or by "bind"; bind is the path that registers the id with
     * the push server.
     */
    private String currentUserId;

    /**
     * Non-null only between the Dart side's listen and cancel on the common event channel. Every
     * sender checks it and drops the event while it is null, so results produced while Dart is not
     * listening are lost.
     */
    private EventChannel.EventSink eventSink_common = null;
    /**
     * Shared singleton that keeps the device id, PIN, key id and URLs between calls. applyCert,
     * downloadAndInstallCert, sign and getCert each set the device id before use.
     */
    private SignManager signManager = null;

    /**
     * Makes sure the meeting SDK is initialised at most once per activity instance; onDestroy
     * releases the SDK and clears the flag.
     */
    private boolean hstSdkHasInit = false;
    private HstLoginManager loginManager = null;

    private SpeechRecognizer mIat;
    /**
     * Also chooses the branch in setTtsParam. With the cloud value set here, the cloud voice
     * settings are the ones applied.
     */
    private String mEngineType = SpeechConstant.TYPE_CLOUD;
    /**
     * "json" sends each recognition result through handleJsonResult; the "plain" branch in
     * onResult does nothing.
     */
    private String resultType = "json";
    /**
     * A LinkedHashMap keyed by the result's "sn", so segments join in the order they first
     * arrived. A repeated sn replaces its text but keeps its original position.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();
    /**
     * Concatenation of all segments in mIatResults, rebuilt after each result. sendResultToServer
     * and start_iat_recognize reset it to empty.
     */
    private String mIatFinalResult = "";

    private SpeechSynthesizer mTts;
    private String voicer = "xiaoyan";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initFaceLib();

        signManager = SignManager.getInstance();
        signManager.Init(this);

        mIat = SpeechRecognizer.createRecognizer(MainActivity.this, mInitListener);

        mTts = SpeechSynthesizer.createSynthesizer(MainActivity.this, mTtsInitListener);

        // Makes this activity receive push messages, replies and connection events through the
        // CIMEventListener methods below.
        CIMListenerManager.registerMessageListener(this);

        CIMPushManager.setLoggerEnable(this, false);

        // The push manager is stopped at start-up; the IM client channel's "connect" call is what
        // opens a connection again.
        CIMPushManager.stop(this);

        // Starts the web/video engine setup in the background; the callback only logs whether view
        // setup succeeded.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean arg0) {
                Log.d("app", " onViewInitFinished is " + arg0);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Registers again when coming back from the stopped state, since onCreate registers only
        // once per instance.
        CIMListenerManager.registerMessageListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Removing the listener here stops push callbacks from reaching an activity that is
        // closing.
        CIMListenerManager.removeMessageListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The system may destroy this activity without finish, so the listener goes here too.
        CIMListenerManager.removeMessageListener(this);
        // Frees both speech engines; the null checks cover the case where creation returned
        // nothing.
        if (mIat != null) {
            mIat.destroy();
        }
        if (mTts != null) {
            mTts.destroy();
        }
        // The meeting SDK is released only if enterMeeting initialised it in this instance.
        if (hstSdkHasInit) {
            hstSdkHasInit = false;
            HstLoginManager.getInstance().hstRelease();
        }
    }

    /**
     * Resets the shared liveness list in DZCFApp to eye then mouth, then initialises the face SDK.
     * The unqualified FaceConfig resolves to this package's own class, which holds the license id
     * and file name.
     */
    private void initFaceLib() {
        DZCFApp.faceLivenessList.clear();
        DZCFApp.faceLivenessList.add(LivenessTypeEnum.Eye);
        DZCFApp.faceLivenessList.add(LivenessTypeEnum.Mouth);
        FaceSDKManager.getInstance().initialize(this, FaceConfig.licenseID, FaceConfig.licenseFileName);
    }

    /**
     * Reads the SDK's current configuration, applies the shared liveness list, the random-order
     * flag and fixed quality thresholds, then writes it back. The SDK type is fully qualified
     * because FaceConfig alone names this package's class.
     */
    private void setFaceConfig() {
        com.baidu.idl.face.platform.FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();
        List<LivenessTypeEnum> livenessList = DZCFApp.faceLivenessList;
        config.setLivenessTypeList(livenessList);
        config.setLivenessRandom(DZCFApp.isFaceLivenessRandom);
        config.setBlurnessValue(0.5f);

        config.setBrightnessValue(40);

        config.setCropFaceValue(400);

        config.setHeadPitchValue(10);

        config.setHeadRollValue(10);

        config.setHeadYawValue(10);

        config.setMinFaceSize(200);

        config.setNotFaceValue(0.6f);

        config.setOcclusionValue(0.5f);

        config.setCheckFaceQuality(true);

        config.setFaceDecodeNumberOfThreads(2);

        FaceSDKManager.getInstance().setFaceConfig(config);
    }

    /**
     * Applies the face configuration, rebuilds the shared liveness list and starts the liveness
     * screen, or first asks for the camera. The result comes back in onActivityResult as
     * REQUEST_FACE.
     */
    private void gotoOpenFace(String type) {
        setFaceConfig();
        // A type containing the login word keeps only the eye check; any other type checks eye and
        // mouth.
        if (type.contains("登录")) {
            DZCFApp.faceLivenessList.clear();
            DZCFApp.faceLivenessList.add(LivenessTypeEnum.Eye);
        } else {
            DZCFApp.faceLivenessList.clear();
            DZCFApp.faceLivenessList.add(LivenessTypeEnum.Eye);
            DZCFApp.faceLivenessList.add(LivenessTypeEnum.Mouth);
        }

        String[] cameraPermission = new String[]{Manifest.permission.CAMERA};
        // Without the camera, permission code 17 is requested and the capture starts from
        // onRequestPermissionsResult instead.
        if (PermissionUtils.lacksPermissions(MainActivity.this, cameraPermission)) {
            PermissionUtils.checkPermissionArray(MainActivity.this, cameraPermission, 17);
        } else {
            Intent intent = new Intent(MainActivity.this, FaceLivenessExpActivity.class);
            // The type text is passed on as the screen's title extra.
            intent.putExtra("TITLE", type);
            startActivityForResult(intent, ConstantValue.REQUEST_FACE);
        }
    }

    /**
     * Names a fixed file, pic.jpg, in the app's internal files directory, so each ID card capture
     * overwrites the previous one.
     */
    public File getSaveFile(Context context) {
        return new File(context.getFilesDir(), "pic.jpg");
    }

    /**
     * Opens the camera screen for the front of an ID card, writing to getSaveFile.
     * onActivityResult handles REQUEST_IDCARD, where the image path is read from the result
     * intent's IDCARD_IMAGE_PATH extra.
     */
    private void gotoGetIdCardPic() {
        Intent intent = new Intent(MainActivity.this, CameraActivity.class);
        intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH,
                getSaveFile(getApplication()).getAbsolutePath());
        intent.putExtra(CameraActivity.KEY_CONTENT_TYPE, CameraActivity.CONTENT_TYPE_ID_CARD_FRONT);
        startActivityForResult(intent, ConstantValue.REQUEST_IDCARD);
    }

    /**
     * Sends one "facedata" event: the base64 image when it is non-empty, otherwise the error
     * message. Nothing is sent if both are empty. "success" is the string "true" or "false", not a
     * boolean. A JSON error is swallowed, so no event goes out.
     */
    private void sendFaceToServer(String base64FaceImg, String errMsg) {
        if (!TextUtils.isEmpty(base64FaceImg)) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("method", "facedata");
                msg.put("success", "true");
                JSONObject dataObj = new JSONObject();
                dataObj.put("face_data", base64FaceImg);
                msg.put("data", dataObj);
                String result = msg.toString();
                if (eventSink_common != null) {
                    eventSink_common.success(result);
                }
            } catch (Exception e) {
            }
        } else if (!TextUtils.isEmpty(errMsg)) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("method", "facedata");
                msg.put("success", "false");
                JSONObject dataObj = new JSONObject();
                // Every failure uses the string "-1" as errorCode, so Dart has to tell causes
                // apart by errorMsg.
                dataObj.put("errorCode", "-1");
                dataObj.put("errorMsg", errMsg);
                msg.put("data", dataObj);
                String result = msg.toString();
                if (eventSink_common != null) {
                    eventSink_common.success(result);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same shape as sendFaceToServer, but the method is "idcarddata" and the image goes under
     * "idcard_data". If both arguments are empty, no event is sent.
     */
    private void sendIdCardToServer(String base64IdCardImg, String errMsg) {
        if (!TextUtils.isEmpty(base64IdCardImg)) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("method", "idcarddata");
                msg.put("success", "true");
                JSONObject dataObj = new JSONObject();
                dataObj.put("idcard_data", base64IdCardImg);
                msg.put("data", dataObj);
                String result = msg.toString();
                if (eventSink_common != null) {
                    eventSink_common.success(result);
                }
            } catch (Exception e) {
            }
        } else if (!TextUtils.isEmpty(errMsg)) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("method", "idcarddata");
                msg.put("success", "false");
                JSONObject dataObj = new JSONObject();
                dataObj.put("errorCode", "-1");
                dataObj.put("errorMsg", errMsg);
                msg.put("data", dataObj);
                String result = msg.toString();
                if (eventSink_common != null) {
                    eventSink_common.success(result);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each outcome of REQUEST_FACE or REQUEST_IDCARD sends exactly one event: image data, a
        // timeout or no-data message, an error message when there is no intent, or a cancel message.
        if (requestCode == ConstantValue.REQUEST_FACE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The liveness screen returns the face as a base64 string extra. An OK result
                    // without that extra is reported as a timeout.
                    String base64FaceImg = data.getStringExtra(ConstantValue.BASE64_FACE_IMAGE);
                    if (!TextUtils.isEmpty(base64FaceImg)) {
                        sendFaceToServer(base64FaceImg, "");
                    } else {
                        sendFaceToServer("", "人脸检测超时!");
                    }
                } else {
                    sendFaceToServer("", "人脸检测发生错误，请稍后再试！");
                }
            } else {
                sendFaceToServer("", "您取消了人脸检测操作!");
            }
        } else if (requestCode == ConstantValue.REQUEST_IDCARD) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String path = data.getStringExtra(ConstantValue.IDCARD_IMAGE_PATH);
                    // The photo at the returned path is base64-encoded here. An empty encoding is
                    // reported as "no ID card image data" instead of being sent.
                    String base64IdCardImg = ImageUtil.imageToBase64(path);
                    if (!TextUtils.isEmpty(base64IdCardImg)) {
                        sendIdCardToServer(base64IdCardImg, "");
                    } else {
                        sendIdCardToServer("", "未识别到身份证图片数据");
                    }
                } else {
                    sendIdCardToServer("", "身份证识别发生错误，请稍后再试！");
                }
            } else {
                sendIdCardToServer("", "您取消了身份证识别操作!");
            }
        }
        // Called after the handling above, so results with other request codes still reach
        // FlutterActivity and its plugins.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The argument is a JSON string that holds "idcard". If it cannot be parsed or the key is
     * missing, the method returns "" without touching signManager. Otherwise it sets that value as
     * the device id and returns the certificate.
     */
    private String getCert(String idcardNo) {
        try {
            JSONObject paraObj = new JSONObject(idcardNo);
            String deviceId = paraObj.getString("idcard");
            signManager.SetDeviceId(deviceId);
        } catch (Exception e) {
            return "";
        }
        return signManager.GetCert();
    }

    /**
     * Takes "deviceId" and "cert_apply_url" from the Dart map and starts certificate creation. No
     * event is sent from here, and the channel returns 0 right away.
     */
    private void applyCert(Map paraMap) {
        String deviceId = (String) paraMap.get("deviceId");
        String cert_apply_url = (String) paraMap.get("cert_apply_url");
        signManager.SetDeviceId(deviceId);
        signManager.SetCertApplyUrl(cert_apply_url);
        signManager.map4Create();
    }

    /**
     * Download and install run as a chain: install starts only inside the download's success
     * callback. Whichever step finishes the chain sends a single "install" event, either the
     * installed identity or an error code and message.
     */
    private void downloadAndInstallCert(Map paraMap) {
        String deviceId = (String) paraMap.get("deviceId");
        String pinCode = (String) paraMap.get("pinCode");
        String cert_pass = (String) paraMap.get("cert_pass");
        String KeyId = (String) paraMap.get("KeyId");
        String cert_down_url = (String) paraMap.get("cert_down_url");
        signManager.SetDeviceId(deviceId);
        signManager.SetPinCode(pinCode);
        signManager.SetCertPass(cert_pass);
        // An empty or missing KeyId leaves whatever key id signManager already holds.
        if (!TextUtils.isEmpty(KeyId)) {
            signManager.SetKeyId(KeyId);
        }
        signManager.SetCertDownUrl(cert_down_url);
        signManager.map4down(new SignManager.SignCallBack() {
            @Override
            public void onSuccess(String binSigned) {
                signManager.map4Install(new SignManager.SignCallBack() {
                    @Override
                    public void onSuccess(String binSigned) {
                        // Device id and certificate are read back from signManager after the
                        // install, and the PIN comes from the original arguments.
                        String deviceId = signManager.GetDeviceId();
                        String cert = signManager.GetCert();
                        try {
                            JSONObject msg = new JSONObject();
                            msg.put("method", "install");
                            msg.put("success", "true");
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("user_idcard", deviceId);
                            dataObj.put("user_cert", cert);
                            dataObj.put("user_pincode", pinCode);
                            msg.put("data", dataObj);
                            String result = msg.toString();
                            if (eventSink_common != null) {
                                eventSink_common.success(result);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        // Install failure shows a fixed toast and sends errCode as a number,
                        // unlike the face and ID card events.
                        ToastUtil.show(MainActivity.this, "证书安装失败，请联系管理员！");
                        try {
                            JSONObject msg = new JSONObject();
                            msg.put("method", "install");
                            msg.put("success", "false");
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("errorCode", errCode);
                            dataObj.put("errorMsg", errMsg);
                            msg.put("data", dataObj);
                            String result = msg.toString();
                            if (eventSink_common != null) {
                                eventSink_common.success(result);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // Download failure uses the same "install" method name as install failure, so Dart
                // sees one error path for both steps.
                ToastUtil.show(MainActivity.this, "下载移动证书失败,错误原因：" + errMsg);
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("method", "install");
                    msg.put("success", "false");
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("errorCode", errCode);
                    dataObj.put("errorMsg", errMsg);
                    msg.put("data", dataObj);
                    String result = msg.toString();
                    if (eventSink_common != null) {
                        eventSink_common.success(result);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Sets the device id, then reads its certificate before signing. The callback captures that
     * certificate and sends it with the signed data in a "sign" event.
     */
    private void sign(Map paraMap) {
        String deviceId = (String) paraMap.get("deviceId");
        String pinCode = (String) paraMap.get("pinCode");
        String signData = (String) paraMap.get("sign_data");
        signManager.SetDeviceId(deviceId);
        String cert = signManager.GetCert();

        signManager.Sign(signData, pinCode, new SignManager.SignCallBack() {
            @Override
            public void onSuccess(String binSigned) {

                try {
                    JSONObject msg = new JSONObject();
                    msg.put("method", "sign");
                    msg.put("success", "true");
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("cert", cert);
                    dataObj.put("signed", binSigned);
                    dataObj.put("pinCode", pinCode);
                    msg.put("data", dataObj);
                    String result = msg.toString();
                    if (eventSink_common != null) {
                        eventSink_common.success(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // The signing error text is shown as a toast and also sent to Dart.
                ToastUtil.show(MainActivity.this, errMsg);
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("method", "sign");
                    msg.put("success", "false");
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("errorCode", errCode);
                    dataObj.put("errorMsg", errMsg);
                    msg.put("data", dataObj);
                    String result = msg.toString();
                    if (eventSink_common != null) {
                        eventSink_common.success(result);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Keeps the meeting parameters while the permission prompt is open, so code 18 in
     * onRequestPermissionsResult can enter with them.
     */
    private String mMeetingPara = "";

    /**
     * Needs the camera, microphone and storage permissions. If any is missing it requests code 18;
     * otherwise it enters the meeting at once.
     */
    private void startMeeting(String meeting_para) {
        this.mMeetingPara = meeting_para;
        String[] meetingPermission = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (PermissionUtils.lacksPermissions(MainActivity.this, meetingPermission)) {
            PermissionUtils.checkPermissionArray(MainActivity.this, meetingPermission, 18);
        } else {
            enterMeeting(this.mMeetingPara);
        }
    }

    /**
     * Codes 17, 18 and 20 resume the face, meeting and speech flows when every requested
     * permission is granted. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 17:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    Intent intent = new Intent(MainActivity.this, FaceLivenessExpActivity.class);
                    // The original face type is not kept across the prompt, so the title extra is
                    // empty here.
                    intent.putExtra("TITLE", "");
                    startActivityForResult(intent, ConstantValue.REQUEST_FACE);
                } else {
                    // A face denial sends a failure event, so Dart gets an answer. Meeting and
                    // speech denials send no event.
                    sendFaceToServer("", "缺少权限，请确保打开使用相机的权限!");
                    // Settings open only if a permission is still missing after the answer.
                    if (PermissionUtils.lacksPermissions(MainActivity.this, permissions)) {
                        PermissionUtils.openSettingActivity(MainActivity.this, "缺少权限，请确保打开使用相机的权限!");
                    }
                }
                break;
            case 18:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    enterMeeting(this.mMeetingPara);
                } else {
                    if (PermissionUtils.lacksPermissions(MainActivity.this, permissions)) {
                        PermissionUtils.openSettingActivity(MainActivity.this, getResources().getString(R.string.lacksPermissions_meeting_hint));
                    }
                }
                break;
            case 20:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    startIatRecognize();
                } else {
                    if (PermissionUtils.lacksPermissions(MainActivity.this, permissions)) {
                        PermissionUtils.openSettingActivity(MainActivity.this, "缺少权限，请确保打开使用录音权限!");
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Splits on single spaces and returns the index of the first token that contains psrContent,
     * or -1 if none does. Containment is enough, so a value token holding the flag text also
     * matches. For example, "-uname a -link b" searched for "-link" gives tokens [-uname, a,
     * -link, b] and returns 2.
     */
    private int findMeetingParaIndex(String params, String psrContent) {
        String strArray[] = params.split(" ");
        int idx = -1;
        int len = strArray.length;
        for (int i = 0; i < len; i++) {
            if (strArray[i].contains(psrContent)) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    /**
     * Only fetches the SDK login singleton; enterMeeting calls it after the SDK has been
     * initialised.
     */
    private void initMeeting() {
        loginManager = HstLoginManager.getInstance();
    }

    /**
     * Reads flag/value pairs from the space-separated parameter string: a password (-upwd or
     * -rpwd), -link, -uname, -rid and the optional -sampleMode. If a required flag is missing it
     * shows a toast and stops before touching the meeting SDK. The value is the token right after
     * its flag.
     */
    private void enterMeeting(String params) {
        String strArray[] = params.split(" ");
        int len = strArray.length;
        int idx = -1;
        // When both password flags are present, -upwd wins. The same test at the end picks
        // enterRoom for -upwd and joinMeeting for -rpwd.
        if (params.contains("-upwd")) {
            idx = findMeetingParaIndex(params, "-upwd");
        } else if (params.contains("-rpwd")) {
            idx = findMeetingParaIndex(params, "-rpwd");
        }

        if (idx == -1) {
            ToastUtil.show(mContext, "参数错误,缺少会议室类型的参数!");
            return;
        }
        // A value in the last token carries a three-character suffix that is cut off
        int suffixLength = idx == len - 2 ? 3 : 0;
        String value = strArray[idx + 1];
        // Worked case: for tokens "-uname bob -rid 42xyz", len is 4 and "-rid" sits at index 2 ==
        // len - 2, so suffixLength is 3 and "42xyz" becomes "42".
        String con_pwd = value.substring(0, value.length() - suffixLength);

        idx = findMeetingParaIndex(params, "-link");
        if (idx == -1) {
            ToastUtil.show(mContext, "参数错误,缺少会议服务器地址的参数!");
            return;
        }
        suffixLength = idx == len - 2 ? 3 : 0;
        value = strArray[idx + 1];
        // Drops 4 characters from the front and 5 from the end, plus the suffix when it applies.
        // For example, a 15-character value that is not second to last gives substring(4, 10), the
        // six characters at positions 4 to 9.
        String con_ip = value.substring(4, value.length() - 5 - suffixLength);

        idx = findMeetingParaIndex(params, "-uname");
        if (idx == -1) {
            ToastUtil.show(mContext, "参数错误,缺少用户名!");
            return;
        }
        suffixLength = idx == len - 2 ? 3 : 0;
        value = strArray[idx + 1];
        String con_uname = value.substring(0, value.length() - suffixLength);

        idx = findMeetingParaIndex(params, "-rid");
        if (idx == -1) {
            ToastUtil.show(mContext, "参数错误,缺少会议房间号参数!");
            return;
        }
        suffixLength = idx == len - 2 ? 3 : 0;
        value = strArray[idx + 1];
        String room_id = value.substring(0, value.length() - suffixLength);

        // This flag is optional. It yields true only when its trimmed value equals "1".
        idx = findMeetingParaIndex(params, "-sampleMode");
        boolean is_single_meeting = false;
        if (idx != -1) {
            suffixLength = idx == len - 2 ? 3 : 0;
            value = strArray[idx + 1];
            is_single_meeting = value.substring(0, value.length() - suffixLength).equals("1");
        }

        // The SDK is initialised before the running-meeting check, so that check runs on an
        // initialised SDK.
        if (!hstSdkHasInit) {
            hstSdkHasInit = true;
            HstLoginManager.getInstance().initSdk(getApplicationContext());
        }

        // Refuses to start while the SDK reports a meeting already entered.
        if (GlobalData.isMeetingEnter()) {
            ToastUtil.show(mContext, "当前有一个进行中的会议,请退出后再试!");
            return;
        }

        initMeeting();
        if (params.contains("-upwd")) {
            // Both calls pass the same fixed second argument. enterRoom takes the password before
            // the room id, while joinMeeting takes the room id before the password.
            loginManager.enterRoom(MainActivity.this, con_ip, "1089", con_uname, con_pwd, room_id);
        } else if (params.contains("-rpwd")) {
            loginManager.joinMeeting(MainActivity.this, con_ip, "1089", con_uname, room_id, con_pwd);
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        _methodchannel_common = new MethodChannel(flutterEngine.getDartExecutor(), METHODCHANNEL_COMMON, JSONMethodCodec.INSTANCE);
        _methodchannel_common.setMethodCallHandler(new MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                if (call.method.equals("getUpushDeviceToken")) {
                    // The three push getters return the static values kept on DZCFApp; the two
                    // "clean" calls reset two of them to "".
                    result.success(DZCFApp.uPushDeviceToken);
                } else if (call.method.equals("getUpushJumpUrl")) {
                    result.success(DZCFApp.uPushJumpUrl);
                } else if (call.method.equals("getUpushMsgId")) {
                    result.success(DZCFApp.uPushMsgId);
                } else if (call.method.equals("cleanUpushJumpUrl")) {
                    DZCFApp.uPushJumpUrl = "";
                    result.success(0);
                } else if (call.method.equals("cleanUpushMsgId")) {
                    DZCFApp.uPushMsgId = "";
                    result.success(0);
                } else if (call.method.equals("getUpushSettingFlag")) {
                    // "1" means the OS supports notification channels (API 26 and above), which is
                    // when openUpushSetting can open the settings for the "upush_default" channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        result.success("1");
                    } else {
                        result.success("0");

                    }
                } else if (call.method.equals("openUpushSetting")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "upush_default");
                        MainActivity.this.startActivity(intent);
                    }
                    // Returns 0 even on older systems, where no screen is opened.
                    result.success(0);
                } else if (call.method.equals("clearBadge")) {
                    // Clears both the stored unread count and the launcher badge.
                    PushHelper.unReadHuaweiMessage = 0;
                    PushHelper.setHuaweiBadgeNum(0);
                    result.success(0);
                } else if (call.method.equals("start_iat_recognize")) {
                    // Clears the previous session's segments before listening, so old text does
                    // not mix in. The result is 0 even when a permission prompt is still pending.
                    mIatFinalResult = "";
                    mIatResults.clear();
                    if (mIat != null) {
                        tryStartIatRecognize();
                    }
                    result.success(0);
                } else if (call.method.equals("iat_stop")) {
                    if (mIat != null) {
                        mIat.stopListening();
                    }
                    // Sends the text gathered so far. sendResultToServer clears it with its
                    // segments, so the final result sends only text recognised after this.
                    if (!mIatFinalResult.isEmpty()) {
                        sendResultToServer();
                    }
                    result.success(0);
                } else if (call.method.equals("iat_cancel")) {
                    if (mIat != null) {
                        // Cancelling neither sends nor clears the gathered text; the next
                        // start_iat_recognize clears it.
                        mIat.cancel();
                    }
                    result.success(0);
                } else if (call.method.equals("tts_play")) {
                    if (mTts != null) {
                        // The JSON codec must deliver a plain string here, or the cast fails.
                        String text = (String) call.arguments;
                        ttsPlay(text);
                    }
                    result.success(0);
                } else if (call.method.equals("tts_cancel")) {
                    if (mTts != null) {
                        mTts.stopSpeaking();
                    }
                    result.success(0);
                } else if (call.method.equals("tts_pause")) {
                    if (mTts != null) {
                        mTts.pauseSpeaking();
                    }
                    result.success(0);
                } else if (call.method.equals("tts_resume")) {
                    if (mTts != null) {
                        mTts.resumeSpeaking();
                    }
                    result.success(0);
                } else if (call.method.equals("tbsPlay")) {
                    // If the player is not available, nothing happens, yet the call still returns
                    // 0.
                    String url = (String) call.arguments;
                    tbsStartPlay(url);
                    result.success(0);
                } else {
                    result.notImplemented();
                }
            }
        });

        _channel_Im_Client = new MethodChannel(flutterEngine.getDartExecutor(), METHODCHANNEL_IM_CLIENT, JSONMethodCodec.INSTANCE);
        _channel_Im_Client.setMethodCallHandler(new MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                if (call.method.equals("current_user")) {
                    // Only stores the id. Registering it with the push server happens through
                    // "bind".
                    currentUserId = (String) call.arguments;
                    result.success(0);
                } else if (call.method.equals("connect")) {
                    CIMPushManager.connect(MainActivity.this, CIM_HOST, CIM_PORT);
                    result.success(0);
                } else if (call.method.equals("bind")) {
                    // With the JSON codec the argument arrives as a JSONObject. A missing
                    // "current_user_id" is swallowed and 0 is still returned. The server's
                    // acceptance arrives later through onReplyReceived.
                    JSONObject currentUser = (JSONObject) call.arguments;
                    try {
                        currentUserId = currentUser.getString("current_user_id");
                        CIMPushManager.bindAccount(MainActivity.this, currentUserId);
                    } catch (Exception e) {

                    }
                    result.success(0);
                } else {
                    result.notImplemented();
                }
            }
        });

        _channel_Im_Chat_Manager = new MethodChannel(flutterEngine.getDartExecutor(), METHODCHANNEL_IM_CHAT_MANAGER, JSONMethodCodec.INSTANCE);
        _channel_Im_Chat_Manager.setMethodCallHandler(new MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                // This channel answers only the method named here, with 0. Its other use is the
                // opposite direction, where onMessageReceived invokes onMessagesReceived on it.
                if (call.method.equals("xxxxxx")) {
                    result.success(0);
                } else {
                    result.notImplemented();
                }
            }
        });

        // Uses the standard codec, so Dart maps arrive as java.util.Map for the casts below.
        new MethodChannel(flutterEngine.getDartExecutor(), METHODCHANNEL_SIGN)
                .setMethodCallHandler(new MethodCallHandler() {
                    @Override
                    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                        if (call.method.equals("applyCert")) {
                            Map paraMap = (Map) call.arguments;
                            applyCert(paraMap);
                            result.success(0);
                        } else if (call.method.equals("downloadAndInstallCert")) {
                            Map paraMap = (Map) call.arguments;
                            downloadAndInstallCert(paraMap);
                            result.success(0);
                        } else if (call.method.equals("sign")) {
                            Map paraMap = (Map) call.arguments;
                            sign(paraMap);
                            result.success(0);
                        } else if (call.method.equals("getCert")) {
                            // toString turns the argument into the JSON text that getCert parses.
                            String idcardNo = call.arguments.toString();
                            result.success(getCert(idcardNo));
                        } else if (call.method.equals("startActivity")) {
                            Intent intent = new Intent(getApplicationContext(), TestActivity.class);
                            startActivity(intent);
                            result.success(0);
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        // Holds one sink at a time. A new listen replaces the previous sink, and cancel clears it.
        new EventChannel(flutterEngine.getDartExecutor(), EVENTCHANNEL_COMMON)
                .setStreamHandler(new StreamHandler() {
                    @Override
                    public void onListen(Object o, EventChannel.EventSink eventSink) {
                        eventSink_common = eventSink;
                    }

                    @Override
                    public void onCancel(Object o) {
                        eventSink_common = null;
                    }
                });

        new MethodChannel(flutterEngine.getDartExecutor(), METHODCHANNEL_MEETING)
                .setMethodCallHandler(new MethodCallHandler() {
                    @Override
                    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                        if (call.method.equals("startMeeting")) {
                            // The parameter string is URL-decoded first, so "+" and encoded spaces
                            // become the spaces that enterMeeting splits on.
                            String meeting_para = URLDecoder.decode((String) call.arguments);
                            startMeeting(meeting_para);
                            result.success(0);
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        new MethodChannel(flutterEngine.getDartExecutor(), METHODCHANNEL_ANDROID)
                .setMethodCallHandler(new MethodCallHandler() {
                    @Override
                    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                        if (call.method.equals("android")) {
                            String url = (String) call.arguments;
                            // Opens the given URL with whatever app handles a VIEW intent for it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            result.success(0);
                        } else if (call.method.equals("screenshot")) {
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        new MethodChannel(flutterEngine.getDartExecutor(), METHODCHANNEL_ANDROID_CHECK_UPDATE)
                .setMethodCallHandler(new MethodCallHandler() {
                    @Override
                    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                        if (call.method.equals("silent_check")) {
                        } else if (call.method.equals("not_silent_check")) {
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        new MethodChannel(flutterEngine.getDartExecutor(), METHODCHANNEL_FACE)
                .setMethodCallHandler(new MethodCallHandler() {
                    @Override
                    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                        if (call.method.equals("face")) {
                            // The argument becomes both the liveness mode choice and the screen
                            // title in gotoOpenFace.
                            String type = (String) call.arguments;
                            gotoOpenFace(type);
                            result.success(0);
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        new MethodChannel(flutterEngine.getDartExecutor(), METHODCHANNEL_IDCARD)
                .setMethodCallHandler(new MethodCallHandler() {
                    @Override
                    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                        if (call.method.equals("idcard")) {
                            gotoGetIdCardPic();
                            result.success(0);
                        } else {
                            result.notImplemented();
                        }
                    }
                });

        new MethodChannel(flutterEngine.getDartExecutor(), METHODCHANNEL_CALENDARS)
                .setMethodCallHandler(new MethodCallHandler() {
                    @Override
                    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                        if (call.method.equals("createEvent")) {
                            // Arguments come from the Dart map by key, and the location field is
                            // filled from "eventId". allDay unboxes to int, so a missing value
                            // fails here.
                            String title = call.argument("title");
                            String description = call.argument("note");
                            List<Integer> alarmTime = call.argument("alert");
                            // Epoch milliseconds exceed 32 bits, so they arrive as Long. A value
                            // within the 32-bit range would arrive as Integer and fail as a Long.
                            Long startTime = call.argument("startTime");
                            Long endTime = call.argument("endTime");
                            String location = call.argument("eventId");
                            int allDay = call.argument("allDay");
                            Calendars calendars = new Calendars(title, description, alarmTime, location, startTime, endTime, allDay);
                            // Whatever addEvent returns is passed straight back to Dart.
                            result.success(CalendarProviderUtil.addEvent(MainActivity.this, calendars));
                        } else {
                            result.notImplemented();
                        }
                    }
                });
    }

    /**
     * Returns null when the text is null or is not a JSON object; getJsonValue then gets null too.
     */
    JSONObject getJsonObj(String text) {
        JSONObject msgObj = null;
        try {
            msgObj = new JSONObject(text);
        } catch (Exception e) {

        }
        return msgObj;
    }

    /**
     * Returns "" when obj is null, the key is missing or the value is not a String. For example,
     * {"conId": 5} gives "" because the Integer fails the cast.
     */
    String getJsonValue(JSONObject obj, String key) {
        String value = "";
        try {
            value = (String) obj.get(key);
        } catch (Exception e) {

        }
        return value;
    }

    @Override
    public void onMessageReceived(Message message) {
        Map res = new HashMap();
        try {
            JSONObject extraObj = null;
            JSONObject titleObj = null;
            // Only actions "901" and "902" have their title parsed. For any other action titleObj
            // stays null, so conId and conTitle become "".
            if (message.getAction().equals("901") || message.getAction().equals("902")) {
                extraObj = getJsonObj(message.getExtra());
                titleObj = getJsonObj(message.getTitle());
            }
            res.put("action", message.getAction());
            // "901" maps to chatType 0 and "902" to 1; other actions carry no chatType.
            if (message.getAction().equals("901")) {
                res.put("chatType", 0);
            } else if (message.getAction().equals("902")) {
                res.put("chatType", 1);
            }
            res.put("msgId", message.getId() + "");
            res.put("conId", getJsonValue(titleObj, "conId"));
            res.put("conTitle", getJsonValue(titleObj, "conTitle"));
            res.put("from", message.getSender());
            res.put("to", message.getReceiver());
            res.put("direction", "receive");
            // The content is sent as a parsed JSON object, or null when it is not valid JSON.
            res.put("body", getJsonObj(message.getContent()));
            res.put("format", message.getFormat());
            // localTime, serverTime and timestamp all get the same message timestamp.
            res.put("localTime", message.getTimestamp());
            res.put("serverTime", message.getTimestamp());
            res.put("timestamp", message.getTimestamp());
            res.put("hasRead", false);
            res.put("hasReadAck", false);
            res.put("hasDeliverAck", false);
            res.put("status", 2);
        } catch (Exception e) {
        }
        _channel_Im_Chat_Manager.invokeMethod("onMessagesReceived", res);
    }

    @Override
    public void onReplyReceived(ReplyBody replyBody) {
        // Dart hears only of a successful bind (key "client_bind", code "200"); failed binds and
        // other replies send nothing.
        if (replyBody.getKey().equals("client_bind")) {
            if (replyBody.getCode().equals("200")) {
                HashMap res = new HashMap();
                _channel_Im_Client.invokeMethod("onBindFinished", res);
            }
        }
    }

    @Override
    public void onSendFinished(SentBody sentBody) {

    }

    @Override
    public void onConnectFinished(boolean autoBind) {
        Map res = new HashMap();
        // autoBind is sent as the string "true" or "false".
        res.put("autoBind", String.valueOf(autoBind));
        _channel_Im_Client.invokeMethod("onConnectFinished", res);
    }

    @Override
    public void onConnectionClosed() {
        HashMap res = new HashMap();
        _channel_Im_Client.invokeMethod("onConnectionClosed", res);
    }

    @Override
    public void onConnectFailed() {
        HashMap res = new HashMap();
        _channel_Im_Client.invokeMethod("onConnectFailed", res);
    }

    @Override
    public int getEventDispatchOrder() {
        return 0;
    }

    @Override
    public void onNetworkChanged(NetworkInfo networkInfo) {
    }

    /**
     * Only logs the init code. No flag records failure, so later calls still go to the recognizer.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                Log.e(TAG, "初始化失败，错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            }
        }
    };

    /**
     * Clears all earlier parameters first, then sets engine, result format, language, accent, both
     * silence timeouts, punctuation and audio saving. It runs before every listen, so field
     * changes take effect on the next session.
     */
    public void setIatParam() {
        mIat.setParameter(SpeechConstant.PARAMS, null);

        mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
        mIat.setParameter(SpeechConstant.RESULT_TYPE, resultType);

        mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        mIat.setParameter(SpeechConstant.ACCENT, "mandarin");
        Log.e(TAG, "last language:" + mIat.getParameter(SpeechConstant.LANGUAGE));


        mIat.setParameter(SpeechConstant.VAD_BOS, "5000");

        mIat.setParameter(SpeechConstant.VAD_EOS, "5000");

        mIat.setParameter(SpeechConstant.ASR_PTT, "1");

        mIat.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        // Each session's audio is written to this external storage path, overwriting the last;
        // WRITE_EXTERNAL_STORAGE is requested for it in tryStartIatRecognize.
        mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory() + "/msc/iat.wav");
    }

    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onError(SpeechError error) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d(TAG, results.getResultString());
            if (resultType.equals("json")) {
                handleJsonResult(results);
            } else if (resultType.equals("plain")) {
            }

            if (isLast) {
                if (!mIatFinalResult.isEmpty()) {
                    sendResultToServer();
                }
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Sends every volume update to Dart as an "iatVolumeValue" event.
            sendVolumeValue(volume);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * Extracts the text with IatJsonParser and the segment number "sn" from the raw JSON, stores
     * it and rebuilds the full text. For example, sn "1" → "hello " then sn "2" → "world" gives
     * "hello world", and a repeated sn "2" → "word" makes it "hello word". If the JSON fails to
     * parse, sn stays null, which the map accepts as a key.
     */
    private void handleJsonResult(RecognizerResult results) {
        String text = IatJsonParser.parseIatResult(results.getResultString());
        String sn = null;
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mIatResults.put(sn, text);
        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        mIatFinalResult = resultBuffer.toString();
    }

    /**
     * Microphone and storage are both required. If either is missing, code 20 is requested and
     * recognition starts from onRequestPermissionsResult.
     */
    private void tryStartIatRecognize() {
        String[] iat_permission = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (PermissionUtils.lacksPermissions(MainActivity.this, iat_permission)) {
            PermissionUtils.checkPermissionArray(MainActivity.this, iat_permission, 20);
        } else {
            startIatRecognize();
        }
    }

    /**
     * Parameters are reapplied just before listening, and results come back through
     * mRecognizerListener.
     */
    private void startIatRecognize() {
        setIatParam();
        mIat.startListening(mRecognizerListener);
    }

    /**
     * Sends the joined text as an "iatFinalResult" event, then clears it and the segments. The
     * clearing also happens when no sink is listening, so that text is dropped.
     */
    private void sendResultToServer() {
        if (mIatFinalResult.isEmpty())
            return;
        try {
            JSONObject msg = new JSONObject();
            msg.put("method", "iatFinalResult");
            msg.put("success", "true");
            JSONObject dataObj = new JSONObject();
            dataObj.put("iat_result_data", mIatFinalResult);
            msg.put("data", dataObj);
            String result = msg.toString();
            if (eventSink_common != null) {
                eventSink_common.success(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mIatFinalResult = "";
        mIatResults.clear();
    }

    private void sendVolumeValue(int volume) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("method", "iatVolumeValue");
            msg.put("success", "true");
            JSONObject dataObj = new JSONObject();
            // The volume is sent as a number, while "success" stays a string.
            dataObj.put("iat_volume_data", volume);
            msg.put("data", dataObj);
            String result = msg.toString();
            if (eventSink_common != null) {
                eventSink_common.success(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears earlier parameters, then applies the cloud voice with fixed speed, pitch and volume,
     * or the local engine otherwise. Stream, focus and audio file settings are shared by both
     * branches. ttsPlay calls this before every utterance.
     */
    private void setTtsParam() {
        mTts.setParameter(SpeechConstant.PARAMS, null);
        if (mEngineType.equals(SpeechConstant.TYPE_CLOUD)) {
            mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
            mTts.setParameter(SpeechConstant.TTS_DATA_NOTIFY, "1");
            mTts.setParameter(SpeechConstant.VOICE_NAME, voicer);
            mTts.setParameter(SpeechConstant.SPEED, "50");
            mTts.setParameter(SpeechConstant.PITCH, "50");
            mTts.setParameter(SpeechConstant.VOLUME, "50");
        } else {
            mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL);
            mTts.setParameter(SpeechConstant.VOICE_NAME, "");
        }
        mTts.setParameter(SpeechConstant.STREAM_TYPE, "3");
        mTts.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "false");
        mTts.setParameter(SpeechConstant.AUDIO_FORMAT, "pcm");
        // The synthesised audio is written to this external storage file, overwritten on each
        // play.
        mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH, Environment.getExternalStorageDirectory() + "/msc/tts.pcm");
    }

    /**
     * Sends "robotSpeakBegin" when speech starts and "robotSpeakCompleted" when it ends. Pause,
     * resume and progress are only logged or ignored.
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            Log.d(TAG, "开始语音播放");
            try {
                JSONObject msg = new JSONObject();
                msg.put("method", "robotSpeakBegin");
                msg.put("success", "true");
                JSONObject dataObj = new JSONObject();
                msg.put("data", dataObj);
                String result = msg.toString();
                if (eventSink_common != null) {
                    eventSink_common.success(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSpeakPaused() {
            Log.d(TAG, "暂停语音播放");
        }

        @Override
        public void onSpeakResumed() {
            Log.d(TAG, "继续语音播放");
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        @Override
        public void onCompleted(SpeechError error) {
            Log.d(TAG, "语音播放结束");
            // The completion event reports success even when error is non-null; the error is only
            // logged.
            try {
                JSONObject msg = new JSONObject();
                msg.put("method", "robotSpeakCompleted");
                msg.put("success", "true");
                JSONObject dataObj = new JSONObject();
                msg.put("data", dataObj);
                String result = msg.toString();
                if (eventSink_common != null) {
                    eventSink_common.success(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (error != null) {
                Log.d(TAG, "语音播放结束,且存在erro:" + error.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            if (SpeechEvent.EVENT_SESSION_ID == eventType) {
                String sid = obj.getString(SpeechEvent.KEY_EVENT_SESSION_ID);
                Log.d(TAG, "session id =" + sid);
            }

            // Buffer events are logged with their length; the cloud branch of setTtsParam turns on
            // this data notification.
            if (SpeechEvent.EVENT_TTS_BUFFER == eventType) {
                byte[] buf = obj.getByteArray(SpeechEvent.KEY_EVENT_TTS_BUFFER);
                Log.e("MscSpeechLog_", "bufis =" + buf.length);
            }
        }
    };

    /**
     * Only logs the synthesizer init code; a failure is not recorded anywhere.
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "InitListener init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                Log.e(TAG, "初始化失败，错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            }
        }
    };

    /**
     * A start failure is only logged. Dart then gets neither a begin nor a completed event for
     * this text.
     */
    private void ttsPlay(String text) {
        setTtsParam();
        int code = mTts.startSpeaking(text, mTtsListener);
        if (code != ErrorCode.SUCCESS) {
            Log.e(TAG, "语音合成失败,错误码: " + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
        }
    }

    /**
     * Opens the URL in the embedded video player when it is available, and otherwise does nothing.
     */
    private void tbsStartPlay(String url) {
        if (TbsVideo.canUseTbsPlayer(getApplicationContext())) {
            TbsVideo.openVideo(getApplicationContext(), url);
        }
    }
}
