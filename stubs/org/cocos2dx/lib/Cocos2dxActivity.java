// Stand-in for the Cocos2d-x engine's activity (the engine is not on any registry and is not rebuilt here).
// Only what the project calls: there is no GL thread, so runOnGLThread runs its Runnable on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(final Runnable runnable) {
        runOnUiThread(runnable);
    }
}
