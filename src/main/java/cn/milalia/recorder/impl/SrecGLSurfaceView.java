/*
 * Wraps any renderer the app sets in a delegate tied to a GLRecorder, built from the subclass's
 * app key, and forwards size changes to that delegate. Both constructors call initRecorder, so the
 * delegate exists before setRenderer or onSizeChanged uses it.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public abstract class SrecGLSurfaceView extends GLSurfaceView {
	private GLRecorder recorder;
	private GLRendererDelegate rendererDelegate;

	public SrecGLSurfaceView(Context context) {
		super(context);
		initRecorder(context);
	}

	public SrecGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRecorder(context);
	}

	private void initRecorder(Context context) {
		// GLSurfaceView requires this call before setRenderer, so it runs during construction.
		setEGLContextClientVersion(2);
		// getMilaLiaAppkey runs inside the superclass constructor chain, so implementations cannot
		// rely on their own instance fields.
		recorder = new GLRecorder(context, getMilaLiaAppkey());
		rendererDelegate = new GLRendererDelegate() {};
		rendererDelegate.setRecorder(recorder);
	}

	protected abstract String getMilaLiaAppkey();

	@Override
	public final void setRenderer(Renderer renderer) {
		// The delegate keeps the app's renderer, and GLSurfaceView drives the delegate instead of
		// that renderer.
		rendererDelegate.setRenderer(renderer);
		super.setRenderer(rendererDelegate);
	}

	public final GLRecorder getRecorder() {
		return recorder;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Layout editor previews skip the recorder.
		if (isInEditMode()) {
			return;
		}
		rendererDelegate.onSizeChanged(w, h);
	}

}
