/*
 * Schedules and posts local training notices, keeping one JSON control record in private shared
 * preferences. configure validates a payload, cancels the old alarms and passes the new record to
 * schedule. schedule computes workout reminder slots, stores them and sets a wakeup alarm per
 * slot, keyed by binding and slot id. When an alarm fires, AlarmReceiver finds its slot and calls
 * show, which checks binding, revision, expiry, permission, category and quiet hours again before
 * posting and recording the id. RestoreReceiver rebuilds the alarms from the stored record, and
 * clearState removes alarms, record and posted notices.
 */
package dev.zalsazo.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "ZalsaZoNotifications",
    permissions = { @Permission(alias = "notices", strings = { "android.permission.POST_NOTIFICATIONS" }) }
)
public class ZalsaZoNotifications extends Plugin {
    static final String STORE = "zalsazo-notices-v1";
    static final String CHANNEL = "zalsazo-training";
    static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
    // Notifications must be enabled for the app, and on Android 13 or later the runtime permission
    // must also be granted; on older versions only the enabled check applies.
    static boolean permitted(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
    @PluginMethod public void permission(PluginCall call) {
        JSObject result = new JSObject();
        result.put("permission", permitted(getContext()) ? "granted" : "denied");
        call.resolve(result);
    }
    // Only Android 13 or later with the permission not yet granted shows a prompt, and the outcome
    // comes back through permissionResult. Every other case answers at once with the current
    // state.
    @PluginMethod public void requestPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notices") != PermissionState.GRANTED) requestPermissionForAlias("notices", call, "permissionResult");
        else permission(call);
    }
    @PermissionCallback private void permissionResult(PluginCall call) { permission(call); }
    // A missing record parses as an empty object, so callers see no binding, revision 0 and until
    // 0. A corrupt stored string throws instead.
    static JSONObject control(Context context) throws Exception { return new JSONObject(store(context).getString("control", "{}")); }
    // The data URI carries the binding and the encoded id so each slot gets a distinct
    // PendingIntent. Intent matching compares the data but ignores extras, so without the URI
    // every slot would share one alarm.
    static Intent alarm(Context context, String binding, String id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setData(Uri.parse("zalsazo-notice://alarm/" + binding + "/" + Uri.encode(id)));
        intent.putExtra("binding", binding);
        intent.putExtra("id", id);
        return intent;
    }
    // Every alarm uses request code 0 and relies on the data URI for uniqueness. An intent rebuilt
    // later from the same binding and id matches the scheduled one, which lets cancelAlarms cancel
    // it without keeping the original object.
    static PendingIntent pending(Context context, String binding, String id) {
        return PendingIntent.getBroadcast(context, 0, alarm(context, binding, id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    // Rebuilds each stored slot's intent from the record's binding and cancels it. A record
    // without slots cancels nothing.
    static void cancelAlarms(Context context) throws Exception {
        JSONObject current = control(context);
        JSONArray slots = current.optJSONArray("slots");
        if (slots == null) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int index = 0; index < slots.length(); index++) manager.cancel(pending(context, current.optString("binding"), slots.getJSONObject(index).getString("id")));
    }
    // Alarms are cancelled first, while the record still lists their slots. If the commit fails
    // this throws, and posted notices stay up. The per-day keys written by show are not removed
    // here.
    static synchronized void clearState(Context context) throws Exception {
        cancelAlarms(context);
        if (!store(context).edit().remove("control").commit()) throw new IllegalStateException();
        NotificationManagerCompat.from(context).cancelAll();
    }
    @PluginMethod public void clear(PluginCall call) {
        try { clearState(getContext()); call.resolve(); } catch (Exception exception) { call.reject("NOTICE_CANCEL_FAILED"); }
    }
    static boolean validBinding(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    @PluginMethod public void configure(PluginCall call) {
        try {
            JSObject data = call.getData();
            String binding = data.getString("binding");
            if (!validBinding(binding)) throw new IllegalArgumentException();
            long revision = data.getLong("revision"), validUntil = data.getLong("validUntil");
            // The revision must be at least 1 and validUntil must still be in the future. The
            // timezone must be one the platform knows.
            if (revision < 1 || validUntil <= System.currentTimeMillis()) throw new IllegalArgumentException();
            String timezone = data.getJSONObject("schedule").getString("timezone");
            if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(timezone)) throw new IllegalArgumentException();
            // The old record is read before alarms are cancelled so its seen list can be carried
            // over when the binding stays the same.
            JSONObject old = control(getContext());
            cancelAlarms(getContext());
            JSONObject saved = new JSONObject();
            // until is capped at seven days from now. For example, a validUntil thirty days ahead
            // is stored as now plus 604800000 ms.
            saved.put("binding", binding); saved.put("revision", revision); saved.put("until", Math.min(validUntil, System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000));
            saved.put("categories", data.getJSONObject("categories")); saved.put("schedule", data.getJSONObject("schedule"));
            // With the same binding, the earlier seen ids keep suppressing repeats. With a new
            // binding, every posted notification is removed and the seen list starts empty.
            if (binding.equals(old.optString("binding"))) saved.put("seen", old.optJSONArray("seen")); else NotificationManagerCompat.from(getContext()).cancelAll();
            schedule(getContext(), saved);
            call.resolve();
        } catch (Exception exception) {
            call.reject("NOTICE_CONFIGURE_FAILED");
        }
    }
    // Reminder slots are built only when the workout_reminder category is on and notifications are
    // permitted. Otherwise an empty slot list is stored and no alarm is set.
    static synchronized void schedule(Context context, JSONObject configuration) throws Exception {
        JSONArray slots = new JSONArray();
        JSONObject categories = configuration.getJSONObject("categories");
        long until = configuration.getLong("until");
        if (categories.optBoolean("workout_reminder") && permitted(context)) {
            JSONObject timing = configuration.getJSONObject("schedule");
            String zone = timing.getString("timezone"), value = timing.getString("time");
            // The pattern still allows hours 24 to 29, for example "24:00", which is why the hour
            // is checked again below.
            if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(zone) || !value.matches("[0-2][0-9]:[0-5][0-9]")) throw new IllegalArgumentException();
            int hour = Integer.parseInt(value.substring(0, 2));
            int minute = Integer.parseInt(value.substring(3));
            if (hour > 23) throw new IllegalArgumentException();
            JSONArray source = timing.getJSONArray("days");
            Set<Integer> days = new HashSet<>();
            for (int index = 0; index < source.length(); index++) {
                int day = source.getInt(index);
                // Each day must be from 0 to 6 and appear once, so a list such as [1, 1] throws
                // because the second add returns false.
                if (day < 0 || day > 6 || !days.add(day)) throw new IllegalArgumentException();
            }
            if (days.isEmpty()) throw new IllegalArgumentException();
            TimeZone timeZone = TimeZone.getTimeZone(zone);
            for (long at : NoticeTimePolicy.reminders(System.currentTimeMillis(), timeZone, days, hour, minute, until)) {
                Calendar day = Calendar.getInstance(timeZone); day.setTimeInMillis(at);
                // The id comes from the slot's date in the schedule's zone, formatted as
                // reminder:YYYY-MM-DD. Calendar.MONTH counts from 0, hence the +1, so slots on the
                // same local day share one id.
                String id = String.format(Locale.ROOT, "reminder:%04d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
                JSONObject slot = new JSONObject(); slot.put("id", id); slot.put("at", at); slots.put(slot);
            }
        }
        configuration.put("slots", slots);
        // The record is committed before any alarm is set. If the commit fails, no new alarms
        // exist, and the caller has already cancelled the old ones.
        if (!store(context).edit().putString("control", configuration.toString()).commit()) throw new IllegalStateException();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int index = 0; index < slots.length(); index++) {
            JSONObject slot = slots.getJSONObject(index);
            // setAndAllowWhileIdle may fire while the device idles, and the delivery time is not
            // exact. AlarmReceiver therefore accepts a ten-minute window.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, slot.getLong("at"), pending(context, configuration.getString("binding"), slot.getString("id")));
        }
    }
    // Posts one notice only if it matches the current record's binding and revision, has not
    // expired, its category is enabled and quiet hours don't apply. Each id is posted at most
    // once.
    static synchronized void show(Context context, String binding, long revision, String id, String category, long expiresAt, int exercises, int sets) throws Exception {
        JSONObject current = control(context);
        if (!validBinding(binding) || !binding.equals(current.optString("binding")) || revision != current.optLong("revision") ||
            expiresAt <= System.currentTimeMillis() || current.optLong("until") <= System.currentTimeMillis() || !permitted(context) ||
            !current.getJSONObject("categories").optBoolean(category)) throw new IllegalStateException();
        JSONObject schedule = current.getJSONObject("schedule");
        Calendar zoneNow = Calendar.getInstance(TimeZone.getTimeZone(schedule.getString("timezone")));
        // The quiet-hour rule is applied to the current hour in the schedule's timezone, not the
        // device's zone.
        if (NoticeTimePolicy.quietApplies(category, zoneNow.get(Calendar.HOUR_OF_DAY))) throw new IllegalStateException();
        // Reminder days are also marked under separate day- keys that clearState and rebinding
        // leave in place. A reminder already shown for that date stays suppressed even after the
        // seen list is reset.
        if (category.equals("workout_reminder") && store(context).getBoolean("day-" + id, false)) return;
        JSONArray seen = current.optJSONArray("seen");
        if (seen == null) seen = new JSONArray();
        // A repeated id returns quietly, without posting again or throwing.
        for (int index = 0; index < seen.length(); index++) if (id.equals(seen.getString(index))) return;
        // The seen list is capped at 2048 ids. Once it is full, every new id throws until a
        // rebinding or clear resets the list.
        if (seen.length() >= 2048) throw new IllegalStateException();
        String body;
        switch (category) {
            case "workout_reminder": body = "زمان یادآوری تمرین انتخابی توست."; break;
            case "scientific_tips": body = "یک نکته آموزشی در برنامه آماده است."; break;
            case "progress_report": body = "گزارش پیشرفت را داخل برنامه بررسی کن."; break;
            case "program_change": body = "تغییر برنامه را داخل برنامه بررسی کن."; break;
            case "watch_summary":
                // Only watch_summary uses the counts: exercises must be from 1 to 100 and sets
                // from 0 to 1000.
                if (exercises < 1 || exercises > 100 || sets < 0 || sets > 1000) throw new IllegalArgumentException();
                body = exercises + " حرکت · " + sets + " ست؛ جزئیات در برنامه"; break;
            default: throw new IllegalArgumentException();
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on each call from Android 8 on. Creating one that already exists
        // keeps the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "یادآوری و اطلاع\u200cرسانی ZalsaZo", NotificationManager.IMPORTANCE_DEFAULT));
        Intent launch = new Intent(context, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Because the main notice is private, the lock screen shows this generic public version
        // instead of the body.
        Notification publicNotice = new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("ZalsaZo").setContentText("اعلان برنامه؛ برای مشاهده وارد شو.").build();
        Notification notification = new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("ZalsaZo").setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotice).build();
        // The notice is tagged by id with a fixed number, so different ids show separately and a
        // repeat of the same id would replace it.
        manager.notify(id, 1, notification);
        // The id is recorded only after posting. If the commit fails, the notice stays visible but
        // the call still throws.
        seen.put(id); current.put("seen", seen);
        SharedPreferences.Editor editor = store(context).edit().putString("control", current.toString());
        if (category.equals("workout_reminder")) editor.putBoolean("day-" + id, true);
        if (!editor.commit()) throw new IllegalStateException();
    }
    @PluginMethod public void show(PluginCall call) {
        try {
            JSObject data = call.getData(); String id = data.getString("id");
            // Ids are limited to 1 to 160 letters, digits or the characters colon, underscore, dot
            // and dash, matching reminder ids like reminder:YYYY-MM-DD.
            if (id == null || !id.matches("[A-Za-z0-9:_.-]{1,160}")) throw new IllegalArgumentException();
            // Missing exercises or sets default to 0, so a watch_summary sent without exercises is
            // rejected.
            show(getContext(), data.getString("binding"), data.getLong("preference_revision"), id, data.getString("category"),
                data.getLong("expiresAt"), data.optInt("exercises"), data.optInt("sets"));
            call.resolve();
        } catch (Exception exception) { call.reject("NOTICE_SHOW_FAILED"); }
    }

    // Looks up the fired slot's time and shows the reminder only within ten minutes after it. For
    // a slot at time T, a delivery at T+12 minutes is dropped, and otherwise expiresAt is T plus
    // 600000 ms. The revision comes from the current record, while the binding comes from the
    // intent.
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                JSONObject current = control(context);
                String id = intent.getStringExtra("id"); long at = 0; JSONArray slots = current.optJSONArray("slots");
                // A missing id extra makes equals throw, and the outer catch just logs the
                // rejection.
                if (slots != null) for (int index = 0; index < slots.length(); index++) if (id.equals(slots.getJSONObject(index).getString("id"))) at = slots.getJSONObject(index).getLong("at");
                if (at != 0 && System.currentTimeMillis() <= at + 10L * 60 * 1000) show(context, intent.getStringExtra("binding"), current.getLong("revision"), id, "workout_reminder", at + 10L * 60 * 1000, 0, 0);
            } catch (Exception exception) { Log.w("ZalsaZoNotices", "NOTICE_ALARM_REJECTED"); }
        }
    }
    public static class RestoreReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Reschedules only while the stored until is still ahead. schedule recomputes the
            // slots from the saved schedule, so passed reminders drop out.
            try { JSONObject current = control(context); if (current.optLong("until") > System.currentTimeMillis()) { cancelAlarms(context); schedule(context, current); } }
            catch (Exception exception) { Log.w("ZalsaZoNotices", "NOTICE_RESTORE_REJECTED"); }
        }
    }
}
