/*
 * Stand-in for the meeting SDK's HstLoginManager: the meeting service is not rebuilt. It keeps
 * which call was made with what, and marks the meeting entered until hstRelease.
 */
package com.inpor.fastmeetingcloud.sdk;

import android.app.Activity;
import android.content.Context;

import com.inpor.fastmeetingcloud.domain.GlobalData;

public class HstLoginManager {
    private static final HstLoginManager instance = new HstLoginManager();

    public boolean initialised;
    /** "enterRoom" or "joinMeeting", then what it was given. */
    public String call, server, port, user, password, roomId;

    public static HstLoginManager getInstance() {
        return instance;
    }

    public void initSdk(Context context) {
        initialised = true;
    }

    public void hstRelease() {
        initialised = false;
        GlobalData.meetingEnter = false;
    }

    public void enterRoom(Activity activity, String server, String port, String user, String password, String roomId) {
        keep("enterRoom", server, port, user, password, roomId);
    }

    public void joinMeeting(Activity activity, String server, String port, String user, String roomId, String password) {
        keep("joinMeeting", server, port, user, password, roomId);
    }

    private void keep(String call, String server, String port, String user, String password, String roomId) {
        this.call = call;
        this.server = server;
        this.port = port;
        this.user = user;
        this.password = password;
        this.roomId = roomId;
        GlobalData.meetingEnter = true;
    }
}
