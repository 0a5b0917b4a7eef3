/*
 * Stand-in for the Umeng push SDK's handler of opened notifications: the push service is not
 * rebuilt.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    /**
     * Does nothing here; Umeng's default acts on the message's after_open value.
     */
    public void handleMessage(Context context, UMessage msg) {
    }
}
