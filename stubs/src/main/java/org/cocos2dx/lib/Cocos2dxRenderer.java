/*
 * Stand-in for Cocos2d-x's Cocos2dxRenderer (org.cocos2dx.lib), written from this SDK's callers:
 * the renderer through which the engine draws the game's scenes on the GL thread. The engine is
 * not here: it draws nothing.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Empty bodies; Cocos2d-x's renderer calls native init and render.
 */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
