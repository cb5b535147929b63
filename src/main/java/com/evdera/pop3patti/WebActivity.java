/*
 * Shows one in-app browser page for Lua. It is configured by a JSON string in the "paramStr" extra
 * ("url", optional "orientation" and "closeTips") plus a "luaCallback" handle. The static instance
 * field keeps at most one page open, so a new page finishes the previous one. Links on the start
 * page's host stay in the WebView, which exposes Assistant.JSAPI as JSInterface, and other hosts
 * go to an external app. The close button, or back with no history left, calls exit, which
 * finishes the page and reports {"leavePageTitle": ...} with the last received title to the Lua
 * callback once.
 */
package com.evdera.pop3patti;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity {

    private TextView textView;
    private WebView webView;
    private ImageButton mBackBtn;
    private ImageButton mCloseBtn;
    private String mUrl;
    /**
     * Static so that exit can reach the open page without a reference; set in onCreate.
     */
    private static WebActivity instance = null;

    /**
     * 0 means no callback; it is reset after use so the result is delivered at most once.
     */
    private static int luacallback = 0;

    /**
     * Last title from onReceivedTitle, including URL-like titles that are hidden from the header.
     */
    private static String curPageTitle = "";

    /**
     * Does nothing when no page is open. instance is cleared before the callback, so a repeat call
     * returns early and cannot report twice.
     */
    static public void exit(String result) {
        if (instance == null) {
            return;
        }

        instance.finish();

        instance = null;

        if (luacallback > 0) {
            Assistant.callbackLuaFunc(luacallback, result);
            luacallback = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout);
        // An older page is finished without reporting to its Lua callback, and that handle is then
        // overwritten by this page's luaCallback.
        if (instance == null) {
            instance = this;
        } else {
            instance.finish();
            instance = this;
        }

        mBackBtn = findViewById(R.id.imageButton);
        mCloseBtn = findViewById(R.id.imageButton2);
        textView = findViewById(R.id.textView);

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });

        Bundle bundle = this.getIntent().getExtras();
        String paramStr  = bundle.getString("paramStr");
        // If paramStr does not parse, param stays empty: mUrl stays null, the orientation falls
        // back to portrait and closeTips stays null.
        JSONObject param = new JSONObject();
        try {
            param = new JSONObject(paramStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mUrl = param.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getInt returns 0 when the extra is absent, and exit then reports nothing.
        luacallback = bundle.getInt("luaCallback");

        try {
            // isNull is true for a missing key or a JSON null. Any other value is passed as an
            // ActivityInfo orientation constant, for example 0 for landscape.
            if (param.isNull("orientation")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(param.getInt("orientation"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String closeTips = null;
        try {
            closeTips = param.getString("closeTips");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A final copy lets the click listener capture it; null means close without asking.
        final String finalCloseTips = closeTips;
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (finalCloseTips != null) {
                    new AlertDialog.Builder(instance).setMessage(finalCloseTips).setPositiveButton("YES", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            JSONObject callBack = new JSONObject();
                            try {
                                callBack.put("leavePageTitle", curPageTitle);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            exit(callBack.toString());
                        }
                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                } else {
                    JSONObject callBack = new JSONObject();
                    try {
                        callBack.put("leavePageTitle", curPageTitle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    exit(callBack.toString());
                }
            }
        });

        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the page's own site gets the JSInterface; other sites open in the browser
                Uri uri = Uri.parse(url);
                // Returning true below stops the WebView's own navigation, so same-host URLs are
                // loaded explicitly. With a start page on host a, a link on host a loads here and
                // one on host b opens through ACTION_VIEW. TextUtils.equals treats two null hosts
                // as equal. If no app handles the intent, the exception is logged and the page
                // stays.
                if (TextUtils.equals(uri.getHost(), Uri.parse(mUrl).getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        initSetting(this.webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                curPageTitle = title;
                // Titles starting with http are taken as URLs and leave the header blank, though
                // curPageTitle still keeps them.
                if (title.startsWith("http")) {
                    textView.setText("");
                } else {
                    textView.setText(title);
                }
            }
        });
        webView.loadUrl(mUrl);

        webView.addJavascriptInterface(new Assistant.JSAPI(), "JSInterface");
    }

    public void initSetting(WebView pWebView) {
        WebSettings settings = pWebView.getSettings();
        settings.setLoadWithOverviewMode(false);
        settings.setSaveFormData(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        // 100 means 100% scale, and setTextZoom(100) below keeps text at that size whatever the
        // system font setting is.
        pWebView.setInitialScale(100);

        //JS 相关
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);

        // DOM Storage
        settings.setDomStorageEnabled(true);

        // Others
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportMultipleWindows(true);

        // setMixedContentMode exists only from API 21, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setTextZoom(100);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Forwards the pause to the WebView so that it pauses its extra processing while the
        // activity is hidden.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        webView.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first. At the start of the history it acts like the close
        // button, including the closeTips confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            mCloseBtn.performClick();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {

        // Destroy the WebView.
        if (webView != null) {

            // The page is blanked and its history cleared before destroy, and the field is nulled
            // so that later checks see no WebView.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
