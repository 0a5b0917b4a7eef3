/*
 * Adds an event to the device calendar through the CalendarContract provider. It takes the first
 * calendar row, or creates a local calendar when there is none, and inserts the event in the
 * device's default time zone. It then inserts one alert reminder for each entry in the event's
 * alert list. Any failure returns -1 instead of throwing, and reminder inserts are not checked one
 * by one.
 */
package com.obraren.dzcf.alarm_calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.TimeZone;

/**
 * Writes events and their reminders through the calendar provider.
 */
public class CalendarProviderUtil {
    private static final String TAG = "CalendarProviderUtil";
    /**
     * Serves as name, account name, display name and owner of the local calendar this class
     * creates.
     */
    private static final String ACCOUNT_NAME = "dzcf";

    /**
     * Inserts the event into the first calendar (a local one is created when there is none), with
     * one alert reminder for each minute value. Returns the event's id, or -1 when it can't be
     * written.
     */
    public static long addEvent(Context context, Calendars calendars) {
        try {
            ContentResolver cr = context.getContentResolver();
            // getCalendarId gives -1 only when no calendar exists and creating one also fails.
            long calendarId = getCalendarId(cr);
            if (calendarId < 0) {
                return -1;
            }
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.TITLE, calendars.title);
            event.put(CalendarContract.Events.DESCRIPTION, calendars.description);
            event.put(CalendarContract.Events.EVENT_LOCATION, calendars.location);
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.DTSTART, calendars.startTime);
            event.put(CalendarContract.Events.DTEND, calendars.endTime);
            // allDay is passed through exactly as the caller gave it.
            event.put(CalendarContract.Events.ALL_DAY, calendars.allDay);
            // The zone recorded is the device's at insert time, while the start and end
            // millisecond values are stored unchanged.
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // Set to 1 whether or not any reminder rows follow.
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, event);
            if (eventUri == null) {
                return -1;
            }
            // The new event's row id is the last path segment of the returned Uri.
            long eventId = ContentUris.parseId(eventUri);
            if (calendars.alert != null) {
                // Each value becomes its own reminder row. For example, alert [10, 60] gives
                // alerts 10 and 60 minutes before the start, and a repeated value gives a repeated
                // row.
                for (Integer minutes : calendars.alert) {
                    ContentValues reminder = new ContentValues();
                    reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
                    reminder.put(CalendarContract.Reminders.MINUTES, minutes);
                    reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    cr.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
                }
            }
            return eventId;
        } catch (Exception e) {
            // A missing calendar permission surfaces as a SecurityException from the resolver and
            // ends up here.
            Log.e(TAG, "addEvent failed", e);
            return -1;
        }
    }

    private static long getCalendarId(ContentResolver cr) {
        // Reads only ids and takes the first row in the provider's order, whichever account that
        // calendar belongs to.
        try (Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The provider accepts a new calendar only from a caller marked as a sync adapter, with an
        // account name and type that match the inserted row.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri created = cr.insert(uri, calendar);
        // -1 makes addEvent give up without inserting the event.
        return created == null ? -1 : ContentUris.parseId(created);
    }
}
