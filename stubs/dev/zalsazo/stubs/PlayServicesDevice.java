// Stand-in for the device's Google Play services, absent here, in the SMS User Consent flow: it
// takes the request that startSmsUserConsent sends and answers it when told, sends the
// SMS_RETRIEVED broadcast with its consent intent, and gives the consent screen's result. A test
// puts it in place with @Config(shadows = PlayServicesDevice.class, instrumentedPackages =
// "com.google.android.gms.common.api"); the real Play services client runs on top of it.
package dev.zalsazo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GoogleApi.class)
public class PlayServicesDevice {
    private static TaskCompletionSource<?> request;
    private static int requests;

    @Implementation
    protected <TResult, A extends Api.AnyClient> Task<TResult> doWrite(TaskApiCall<A, TResult> call) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        request = source;
        requests++;
        return source.getTask();
    }

    /** How many requests Play services has had in this JVM. */
    public static int requests() {
        return requests;
    }

    /** Play services accepts the latest request, or refuses it as unable to serve. */
    public static void answer(boolean accepted) {
        if (accepted) request.setResult(null);
        else request.setException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }

    /** Broadcasts SMS_RETRIEVED with the given status and, on success, a consent intent. */
    public static void smsRetrieved(Context context, int statusCode) {
        shadowOf((Application) context.getApplicationContext()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode));
        if (statusCode == CommonStatusCodes.SUCCESS) {
            intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT"));
        }
        context.sendBroadcast(intent);
    }

    /** The user answers the consent screen that the activity opened last: message is the SMS shown. */
    public static void consent(Activity activity, int resultCode, String message) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, resultCode, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
    }
}
