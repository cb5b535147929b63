/*
 * Boots the app under Robolectric in the form the other tests need, and collects what reached Lua,
 * so those tests and the printed run below share one setup. start grants the internet permission
 * and registers Facebook's init provider under the app's authority, so the SDK initializes as it
 * would from the manifest. It then creates MainActivity through its full setup. luaCalls reads
 * back, in order, each message the Lua bridge logged under its tag.
 */
package com.evdera.pop3patti;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android would (here Robolectric), then plays the Lua scripts' part for a few calls. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** The host's part that Robolectric lacks: the manifest's content provider and the granted permissions. */
    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.evdera.pop3patti.FacebookInitProvider");
        // setup runs create, start and resume, so the activity is visible and its startup wiring
        // is done when it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What reached Lua through the bridge stand-in, one line a call. */
    static List<String> luaCalls() {
        List<String> calls = new ArrayList<>();
        // Each bridge call logs one line with its handler id or global name and its string, so the
        // order of the log is the order of the calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void run() {
        MainActivity activity = start();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("getSystemInfo() = " + Assistant.getSystemInfo());
        System.out.println("getAppVersionName() = " + Assistant.getAppVersionName());
        Assistant.copyToPasteboard("Hello from Lua");
        System.out.println("getPasteboardString() = " + Assistant.getPasteboardString());
        System.out.println("af_getUID() = " + AFAssistant.af_getUID());

        // Opening a page only sends an intent. Building WebActivity from that intent, which
        // Android would do, is done by hand below.
        Assistant.toOpenWebPage("{\"url\":\"https://example.com/\",\"orientation\":1}", 7);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        System.out.println("WebActivity opened on " + shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // imageButton2 is the close button. It finishes the page and reports to handler 7.
        page.findViewById(R.id.imageButton2).performClick();
        System.out.println("WebActivity finishing: " + page.isFinishing());

        System.out.println("Reached the Lua bridge stand-in:");
        for (String call : luaCalls()) {
            System.out.println("  " + call);
        }
    }
}
