/*
 * Connects the AppsFlyer SDK to the game's Lua layer. When the application starts, onCreate
 * registers a conversion listener and starts tracking. Conversion results are forwarded to the Lua
 * global function global_af_convertion_data on the GL thread, while app-open attribution and
 * attribution failures are only logged. The static af_ methods let Lua or web code send in-app
 * events and read the SDK's device id. They all rely on the shared static mActivity, which must be
 * assigned before a conversion callback fires or a static method is called.
 */
package com.evdera.pop3patti;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerTrackingRequestListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AFAssistant extends Application{
    /**
     * Assigned from outside this class. It serves as the context for SDK calls and, in the
     * conversion callbacks, as the object whose GL thread runs the Lua calls.
     */
    public static MainActivity mActivity;

    private static AFAssistant instance;
    /**
     * Lazily created on the first call and then returned on every later call.
     */
    public static AFAssistant getInstance() {
        if (instance == null) {
            instance = new AFAssistant();
        }
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Wrapping the map in a JSONObject lets the Lua side receive the whole conversion
                // payload as one JSON string.
                final JSONObject jsonObj = new JSONObject(conversionData);

                // The Lua bridge call is posted to the GL thread rather than made on the thread
                // that delivers the SDK callback.
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("global_af_convertion_data", jsonObj.toString());
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // Each conversion attribute is also logged as a key and value pair for debugging.
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }
            @Override
            public void onConversionDataFail(String errorMessage) {
                // On failure an empty JSON object is sent, so the Lua handler is still called once
                // and can treat the data as absent.
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("global_af_convertion_data", "{}");
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }


            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                // App-open attribution is only logged and is not passed on to Lua.
                for (String attrName : attributionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }
            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };

        // 初始化AppsFlyer

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
        // Tracking starts only after init has registered the listener above, so conversion
        // callbacks have a receiver.
        AppsFlyerLib.getInstance().startTracking(this);
    }


    /**
     * Sends an af_login event whose only value is the given float under the key mid. The outcome
     * is logged, not returned.
     */
    public static void af_login(float mid) {

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("mid",mid);
        AppsFlyerLib.getInstance().trackEvent(mActivity, "af_login", eventValue, new AppsFlyerTrackingRequestListener() {
            @Override
            public void onTrackingRequestSuccess() {
                Log.d("AppsFlyer_5.4.6", "onTrackingRequestSuccess");
            }

            @Override
            public void onTrackingRequestFailure(String error) {
                Log.d("AppsFlyer_5.4.6", "onTrackingRequestFailure: " + error);
            }
        });
    }

    /**
     * Turns a JSON object string into the event-value map. For example, params
     * {"level":3,"coins":50} sends level=3 and coins=50 under eventName. If params is not valid
     * JSON, the parse error is printed and the event goes out with an empty map.
     */
    public static void af_report(String eventName, String params) throws JSONException {

        Map <String, Object> eventValue = new HashMap<String, Object>();

        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Values keep their JSON types, such as numbers, strings or nested objects, when
            // copied into the map.
            Object value = json.get(key);
            eventValue.put(key, value);
        }

        AppsFlyerLib.getInstance().trackEvent(mActivity, eventName, eventValue, new AppsFlyerTrackingRequestListener() {
            @Override
            public void onTrackingRequestSuccess() {
                Log.d("AppsFlyer_5.4.6", "onTrackingRequestSuccess");
            }

            @Override
            public void onTrackingRequestFailure(String error) {
                Log.d("AppsFlyer_5.4.6", "onTrackingRequestFailure: " + error);
            }
        });
    }

    /**
     * Returns the SDK-assigned device id, using mActivity as the context.
     */
    public static String af_getUID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
    }

}
