/*
 * Stand-in for Cocos2d-x's Cocos2dxActivity (org.cocos2dx.lib), written from this SDK's callers:
 * the game's Activity. It loads the game's native library (libcocos2dcpp, whose stand-in is in
 * stubs/src/main/jni), keeps the GL attributes that the game asks for (red, green, blue, alpha,
 * depth, stencil) and shows the surface that onCreateView makes, with the engine's renderer.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sContext;
	private int[] glContextAttrs = {5, 6, 5, 0, 16, 8};

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		// Fixed name; Cocos2d-x reads it from android.app.lib_name meta-data.
		System.loadLibrary("cocos2dcpp");
		Cocos2dxGLSurfaceView view = onCreateView();
		view.setCocos2dxRenderer(new Cocos2dxRenderer());
		setContentView(view);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
