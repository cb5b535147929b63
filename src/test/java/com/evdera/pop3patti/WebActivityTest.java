/*
 * Checks the in-app web page that Lua opens: how it loads and routes links, its title, back and
 * close handling, the close confirmation, and the JavaScript interface the page can call. Each
 * test opens the page through Assistant.toOpenWebPage and builds WebActivity from the intent that
 * call sent. No page really loads, so titles and history are fed to the view's shadow and clients
 * by hand. Leaving the page reports to the handler id given at open time, with the last received
 * title as leavePageTitle.
 */
package com.evdera.pop3patti;

import static com.evdera.pop3patti.StartExample.luaCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private MainActivity main;

    @Before
    public void start() {
        main = StartExample.start();
    }

    /** Lua's toOpenWebPage, then Android starts the page from the intent that it sent. */
    private ActivityController<WebActivity> open(String json, int handler) {
        // The page parameters travel as a JSON string. The handler id is the one the page reports
        // to when it closes.
        Assistant.toOpenWebPage(json, handler);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    private static ShadowWebView web(WebActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview));
    }

    private static void receiveTitle(WebActivity page, String title) {
        // This calls the chrome client directly, as a loaded page would, so the activity updates
        // its title label.
        web(page).getWebChromeClient().onReceivedTitle(page.findViewById(R.id.webview), title);
    }

    @Test
    public void opensTheUrlAndLivesThroughPauseResumeDestroy() {
        // Orientation 0 requests landscape.
        ActivityController<WebActivity> controller = open("{\"url\":\"https://example.com/rules\",\"orientation\":0}", 11);
        WebActivity page = controller.get();
        assertEquals("https://example.com/rules", web(page).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        // The page's script sees Assistant.JSAPI under the name JSInterface, and JavaScript is
        // enabled.
        assertTrue(web(page).getJavascriptInterface("JSInterface") instanceof Assistant.JSAPI);
        assertTrue(((WebView) page.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
        WebView view = page.findViewById(R.id.webview);
        // A link on the same host loads in the view itself, and the client reports it as handled.
        assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/faq"));
        assertEquals("https://example.com/faq", web(page).getLastLoadedUrl());
        // A link to another host is also reported as handled, but it goes out as an ACTION_VIEW
        // intent and leaves the view's address unchanged.
        assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example.net/"));
        assertEquals("https://example.com/faq", web(page).getLastLoadedUrl());
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example.net/", browser.getDataString());
        // Running pause, resume, stop and destroy checks that the lifecycle callbacks do not throw
        // on this page.
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void titleShowsUnlessItIsAnAddress() {
        WebActivity page = open("{\"url\":\"https://example.com/\"}", 0).get();
        TextView title = page.findViewById(R.id.textView);
        receiveTitle(page, "Daily Bonus");
        assertEquals("Daily Bonus", title.getText().toString());
        // A title that is the page's address shows as empty text.
        receiveTitle(page, "https://example.com/");
        assertEquals("", title.getText().toString());
    }

    @Test
    public void backButtonAndBackKeyGoBackInThePageThenLeaveIt() {
        WebActivity page = open("{\"url\":\"https://example.com/\"}", 10).get();
        receiveTitle(page, "FAQ");
        // Three history entries let the view go back twice before it has nothing left.
        web(page).pushEntryToHistory("https://example.com/");
        web(page).pushEntryToHistory("https://example.com/faq");
        web(page).pushEntryToHistory("https://example.com/faq/cards");
        // imageButton is the back button, and it goes back in the page just as the back key does.
        page.findViewById(R.id.imageButton).performClick();
        assertEquals(1, web(page).getGoBackInvocations());
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, web(page).getGoBackInvocations());
        assertFalse(page.isFinishing());
        // With no history left, back finishes the page and reports the last title to Lua.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(page.isFinishing());
        assertTrue(luaCalls().contains("callLuaFunctionWithString 10 {\"leavePageTitle\":\"FAQ\"}"));
    }

    @Test
    public void closeWithoutTipsEndsThePageAndTellsLua() {
        WebActivity page = open("{\"url\":\"https://example.com/\"}", 12).get();
        receiveTitle(page, "Lucky Spin");
        page.findViewById(R.id.imageButton2).performClick();
        assertTrue(page.isFinishing());
        assertTrue(luaCalls().contains("callLuaFunctionWithString 12 {\"leavePageTitle\":\"Lucky Spin\"}"));
    }

    @Test
    public void closeWithTipsAsksFirst() {
        // closeTips, when present, is the text of a confirmation shown before closing.
        WebActivity page = open("{\"url\":\"https://example.com/\",\"closeTips\":\"Leave the event?\"}", 13).get();
        receiveTitle(page, "Event");
        page.findViewById(R.id.imageButton2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave the event?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("NO", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted, so its outcome can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());
        // Choosing NO keeps the page open and sends nothing to Lua.
        assertTrue(luaCalls().isEmpty());

        page.findViewById(R.id.imageButton2).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("YES", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Choosing YES finishes the page and reports to Lua the same way a close without tips
        // does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertTrue(luaCalls().contains("callLuaFunctionWithString 13 {\"leavePageTitle\":\"Event\"}"));
    }

    @Test
    public void javascriptBridgeReachesTheApp() throws Exception {
        // Event logging is turned on so lastAppEvent can read what FBlogEvent creates.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        WebActivity page = open("{\"url\":\"https://example.com/\"}", 15).get();
        Assistant.JSAPI js = (Assistant.JSAPI) web(page).getJavascriptInterface("JSInterface");

        js.whatsappShare("Come play");
        // Shares from the page are started on the main activity, through the static activity the
        // helpers hold.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Come play", sent.getStringExtra(Intent.EXTRA_TEXT));
        js.nativeShare("Come play");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // facebookShare passes its quote in the same params bundle that FBAssistant.share uses.
        js.facebookShare("Big win", "https://example.com/win");
        Intent facebook = shadowOf(main).getNextStartedActivity();
        assertEquals("Big win", facebook.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params").getString("quote"));

        js.appsFlyer_Report("af_share", "{\"channel\":\"web\"}");
        assertEquals("web", new JSONObject(FacebookAppsFlyerTest.lastAppsFlyerEvent("af_share")).getString("channel"));
        js.FBlogEvent("web_open", "{\"page\":\"rules\"}");
        assertEquals("rules", FacebookAppsFlyerTest.lastAppEvent().getString("page"));

        // closeWebView finishes the page and hands its own string to Lua unchanged, in place of
        // the title report.
        js.closeWebView("{\"reason\":\"done\"}");
        assertTrue(page.isFinishing());
        assertTrue(luaCalls().contains("callLuaFunctionWithString 15 {\"reason\":\"done\"}"));
    }

    @Test
    public void aPageWithoutUrlOrOrientationOrWithBadParamsStillOpensAndCloses() {
        // Empty parameters open with portrait orientation and no URL.
        WebActivity page = open("{}", 14).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        page.findViewById(R.id.imageButton2).performClick();
        assertTrue(page.isFinishing());
        // A parameter string that is not JSON still opens and closes the page.
        page = open("url=https://example.com/", 16).get();
        page.findViewById(R.id.imageButton2).performClick();
        assertTrue(page.isFinishing());
    }
}
