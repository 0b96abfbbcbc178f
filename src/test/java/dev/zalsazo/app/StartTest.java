/*
 * Starts MainActivity through WebLayer and checks which plugin class the bridge holds under each
 * name. The core names CapacitorHttp, CapacitorCookies and WebView are held by Disabled* classes.
 * Without the Play services shadow, SMS consent answers "unavailable" instead of failing.
 */
package dev.zalsazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethodHandle;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheBridgeWithTheAppsOwnPlugins() throws Exception {
        WebLayer web = new WebLayer();
        Bridge bridge = web.activity.getBridge();
        assertNotNull(bridge);
        Map<String, Class<?>> names = Map.of("ZalsaZoNetwork", ZalsaZoNetwork.class, "ZalsaZoSmsConsent", ZalsaZoSmsConsent.class,
            "ZalsaZoMediaFiles", ZalsaZoMediaFiles.class, "ZalsaZoNotifications", ZalsaZoNotifications.class,
            "CapacitorHttp", DisabledHttpBridge.class, "CapacitorCookies", DisabledCookieBridge.class, "WebView", DisabledWebViewBridge.class);
        for (Map.Entry<String, Class<?>> name : names.entrySet()) {
            // getInstance's class must equal exactly the expected class, not a subclass.
            assertEquals(name.getKey(), name.getValue(), bridge.getPlugin(name.getKey()).getInstance().getClass());
        }
        // The disabled names list only what every plugin inherits (listeners, permissions).
        for (String disabled : new String[] {"CapacitorHttp", "CapacitorCookies", "WebView"}) {
            for (PluginMethodHandle method : bridge.getPlugin(disabled).getMethods()) {
                // Each exposed method is looked up on Plugin with a PluginCall parameter. A method
                // declared by the disabled class itself would fail this, or be missing from
                // Plugin.
                assertEquals(disabled, Plugin.class, Plugin.class.getMethod(method.getName(), PluginCall.class).getDeclaringClass());
            }
        }
        // A page's call to a disabled name reaches no native code, so nothing answers it.
        assertNull(web.await(web.post("CapacitorHttp", "request", new JSONObject().put("url", "https://api.service.example/v1/")), 1000));
    }

    @Test
    public void smsConsentIsUnavailableWithoutPlayServicesOnTheDevice() throws Exception {
        WebLayer web = new WebLayer();
        // The id has the lowercase UUID form accepted by start, so "unavailable" comes from the
        // device, not from validation.
        JSONObject answer = web.call("ZalsaZoSmsConsent", "start", new JSONObject().put("id", "0f8b2c1e-3d4a-4b5c-9e6f-7a8b9c0d1e2f"));
        assertEquals("unavailable", answer.getJSONObject("data").getString("status"));
    }
}
