/*
 * Stand-in for MobTools' FakeActivity, written from this SDK's callers: a page that is shown in
 * the shell Activity MobUIShell, which hands it its lifecycle and key events. A page shown for a
 * result gives the receiver what it set with setResult when it finishes.
 */
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.HashMap;

public class FakeActivity {
	protected Activity activity;
	private FakeActivity resultReceiver;
	private HashMap<String, Object> result;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Context getContext() {
		return activity;
	}

	public void show(Context context, Intent intent) {
		showForResult(context, intent, null);
	}

	/** Opens the page in a new shell Activity; when it finishes, the receiver's onResult gets its result. */
	public void showForResult(Context context, Intent intent, FakeActivity resultReceiver) {
		this.resultReceiver = resultReceiver;
		Intent i = intent == null ? new Intent() : intent;
		i.setClass(context, MobUIShell.class);
		i.putExtra(MobUIShell.EXTRA_PAGE, MobUIShell.register(this));
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
	}

	public void onCreate() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	/** Returns true if the page handled the key. */
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		return false;
	}

	public void setResult(HashMap<String, Object> result) {
		this.result = result;
	}

	public void onResult(HashMap<String, Object> data) {
	}

	public void finish() {
		if (activity != null) {
			activity.finish();
		}
	}

	/** Called by the shell as it finishes. */
	void sendResult() {
		if (resultReceiver != null) {
			FakeActivity receiver = resultReceiver;
			resultReceiver = null;
			receiver.onResult(result);
		}
	}

	public int getOrientation() {
		return activity.getResources().getConfiguration().orientation;
	}

	public void requestLandscapeOrientation() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	public void requestPortraitOrientation() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	public void requestFullScreen(boolean fullScreen) {
		if (fullScreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void runOnUIThread(Runnable r) {
		activity.runOnUiThread(r);
	}
}
