/*
 * Turns rows of the system calendar provider into importCalendar and Hour objects. Both calendar
 * lookups share queryCalendars, which reads the cursor by column position. Events are read from
 * the Instances table, so each occurrence of a repeating event becomes its own Hour. Every query
 * goes through query(), which turns a SecurityException into a null cursor, and the callers return
 * that as an empty list. Each cursor is closed in a finally block once read.
 */
package com.belrodor.android.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.importCalendar;

import java.util.ArrayList;
import java.util.Date;

/**
 * Reads the device's calendars and their events (CalendarContract) for the hours import. Needs
 * READ_CALENDAR: without it the device has no calendars and no events for the app.
 */
public class CalendarProvider {

    /**
     * queryCalendars reads these columns by index 0 to 4, so the order here must match it.
     */
    private static final String[] CALENDAR_PROJECTION = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars._SYNC_ID};

    /**
     * readCalendarEvents reads these by index 0 to 3; BEGIN and END are epoch milliseconds.
     */
    private static final String[] EVENT_PROJECTION = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END};

    public static ArrayList<importCalendar> getCalendars(Context context) {
        // A null selection lists every calendar the provider exposes to the app.
        return queryCalendars(context, null, null);
    }

    /**
     * The device's copy of a connected calendar; one with id "" when the device no longer has it.
     */
    public static importCalendar getCalendarById(Context context, String id) {
        ArrayList<importCalendar> calendars = queryCalendars(context, CalendarContract.Calendars._ID + " = ?", new String[]{id});
        return calendars.isEmpty() ? new importCalendar() : calendars.get(0);
    }

    /**
     * The calendar's events that start from `from` to `to`, as unassigned hours of the selected
     * company. Those shorter than a day are switched on for the import.
     */
    public static ArrayList<Hour> readCalendarEvents(Context context, String calendarId, Date from, Date to) {
        ArrayList<Hour> hours = new ArrayList<>();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI carries the time window as two path segments in epoch milliseconds,
        // and the provider returns the occurrences that overlap this window.
        ContentUris.appendId(builder, from.getTime());
        ContentUris.appendId(builder, to.getTime());
        // The creator comes from the "user_web_id" key, not the "userId" key ArchiverUnarchiver
        // uses; if it is missing, createdBy is "".
        String userId = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("user_web_id", "");
        // The window alone also returns events that began before `from` and run into it; the BEGIN
        // >= from condition drops those, and ordering by BEGIN gives the hours in start order.
        Cursor cursor = query(context, builder.build(), EVENT_PROJECTION,
                CalendarContract.Instances.CALENDAR_ID + " = ? AND " + CalendarContract.Instances.BEGIN + " >= ?",
                new String[]{calendarId, String.valueOf(from.getTime())}, CalendarContract.Instances.BEGIN);
        if (cursor == null) {
            return hours;
        }
        try {
            while (cursor.moveToNext()) {
                Hour hour = new Hour();
                hour.externalId = cursor.getString(0);
                hour.calendarId = calendarId;
                // A missing title becomes "", so description is never null.
                hour.description = cursor.isNull(1) ? "" : cursor.getString(1);
                hour.date = new Date(cursor.getLong(2));
                // Milliseconds are turned into seconds, so 09:00 to 10:30 gives 5,400,000 ms, or
                // 5400 s.
                hour.timeElapsed = (cursor.getLong(3) - cursor.getLong(2)) / 1000;
                hour.createdBy = userId;
                // 24 * 3600 = 86400 s. An all-day event lasting exactly 86400 s is not switched
                // on, while an 8-hour meeting of 28800 s is.
                hour.toBeImported = hour.timeElapsed < 24 * 3600;
                hours.add(hour);
            }
        } finally {
            cursor.close();
        }
        return hours;
    }

    private static ArrayList<importCalendar> queryCalendars(Context context, String selection, String[] args) {
        ArrayList<importCalendar> calendars = new ArrayList<>();
        Cursor cursor = query(context, CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, selection, args, null);
        if (cursor == null) {
            return calendars;
        }
        try {
            while (cursor.moveToNext()) {
                importCalendar calendar = new importCalendar();
                calendar.id = cursor.getString(0);
                calendar.description = cursor.isNull(1) ? "" : cursor.getString(1);
                calendar.account = cursor.isNull(2) ? "" : cursor.getString(2);
                calendar.owner = cursor.isNull(3) ? "" : cursor.getString(3);
                // Read without a null check, so a calendar with no sync id keeps null here rather
                // than "".
                calendar.remoteCalendarId = cursor.getString(4);
                calendars.add(calendar);
            }
        } finally {
            cursor.close();
        }
        return calendars;
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            return context.getContentResolver().query(uri, projection, selection, args, order);
        } catch (SecurityException e) {
            // READ_CALENDAR not granted
            return null;
        }
    }
}
