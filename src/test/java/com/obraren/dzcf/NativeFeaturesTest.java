/*
 * Covers the native features MainActivity exposes on the common, meeting and calendars channels:
 * push token and notification data, notification settings, the launcher badge, speech recognition
 * and synthesis, meeting start, calendar events, and tbsPlay. Each test builds a DartSide, calls a
 * method, and checks the reply, the started intent, events on the common event channel, or state
 * held by SDK singletons such as PushAgent, SpeechRecognizer and HstLoginManager.
 * RecordingProvider is registered under the launcher authority to capture what clearBadge sends.
 */
package com.obraren.dzcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechRecognizer;
import com.inpor.fastmeetingcloud.sdk.HstLoginManager;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class NativeFeaturesTest {
    private static final String COMMON = "com.evlelix.methodchannel/common";

    /** Plays the Huawei launcher: keeps what it is given. */
    public static class RecordingProvider extends ContentProvider {
        /**
         * Each entry is the call's method name and extras bundle, in the order received.
         */
        final List<Object[]> received = new ArrayList<>();

        public boolean onCreate() { return true; }
        /**
         * Returns an empty cursor with the asked columns, so a caller querying this provider gets
         * no rows instead of null.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        /**
         * Only call() records anything; the badge number arrives through this method.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            received.add(new Object[]{method, extras});
            return null;
        }
    }

    @Test
    public void pushValues() {
        DartSide dart = new DartSide();
        String[] token = {null};
        // token[0] is used as soon as register returns, so this test needs the callback to have
        // run by then with a 32-character token.
        PushAgent.getInstance(dart.activity).register(new com.umeng.message.IUmengRegisterCallback() {
            public void onSuccess(String deviceToken) { token[0] = deviceToken; }
            public void onFailure(String errCode, String errDesc) { }
        });
        assertEquals(32, token[0].length());
        assertEquals(token[0], dart.call(COMMON, "getUpushDeviceToken", null));

        UMessage msg = new UMessage();
        msg.url = "https://example.org/news/1";
        msg.msg_id = "m42";
        // Opening the notification stores its url and msg_id for Dart to read; the clean methods
        // later reset both to empty strings.
        PushAgent.getInstance(dart.activity).notificationOpened(msg);
        assertEquals("https://example.org/news/1", dart.call(COMMON, "getUpushJumpUrl", null));
        assertEquals("m42", dart.call(COMMON, "getUpushMsgId", null));
        dart.call(COMMON, "cleanUpushJumpUrl", null);
        dart.call(COMMON, "cleanUpushMsgId", null);
        assertEquals("", dart.call(COMMON, "getUpushJumpUrl", null));
        assertEquals("", dart.call(COMMON, "getUpushMsgId", null));
    }

    @Test
    public void notificationSettings() {
        DartSide dart = new DartSide();
        // The flag comes back as the string "1", not as a number.
        assertEquals("1", dart.call(COMMON, "getUpushSettingFlag", null));
        assertEquals(0, dart.call(COMMON, "openUpushSetting", null));
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        // The channel settings page is opened for the upush_default notification channel.
        assertEquals("upush_default", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void clearBadgeSetsHuaweiBadgeToZero() {
        // Created before DartSide, so the provider is already registered under that authority when
        // clearBadge calls it.
        RecordingProvider launcher = Robolectric.buildContentProvider(RecordingProvider.class)
                .create("com.huawei.android.launcher.settings").get();
        new DartSide().call(COMMON, "clearBadge", null);
        assertEquals("change_badge", launcher.received.get(0)[0]);
        Bundle extras = (Bundle) launcher.received.get(0)[1];
        // A default of -1 tells a missing key apart from a badge number of zero.
        assertEquals(0, extras.getInt("badgenumber", -1));
        assertEquals(MainActivity.class.getName(), extras.getString("class"));
    }

    @Test
    public void speechRecognitionJoinsResults() {
        DartSide dart = new DartSide();
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        dart.call(COMMON, "start_iat_recognize", null);
        // The recognizer is a singleton, so the same instance is checked across all three starts.
        SpeechRecognizer recognizer = SpeechRecognizer.getRecognizer();
        // Without audio and storage permissions the first start only requests them, with code 20,
        // and does not listen.
        assertEquals(20, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        assertFalse(recognizer.isListening());

        shadowOf(dart.activity.getApplication()).grantPermissions(permissions);
        // Grant results of 0 mean PERMISSION_GRANTED; recognition then starts with the language
        // and VAD_EOS parameters set.
        dart.activity.onRequestPermissionsResult(20, permissions, new int[]{0, 0});
        assertTrue(recognizer.isListening());
        assertEquals("zh_cn", recognizer.getParameter(SpeechConstant.LANGUAGE));
        assertEquals("5000", recognizer.getParameter(SpeechConstant.VAD_EOS));

        // Each ws entry lists candidate words in cw and only the first is kept, so 很好 wins over 狠好
        // and the two results join as 今天天气很好.
        String first = "{\"sn\":1,\"ls\":false,\"ws\":[{\"cw\":[{\"w\":\"今天\",\"sc\":0}]},{\"cw\":[{\"w\":\"天气\"}]}]}";
        String last = "{\"sn\":2,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"很好\"},{\"w\":\"狠好\"}]}]}";
        // Volume is sent as its own event, ahead of any text.
        recognizer.deliverVolume(7);
        recognizer.deliverResult(first, false);
        // Only the last result, with ls true, sends the joined text and ends listening; the
        // earlier result adds no event of its own.
        recognizer.deliverResult(last, true);
        assertEquals(2, dart.events.size());
        assertTrue(dart.events.get(0).toString().contains("\"iat_volume_data\":7"));
        assertTrue(dart.events.get(1).toString().contains("\"iat_result_data\":\"今天天气很好\""));
        assertFalse(recognizer.isListening());

        // Stopped early: the text so far goes at once, and the final result adds only the rest.
        dart.call(COMMON, "start_iat_recognize", null);
        recognizer.deliverResult(first, false);
        dart.call(COMMON, "iat_stop", null);
        recognizer.deliverResult(last, true);
        assertEquals(4, dart.events.size());
        assertTrue(dart.events.get(2).toString().contains("\"iat_result_data\":\"今天天气\""));
        assertTrue(dart.events.get(3).toString().contains("\"iat_result_data\":\"很好\""));

        dart.call(COMMON, "start_iat_recognize", null);
        assertTrue(recognizer.isListening());
        dart.call(COMMON, "iat_cancel", null);
        // iat_cancel ends listening.
        assertFalse(recognizer.isListening());
    }

    @Test
    public void speechSynthesisBeginsAndCompletes() {
        DartSide dart = new DartSide();
        dart.call(COMMON, "tts_play", "你好");
        // Waits until exactly two events have come, the begin event followed by the completed one.
        DartSide.waitFor(() -> dart.events.size() == 2);
        assertTrue(dart.events.get(0).toString().contains("robotSpeakBegin"));
        assertTrue(dart.events.get(1).toString().contains("robotSpeakCompleted"));
    }

    @Test
    public void meetingParametersEnterOrJoin() throws Exception {
        DartSide dart = new DartSide();
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String meeting = "gdyl.flutter.methodchannel/meeting";
        HstLoginManager sdk = HstLoginManager.getInstance();
        dart.call(meeting, "startMeeting", URLEncoder.encode("-uname bob -link tcp:127.0.0.1:1089 -rid 42 -upwd secretxyz", "UTF-8"));
        assertEquals(Arrays.asList("enterRoom", "127.0.0.1", "1089", "bob", "secret", "42"),
                Arrays.asList(sdk.call, sdk.server, sdk.port, sdk.user, sdk.password, sdk.roomId));

        // Clearing user shows whether the next start reaches the SDK at all.
        sdk.user = null;
        dart.call(meeting, "startMeeting", URLEncoder.encode("-uname amy -link tcp:127.0.0.1:1089 -rid 7 -upwd pwdxyz", "UTF-8"));
        // The first meeting is still running, so the second start only shows a toast.
        assertEquals("当前有一个进行中的会议,请退出后再试!", ShadowToast.getTextOfLatestToast());
        assertNull(sdk.user);

        // hstRelease ends the running meeting, so a new start is allowed.
        sdk.hstRelease();
        // -rpwd instead of -upwd leads to joinMeeting: pw is kept whole and the room 7abc arrives
        // as 7.
        dart.call(meeting, "startMeeting", URLEncoder.encode("-uname amy -link tcp:127.0.0.1:1089 -rpwd pw -rid 7abc", "UTF-8"));
        assertEquals(Arrays.asList("joinMeeting", "amy", "pw", "7"), Arrays.asList(sdk.call, sdk.user, sdk.password, sdk.roomId));

        sdk.hstRelease();
        sdk.user = null;
        // With no -link flag the start is refused with a toast and never reaches the SDK.
        dart.call(meeting, "startMeeting", URLEncoder.encode("-uname amy -rid 7 -upwd pwdxyz", "UTF-8"));
        assertEquals("参数错误,缺少会议服务器地址的参数!", ShadowToast.getTextOfLatestToast());
        assertNull(sdk.user);
    }

    @Test
    public void createEventWritesEventAndReminders() {
        // CalendarProvider answers the calendar authority, so the app's inserts and the queries
        // below go to it.
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
        Map<String, Object> event = new HashMap<>();
        event.put("title", "例会");
        event.put("note", "room 3");
        event.put("alert", Arrays.asList(10, 30));
        event.put("startTime", 1767225600000L);
        // The end is 3600000 ms, one hour, after the start.
        event.put("endTime", 1767229200000L);
        event.put("eventId", "e-1");
        event.put("allDay", 0);
        DartSide dart = new DartSide();
        // The reply is the new event's id as a Long, 1 for the first event.
        assertEquals(1L, dart.call("gdyl.flutter.methodchannel/calendars", "createEvent", event));
        // the local calendar made for the first event is used again
        assertEquals(2L, dart.call("gdyl.flutter.methodchannel/calendars", "createEvent", event));

        ContentResolver resolver = dart.activity.getContentResolver();
        Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_TYPE}, null, null, null);
        assertEquals(1, calendars.getCount());
        calendars.moveToFirst();
        assertEquals(CalendarContract.ACCOUNT_TYPE_LOCAL, calendars.getString(1));
        Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events.TITLE,
                CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART, CalendarContract.Events.CALENDAR_ID}, null, null, null);
        events.moveToFirst();
        assertEquals("例会", events.getString(0));
        // The location column holds the eventId value.
        assertEquals("e-1", events.getString(1));
        assertEquals(1767225600000L, events.getLong(2));
        assertEquals(calendars.getLong(0), events.getLong(3));
        Cursor reminders = resolver.query(CalendarContract.Reminders.CONTENT_URI,
                new String[]{CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES}, null, null, null);
        // Two alerts for each of two events give four reminder rows.
        assertEquals(4, reminders.getCount());
        reminders.moveToPosition(1);
        // Row 1 is the first event's second alert: event id 1 and 30 minutes.
        assertEquals(1L, reminders.getLong(0));
        assertEquals(30, reminders.getInt(1));
    }

    @Test
    public void tbsPlayDoesNothingWithoutTheX5Player() {
        DartSide dart = new DartSide();
        dart.call(COMMON, "tbsPlay", "https://example.org/v.mp4");
        // In this setup tbsPlay neither starts an activity nor sends an event.
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
        assertTrue(dart.events.isEmpty());
    }
}
