/*
 * Immutable carrier of one event's fields, which CalendarProviderUtil.addEvent reads directly
 * through package access. startTime and endTime go into DTSTART and DTEND as epoch milliseconds,
 * and allDay goes into ALL_DAY unchanged.
 */
package com.obraren.dzcf.alarm_calendar;

import java.util.List;

/**
 * One calendar event as Dart gives it; alert holds the reminder times in minutes before start.
 */
public class Calendars {
    final String title;
    final String description;
    final List<Integer> alert;
    final String location;
    final Long startTime;
    final Long endTime;
    final int allDay;

    public Calendars(String title, String description, List<Integer> alert, String location,
                     Long startTime, Long endTime, int allDay) {
        this.title = title;
        this.description = description;
        this.alert = alert;
        this.location = location;
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;
    }
}
