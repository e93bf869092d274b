/*
 * Replaces the Cocos2d-x renderer with a bridge that records frames and runs GL-thread tasks
 * through this view's event queue. The recorder is attached to the bridge once the bridge is
 * installed.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.util.AttributeSet;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class SrecCocos2dxGLSurfaceView extends Cocos2dxGLSurfaceView {

	public SrecCocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public SrecCocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		// queueEvent posts each task to this view's GL rendering thread, so work the bridge
		// schedules runs there.
		CocosRenderBridge bridge = new CocosRenderBridge() {
			@Override
			public void runOnGlThread(Runnable task) {
				queueEvent(task);
			}
		};
		super.setCocos2dxRenderer(bridge);

		// The recorder instance is fetched with a null argument and linked to the bridge after the
		// base view has taken it.
		Cocos2DRecorder rec = Cocos2DRecorder.getInstance(null);
		bridge.setRecorder(rec);
	}

}
