/*
 * Narrows what the web page can reach natively once the bridge exists. install strips two
 * JavaScript interfaces and clears the process-wide cookie handler, then replaces the bridge's
 * WebView client with one that checks local-file requests before handing them on. The files
 * directory is captured once at install time, and every later file request is judged against that
 * root.
 */
package dev.zalsazo.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieHandler;

/**
 * Limits what the page reaches natively: which device files it may load, and which native
 * interfaces stay on the WebView once the core plugins have loaded.
 */
final class NativeBoundary {
    private NativeBoundary() {}

    static void install(Bridge bridge) {
        // The core cookie and HTTP plugins load before their Disabled* replacements. Their
        // JavaScript interfaces and the JVM-wide cookie handler would outlive them.
        bridge.getWebView().removeJavascriptInterface("CapacitorCookiesAndroidInterface");
        bridge.getWebView().removeJavascriptInterface("CapacitorHttpAndroidInterface");
        CookieHandler.setDefault(null);
        // MediaFilesPolicy receives this root and the path after the file prefix, so only paths
        // relative to the app's files directory can pass.
        File root = bridge.getContext().getFilesDir();
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String path = request.getUrl().getPath();
                // A local file is served only at the app's origin and only where MediaFilesPolicy
                // allows it. Every other file request is refused with an empty body.
                if (path != null && path.startsWith(Bridge.CAPACITOR_FILE_START)
                        && !(request.getUrl().toString().startsWith(NetworkPolicy.ORIGIN + Bridge.CAPACITOR_FILE_START)
                        && MediaFilesPolicy.canServe(root, path.substring(Bridge.CAPACITOR_FILE_START.length())))) {
                    // Returning a response, rather than null, stops the WebView from loading the
                    // file. The empty stream makes a refused file read as end-of-data straight
                    // away.
                    return new WebResourceResponse("text/plain", null, 403, "Forbidden", null, new ByteArrayInputStream(new byte[0]));
                }
                // Non-file requests, and allowed files, go on to the bridge client's normal
                // handling.
                return super.shouldInterceptRequest(view, request);
            }
        });
    }
}
