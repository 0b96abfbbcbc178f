/*
 * Runs the SMS-consent plugin against the PlayServicesDevice shadow, which answers the request and
 * delivers retrieval and consent results. A call is posted, not awaited, because its answer
 * arrives only once the consent flow ends. consent pumps until the shadow has seen the new request
 * before the test drives it. Each way of ending a request maps to a status, and only one request
 * is live at a time.
 */
package dev.zalsazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;

import dev.zalsazo.stubs.PlayServicesDevice;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesDevice.class, instrumentedPackages = "com.google.android.gms.common.api")
public class SmsConsentTest {
    static final String ID = "0f8b2c1e-3d4a-4b5c-9e6f-7a8b9c0d1e2f";
    static final String OTHER = "1f8b2c1e-3d4a-4b5c-9e6f-7a8b9c0d1e2f";
    WebLayer web;

    @Before
    public void start() throws Exception {
        web = new WebLayer();
    }

    /** Starts a consent request and waits until Play services has it. */
    String consent(String id) throws Exception {
        int before = PlayServicesDevice.requests();
        String call = web.post("ZalsaZoSmsConsent", "start", new JSONObject().put("id", id));
        // At most 1000 tries of about 5 ms each, roughly five seconds. The assertion below then
        // fails if no request arrived.
        for (int tries = 0; tries < 1000 && PlayServicesDevice.requests() == before; tries++) {
            web.pump();
            Thread.sleep(5);
        }
        assertEquals(before + 1, PlayServicesDevice.requests());
        return call;
    }

    String status(String call) throws Exception {
        return web.await(call, 5000).getJSONObject("data").getString("status");
    }

    @Test
    public void receivesTheCodeThatTheUserConsentsTo() throws Exception {
        // The listener is registered before start, so the ready event carrying the id is not
        // missed.
        String ready = web.post("ZalsaZoSmsConsent", "addListener", new JSONObject().put("eventName", "ready"));
        String call = consent(ID);
        PlayServicesDevice.answer(true);
        assertEquals(ID, web.await(ready, 5000).getJSONObject("data").getString("id"));
        PlayServicesDevice.smsRetrieved(web.activity, CommonStatusCodes.SUCCESS);
        web.pump();
        // The message carries Persian digits, yet the code comes back in ASCII.
        PlayServicesDevice.consent(web.activity, Activity.RESULT_OK, "کد ورود شما: ۱۲۳۴۵۶");
        JSONObject answer = web.await(call, 5000).getJSONObject("data");
        assertEquals("received", answer.getString("status"));
        assertEquals("123456", answer.getString("code"));
    }

    @Test
    public void endsEveryOtherWayWithoutACode() throws Exception {
        String declined = consent(ID);
        PlayServicesDevice.answer(true);
        PlayServicesDevice.smsRetrieved(web.activity, CommonStatusCodes.SUCCESS);
        web.pump();
        // Declining the consent screen ends the request as "manual".
        PlayServicesDevice.consent(web.activity, Activity.RESULT_CANCELED, null);
        assertEquals("manual", status(declined));

        String first = consent(ID);
        // Starting a second request cancels the first.
        String second = consent(OTHER);
        assertEquals("cancelled", status(first));
        // Cancelling an id that is no longer current succeeds but leaves the live request pending,
        // so nothing answers within 200 ms.
        assertTrue(web.call("ZalsaZoSmsConsent", "cancel", new JSONObject().put("id", ID)).getBoolean("success"));
        assertNull(web.await(second, 200));
        web.call("ZalsaZoSmsConsent", "cancel", new JSONObject().put("id", OTHER));
        assertEquals("cancelled", status(second));

        String refused = consent(ID);
        PlayServicesDevice.answer(false);
        assertEquals("unavailable", status(refused));

        String timedOut = consent(ID);
        PlayServicesDevice.smsRetrieved(web.activity, CommonStatusCodes.TIMEOUT);
        assertEquals("timeout", status(timedOut));

        String waiting = consent(ID);
        PlayServicesDevice.answer(true);
        // One second short of five minutes the call is still open. The last second ends it as
        // "timeout".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).minusSeconds(1));
        assertNull(web.await(waiting, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("timeout", status(waiting));

        // The id is checked as lowercase, so an uppercased UUID is refused outright.
        JSONObject invalid = web.call("ZalsaZoSmsConsent", "start", new JSONObject().put("id", ID.toUpperCase()));
        assertEquals("SMS_INVALID_REQUEST", invalid.getJSONObject("error").getString("message"));

        String destroyed = consent(ID);
        // Destroying the activity cancels a live request.
        web.controller.pause().stop().destroy();
        assertEquals("cancelled", status(destroyed));
    }

    @Test
    public void findsOneSixDigitCode() {
        // Exactly one run of six digits counts, in ASCII or Eastern Arabic digits. Two codes, or
        // seven or five digits, give null.
        assertEquals("123456", SmsCode.extract("Code 123456."));
        assertEquals("123456", SmsCode.extract("۱۲۳٤٥٦ کد"));
        assertNull(SmsCode.extract("123456 or 654321"));
        assertNull(SmsCode.extract("1234567"));
        assertNull(SmsCode.extract("12345"));
        // 6 + 4091 = 4097 characters is refused even though it holds one valid code.
        assertNull(SmsCode.extract("123456" + " ".repeat(4091)));
        assertNull(SmsCode.extract(null));
    }
}
