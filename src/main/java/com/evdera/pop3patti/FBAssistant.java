/*
 * Bridges the Facebook SDK to Lua: login, link sharing and app-event logging are exposed as static
 * methods, and share and login outcomes go back to Lua through Assistant.callbackLuaFunc as JSON
 * whose "result" is 0 for success, 1 for cancel and 2 for error. init stores the activity and
 * builds the singleton, whose registerCallback wires the login and share callbacks to one
 * CallbackManager, so init must run before logIn or share. One pending Lua handler each is kept
 * for login and share in static fields. A new request releases an older handler that is still
 * pending, and each reporting path resets its field to 0.
 */
package com.evdera.pop3patti;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FBAssistant {
    private static final String TAG = "FBHelper";
    /**
     * Set by init and used as the context for login, the share dialog and every event logger, so
     * all of those need init first.
     */
    private static MainActivity mActivity = null;
    static public FBAssistant fbInstance;
    private ShareDialog shareDialog = null;
    public CallbackManager callbackManager = null;
    /**
     * Computed on each registerCallback; when false, share falls back to ShareApi, which needs the
     * publish_actions permission.
     */
    private boolean canPresentShareDialog = false;
    private FacebookCallback<Sharer.Result> shareCallback = null;

    /**
     * Lua function handles waiting for a login or share result; 0 means none is pending, and logIn
     * or share releases a handle that is still pending before replacing it.
     */
    private static int log_in_handler = 0;
    private static int share_handler = 0;

    static public void init(final MainActivity activity) {
        FBAssistant.mActivity = activity;

        // Reusing the existing instance keeps its CallbackManager, so calling init again for a new
        // activity re-registers the callbacks on the same manager and rebuilds the ShareDialog for
        // that activity.
        if (fbInstance == null) {
            fbInstance = new FBAssistant();
        }

        try {
            fbInstance.registerCallback();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run after mActivity is set, because the ShareDialog is built from it. The SDK delivers
     * login and share results to these callbacks only when activity results are handed to
     * callbackManager.
     */
    private void registerCallback() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }

        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);

        // login callback
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A null or expired token reports nothing and leaves log_in_handler set,
                        // so the next logIn releases it.
                        AccessToken token = loginResult.getAccessToken();
                        if (token != null) {
                            if (!token.isExpired()) {
                                String strToken = token.getToken();
                                String id = token.getUserId();
                                JSONObject result = new JSONObject();

                                try {
                                    result.put("result", 0);
                                    result.put("token", strToken);
                                    result.put("userId", id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Cleared after reporting so the same handle is never called
                                // twice.
                                Assistant.callbackLuaFunc(log_in_handler, result);
                                log_in_handler = 0;
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i(TAG, "Request canCel");

                        JSONObject result = new JSONObject();
                        try {
                            result.put("result", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Assistant.callbackLuaFunc(log_in_handler, result);
                        log_in_handler = 0;
                    }

                    @Override
                    public void onError(FacebookException error) {

                        String error_info = error.getMessage();
                        Log.i(TAG, "Request error" + error_info);

                        JSONObject result = new JSONObject();

                        try {
                            result.put("result", 2);
                            result.put("error", error_info);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Assistant.callbackLuaFunc(log_in_handler, result);
                        log_in_handler = 0;
                    }
                });

        // share callback
        shareDialog = new ShareDialog(mActivity);
        this.shareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                JSONObject callback = new JSONObject();
                // A completed share that returns no post id is reported as result 2 and, unlike
                // onError, carries no "error" field.
                if (result.getPostId() != null) {

                    try {
                        callback.put("result", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        callback.put("result", 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Assistant.callbackLuaFunc(share_handler, callback);
                share_handler = 0;
            }

            @Override
            public void onCancel() {
                JSONObject callback = new JSONObject();

                try {
                    callback.put("result", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Assistant.callbackLuaFunc(share_handler, callback);
                share_handler = 0;
            }

            @Override
            public void onError(FacebookException e) {
                String error_info = e.getMessage();
                JSONObject callback = new JSONObject();

                try {
                    callback.put("result", 2);
                    callback.put("error", error_info);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                Assistant.callbackLuaFunc(share_handler, callback);
                share_handler = 0;
            }
        };
        shareDialog.registerCallback(callbackManager, shareCallback);
    }

    /**
     * Reports at once when a current token exists, with the same JSON as a fresh login. Otherwise
     * it starts the SDK login asking for the email read permission, and the outcome arrives later
     * through the callback set in registerCallback.
     */
    static void logIn(final int handler) {
        if (log_in_handler > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(log_in_handler);
        }

        log_in_handler = handler;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            //already logined
            String strToken = accessToken.getToken();
            String id = accessToken.getUserId();
            Log.i(TAG, "UserID:" + id);

            JSONObject result = new JSONObject();
            try {
                result.put("result", 0);
                result.put("token", strToken);
                result.put("userId", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Assistant.callbackLuaFunc(log_in_handler, result);
            log_in_handler = 0;
        } else {
            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("email"));
        }
    }

    static void logOut() {
        LoginManager.getInstance().logOut();
    }

    /**
     * An empty quote or href is left out of the link content, so share(h, "Join me", "") shares
     * only the quote. The dialog is used whenever it can show; otherwise ShareApi needs a current
     * profile, an active token and publish_actions, and without them the handler at once gets
     * result 2 with error "noPermission".
     */
    public static void  share(final int handler, final String quote, final String href) {
        if (share_handler > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(share_handler);
        }

        share_handler = handler;

        // Fetched up front but only consulted on the ShareApi path.
        Profile profile = Profile.getCurrentProfile();  //check login
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

        if (quote.length() > 0) {
            builder.setQuote(quote);
        }

        if (href.length() > 0) {
            Uri shareLinkUri = Uri.parse(href);
            builder.setContentUrl(shareLinkUri);
        }

        ShareLinkContent shareContent = builder.build();

        // Needs fbInstance from init, and takes the flag that registerCallback computed.
        if (fbInstance.canPresentShareDialog) {
            fbInstance.shareDialog.show(shareContent);
        }
        else
        {
            if (profile != null && AccessToken.isCurrentAccessTokenActive() && AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) {
                ShareApi.share(shareContent, fbInstance.shareCallback);
            } else {
                JSONObject result = new JSONObject();
                try {
                    result.put("result", 2);
                    result.put("error", "noPermission");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Assistant.callbackLuaFunc(share_handler, result);
                share_handler = 0;
            }
        }
    }

    public static void logEvent(String eventName) {
        AppEventsLogger logger =  AppEventsLogger.newLogger(mActivity);
        logger.logEvent(eventName);
    }

    /**
     * An empty params string falls back to the plain event. Otherwise params is parsed as a JSON
     * object and each value is stored as its string form, so {"coins":5,"win":true} gives the
     * bundle strings "5" and "true". If params does not parse, the empty object is kept and the
     * event is logged with an empty bundle.
     */
    public static void logEvent(String eventName, String params) throws JSONException {
        AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
        if (params.length() == 0) {
            logEvent(eventName);
            return;
        }

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams = new JSONObject(params);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        Iterator<String> iter = jsonParams.keys();
        Bundle bundle = new Bundle();
        while (iter.hasNext()) {
            String key = iter.next();

            bundle.putString(key, jsonParams.get(key).toString());
        }
        logger.logEvent(eventName, bundle);
    }

    public static void logPurchase(float amount) {
        AppEventsLogger logger =  AppEventsLogger.newLogger(mActivity);

        // The currency comes from the country of the hi-IN locale, the Indian rupee, whatever the
        // device locale is. The amount goes through new BigDecimal(float), so 2.5f becomes exactly
        // 2.5.
        Currency currency = Currency.getInstance(new Locale("hi", "IN"));
        logger.logPurchase(new BigDecimal(amount), currency);
    }

    public static void logCompleteRegistrationEvent(String method) {

        AppEventsLogger logger =  AppEventsLogger.newLogger(mActivity);

        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, method);
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
    }

    public static void logCompleteTutorialEvent(String content, String contentId, boolean success) {

        AppEventsLogger logger =  AppEventsLogger.newLogger(mActivity);

        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        // Success is sent as an int, 1 for true and 0 for false.
        parameters.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success ? 1 : 0);
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, parameters);
    }

    public static void logAchieveLevelEvent(String level) {
        AppEventsLogger logger =  AppEventsLogger.newLogger(mActivity);

        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);
    }
}
