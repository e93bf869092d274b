package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import cn.milalia.biz.Narrator;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.layouts.AudioAmplitudeView;

import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

/**
 * Landscape overlay for narrating a local video: a stop control over an amplitude meter, plus a
 * draggable preview box with its own close dot. It feeds a Narrator's amplitude readings into the
 * meter.
 */
public class SrecLocalVideoNarratorLand extends RelativeLayout
		implements View.OnClickListener, View.OnTouchListener, Narrator.MaxAmplitudeWatcher {
	private Narrator narrator;
	private View backgroundView;
	private AudioAmplitudeView amplitudeView;
	private View stopButton;
	private View previewFrame;
	private SurfaceView previewSurface;
	private View previewCloseButton;
	private OnNarratorStopListener stopListener;

	private boolean narrating;
	private float downX;
	private float downY;
	private int startRightMargin;
	private int startBottomMargin;

	public SrecLocalVideoNarratorLand(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		init(paramContext);
	}

	public SrecLocalVideoNarratorLand(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
		init(paramContext);
	}

	/**
	 * Everything starts hidden and the layout itself is not clickable, so it takes no taps until
	 * narration is shown.
	 */
	private void init(Context paramContext) {
		// 初始化录制器
		narrator = new Narrator();
		narrator.setMaxAmplitudeWatcher(this);

		// 初始化语音界面
		initControls(paramContext);
		// Hidden with INVISIBLE, not GONE, so the views keep their measured places and can be
		// shown without a new layout pass.
		hideControls();

		// 初始化预览界面
		initPreview(paramContext);
		// The preview box and its surface are created here but left collapsed until needed.
		resetPreview();

		// The layout listens to its own clicks, and onClick ignores those, so while it is
		// clickable it swallows taps without stopping narration.
		setOnClickListener(this);
		setClickable(false);
	}

	private void initControls(Context paramContext) {
		// 语音录制器背景
		backgroundView = new View(paramContext);
		backgroundView.setId(1);
		backgroundView.setBackgroundResource(ResHelper.getBitmapRes(paramContext,
				"srec_local_video_narrator_back"));
		// i is the frame border, j the meter width, k half of 125dp. The background is the meter
		// plus a border on each side, e.g. at density 2: 6*2+68 = 80 by 6*2+125 = 137 px.
		int i = DensityUtils.dipToPx(3);
		int j = DensityUtils.dipToPx(34);
		int k = DensityUtils.dipToPx(125) / 2;
		RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(
				i * 2 + j, i * 2 + k);
		localLayoutParams1.addRule(ALIGN_PARENT_RIGHT);
		localLayoutParams1.addRule(ALIGN_PARENT_BOTTOM);
		localLayoutParams1.rightMargin = DensityUtils.dipToPx(10);
		localLayoutParams1.bottomMargin = DensityUtils.dipToPx(66);
		addView(backgroundView, localLayoutParams1);

		// 音频音量显示器
		amplitudeView = new AudioAmplitudeView(paramContext);
		amplitudeView.setId(2);
		RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(j, k);
		localLayoutParams2.addRule(ALIGN_LEFT, backgroundView.getId());
		localLayoutParams2.addRule(ALIGN_TOP, backgroundView.getId());
		localLayoutParams2.topMargin = i;
		localLayoutParams2.leftMargin = i;
		addView(amplitudeView, localLayoutParams2);

		// 录制停止按钮
		stopButton = new BlinkDot(paramContext);
		stopButton.setId(3);
		stopButton.setOnClickListener(this);
		RelativeLayout.LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams(j, j);
		localLayoutParams3.addRule(ALIGN_LEFT, backgroundView.getId());
		localLayoutParams3.addRule(ALIGN_TOP, backgroundView.getId());
		// A negative margin of half the button size centres the stop dot on the background's
		// top-left corner, so half of it hangs outside the frame.
		localLayoutParams3.leftMargin = -j / 2;
		localLayoutParams3.topMargin = -j / 2;
		addView(stopButton, localLayoutParams3);
	}

	private void hideControls() {
		backgroundView.setVisibility(View.INVISIBLE);
		amplitudeView.setVisibility(View.INVISIBLE);
		stopButton.setVisibility(View.INVISIBLE);
	}

	private void initPreview(Context paramContext) {
		previewFrame = new View(paramContext);
		previewFrame.setId(11);
		previewFrame.setBackgroundResource(ResHelper.getBitmapRes(paramContext,
				"srec_local_video_narrator_back"));
		// Only the frame takes touches, so dragging moves the frame. The surface and close dot are
		// tied to it by ALIGN_LEFT/ALIGN_TOP rules and follow on the next layout.
		previewFrame.setOnTouchListener(this);
		int i = DensityUtils.dipToPx(3);
		// Unlike the border, the 320 here is raw pixels, so the preview box is the same pixel size
		// at every screen density.
		RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(
				i * 2 + 320, i * 2 + 320);
		localLayoutParams1.addRule(ALIGN_PARENT_RIGHT);
		localLayoutParams1.addRule(ALIGN_PARENT_BOTTOM);
		localLayoutParams1.rightMargin = DensityUtils.dipToPx(10);
		localLayoutParams1.bottomMargin = DensityUtils.dipToPx(66);
		addView(previewFrame, localLayoutParams1);

		previewSurface = new SurfaceView(paramContext);
		previewSurface.setId(12);
		RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(320, 320);
		localLayoutParams2.addRule(ALIGN_LEFT, previewFrame.getId());
		localLayoutParams2.addRule(ALIGN_TOP, previewFrame.getId());
		localLayoutParams2.topMargin = i;
		localLayoutParams2.leftMargin = i;
		addView(previewSurface, localLayoutParams2);

		previewCloseButton = new BlinkDot(paramContext);
		previewCloseButton.setId(13);
		previewCloseButton.setOnClickListener(this);

		// Puts the preview surface above other surfaces in the window, so it is not covered by the
		// video playing underneath.
		previewSurface.setZOrderMediaOverlay(true);
		int j = DensityUtils.dipToPx(34);
		RelativeLayout.LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams(j, j);
		localLayoutParams3.addRule(ALIGN_LEFT, previewFrame.getId());
		localLayoutParams3.addRule(ALIGN_TOP, previewFrame.getId());
		localLayoutParams3.leftMargin = -j / 2;
		localLayoutParams3.topMargin = -j / 2;
		addView(previewCloseButton, localLayoutParams3);
	}

	/**
	 * The surface is shrunk to 1x1 px and kept VISIBLE, not hidden, so it stays in the layout
	 * while nothing is seen of it.
	 */
	private void resetPreview() {
		previewFrame.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) previewSurface.getLayoutParams();
		localLayoutParams.height = 1;
		localLayoutParams.width = 1;
		previewSurface.setLayoutParams(localLayoutParams);
		previewCloseButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onMaxAmplitude(int paramInt) {
		amplitudeView.setAmplitude(paramInt);
	}

	@Override
	public void onClick(View paramView) {
		// Clicks on the layout itself are skipped; any other registered view (the stop dot or the
		// preview close dot) ends narration.
		if (!equals(paramView)) { // 录音控制钮
			stopNarrating();
		}
	}

	/** 结束语音录制 */
	public void stopNarrating() {
		try {
			narrator.stop();
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}
		hideControls();
		resetPreview();
		setClickable(false);
		narrating = false;
		if (stopListener != null) { // 通知后续流程继续执行
			stopListener.onNarratorStop();
		}
	}

	/** 设置录制结束的回调 */
	public void setOnNarratorStopListener(OnNarratorStopListener listener) {
		stopListener = listener;
	}

	/**
	 * Drags the preview frame by changing its right and bottom margins, since it is anchored to
	 * the parent's bottom-right corner. The finger is followed in screen coordinates, which do not
	 * move with the frame.
	 */
	@Override
	public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
		switch (paramMotionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN: // 开始拖拽预览框
			downX = paramMotionEvent.getRawX();
			downY = paramMotionEvent.getRawY();
			RelativeLayout.LayoutParams localLayoutParams1 = (LayoutParams) paramView
					.getLayoutParams();
			startRightMargin = localLayoutParams1.rightMargin;
			startBottomMargin = localLayoutParams1.bottomMargin;
			return true;
		case MotionEvent.ACTION_MOVE: // 正在拖拽预览框
			float f1 = paramMotionEvent.getRawX();
			float f2 = paramMotionEvent.getRawY();
			RelativeLayout.LayoutParams localLayoutParams2 = (LayoutParams) paramView
					.getLayoutParams();
			// Moving right lowers rightMargin, e.g. start 20, down at x=50, now x=80 gives
			// 20+50-80 = -10. There is no clamp, so the frame can be dragged off-screen.
			localLayoutParams2.rightMargin = (int) (startRightMargin + downX - f1);
			localLayoutParams2.bottomMargin = (int) (startBottomMargin + downY - f2);
			paramView.setLayoutParams(localLayoutParams2);
			return true;
		}
		return false;
	}

	/**
	 * Round red dot with a square in the middle that switches between opaque and half-transparent
	 * white every 500 ms while visible.
	 */
	private static class BlinkDot extends View {
		private Paint fillPaint;
		private Paint activePaint;
		private Paint inactivePaint;
		private boolean blinkOn;

		public BlinkDot(Context ctx) {
			super(ctx);
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
			fillPaint.setColor(0xffff0000);

			activePaint = new Paint();
			activePaint.setAntiAlias(true);
			activePaint.setColor(0xffffffff);

			inactivePaint = new Paint();
			inactivePaint.setAntiAlias(true);
			inactivePaint.setColor(0x82ffffff);
		}

		protected void onDraw(Canvas canvas) {
			// Integer division happens before the float conversion, so an odd width loses half a
			// pixel. The y centre reuses cx, which assumes the view is square.
			float cx = getWidth() / 2;
			float radius = getWidth() / 3f;
			float hw = radius / 2f;
			canvas.drawCircle(cx, cx, radius, fillPaint);
			canvas.drawRect(cx - hw, cx - hw, cx - hw + radius, cx - hw + radius, (blinkOn
					? activePaint
					: inactivePaint));
		}

		/**
		 * Each call with VISIBLE queues a new 500 ms chain. Showing the view again before the old
		 * chain ends gives two chains, and the blink speeds up.
		 */
		public void setVisibility(int v) {
			super.setVisibility(v);
			if (v == View.VISIBLE) {
				UIHandler.sendEmptyMessageDelayed(0, 500, new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						blinkOn = !blinkOn;
						postInvalidate();
						// The chain stops once the view is no longer visible. One last toggle can
						// still fire after the dot has been hidden.
						if (getVisibility() == VISIBLE) {
							UIHandler.sendEmptyMessageDelayed(0, 500, this);
						}
						return false;
					}
				});
			}
		}

	}

	public static interface OnNarratorStopListener {
		/** 录制结束时回调 */
		public void onNarratorStop();
	}

}
