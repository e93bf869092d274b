/*
 * Stand-in for Cocos2d-x's Cocos2dxGLSurfaceView (org.cocos2dx.lib), written from this SDK's
 * callers: the game's GLSurfaceView (GLES 2), driven by the renderer that the activity gives it.
 * Under Robolectric its GL thread runs queued events, but no surface or EGL context is ever made,
 * so the renderer is not called.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
	}

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
	}

	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		setRenderer(renderer);
	}
}
