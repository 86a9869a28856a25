/*
 * Drives the plugin the way the web page does, through Capacitor's JavaScript interface. post
 * sends a message with a fresh callback id. settle waits for the plugin thread and then the main
 * looper. answer parses the last script handed back to the page and checks that it carries the id
 * post just used, so each answer call must follow its post. signInAnswer also waits for the
 * sign-in activity to start and feeds a result back to it.
 */
package com.drarivel.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LegacyGoogleAuthPluginTest {
    private MainActivity activity;
    private Bridge bridge;
    /**
     * Callback id of the last posted message. post advances it before sending and answer requires
     * the reply to carry the same value, so a test's first call uses 1.
     */
    private int calls;

    @Before
    public void setUp() {
        // Runs before the activity is built, because setup() creates the Bridge.
        WebViewHost.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    /** Lets the plugin thread, then the main thread, finish. */
    private void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind the plugin's pending work on the bridge's thread, so it
        // counting down means that work has run.
        bridge.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        // Then delivers whatever the plugin posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's last answer, as Capacitor hands it to window.Capacitor.fromNative. */
    private JSObject answer() throws Exception {
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The script has the form fromNative(...); the text between the first '(' and the last ')'
        // is the JSON answer.
        JSObject answer = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals(String.valueOf(calls), answer.getString("callbackId"));
        return answer;
    }

    private void post(String method, String options) throws Exception {
        MessageHandler page = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // Options is raw JSON spliced in unquoted. The pre-increment gives this message the new
        // value of calls.
        page.postMessage("{\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"LegacyGoogleAuth\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
    }

    private JSObject call(String method, String options) throws Exception {
        post(method, options);
        return answer();
    }

    private JSObject signInAnswer(int resultCode, Intent data) throws Exception {
        post("signIn", "{\"webClientId\":\"web-client.apps.example\"}");
        // signOut completes on Play services' own thread, then starts the sign-in activity on the main one.
        ShadowActivity.IntentForResult started = null;
        // Polls up to 1000 times at 10 ms, about ten seconds in all. If nothing starts, started
        // stays null and the next line fails with a NullPointerException.
        for (int i = 0; started == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
            started.intent.getComponent().getClassName());
        // Hands the result to the activity as if the sign-in activity had finished, then settles
        // so the plugin can answer.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        settle();
        return answer();
    }

    @Test
    public void isAvailableReportsPlayServicesStatus() throws Exception {
        JSObject answer = call("isAvailable", "{}");
        assertEquals(Boolean.TRUE, answer.getBool("success"));
        // The call itself succeeds; only data.available is false in this environment.
        assertFalse(answer.getJSObject("data").getBool("available"));
    }

    @Test
    public void signInNeedsAWebClientId() throws Exception {
        // A missing key and an empty string must both be rejected with the same message.
        for (String options : new String[] {"{}", "{\"webClientId\":\"\"}"}) {
            assertEquals("webClientId gerekli", call("signIn", options).getJSObject("error").getString("message"));
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signInResolvesTheIdToken() throws Exception {
        Parcel parcel = Parcel.obtain();
        // Builds the account from a raw parcel. Field 3 holds the string the test later expects
        // back as idToken.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeString(parcel, 2, "1234", false);
        SafeParcelWriter.writeString(parcel, 3, "id-token-abc", false);
        SafeParcelWriter.writeString(parcel, 4, "user@example.com", false);
        SafeParcelWriter.writeLong(parcel, 8, Long.MAX_VALUE / 2);
        SafeParcelWriter.writeString(parcel, 9, "obfuscated", false);
        SafeParcelWriter.writeTypedList(parcel, 10, Collections.emptyList(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        JSObject answer = signInAnswer(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertEquals("id-token-abc", answer.getJSObject("data").getString("idToken"));
    }

    @Test
    public void signInRejectsAFailureOrAMissingToken() throws Exception {
        // A result carrying a status instead of an account must surface that status code in the
        // error message.
        Intent cancelled = new Intent().putExtra("googleSignInStatus", new Status(12501));
        assertEquals("google_signin_failed:code=12501",
            signInAnswer(Activity.RESULT_CANCELED, cancelled).getJSObject("error").getString("message"));

        // createDefault yields an account that the plugin is expected to reject as no_token, even
        // though the result code is RESULT_OK.
        Intent noToken = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault());
        assertEquals("no_token", signInAnswer(Activity.RESULT_OK, noToken).getJSObject("error").getString("message"));
    }
}
