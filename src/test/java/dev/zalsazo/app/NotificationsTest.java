/*
 * Exercises the notifications plugin against Robolectric's alarm and notification shadows.
 * configure stores a binding, revision, categories and a weekly schedule, and arms one alarm per
 * reminder. Firing an alarm posts a notice tagged with its id. show is checked against the stored
 * configuration: binding, revision, expiry, enabled category and quiet hours. Permission must be
 * granted first, and every configure here uses revision 1 so that notices with preference_revision
 * 1 match.
 */
package dev.zalsazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * 64 lowercase hex characters. Uppercasing it makes configure fail, so the case is part of the
     * check.
     */
    static final String BINDING = "0123456789abcdef".repeat(4);
    static final long HOUR = 60 * 60 * 1000;
    WebLayer web;
    ShadowAlarmManager alarms;
    NotificationManager notices;

    @Before
    public void start() throws Exception {
        web = new WebLayer();
        alarms = shadowOf((AlarmManager) web.activity.getSystemService(Context.ALARM_SERVICE));
        notices = (NotificationManager) web.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    String notify(String method, JSONObject options) throws Exception {
        JSONObject answer = web.call("ZalsaZoNotifications", method, options);
        // Success becomes "ok" and failure its error message, so each assertion compares one
        // string.
        return answer.getBoolean("success") ? "ok" : answer.getJSONObject("error").getString("message");
    }

    /** Configures reminders on the given days at the given time, with every category on but program_change. */
    static JSONObject control(String timezone, String time, int... days) throws Exception {
        JSONObject categories = new JSONObject().put("workout_reminder", true).put("watch_summary", true)
            .put("scientific_tips", true).put("progress_report", true).put("program_change", false);
        // validUntil is 24 hours ahead. Days are 0 to 6 with Sunday as 0, as remindSoon derives
        // them from DAY_OF_WEEK − 1.
        return new JSONObject().put("binding", BINDING).put("revision", 1).put("validUntil", System.currentTimeMillis() + 24 * HOUR)
            .put("categories", categories).put("schedule", new JSONObject().put("timezone", timezone).put("time", time).put("days", new JSONArray(days)));
    }

    static JSONObject notice(String id, String category) throws Exception {
        // preference_revision 1 matches the revision configured by control. expiresAt is one hour
        // ahead, so the notice is still live.
        return new JSONObject().put("binding", BINDING).put("preference_revision", 1).put("id", id).put("category", category)
            .put("expiresAt", System.currentTimeMillis() + HOUR).put("exercises", 3).put("sets", 12);
    }

    void grant() {
        shadowOf((Application) web.activity.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Configures a reminder a few minutes ahead, in UTC, on that day. */
    Calendar remindSoon() throws Exception {
        Calendar soon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Seconds are dropped in the formatted time. 10:07:40 becomes 10:10:40, and the reminder
        // is set for "10:10", within three minutes but still ahead. Near midnight the weekday
        // comes from the same rolled-over instant.
        soon.setTimeInMillis(System.currentTimeMillis() + 3 * 60 * 1000);
        String time = String.format(Locale.ROOT, "%02d:%02d", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        assertEquals("ok", notify("configure", control("UTC", time, soon.get(Calendar.DAY_OF_WEEK) - 1)));
        return soon;
    }

    @Test
    public void remindsOnTheDayAndShowsNotices() throws Exception {
        // Until POST_NOTIFICATIONS is granted, permission reports "denied".
        assertEquals("denied", web.call("ZalsaZoNotifications", "permission", new JSONObject()).getJSONObject("data").getString("permission"));
        grant();
        assertEquals("granted", web.call("ZalsaZoNotifications", "permission", new JSONObject()).getJSONObject("data").getString("permission"));

        Calendar soon = remindSoon();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // %tF formats the date as year-month-day, so the alarm's id names the reminder's day.
        String id = String.format(Locale.ROOT, "reminder:%tF", soon);
        assertEquals(id, shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("id"));
        alarms.fireAlarm(scheduled.get(0));
        // Idling the main looper lets the receiver run and post before the notification is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notices).getNotification(id, 1) != null);

        assertEquals("ok", notify("show", notice("watch:1", "watch_summary")));
        Notification summary = shadowOf(notices).getNotification("watch:1", 1);
        // The text is built from the notice's exercises (3) and sets (12).
        assertEquals("3 حرکت · 12 ست؛ جزئیات در برنامه", summary.extras.getString(Notification.EXTRA_TEXT));

        // clear cancels every armed alarm and every posted notification.
        assertEquals("ok", notify("clear", new JSONObject()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notices).size());
    }

    @Test
    public void remindersFallOnRealLocalTimesInsideTheWindow() {
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        Calendar day = Calendar.getInstance(newYork);
        day.clear();
        // clear() first, so no leftover milliseconds shift midnight.
        day.set(2026, Calendar.MARCH, 8, 0, 0, 0);
        long now = day.getTimeInMillis();
        // 02:30 on Sunday 8 March 2026 is skipped by DST there; Monday's is kept, an hour nearer.
        assertEquals(List.of(now + 24 * HOUR + 90 * 60 * 1000), NoticeTimePolicy.reminders(now, newYork, Set.of(0, 1), 2, 30, now + 48 * HOUR));
        // Monday (1) and Tuesday (2) at midnight, 23 and 47 hours on: now itself counts, until does not.
        assertEquals(List.of(now + 23 * HOUR), NoticeTimePolicy.reminders(now, newYork, Set.of(1, 2), 0, 0, now + 47 * HOUR));
        assertEquals(List.of(now), NoticeTimePolicy.reminders(now, newYork, Set.of(0), 0, 0, now + HOUR));

        assertTrue(NoticeTimePolicy.quietApplies("scientific_tips", 22));
        assertTrue(NoticeTimePolicy.quietApplies("progress_report", 7));
        assertFalse(NoticeTimePolicy.quietApplies("scientific_tips", 8));
        assertFalse(NoticeTimePolicy.quietApplies("workout_reminder", 23));
        assertFalse(NoticeTimePolicy.quietApplies("watch_summary", 3));
    }

    /** A fixed-offset zone where the local hour is now the given one. */
    static String zoneAt(int hour) {
        // The offset folds into −11 to 12. If UTC is 20, hour 3 gives (3 − 20) mod 24 = 7 and
        // "Etc/GMT-7". Hour 12 gives 16, folded to −8, and "Etc/GMT+8". Etc names invert the sign,
        // so those zones read 03 and 12 locally.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        if (offset > 12) offset -= 24;
        return offset == 0 ? "UTC" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
    }

    @Test
    public void configureAndShowRefuseWhatFailsAGate() throws Exception {
        grant();
        // Refused are an uppercase binding, revision 0, an unknown zone, a repeated day, and
        // 24:00.
        for (JSONObject refused : new JSONObject[] {control("UTC", "08:00", 1).put("binding", BINDING.toUpperCase()), control("UTC", "08:00", 1).put("revision", 0),
                control("Mars/Olympus", "08:00", 1), control("UTC", "08:00", 1, 1), control("UTC", "24:00", 1)}) {
            assertEquals(refused.toString(), "NOTICE_CONFIGURE_FAILED", notify("configure", refused));
        }
        assertEquals("ok", notify("configure", control(zoneAt(3), "08:00", 1)));
        assertEquals("NOTICE_SHOW_FAILED", notify("show", notice("tip:1", "scientific_tips")));
        assertEquals("ok", notify("configure", control(zoneAt(12), "08:00", 1)));
        // Refused are a binding differing in its first character, a revision the configuration
        // does not hold, an expired notice, the disabled program_change, and an unknown category.
        for (JSONObject refused : new JSONObject[] {notice("a", "scientific_tips").put("binding", "f" + BINDING.substring(1)),
                notice("a", "scientific_tips").put("preference_revision", 2), notice("a", "scientific_tips").put("expiresAt", 1),
                notice("a", "program_change"), notice("a", "unknown")}) {
            assertEquals(refused.toString(), "NOTICE_SHOW_FAILED", notify("show", refused));
        }
        assertEquals("ok", notify("show", notice("tip:1", "scientific_tips")));
        // cancelAll empties the shade but not the plugin's record of shown ids. So the repeat call
        // succeeds yet posts nothing.
        notices.cancelAll();
        // Each id is shown once.
        assertEquals("ok", notify("show", notice("tip:1", "scientific_tips")));
        assertEquals(0, shadowOf(notices).size());
    }

    @Test
    public void aRestartRearmsTheReminders() throws Exception {
        grant();
        remindSoon();
        ShadowAlarmManager.ScheduledAlarm armed = alarms.getScheduledAlarms().get(0);
        ((AlarmManager) web.activity.getSystemService(Context.ALARM_SERVICE)).cancel(armed.operation);
        web.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Rearming on boot gives the same trigger time, so reminders are recomputed from the
        // stored schedule.
        assertEquals(armed.triggerAtTime, alarms.getScheduledAlarms().get(0).triggerAtTime);
    }
}
