/*
 * Android entry activity that hosts the Capacitor bridge and registers the app's custom plugins
 * with it.
 */
package dev.zalsazo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge already knows them when it
        // starts up.
        registerPlugin(DisabledHttpBridge.class);
        registerPlugin(DisabledCookieBridge.class);
        registerPlugin(DisabledWebViewBridge.class);
        registerPlugin(ZalsaZoNetwork.class);
        registerPlugin(ZalsaZoSmsConsent.class);
        registerPlugin(ZalsaZoMediaFiles.class);
        registerPlugin(ZalsaZoNotifications.class);
        super.onCreate(savedInstanceState);
    }
}
