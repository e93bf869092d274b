package cn.milalia.recorder.impl;

import android.os.Handler;

import org.cocos2dx.lib.Cocos2dxRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer that SrecCocos2dxGLSurfaceView gives the game's surface: the engine's own renderer,
 * around whose frames the picture is captured for the recorder and the snapshots. The game's
 * C++ tells its window's size and scale (Cocos2DRecorder.setWinSize and setWinScale); the video
 * shows that much of the surface.
 */
public abstract class CocosRenderBridge extends Cocos2dxRenderer implements OnFrameCaptureListener {
	private final FrameCapturer capturer = new FrameCapturer();
	private float scaleX = 1f;
	private float scaleY = 1f;
	private int winWidth;
	private int winHeight;

	/** Runs the task on the GL thread. */
	public abstract void runOnGlThread(Runnable task);

	final void setRecorder(Cocos2DRecorder recorder) {
		capturer.setRecorder(recorder);
		recorder.setRenderView(this);
	}

	public void setScale(float xScale, float yScale) {
		scaleX = xScale;
		scaleY = yScale;
		setContentSize();
	}

	public void setSize(int width, int height) {
		winWidth = width;
		winHeight = height;
		setContentSize();
	}

	private void setContentSize() {
		if (winWidth > 0 && winHeight > 0) {
			capturer.setContentSize(Math.round(winWidth * scaleX), Math.round(winHeight * scaleY));
		}
	}

	public void post(Runnable task) {
		runOnGlThread(task);
	}

	public void onFrameCapture(Handler.Callback captureListener) {
		capturer.onFrameCapture(captureListener);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		capturer.setSize(width, height);
		super.onSurfaceChanged(gl, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		capturer.beforeDraw();
		super.onDrawFrame(gl);
		capturer.afterDraw();
	}
}
