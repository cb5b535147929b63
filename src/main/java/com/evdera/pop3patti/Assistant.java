/*
 * Static helpers that the Lua game layer and the in-app web page call for native features: sharing
 * text, picking and saving an album photo, the clipboard, screen orientation, device and app info,
 * vibration, exiting and opening a web page. Results of asynchronous work go back to Lua through
 * callbackLuaFunc, which runs a registered Lua function once on the GL thread and then releases
 * it. The photo flow spans several calls. getPhotoFromAlbum stores the handler, target path and
 * pixel limit in static fields and may first ask for storage permission. The activity's
 * onActivityResult and onRequestPermissionsResult must then be forwarded here to finish the flow.
 * Request code 1 marks this flow, and other activity results go to FBAssistant.
 */
package com.evdera.pop3patti;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class Assistant{
    /**
     * Must be assigned before use, because most methods here use it as the context, to start
     * activities or to post to the GL or UI thread.
     */
    public static MainActivity mActivity;

    /**
     * Must be set before the clipboard methods run; if it is null, they catch the resulting
     * exception and return their fallback values.
     */
    public static ClipboardManager myClipboard;
    private static ClipData myClip;

    // MARK: - Save Local Images

    private static int get_photo_handler;
    /**
     * Destination file path for the next saved photo, which is also echoed back to Lua in the
     * success JSON.
     */
    private static String retImgPath;
    /**
     * Upper bound on the pixel count, width times height, of the saved image.
     */
    private static float maxPixels;

    /**
     * A handler of 0 or below means no callback, so nothing is posted. Each handler is released
     * right after it is called, so it can be used only once.
     */
    public static void callbackLuaFunc(final int luaFuncHandler, final JSONObject jsonObj) {
        if (luaFuncHandler > 0)
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncHandler, jsonObj.toString());
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFuncHandler);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
    }

    /**
     * Same as the method above but sends a prebuilt JSON string, as used for the fixed result
     * strings of the photo flow.
     */
    public static void callbackLuaFunc(final int luaFuncHandler, final String jsonStr) {
        if (luaFuncHandler > 0)
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncHandler, jsonStr);
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFuncHandler);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
    }

    /**
     * Sends plain text directly to the app with the given package name, without a chooser. If that
     * app is not installed, the ActivityNotFoundException is printed and nothing else happens.
     */
    public static void shareToPackage(String packageName, String content) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        // 携带的文本信息
        i.putExtra(Intent.EXTRA_TEXT, content);
        i.setType("text/plain");

        try {
            i.setPackage(packageName);
            mActivity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick, through the system chooser, any app that accepts plain text.
     */
    public static void nativeShare(String content) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        // 携带的文本信息
        i.putExtra(Intent.EXTRA_TEXT, content);
        i.setType("text/plain");
        // 弹出系统分享选择窗口，其中Share With是窗口标题
        mActivity.startActivity(Intent.createChooser(i, "Share With"));
    }

    private static void openAlbum(){
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
        // Request code 1 is matched in onActivityResult, which routes the picked image to
        // savePhoto.
        mActivity.startActivityForResult(intent,1);
    }

    /**
     * Copies the picked image to path as a JPEG at quality 80, scaled down if it exceeds
     * maxPixels. It returns true only when compressing and closing finish without an IOException.
     * A null uri returns false before any file is touched.
     */
    static boolean savePhoto(Uri imageUri, String path)
    {
        boolean bSuccess = false;
        File imgFile;
        FileOutputStream outputStream;

        if (null == imageUri)
        {
            return bSuccess;
        }

        imgFile = new File(path);
        // Any existing file at path is deleted first, so the result is always a freshly written
        // file.
        if (imgFile.exists())
        {
            imgFile.delete();
        }
        try
        {
            imgFile.createNewFile();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // start to save
        try
        {
            outputStream = new FileOutputStream(imgFile);
            try
            {
                Bitmap srcBmp = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), imageUri);

                int width = srcBmp.getWidth();// 获取bitmap的宽
                int height = srcBmp.getHeight();// 获取bitmap的高

                // 按最大像素数计算目标高度
                float ratio = maxPixels / width;
                // ratio becomes the target height, sqrt(maxPixels*height/width), which keeps the
                // aspect ratio while width times height equals maxPixels. For example, with
                // maxPixels 1000000 and a 2000x2000 image: 1000000/2000 = 500, sqrt(500*2000) =
                // 1000, and the scale is 1000/2000 = 0.5, giving 1000x1000.
                ratio = (float)Math.sqrt(ratio * height);
                // When the height is already within the target, the scale stays 1.0, so small
                // images are copied without enlarging.
                float scale = height > ratio ? ratio / height : 1.0f; // 仅缩小，不放大


                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);// 设置缩放比例
                // createBitmap with the matrix produces the scaled copy, and filtering is enabled
                // to smooth the downscaling.
                srcBmp = Bitmap.createBitmap(srcBmp, 0, 0, width, height, matrix, true);

                srcBmp.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                outputStream.flush();
                outputStream.close();
                bSuccess = true;
            }
            catch (FileNotFoundException ex)
            {
                ex.printStackTrace();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Closing again in finally covers the paths where getBitmap or compress throws
                // before the earlier close runs.
                try
                {
                    outputStream.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        return bSuccess;
    }

    /**
     * Starts the photo flow. If storage permission is missing it is requested first, and the album
     * then opens from onRequestPermissionsResult once permission is granted.
     */
    public static void getPhotoFromAlbum(String imgPath, float max_pixels, boolean isCamera, int handler)
    {
        // An earlier handler that is still pending is released before being replaced, so only the
        // latest request receives a result.
        if (get_photo_handler > 0)
        {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(get_photo_handler);
        }
        get_photo_handler = handler;

        retImgPath = imgPath;
        maxPixels = max_pixels;


        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }else{
            openAlbum();
        }
    }

    // 复制剪切板
    public static boolean copyToPasteboard(String text) {
        try {
            // The method returns true even if setting the clip throws, because the exception is
            // swallowed.
            myClip = ClipData.newPlainText("text", text);
            myClipboard.setPrimaryClip(myClip);
        } catch (Exception e) {
        }
        return true;
    }

    // 获取复制内容
    public static String getPasteboardString() {
        String content = "";
        try {
            // Returns an empty string when the clipboard has no clip or when reading it throws,
            // for example when the first item has no text and getText returns null.
            ClipData cdp = myClipboard.getPrimaryClip();
            if (cdp == null) {
                return content;
            }
            // 获取内容
            ClipData.Item item = cdp.getItemAt(0);
            content = item.getText().toString();
        } catch (Exception e) {
        }
        return content;
    }

    // 横屏
    public static void changeOrientationToLandscape() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    // 竖屏
    public static void changeOrientationToPortrait() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // 手机型号
    public static String getModel() {
        return Build.MODEL;
    }

    // 手机品牌
    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getSystemVersion() {
        // Yields, for example, "10&29": the release name, an ampersand, then the API level.
        return Build.VERSION.RELEASE + "&" + Build.VERSION.SDK_INT;
    }

    // 系统信息:品牌型号
    public static String getSystemInfo() {
        // Brand and model joined by colons, followed by the same release&SDK string as
        // getSystemVersion, for example brand:model:10&29.
        return Build.BRAND + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE + "&" + Build.VERSION.SDK_INT;
    }

    // 版本
    public static String getAppVersionName() {
        // Stays empty if the package lookup throws.
        String versionName = "";
        try
        {
            PackageManager pm = mActivity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
            versionName = pi.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return versionName;
    }

    //震动
    public static void shock() {
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Service.VIBRATOR_SERVICE);
        // Vibrates for 200 milliseconds.
        vibrator.vibrate(200);
        Log.i("cocos2d-x", "ShockBegin");
    }

    // 退出应用
    public static void exitApp() {
        mActivity.finish();
        // After the activity finishes, System.exit ends the whole process instead of leaving it in
        // the background.
        System.exit(0);
    }

    public static void toOpenWebPage(final String jsonStr, final int callback) {
        // Starts WebActivity from the UI thread. The raw JSON string and the Lua callback handler
        // are passed under the keys paramStr and luaCallback.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mActivity, WebActivity.class);
                Bundle b = new Bundle();
                b.putString("paramStr", jsonStr);
                b.putInt("luaCallback", callback);
                intent.putExtras(b);
                mActivity.startActivity(intent);
            }
        });
    }

    //打开相册回调
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the album pick from openAlbum. Every outcome sends a result JSON to the
        // handler and resets it to 0, so callbackLuaFunc skips any later call.
        if(requestCode == 1){
            if(resultCode == Activity.RESULT_OK){

                if (savePhoto(data.getData(), retImgPath))
                {
                    // On success Lua receives result 0 and the saved path, for example
                    // {"result":0, "imgPath":"/x/a.jpg"}. Any failure sends result 1.
                    callbackLuaFunc(get_photo_handler, String.format("{\"result\":0, \"imgPath\":\"%s\"}", retImgPath));
                    get_photo_handler = 0;
                    return;
                }
                else
                {
                    callbackLuaFunc(get_photo_handler, "{\"result\":1}");
                    get_photo_handler = 0;
                }
            }else{
                callbackLuaFunc(get_photo_handler, "{\"result\":1}");
                get_photo_handler = 0;
            }
        }
        else
        {
            // Any other request code is passed to the callback manager held by FBAssistant.
            FBAssistant.fbInstance.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Code 1 here is the storage permission request from getPhotoFromAlbum. A denial or an
        // empty result array ends the flow with result 1.
        if (requestCode == 1){
            if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED ){
                openAlbum();
            } else {
                callbackLuaFunc(get_photo_handler, "{\"result\":1}");
                get_photo_handler = 0;
            }
        }
    }

    /**
     * Object exposed to JavaScript in the web view. Each annotated method forwards to a native
     * helper for sharing, closing the page or reporting events.
     */
    public static class JSAPI
    {
        @JavascriptInterface
        public void facebookShare(String params, final String luaCallback) throws JSONException
        {
            FBAssistant.share(0,params, luaCallback);
        }

        @JavascriptInterface
        public void whatsappShare(String params)
        {
            // Targets a fixed package name, with params as the shared text.
            Assistant.shareToPackage("com.whatsapp", params);
        }

        @JavascriptInterface
        public void nativeShare(String params)
        {
            Assistant.nativeShare(params);
        }

        @JavascriptInterface
        public void closeWebView(String params)
        {
            // The params string is handed to WebActivity.exit unchanged.
            WebActivity.exit(params);
        }
        @JavascriptInterface
        public void appsFlyer_Report(String event_name, String event_values) throws JSONException {
            // event_values is expected to be a JSON object string, which af_report parses into the
            // event's values.
            AFAssistant.af_report(event_name, event_values);
        }
        @JavascriptInterface
        public void FBlogEvent(final String event_name, final String event_values) throws JSONException
        {
            FBAssistant.logEvent(event_name, event_values);
        }
    }
}
