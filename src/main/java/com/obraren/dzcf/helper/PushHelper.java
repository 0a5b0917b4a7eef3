/*
 * Connects the push SDK to the app. init registers the device and copies the device token, and the
 * url and message id of any notification the user taps, into DZCFApp's static fields. It also
 * keeps the application context that setHuaweiBadgeNum uses to ask the launcher's badge provider
 * for a count. For that reason init must run before setHuaweiBadgeNum.
 */
package com.obraren.dzcf.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.obraren.dzcf.Application.DZCFApp;
import com.obraren.dzcf.MainActivity;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

/**
 * Push registration and the Huawei launcher badge.
 */
public class PushHelper {
    private static final String TAG = "PushHelper";

    public static int unReadHuaweiMessage = 0;

    private static Context appContext;

    /**
     * Registers for push: the device token and the opened notification's url and msg_id go into
     * DZCFApp for Dart to read.
     */
    public static void init(Context context) {
        // The application context is kept so this static field holds no activity;
        // setHuaweiBadgeNum dereferences it.
        appContext = context.getApplicationContext();
        PushAgent pushAgent = PushAgent.getInstance(context);
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                // Until this runs, the token stays "".
                DZCFApp.uPushDeviceToken = deviceToken;
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                // Failure is only logged, and the token keeps its previous value.
                Log.e(TAG, "register failed: " + errCode + " " + errDesc);
            }
        });
        pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void handleMessage(Context context, UMessage msg) {
                // Every tap overwrites both values, and this class never clears them.
                DZCFApp.uPushJumpUrl = msg.url;
                DZCFApp.uPushMsgId = msg.msg_id;
            }
        });
    }

    /**
     * Sets the badge of the launcher activity on a Huawei launcher; elsewhere the call fails and
     * the failure is ignored.
     */
    public static void setHuaweiBadgeNum(int num) {
        try {
            Bundle extra = new Bundle();
            // Names the badge target by package and by launcher activity class, with the count
            // stored under badgenumber.
            extra.putString("package", appContext.getPackageName());
            extra.putString("class", MainActivity.class.getName());
            extra.putInt("badgenumber", num);
            // Where no provider has this authority, the call throws and the catch below swallows
            // it, so the method has no effect there.
            appContext.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, extra);
        } catch (Exception e) {
            Log.d(TAG, "no Huawei badge: " + e);
        }
    }
}
