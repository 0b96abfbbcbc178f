/*
 * Calls the network plugin end to end through WebLayer and checks the static policies behind it.
 * echo decodes the JSON body in which the server reports the request it received. That lets the
 * tests see which cookie, origin, device signal and body actually went out. The cookie set by the
 * first response is kept in Android's CookieManager and sent again on the next request.
 */
package dev.zalsazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    WebLayer web;

    @Before
    public void start() throws Exception {
        web = new WebLayer();
    }

    JSONObject request(String method, String path) throws Exception {
        return web.call("ZalsaZoNetwork", "request", new JSONObject().put("method", method).put("path", path));
    }

    /** What the API stand-in saw of the request. */
    static JSONObject echo(JSONObject answer) throws Exception {
        // The response body arrives Base64-encoded. It is decoded and read as UTF-8 JSON.
        return new JSONObject(new String(Base64.decode(answer.getJSONObject("data").getString("body"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void keepsTheSessionCookieAndSignsWorkoutStarts() throws Exception {
        JSONObject first = echo(request("GET", "/v1/profile"));
        assertTrue(first.isNull("cookie"));
        assertEquals("https://localhost", first.getString("origin"));
        // The session cookie from the response is stored against the API URL, not the page origin.
        String stored = CookieManager.getInstance().getCookie("https://api.service.example/v1/profile");
        assertTrue(stored, stored.startsWith("zalsazo_session="));
        JSONObject second = request("GET", "/v1/profile");
        assertEquals(200, second.getJSONObject("data").getInt("status"));
        assertEquals("application/json", second.getJSONObject("data").getJSONObject("headers").getString("content-type"));
        assertEquals(stored, echo(second).getString("cookie"));

        // With no ANDROID_ID set, the workout-start request carries no device signal.
        assertTrue(echo(request("POST", "/v1/workouts/start")).isNull("deviceSignal"));
        // The id is set in uppercase, yet the signal matches that of the lowercase form, so the
        // case is normalised before signing.
        Settings.Secure.putString(web.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789ABCDEF");
        JSONObject options = new JSONObject().put("method", "POST").put("path", "/v1/workouts/start").put("body", "{\"plan\":1}")
            .put("headers", new JSONObject().put("Content-Type", "application/json"));
        JSONObject workout = echo(web.call("ZalsaZoNetwork", "request", options));
        assertEquals(DeviceSignalPolicy.signal("0123456789abcdef"), workout.getString("deviceSignal"));
        assertEquals("{\"plan\":1}", workout.getString("body"));
    }

    @Test
    public void refusesWhatThePolicyDoesNotAllow() throws Exception {
        JSONObject header = new JSONObject().put("method", "GET").put("path", "/v1/profile").put("headers", new JSONObject().put("Authorization", "x"));
        JSONObject getBody = new JSONObject().put("method", "GET").put("path", "/v1/profile").put("body", "x");
        // Refused are an Authorization header, a GET with a body, HEAD, a 302 answer, and a
        // response cookie not named as a session cookie. All fail the same way, so the page cannot
        // tell which rule tripped.
        for (JSONObject refused : new JSONObject[] {header, getBody, new JSONObject().put("method", "HEAD").put("path", "/v1/profile"),
                new JSONObject().put("path", "/v1/profile?status=302"),
                new JSONObject().put("path", "/v1/profile?cookie=" + Uri.encode("tracker=1; HttpOnly; Secure"))}) {
            JSONObject answer = web.call("ZalsaZoNetwork", "request", refused);
            assertEquals(refused.toString(), "NATIVE_NETWORK_UNAVAILABLE", answer.getJSONObject("error").getString("message"));
        }
        // Statuses 304 and 404 are returned as data, not turned into errors.
        assertEquals(304, request("GET", "/v1/profile?status=304").getJSONObject("data").getInt("status"));
        assertEquals(404, request("GET", "/v1/profile?status=404").getJSONObject("data").getInt("status"));
    }

    @Test
    public void endpointsAreBareHttpsOriginsAndPathsUnderV1() {
        assertEquals(URI.create("https://api.service.example/v1/a?b=1"), NetworkPolicy.endpoint("https://api.service.example", "/v1/a?b=1", false));
        assertEquals(URI.create("http://10.0.2.2/v1/a"), NetworkPolicy.endpoint("http://10.0.2.2", "/v1/a", true));
        // Bases are refused with a trailing slash, path, user info or query, or as http to the API
        // host. Paths are refused outside /v1/, as protocol-relative, with dot segments (plain or
        // percent-encoded), with backslashes, or with a fragment.
        String[][] refused = {{"http://api.service.example", "/v1/a"}, {"https://api.service.example/", "/v1/a"},
            {"https://api.service.example/x", "/v1/a"}, {"https://u@api.service.example", "/v1/a"}, {"https://api.service.example?q", "/v1/a"},
            {"https://h", "/v2/a"}, {"https://h", "//other/v1/a"}, {"https://h", "/v1/../a"}, {"https://h", "/v1/./a"},
            {"https://h", "/v1/%2e%2e/a"}, {"https://h", "/v1/a\\..\\b"}, {"https://h", "/v1/a#f"}};
        for (String[] pair : refused) {
            try {
                NetworkPolicy.endpoint(pair[0], pair[1], true);
                fail(pair[0] + pair[1]);
            } catch (IllegalArgumentException expected) {
                // Refused.
            }
        }
        try {
            NetworkPolicy.endpoint("http://10.0.2.2", "/v1/a", false);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("INVALID_API_BASE", expected.getMessage());
        }
    }

    @Test
    public void bodiesAndCookiesFollowTheirRules() throws Exception {
        URI photo = URI.create("https://h/v1/profile/photo");
        URI other = URI.create("https://h/v1/profile");
        // The photo upload accepts 512 × 1024 = 524288 bytes by PUT and refuses one more. POST to
        // the photo path is capped lower.
        assertTrue(NetworkPolicy.acceptsBody("PUT", photo, 512 * 1024));
        assertFalse(NetworkPolicy.acceptsBody("PUT", photo, 512 * 1024 + 1));
        assertFalse(NetworkPolicy.acceptsBody("POST", photo, 32 * 1024 + 1));
        // Other paths cap at 32 × 1024 = 32768 bytes. A GET never carries a body, and a negative
        // length is refused.
        assertTrue(NetworkPolicy.acceptsBody("PATCH", other, 32 * 1024));
        assertFalse(NetworkPolicy.acceptsBody("GET", other, 0));
        assertFalse(NetworkPolicy.acceptsBody("POST", other, -1));

        // Attribute names match in any case. HttpOnly is always required, and Secure only when the
        // second argument is true.
        assertTrue(NetworkPolicy.isSessionCookie("__Host-zalsazo_login=1; Path=/; httponly; SECURE", true));
        assertTrue(NetworkPolicy.isSessionCookie("zalsazo_guest=1; HttpOnly", false));
        assertFalse(NetworkPolicy.isSessionCookie("zalsazo_guest=1; HttpOnly", true));
        assertFalse(NetworkPolicy.isSessionCookie("zalsazo_other=1; HttpOnly; Secure", true));
        assertFalse(NetworkPolicy.isSessionCookie("zalsazo_session=1; Secure", true));
        // Attributes must match exactly: "HttpOnlyX" and "Secure=1" count as neither.
        assertFalse(NetworkPolicy.isSessionCookie("zalsazo_session=1; HttpOnlyX; Secure=1", true));

        // The signal is null for a null id, an all-zero id, a 15-character id, or a non-hex
        // character. Otherwise it is 64 characters and ignores case.
        assertNull(DeviceSignalPolicy.signal(null));
        assertNull(DeviceSignalPolicy.signal("0000000000000000"));
        assertNull(DeviceSignalPolicy.signal("0123456789abcde"));
        assertNull(DeviceSignalPolicy.signal("0123456789abcdeg"));
        assertEquals(DeviceSignalPolicy.signal("0123456789abcdef"), DeviceSignalPolicy.signal("0123456789ABCDEF"));
        assertEquals(64, DeviceSignalPolicy.signal("0123456789abcdef").length());
    }
}
