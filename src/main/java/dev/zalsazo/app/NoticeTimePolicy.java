/*
 * Decides when notices may be delivered. quietApplies marks local hours 22 through 7 as quiet for
 * all but two exempt types. reminders lists the reminder instants for the coming week in a given
 * time zone.
 */
package dev.zalsazo.app;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

final class NoticeTimePolicy {
    private NoticeTimePolicy() {}

    static boolean quietApplies(String type, int localHour) {
        // Example: hour 21 or 8 is not quiet, while hour 22 or 7 is.
        return !type.equals("workout_reminder") && !type.equals("watch_summary")
                && (localHour < 8 || localHour >= 22);
    }

    static List<Long> reminders(long now, TimeZone zone, Set<Integer> days, int hour, int minute, long until) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || days.isEmpty()) throw new IllegalArgumentException();
        for (int day : days) if (day < 0 || day > 6) throw new IllegalArgumentException();
        List<Long> out = new ArrayList<>();
        Calendar base = Calendar.getInstance(zone);
        base.setTimeInMillis(now);
        // Covers today and the six following days, so at most seven instants come back, in
        // ascending order, each within [now, until).
        for (int offset = 0; offset < 7; offset++) {
            Calendar d = (Calendar) base.clone();
            // Anchoring at noon before adding days keeps the date arithmetic away from midnight,
            // so the day read back is the intended calendar day.
            d.set(Calendar.HOUR_OF_DAY, 12);
            d.set(Calendar.MINUTE, 0);
            d.add(Calendar.DATE, offset);
            // Days run from 0 for Sunday to 6 for Saturday, since DAY_OF_WEEK counts Sunday as 1.
            if (!days.contains(d.get(Calendar.DAY_OF_WEEK) - 1)) continue;
            Calendar c = Calendar.getInstance(zone);
            c.clear();
            // With leniency off, a local time skipped by a clock change makes getTimeInMillis
            // throw, and that day is dropped.
            c.setLenient(false);
            c.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DATE), hour, minute, 0);
            try {
                long t = c.getTimeInMillis();
                if (t >= now && t < until) out.add(t);
            } catch (IllegalArgumentException ignored) {
                // Only real wall-clock instants are scheduled; impossible local times are never shifted.
            }
        }
        return out;
    }
}
