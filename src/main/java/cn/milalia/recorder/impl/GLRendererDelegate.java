package cn.milalia.recorder.impl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer that SrecGLSurfaceView gives GLSurfaceView: it wraps the app's renderer, and
 * around each of its frames captures the picture for the recorder and the snapshots.
 */
public class GLRendererDelegate extends FrameCapturer implements GLSurfaceView.Renderer {
	private GLSurfaceView.Renderer renderer;

	public void setRecorder(GLRecorder recorder) {
		super.setRecorder(recorder);
		recorder.setSurface(this);
	}

	public void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	public void onSizeChanged(int w, int h) {
		setSize(w, h);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		renderer.onSurfaceCreated(gl, config);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		setSize(width, height);
		renderer.onSurfaceChanged(gl, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		beforeDraw();
		renderer.onDrawFrame(gl);
		afterDraw();
	}
}
