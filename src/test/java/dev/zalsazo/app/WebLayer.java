/*
 * Sets up a started MainActivity under Robolectric and works its bridge from the page side. The
 * constructor starts the stub API server and WebView provider, builds the activity and takes the
 * bridge's androidBridge interface. post sends each plugin call as JSON with a new callback id.
 * await then pumps the main looper until pump has queued a matching fromNative message in
 * received, or until the time runs out.
 */
package dev.zalsazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import dev.zalsazo.stubs.ApiServer;
import dev.zalsazo.stubs.WebViewDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the web page's part against the started app: it posts plugin calls to the bridge's
 * androidBridge message handler as native-bridge.js does, and collects what the bridge evaluates
 * in the page.
 */
final class WebLayer {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private final MessageHandler bridge;
    /** The bridge's messages to the page that no await has taken yet. */
    private final List<JSONObject> received = new ArrayList<>();
    /** Sees every script that the bridge evaluates in the page, as it comes. */
    Consumer<String> log = script -> {};
    private String last;
    private int calls;

    WebLayer() throws Exception {
        ApiServer.start();
        // Both come before setup, which creates the activity and its bridge.
        WebViewDevice.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    String post(String pluginId, String methodName, JSONObject options) throws Exception {
        // Ids count up from 1 for each instance, so await can match each answer to its call.
        String callbackId = String.valueOf(++calls);
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options).toString());
        return callbackId;
    }

    /** Posts a call and waits for its answer: null when none came within five seconds. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return await(post(pluginId, methodName, options), 5000);
    }

    /** Takes the next message for callbackId (an answer, or an event for a listener). */
    JSONObject await(String callbackId, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            for (JSONObject message : received) {
                // Removing inside the loop is sound only because the method returns at once;
                // messages for other ids stay queued for a later await.
                if (callbackId.equals(message.optString("callbackId"))) {
                    received.remove(message);
                    return message;
                }
            }
            // The deadline is checked after a pump, so even a millis of 0 gets one pass.
            if (System.currentTimeMillis() > deadline) return null;
            Thread.sleep(5);
        }
    }

    /** Runs what is due on the main looper, one task at a time, so no evaluated script is missed. */
    void pump() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the latest script can be read, so a new object counts as a new evaluation. pump
            // runs one task at a time so that none is overwritten before it is read.
            if (script != null && script != last) {
                last = script;
                // For window.Capacitor.fromNative({"callbackId":"1"}) the prefix and the closing
                // parenthesis are cut, leaving {"callbackId":"1"}; other scripts reach log whole
                // and are not queued.
                String message = script.startsWith(FROM_NATIVE) ? script.substring(FROM_NATIVE.length(), script.length() - 1) : null;
                log.accept(message == null ? script : message);
                if (message != null) received.add(new JSONObject(message));
            }
            if (looper.isIdle()) return;
            looper.runOneTask();
        }
    }
}
