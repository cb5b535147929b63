/*
 * Checks the static helpers that Lua calls on the running game activity: sharing, photo picking,
 * clipboard, orientation, device info and vibration. Each test starts the app through
 * StartExample.start, which sets the static activity fields these helpers act on. The outcome is
 * then read from Robolectric's shadows or from the lines the Lua bridge logged. Answers to Lua are
 * JSON strings sent to the handler id passed in. In them, result 0 means success and result 1
 * means a refusal or a cancellation.
 */
package com.evdera.pop3patti;

import static com.evdera.pop3patti.StartExample.luaCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.appsflyer.AppsFlyerProperties;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Each test gets a fresh activity. The helpers reach it only through the static fields
        // this start sets, as the first test checks.
        activity = StartExample.start();
    }

    @Test
    public void startWiresTheApplicationAndTheHelpers() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AFAssistant);
        // The dev key given to AppsFlyer at startup must equal this literal exactly.
        assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        assertSame(activity, Assistant.mActivity);
        assertSame(activity, AFAssistant.mActivity);
        assertNotNull(Assistant.myClipboard);
        assertNotNull(FBAssistant.fbInstance.callbackManager);
    }

    @Test
    public void textShareGoesToOnePackageOrTheChooser() {
        // shareToPackage targets one package, so the send intent carries that package and is
        // started without a chooser.
        Assistant.shareToPackage("com.whatsapp", "Join my table");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Join my table", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Without a package, the same text send is wrapped in a chooser titled Share With. The
        // text is read from the wrapped intent, not from the chooser.
        Assistant.nativeShare("Join my table");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share With", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join my table", inner.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Android's answer to the storage request, as its permission screen returns it. */
    private void answerStorageRequest(int grant) {
        // The permission request arrives as a started activity. Answering it with the names and
        // grant-results extras mimics what the system returns, and that drives the activity's
        // permission callback.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoAsksForStorageThenSavesTheScaledPicture() throws Exception {
        // The scaled picture is written to this path, which is also echoed back to Lua as imgPath.
        File out = new File(activity.getCacheDir(), "head.jpg");
        // The user denies it: Lua hears result 1.
        Assistant.getPhotoFromAlbum(out.getPath(), 2500, false, 7);
        // Without the grant, getPhotoFromAlbum asks for storage permission before it opens
        // anything.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(luaCalls().contains("callLuaFunctionWithString 7 {\"result\":1}"));

        // Asked again, the user grants it: the album opens.
        Assistant.getPhotoFromAlbum(out.getPath(), 2500, false, 8);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        // Once granted, the album opens with request code 1, which is the code the later results
        // are matched on.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(luaCalls().contains("callLuaFunctionWithString 8 {\"result\":0, \"imgPath\":\"" + out.getPath() + "\"}"));
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        Bitmap source = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), picked);
        // The saved area must not exceed 2500 pixels and its width must be half the source's. For
        // example, an 80 by 60 source (4800 pixels) would have to save as 40 by 30 (1200 pixels).
        assertTrue(saved.getWidth() * saved.getHeight() <= 2500);
        assertEquals(source.getWidth() / 2, saved.getWidth());
        // The first two bytes FF D8 are the JPEG start-of-image marker, so the picture is saved as
        // JPEG.
        try (FileInputStream in = new FileInputStream(out)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }

        // Granted now: the album opens at once, and a cancelled pick answers result 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already held, no request is made, so the next started activity is
        // the pick itself.
        Assistant.getPhotoFromAlbum(out.getPath(), 2500, false, 9);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        // A cancelled pick carries no data intent, yet Lua still gets an answer, result 1.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(luaCalls().contains("callLuaFunctionWithString 9 {\"result\":1}"));
    }

    @Test
    public void clipboardReadsBackWhatWasCopied() {
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", Assistant.getPasteboardString());
        // copyToPasteboard reports success as true.
        assertTrue(Assistant.copyToPasteboard("ROOM-4411"));
        assertEquals("ROOM-4411", Assistant.getPasteboardString());
    }

    @Test
    public void orientationIsRequestedOnTheActivity() {
        Assistant.changeOrientationToLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Assistant.changeOrientationToPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void deviceAndAppInfo() {
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setModel("Redmi 9");
        ShadowBuild.setVersionRelease("15");
        // The info string joins brand, model and release with colons. The suffix after the
        // ampersand is not set by this test and is the same one getSystemVersion returns.
        assertEquals("Xiaomi:Redmi 9:15&35", Assistant.getSystemInfo());
        assertEquals("15&35", Assistant.getSystemVersion());
        assertEquals("1.0", Assistant.getAppVersionName());
    }

    @Test
    public void shockVibrates200ms() {
        // shock vibrates for 200 milliseconds, a duration the shadow vibrator records.
        Assistant.shock();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }
}
