/*
 * Proxies HTTP requests from the web layer to the configured API base URL. Requests run one at a
 * time on a background thread. Paths, methods, request headers, bodies, Set-Cookie values and
 * response headers are each checked against NetworkPolicy or fixed lists, and any violation fails
 * the whole call. Cookies are read from the WebView CookieManager for each request. Accepted
 * Set-Cookie values are written back through commitCookie, which hops to the UI thread and blocks
 * until the store confirms. The response status, the allowed headers and a Base64 body capped at
 * 32 MiB are returned to the caller.
 */
package dev.zalsazo.app;

import android.provider.Settings;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "ZalsaZoNetwork")
public class ZalsaZoNetwork extends Plugin {
  /**
   * A single worker thread serializes all requests, so a slow request delays every later one until
   * it finishes or times out.
   */
  private final ExecutorService requests = Executors.newSingleThreadExecutor();

  @Override
  public void load() {
    NativeBoundary.install(getBridge());
  }

  @PluginMethod
  public void request(PluginCall call) {
    requests.execute(() -> {
      HttpURLConnection connection = null;
      try {
        URI uri = NetworkPolicy.endpoint(BuildConfig.ZALSAZO_API_BASE_URL, call.getString("path", ""), false);
        String method = call.getString("method", "GET");
        // The comparison is case-sensitive, so "get" is rejected.
        if (!Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE").contains(method)) throw new IllegalArgumentException();
        connection = (HttpURLConnection) uri.toURL().openConnection();
        // Redirects are not followed. A 3xx response other than 304 is rejected after the status
        // is read.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Origin", NetworkPolicy.ORIGIN);

        JSObject headers = call.getObject("headers", new JSObject());
        Iterator<String> names = headers.keys();
        while (names.hasNext()) {
          String name = names.next();
          // Header names are matched in lower case. One disallowed header rejects the whole
          // request rather than being dropped.
          if (!NetworkPolicy.REQUEST_HEADERS.contains(name.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException();
          connection.setRequestProperty(name, headers.getString(name));
        }
        // The device-signal header is added only for POST to this exact path. It is skipped when
        // DeviceSignalPolicy returns null.
        if (method.equals("POST") && uri.getPath().equals("/v1/workouts/start")) {
          String deviceSignal = DeviceSignalPolicy.signal(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
          if (deviceSignal != null) connection.setRequestProperty("X-ZalsaZo-Device-Signal", deviceSignal);
        }

        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(uri.toString());
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        String body = call.getString("body");
        if (body != null) {
          byte[] encoded = body.getBytes(StandardCharsets.UTF_8);
          if (!NetworkPolicy.acceptsBody(method, uri, encoded.length)) throw new IllegalArgumentException();
          connection.setDoOutput(true);
          // Fixed-length streaming sends a Content-Length of the UTF-8 byte count. For example,
          // "é" counts as 2 bytes, not 1 character.
          connection.setFixedLengthStreamingMode(encoded.length);
          try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
        }

        int status = connection.getResponseCode();
        if (status >= 300 && status < 400 && status != 304) throw new IllegalArgumentException();
        JSObject responseHeaders = new JSObject();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
          // HttpURLConnection reports the status line under a null key.
          if (entry.getKey() == null) continue;
          String name = entry.getKey().toLowerCase(Locale.ROOT);
          if (name.equals("set-cookie")) {
            for (String value : entry.getValue()) {
              // Cookies are committed one by one. A later invalid value fails the call, but
              // cookies already committed stay in the store.
              if (!NetworkPolicy.isSessionCookie(value, uri.getScheme().equals("https"))) throw new IllegalArgumentException();
              commitCookie(cookies, uri.toString(), value);
            }
          } else if (NetworkPolicy.RESPONSE_HEADERS.contains(name)) {
            // Only the first value of a repeated allowed header is returned.
            responseHeaders.put(name, entry.getValue().get(0));
          }
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Statuses of 400 and above read the error stream, which can be null. The loop guard then
        // yields an empty body.
        try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
          byte[] chunk = new byte[64 * 1024];
          int read;
          while (input != null && (read = input.read(chunk)) != -1) {
            if (output.size() + read > ZalsaZoMediaFiles.MAX_ASSET_BYTES) throw new IllegalStateException("RESPONSE_TOO_LARGE");
            output.write(chunk, 0, read);
          }
        }

        JSObject result = new JSObject();
        result.put("status", status);
        result.put("headers", responseHeaders);
        result.put("body", android.util.Base64.encodeToString(output.toByteArray(), android.util.Base64.NO_WRAP));
        call.resolve(result);
      } catch (Exception error) {
        // Every failure, including timeouts and policy violations, collapses into this one code.
        call.reject("NATIVE_NETWORK_UNAVAILABLE");
      } finally {
        if (connection != null) connection.disconnect();
      }
    });
  }

  // Sets the cookie on the UI thread and waits until the WebView cookie store confirms it.
  private void commitCookie(CookieManager cookies, String url, String cookie) throws Exception {
    // The latch and flag carry the asynchronous setCookie result back to the request thread.
    CountDownLatch committed = new CountDownLatch(1);
    AtomicBoolean success = new AtomicBoolean(false);
    // CookieManager is driven on the UI thread. This method must run off the UI thread, as the
    // request executor does, or the wait below would deadlock.
    getActivity().runOnUiThread(() -> cookies.setCookie(url, cookie, result -> {
      success.set(Boolean.TRUE.equals(result));
      committed.countDown();
    }));
    // The request fails if there is no confirmation within 10 seconds or if the store reports
    // false.
    if (!committed.await(10, TimeUnit.SECONDS) || !success.get()) throw new IllegalStateException("COOKIE_NOT_COMMITTED");
    // Flushing persists the committed cookie to storage.
    cookies.flush();
  }

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts any running request and drops queued ones. Those calls are never
    // resolved.
    requests.shutdownNow();
    super.handleOnDestroy();
  }
}
