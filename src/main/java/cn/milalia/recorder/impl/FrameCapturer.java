package cn.milalia.recorder.impl;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import cn.milalia.recorder.MilaLiaNative;
import cn.milalia.recorder.RecordSwitches;
import cn.milalia.recorder.Recorder;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.UIHandler;

import java.nio.ByteBuffer;

/**
 * The capture of the GL surface recorders, on the GL thread. While the recorder records, the
 * app's frame is drawn into a surface-sized FBO, then to the screen and, scaled, into a frame-sized
 * FBO whose pixels go to the recorder as RGB565 rows bottom-up (the recorders call invert()).
 * It also reads the snapshot that the show* pages get: RGBA bottom-up, arg1 = width,
 * arg2 = height, delivered on the UI thread.
 */
class FrameCapturer implements OnFrameCaptureListener {
	private Recorder recorder;
	private int width;
	private int height;
	private int frameWidth;
	private int frameHeight;
	private ByteBuffer frameBuffer;
	private int screenFbo = -1;
	private int frameFbo = -1;
	private volatile boolean resized;
	private boolean contentSized;
	private boolean capturing;
	private volatile Handler.Callback captureListener;

	void setRecorder(Recorder recorder) {
		this.recorder = recorder;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The surface's size; the frame size follows it unless setContentSize gave another. */
	void setSize(int w, int h) {
		if (w != width || h != height) {
			width = w;
			height = h;
			resized = true;
			if (!contentSized) {
				setFrameSize(w, h);
			}
		}
	}

	/** The size of the picture that the video shows, if it is not the whole surface. */
	void setContentSize(int w, int h) {
		contentSized = true;
		setFrameSize(w, h);
	}

	/**
	 * Sets the frame size from the picture's size, aligned as the muxer takes it: the width to the
	 * nearest multiple of 32, the height up to a multiple of 16, within the recorder's maximum.
	 * It is kept while the recorder records.
	 */
	private void setFrameSize(int w, int h) {
		if (w <= 0 || h <= 0 || recorder.getState() != Recorder.STATE_IDLE) {
			return;
		}
		int[] size = {Math.max(w, h), Math.min(w, h)};
		if (size[0] > recorder.getMaxWidth() || size[1] > recorder.getMaxHeight()) {
			size = BitmapHelper.fixRect(size, new int[] {recorder.getMaxWidth(), recorder.getMaxHeight()});
		}
		int fw = w >= h ? size[0] : size[1];
		int fh = w >= h ? size[1] : size[0];
		fw = fw % 32 > 16 ? fw - fw % 32 + 32 : fw - fw % 32;
		fh = fh % 16 > 0 ? fh - fh % 16 + 16 : fh;
		if (fw != frameWidth || fh != frameHeight) {
			frameWidth = fw;
			frameHeight = fh;
			frameBuffer = ByteBuffer.allocateDirect(fw * fh * 2);
			recorder.setFrameSize(fw, fh);
			resized = true;
		}
	}

	public void onFrameCapture(Handler.Callback captureListener) {
		this.captureListener = captureListener;
	}

	/** Before the app draws: while recording, the app draws into the surface-sized FBO. */
	void beforeDraw() {
		capturing = recorder.isAvailable() && recorder.getState() == Recorder.STATE_STARTED;
		if (!capturing) {
			return;
		}
		if (resized || screenFbo == -1) {
			resized = false;
			MilaLiaNative.deleteFbo(screenFbo);
			MilaLiaNative.deleteFbo(frameFbo);
			screenFbo = MilaLiaNative.prepareFbo(width, height, 1f, 1f);
			frameFbo = MilaLiaNative.prepareFbo(frameWidth, frameHeight, 1f, 1f);
		}
		MilaLiaNative.setScreenFbo(0);
		MilaLiaNative.bineFbo(screenFbo);
	}

	/** After the app has drawn: the frame goes to the screen and to the recorder, and the snapshot is read. */
	void afterDraw() {
		if (capturing) {
			MilaLiaNative.unbineFbo(screenFbo, 0);
			MilaLiaNative.unbineFbo(screenFbo, frameFbo);
			MilaLiaNative.captureFrameByfbo(frameFbo, RecordSwitches.getCaptureMode(), frameBuffer);
			frameBuffer = recorder.offerFrame(frameBuffer);
		}

		Handler.Callback cb = captureListener;
		if (cb != null) {
			captureListener = null;
			ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
			Message msg = new Message();
			msg.arg1 = width;
			msg.arg2 = height;
			msg.obj = buf;
			UIHandler.sendMessage(msg, cb);
		}
	}
}
