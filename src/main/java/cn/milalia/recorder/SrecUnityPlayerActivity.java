/*
 * Hosts the Unity player as the window's content on a NativeActivity, sets up a full-screen window
 * for it and passes lifecycle, focus, configuration and input events straight to the player.
 */
package cn.milalia.recorder;

import android.app.NativeActivity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

/**
 * Activity that hosts the Unity player and forwards lifecycle and input
 * events to it.
 */
public class SrecUnityPlayerActivity extends NativeActivity {
	protected UnityPlayer unityPlayer;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		// Stops the native activity from taking the window surface, leaving drawing to the player
		// view set as content below.
		window.takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		window.setFormat(PixelFormat.RGBX_8888);
		unityPlayer = new SrecUnityPlayer(this);
		// The status bar is hidden unless the player settings set hide_status_bar to false.
		if (unityPlayer.getSettings().getBoolean("hide_status_bar", true))
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(unityPlayer);
		// Focus is requested so that key events reach the player view.
		unityPlayer.requestFocus();
	}

	final UnityPlayer getUnityPlayer() {
		return unityPlayer;
	}

	protected void onDestroy() {
		// The player is shut down before the activity itself is torn down.
		unityPlayer.quit();
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
		unityPlayer.pause();
	}

	protected void onResume() {
		super.onResume();
		unityPlayer.resume();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		unityPlayer.configurationChanged(newConfig);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		unityPlayer.windowFocusChanged(hasFocus);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_MULTIPLE events go straight to the player here; other key events take normal
		// dispatch and reach it through onKeyDown and onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return unityPlayer.injectEvent(event);

		return super.dispatchKeyEvent(event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return unityPlayer.injectEvent(event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return unityPlayer.injectEvent(event);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return unityPlayer.injectEvent(event);
	}

	public boolean onGenericMotionEvent(MotionEvent event) {
		return unityPlayer.injectEvent(event);
	}
}
