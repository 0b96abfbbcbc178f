/*
 * Runs one SMS User Consent flow at a time. start registers a receiver for retrieved-message
 * broadcasts, sets a five-minute timeout and asks Play services to begin listening. A successful
 * broadcast launches the consent screen, and its result is parsed for a code by SmsCode. Each
 * outcome settles the single pending call through finish, which unregisters, removes the timeout
 * and resolves with a status. start and cancel both do their work on the UI thread.
 */
package dev.zalsazo.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

@CapacitorPlugin(name = "ZalsaZoSmsConsent")
public class ZalsaZoSmsConsent extends Plugin {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * pending holds the one live call. Callbacks compare their own call to it by identity, so
     * those left from an earlier flow do nothing.
     */
    private PluginCall pending; private BroadcastReceiver receiver; private Runnable timeout; private boolean registered;

    @PluginMethod
    public void start(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Any flow already running resolves as cancelled before a new one begins.
            finish(null, "cancelled");
            String id = call.getString("id", "");
            // The id must be 36 hex digits or dashes. It is echoed in the ready event and matched
            // by cancel.
            if (!id.matches("[a-f0-9-]{36}")) { call.reject("SMS_INVALID_REQUEST"); return; }
            pending = call;
            receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    if (pending != call || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || intent.getExtras() == null) return;
                    Status status = (Status) intent.getExtras().get(SmsRetriever.EXTRA_STATUS);
                    if (status == null) return;
                    if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
                        finish(null, "timeout");
                        return;
                    }
                    // Other failure codes are ignored, and the flow then ends through the timeout.
                    if (status.getStatusCode() != CommonStatusCodes.SUCCESS) return;
                    Intent consent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
                    if (consent == null) { finish(null, "unavailable"); return; }
                    // The receiver is removed before the consent screen opens so a second
                    // broadcast cannot launch another one.
                    unregister();
                    try { startActivityForResult(call, consent, "consentResult"); } catch (RuntimeException exception) { finish(null, "unavailable"); }
                }
            };
            try {
                // Only senders holding the SmsRetriever permission can deliver, and the receiver
                // is exported because Play services sends the broadcast.
                ContextCompat.registerReceiver(getContext(), receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
                registered = true;
                timeout = () -> { if (pending == call) finish(null, "timeout"); };
                // The timeout is 5 × 60 × 1000 = 300000 ms, and it fires only if this call is
                // still pending.
                handler.postDelayed(timeout, 5 * 60 * 1000);
                SmsRetriever.getClient(getActivity()).startSmsUserConsent(null)
                    .addOnSuccessListener(ignored -> { if (pending == call) { JSObject data = new JSObject(); data.put("id", id); notifyListeners("ready", data); } })
                    .addOnFailureListener(error -> { if (pending == call) finish(null, "unavailable"); });
            } catch (RuntimeException exception) { finish(null, "unavailable"); }
        });
    }

    @ActivityCallback private void consentResult(PluginCall call, ActivityResult result) {
        // A result for a call that is missing or no longer pending is ignored.
        if (call == null || pending != call) return;
        String code = result.getResultCode() == Activity.RESULT_OK && result.getData() != null
            ? SmsCode.extract(result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)) : null;
        // A declined screen or a message without a code resolves as manual.
        finish(code, code == null ? "manual" : "received");
    }

    @PluginMethod public void cancel(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Only a matching id cancels the live flow, yet the cancel call itself always
            // resolves.
            if (pending != null && pending.getString("id", "").equals(call.getString("id", ""))) finish(null, "cancelled");
            call.resolve();
        });
    }

    private void unregister() {
        // The registered flag prevents unregistering twice, which would throw.
        if (receiver != null && registered) getContext().unregisterReceiver(receiver);
        registered = false; receiver = null;
    }
    private void finish(String code, String status) {
        unregister();
        if (timeout != null) { handler.removeCallbacks(timeout); timeout = null; }
        PluginCall current = pending; pending = null;
        if (current != null) {
            JSObject data = new JSObject(); data.put("status", status); if (code != null) data.put("code", code);
            current.resolve(data);
        }
    }
    /**
     * Destroying the plugin resolves any outstanding call as cancelled rather than leaving it
     * open.
     */
    @Override protected void handleOnDestroy() { finish(null, "cancelled"); }
}
