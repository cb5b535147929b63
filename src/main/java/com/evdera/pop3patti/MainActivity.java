/*
 * Hosts the Cocos2d-x game and on creation gives itself to AFAssistant, FBAssistant and Assistant,
 * which hold it in static fields. Activity results and permission results go to Assistant after
 * the base class handles them.
 */
package com.evdera.pop3patti;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivity extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AFAssistant.mActivity = this;

		// Must run here before Lua calls logIn, share or the log methods, since they use the
		// activity and the instance it sets.
		FBAssistant.init(this);

		Assistant.mActivity = this;
		Assistant.myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Assistant.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Assistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
