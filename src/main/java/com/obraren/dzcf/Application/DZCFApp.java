/*
 * Application subclass that starts push registration in onCreate and holds process-wide static
 * state. That state is the face liveness action list and its random-order flag, plus the push
 * token and the last opened notification's url and message id. The push values start as "" and are
 * overwritten by PushHelper's callbacks.
 */
package com.obraren.dzcf.Application;

import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.obraren.dzcf.helper.PushHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: holds the face liveness settings and the push values that Dart reads,
 * and registers for push on create.
 */
public class DZCFApp extends android.app.Application {

    public static List<LivenessTypeEnum> faceLivenessList = new ArrayList<>();
    public static boolean isFaceLivenessRandom = false;

    /** Filled by the push registration and by the last push notification the user opened. */
    public static String uPushDeviceToken = "";
    public static String uPushJumpUrl = "";
    public static String uPushMsgId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process start, so the static push fields are back at "" and are refilled
        // after each launch.
        PushHelper.init(this);
    }
}
