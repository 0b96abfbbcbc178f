/*
 * Registers a Capacitor plugin named CapacitorHttp that exposes no plugin methods.
 */
package dev.zalsazo.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CapacitorHttp")
public class DisabledHttpBridge extends Plugin {}
