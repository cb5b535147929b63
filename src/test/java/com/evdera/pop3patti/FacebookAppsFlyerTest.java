/*
 * Checks the Facebook and AppsFlyer helpers: login, logout, sharing, app events and conversion
 * data. Each one ends in a string handed to Lua or an event recorded by an SDK. Facebook events
 * are read back from that SDK's own debug log lines. AppsFlyer events are read from the
 * preferences where that library keeps its last prepared event. Login and share start the SDK's
 * FacebookActivity for a result, and the tests answer it with result intents built the way that
 * activity builds them, so the helpers' callbacks run unchanged. Answers to Lua use 0 for success,
 * 1 for cancel and 2 for an error with its message.
 */
package com.evdera.pop3patti;

import static com.evdera.pop3patti.StartExample.luaCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginResults;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAppsFlyerTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Debug mode with APP_EVENTS logging makes the SDK log each created event, which is what
        // lastAppEvent parses.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        activity = StartExample.start();
        // The token is cleared after start, so each login test begins logged out unless it sets a
        // token itself.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The last app event that Facebook's SDK created, as it logs it. */
    static JSONObject lastAppEvent() throws JSONException {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FacebookSDK.AppEvents");
        // The scan runs from the newest log line back, so the most recent event wins. The JSON
        // sits between the prefix and a closing quote, and the substring drops both.
        for (int i = logs.size() - 1; i >= 0; i--) {
            String msg = logs.get(i).msg;
            if (msg.startsWith("Created app event '")) {
                return new JSONObject(msg.substring("Created app event '".length(), msg.length() - 1));
            }
        }
        // Throwing here instead of returning null makes a missing event fail the test at the point
        // of the call.
        throw new AssertionError("no app event");
    }

    /** AppsFlyer keeps the last in-app event it prepared (name and values) in its preferences, on its own thread. */
    static String lastAppsFlyerEvent(String name) throws InterruptedException {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        // AppsFlyer writes on its own thread, so this polls up to 200 times at 25 ms each, about
        // five seconds, until the expected name appears. The assert after the loop fails if it
        // never does.
        for (int i = 0; i < 200 && !name.equals(prefs.getString("prev_event_name", null)); i++) {
            Thread.sleep(25);
        }
        assertEquals(name, prefs.getString("prev_event_name", null));
        // The value is the event's values as a JSON string, which callers parse.
        return prefs.getString("prev_event_value", null);
    }

    private static AccessToken token(String token, String userId) {
        // This builds a web-view token with the email permission that expires one hour from now
        // (3,600,000 ms), so it is still valid while the test runs.
        return new AccessToken(token, FacebookSdk.getApplicationId(), userId, Arrays.asList("email"), null, null,
                AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3_600_000L), null, null);
    }

    private ShadowActivity.IntentForResult startedFacebookActivity() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Both login and share must go through FacebookActivity. Any other started activity fails
        // the test here.
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void conversionDataReachesLuaAsJsonOrEmptyOnFailure() throws Exception {
        AppsFlyerConversionListener listener = null;
        // The conversion listener is found by its type, not its name. field.get(null) only works
        // for a static field. If no field matches, listener stays null and the calls below throw.
        for (Field field : AppsFlyerLib.getInstance().getClass().getDeclaredFields()) {
            if (field.getType() == AppsFlyerConversionListener.class) {
                field.setAccessible(true);
                listener = (AppsFlyerConversionListener) field.get(null);
            }
        }
        // A LinkedHashMap keeps insertion order, so the JSON that Lua receives can be matched as
        // one exact string.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "facebook");
        listener.onConversionDataSuccess(data);
        // A failure still calls the global Lua function, with an empty object, so Lua hears back
        // either way.
        listener.onConversionDataFail("network error");
        // The list must hold exactly these two calls, so nothing else may reach Lua during
        // startup.
        assertEquals(Arrays.asList(
                "callLuaGlobalFunctionWithString global_af_convertion_data {\"af_status\":\"Non-organic\",\"media_source\":\"facebook\"}",
                "callLuaGlobalFunctionWithString global_af_convertion_data {}"), luaCalls());
    }

    @Test
    public void appsFlyerEventsCarryTheirValues() throws Exception {
        // af_report parses its JSON string into the event's values.
        AFAssistant.af_report("af_purchase", "{\"af_revenue\":120,\"af_content_id\":\"chips_pack\"}");
        JSONObject values = new JSONObject(lastAppsFlyerEvent("af_purchase"));
        assertEquals(120, values.getInt("af_revenue"));
        assertEquals("chips_pack", values.getString("af_content_id"));

        // af_login sends its id under the key mid.
        AFAssistant.af_login(42);
        assertEquals(42, new JSONObject(lastAppsFlyerEvent("af_login")).getInt("mid"));
        // An empty values string still records the event. Only the event's name is checked.
        AFAssistant.af_report("af_tutorial_completion", "");
        lastAppsFlyerEvent("af_tutorial_completion");

        // The AppsFlyer id must be non-empty and must be the same on every call.
        String uid = AFAssistant.af_getUID();
        assertFalse(uid.isEmpty());
        assertEquals(uid, AFAssistant.af_getUID());
    }

    @Test
    public void logInAnswersAtOnceWithACurrentToken() {
        // With a current token, logIn answers Lua at once with that token and user id and starts
        // no activity.
        AccessToken.setCurrentAccessToken(token("tok-1", "1001"));
        FBAssistant.logIn(21);
        assertEquals("callLuaFunctionWithString 21 {\"result\":0,\"token\":\"tok-1\",\"userId\":\"1001\"}", luaCalls().get(0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // logOut clears the current token.
        FBAssistant.logOut();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void logInStartsFacebookAndItsResultReachesLua() {
        FBAssistant.logIn(22);
        ShadowActivity.IntentForResult started = startedFacebookActivity();
        // LoginResults builds its result from the request inside the started intent, so the SDK
        // matches the result to this login.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, LoginResults.token(started.intent, token("tok-2", "1002")));
        assertTrue(luaCalls().contains("callLuaFunctionWithString 22 {\"result\":0,\"token\":\"tok-2\",\"userId\":\"1002\"}"));
        // A successful login also makes the returned token current.
        assertEquals("tok-2", AccessToken.getCurrentAccessToken().getToken());

        // The token is cleared so the next logIn has no token and must start the activity again.
        AccessToken.setCurrentAccessToken(null);
        FBAssistant.logIn(23);
        started = startedFacebookActivity();
        // A cancel with no data intent answers result 1.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(luaCalls().contains("callLuaFunctionWithString 23 {\"result\":1}"));

        FBAssistant.logIn(24);
        started = startedFacebookActivity();
        // An error result carries its message through to Lua under the key error.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, LoginResults.error(started.intent, "Login failed"));
        assertTrue(luaCalls().contains("callLuaFunctionWithString 24 {\"result\":2,\"error\":\"Login failed\"}"));
    }

    /** Each result as Facebook's dialog activity returns it: the started intent's call, with results or an error. */
    @Test
    public void shareShowsTheDialogAndItsResultReachesLua() {
        // The quote and the link travel in the params bundle of the protocol arguments.
        FBAssistant.share(31, "I won 5000 chips!", "https://example.com/win");
        ShadowActivity.IntentForResult started = startedFacebookActivity();
        Bundle params = started.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params");
        assertEquals("I won 5000 chips!", params.getString("quote"));
        assertEquals("https://example.com/win", params.getString("link"));
        // A cancel exception in the protocol result maps to result 1.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(started.intent, null, new FacebookOperationCanceledException()));
        assertTrue(luaCalls().contains("callLuaFunctionWithString 31 {\"result\":1}"));

        // An empty quote still shares.
        FBAssistant.share(32, "", "https://example.com/win");
        started = startedFacebookActivity();
        Bundle posted = new Bundle();
        posted.putString("postId", "1002_77");
        // The post id is not passed on: a success answers only result 0.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(started.intent, posted, null));
        assertTrue(luaCalls().contains("callLuaFunctionWithString 32 {\"result\":0}"));

        FBAssistant.share(33, "I won", "");
        started = startedFacebookActivity();
        // Any other exception maps to result 2 with the exception's message.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(started.intent, null, new FacebookException("Share failed")));
        assertTrue(luaCalls().contains("callLuaFunctionWithString 33 {\"result\":2,\"error\":\"Share failed\"}"));
    }

    @Test
    public void appEventsCarryTheirParameters() throws Exception {
        // logEvent with only a name logs an event that has no parameters.
        FBAssistant.logEvent("enter_room");
        assertEquals("enter_room", lastAppEvent().getString("_eventName"));

        FBAssistant.logEvent("place_bet", "{\"chips\":500,\"table\":\"vip\"}");
        JSONObject event = lastAppEvent();
        assertEquals("place_bet", event.getString("_eventName"));
        // Numbers in the JSON parameters arrive as strings: 500 is logged as "500".
        assertEquals("500", event.get("chips"));
        assertEquals("vip", event.getString("table"));

        // Empty or non-JSON parameters still log the event under its name, but they add no
        // parameters.
        FBAssistant.logEvent("leave_room", "");
        event = lastAppEvent();
        assertEquals("leave_room", event.getString("_eventName"));
        assertFalse(event.has("chips"));
        FBAssistant.logEvent("leave_table", "chips=500");
        assertEquals("leave_table", lastAppEvent().getString("_eventName"));

        // A purchase is logged as fb_mobile_purchase in INR, with the amount as the value to sum.
        FBAssistant.logPurchase(99.5f);
        event = lastAppEvent();
        assertEquals("fb_mobile_purchase", event.getString("_eventName"));
        assertEquals("INR", event.getString("fb_currency"));
        assertEquals(99.5, event.getDouble("_valueToSum"), 0.001);

        FBAssistant.logCompleteRegistrationEvent("facebook");
        event = lastAppEvent();
        assertEquals("fb_mobile_complete_registration", event.getString("_eventName"));
        assertEquals("facebook", event.getString("fb_registration_method"));

        // The flag true is logged as fb_success 1.
        FBAssistant.logCompleteTutorialEvent("intro", "tutorial_1", true);
        event = lastAppEvent();
        assertEquals("fb_mobile_tutorial_completion", event.getString("_eventName"));
        assertEquals("intro", event.getString("fb_content"));
        assertEquals("tutorial_1", event.getString("fb_content_id"));
        assertEquals(1, event.getInt("fb_success"));

        // The level string is logged unchanged as fb_level.
        FBAssistant.logAchieveLevelEvent("7");
        event = lastAppEvent();
        assertEquals("fb_mobile_level_achieved", event.getString("_eventName"));
        assertEquals("7", event.getString("fb_level"));
    }
}
