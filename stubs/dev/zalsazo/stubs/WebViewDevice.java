// Stand-in for the device's WebView provider, which Robolectric lacks: an installed WebView package
// for Capacitor's minimum-version check, and a service worker controller that takes Capacitor's
// client and does nothing with it.
package dev.zalsazo.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewDevice {
    private WebViewDevice() {}

    public static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // This gives null here, while the real controller gives a settings object.
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
