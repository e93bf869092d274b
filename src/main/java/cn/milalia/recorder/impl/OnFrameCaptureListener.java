/*
 * Contract for requesting a frame capture delivered to a Handler.Callback.
 */
package cn.milalia.recorder.impl;

import android.os.Handler;

public interface OnFrameCaptureListener {
	void onFrameCapture(Handler.Callback captureListener);
}
