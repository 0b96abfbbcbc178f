/*
 * Registers a Capacitor plugin named WebView that exposes no plugin methods.
 */
package dev.zalsazo.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WebView")
public class DisabledWebViewBridge extends Plugin {}
