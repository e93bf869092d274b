/*
 * Builds a landscape narration overlay anchored to the bottom-right corner: a bordered amplitude
 * meter with a blinking stop dot, and a draggable preview surface in a frame with its own close
 * dot. The Narrator reports peaks through onMaxAmplitude, which feeds the meter. Tapping either
 * dot runs stopNarrating, which stops the Narrator, hides both groups and then notifies the
 * OnNarratorStopListener. Both groups start hidden.
 */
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
	/**
	 * Raw screen position of the finger and the frame's margins, captured at ACTION_DOWN; every
	 * ACTION_MOVE is measured against these.
	 */
	private float downX;
	private float downY;
	private int startRightMargin;
	private int startBottomMargin;

	public SrecLocalVideoNarratorLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SrecLocalVideoNarratorLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 初始化录制器
		narrator = new Narrator();
		narrator.setMaxAmplitudeWatcher(this);

		// 初始化语音界面
		initControls(context);
		// Each group is built before its reset runs, because the hide and reset methods work on
		// the views just created.
		hideControls();

		// 初始化预览界面
		initPreview(context);
		resetPreview();

		// The layout is its own click listener but starts non-clickable, and onClick ignores
		// clicks coming from the layout itself.
		setOnClickListener(this);
		setClickable(false);
	}

	private void initControls(Context context) {
		// 语音录制器背景
		backgroundView = new View(context);
		backgroundView.setId(1);
		backgroundView.setBackgroundResource(ResHelper.getBitmapRes(context,
				"srec_local_video_narrator_back"));
		// i is the border, j the meter width and dot size, k the meter height (half of 125 dp).
		// The background is the meter plus i on every side; if dipToPx returned its input, k would
		// be 62 and the background 40 by 68 px.
		int i = DensityUtils.dipToPx(3);
		int j = DensityUtils.dipToPx(34);
		int k = DensityUtils.dipToPx(125) / 2;
		RelativeLayout.LayoutParams backgroundLp = new RelativeLayout.LayoutParams(
				i * 2 + j, i * 2 + k);
		backgroundLp.addRule(ALIGN_PARENT_RIGHT);
		backgroundLp.addRule(ALIGN_PARENT_BOTTOM);
		backgroundLp.rightMargin = DensityUtils.dipToPx(10);
		backgroundLp.bottomMargin = DensityUtils.dipToPx(66);
		addView(backgroundView, backgroundLp);

		// 音频音量显示器
		amplitudeView = new AudioAmplitudeView(context);
		amplitudeView.setId(2);
		RelativeLayout.LayoutParams amplitudeLp = new RelativeLayout.LayoutParams(j, k);
		// Aligned to the background's top-left and pushed in by i on both axes, so the meter sits
		// exactly inside the border.
		amplitudeLp.addRule(ALIGN_LEFT, backgroundView.getId());
		amplitudeLp.addRule(ALIGN_TOP, backgroundView.getId());
		amplitudeLp.topMargin = i;
		amplitudeLp.leftMargin = i;
		addView(amplitudeView, amplitudeLp);

		// 录制停止按钮
		stopButton = new BlinkDot(context);
		stopButton.setId(3);
		stopButton.setOnClickListener(this);
		RelativeLayout.LayoutParams stopLp = new RelativeLayout.LayoutParams(j, j);
		stopLp.addRule(ALIGN_LEFT, backgroundView.getId());
		stopLp.addRule(ALIGN_TOP, backgroundView.getId());
		// Negative margins of half its size centre the dot on the background's top-left corner;
		// with j of 34 px it reaches 17 px past that corner both ways.
		stopLp.leftMargin = -j / 2;
		stopLp.topMargin = -j / 2;
		addView(stopButton, stopLp);
	}

	private void hideControls() {
		backgroundView.setVisibility(View.INVISIBLE);
		amplitudeView.setVisibility(View.INVISIBLE);
		stopButton.setVisibility(View.INVISIBLE);
	}

	private void initPreview(Context context) {
		previewFrame = new View(context);
		previewFrame.setId(11);
		previewFrame.setBackgroundResource(ResHelper.getBitmapRes(context,
				"srec_local_video_narrator_back"));
		previewFrame.setOnTouchListener(this);
		int i = DensityUtils.dipToPx(3);
		RelativeLayout.LayoutParams frameLp = new RelativeLayout.LayoutParams(
				i * 2 + 320, i * 2 + 320);
		frameLp.addRule(ALIGN_PARENT_RIGHT);
		frameLp.addRule(ALIGN_PARENT_BOTTOM);
		frameLp.rightMargin = DensityUtils.dipToPx(10);
		frameLp.bottomMargin = DensityUtils.dipToPx(66);
		addView(previewFrame, frameLp);

		previewSurface = new SurfaceView(context);
		previewSurface.setId(12);
		RelativeLayout.LayoutParams surfaceLp = new RelativeLayout.LayoutParams(320, 320);
		// The surface and the close dot are anchored to the frame, not the parent, so when onTouch
		// changes the frame's margins both follow it.
		surfaceLp.addRule(ALIGN_LEFT, previewFrame.getId());
		surfaceLp.addRule(ALIGN_TOP, previewFrame.getId());
		surfaceLp.topMargin = i;
		surfaceLp.leftMargin = i;
		addView(previewSurface, surfaceLp);

		previewCloseButton = new BlinkDot(context);
		previewCloseButton.setId(13);
		previewCloseButton.setOnClickListener(this);

		previewSurface.setZOrderMediaOverlay(true);
		int j = DensityUtils.dipToPx(34);
		RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(j, j);
		closeLp.addRule(ALIGN_LEFT, previewFrame.getId());
		closeLp.addRule(ALIGN_TOP, previewFrame.getId());
		closeLp.leftMargin = -j / 2;
		closeLp.topMargin = -j / 2;
		addView(previewCloseButton, closeLp);
	}

	/**
	 * The preview is collapsed by shrinking the surface to 1 by 1 px; only the frame and close dot
	 * change visibility.
	 */
	private void resetPreview() {
		previewFrame.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewSurface.getLayoutParams();
		lp.height = 1;
		lp.width = 1;
		previewSurface.setLayoutParams(lp);
		previewCloseButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onMaxAmplitude(int amplitude) {
		amplitudeView.setAmplitude(amplitude);
	}

	@Override
	public void onClick(View v) {
		// Only the stop dot and the close dot register this listener apart from the layout, so any
		// click not from the layout ends narration.
		if (!equals(v)) { // 录音控制钮
			stopNarrating();
		}
	}

	/** 结束语音录制 */
	public void stopNarrating() {
		// A failure in narrator.stop is only logged, so the controls are still hidden and the
		// listener is still notified.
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
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: // 开始拖拽预览框
			downX = event.getRawX();
			downY = event.getRawY();
			RelativeLayout.LayoutParams downLp = (LayoutParams) v
					.getLayoutParams();
			startRightMargin = downLp.rightMargin;
			startBottomMargin = downLp.bottomMargin;
			// Consuming ACTION_DOWN is what lets the frame receive the ACTION_MOVE events that
			// follow.
			return true;
		case MotionEvent.ACTION_MOVE: // 正在拖拽预览框
			float rawX = event.getRawX();
			float rawY = event.getRawY();
			RelativeLayout.LayoutParams moveLp = (LayoutParams) v
					.getLayoutParams();
			// Example: right margin 20, finger down at raw x 500 and now at 480 gives 20 + 500 -
			// 480 = 40, so the frame moves 20 px left.
			moveLp.rightMargin = (int) (startRightMargin + downX - rawX);
			moveLp.bottomMargin = (int) (startBottomMargin + downY - rawY);
			v.setLayoutParams(moveLp);
			return true;
		}
		return false;
	}

	/**
	 * Round red button with a square mark whose paint switches between opaque and semi-transparent
	 * white while visible.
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
			// Both instances are sized j by j, so the horizontal centre also serves as the
			// vertical one. The square's side equals the radius and is centred: a 34 px view has
			// centre 17, radius about 11.3 and square from about 11.3 to 22.7.
			float cx = getWidth() / 2;
			float radius = getWidth() / 3f;
			float hw = radius / 2f;
			canvas.drawCircle(cx, cx, radius, fillPaint);
			canvas.drawRect(cx - hw, cx - hw, cx - hw + radius, cx - hw + radius, (blinkOn
					? activePaint
					: inactivePaint));
		}

		public void setVisibility(int v) {
			super.setVisibility(v);
			if (v == View.VISIBLE) {
				// Making the dot visible starts a loop on UIHandler: every 500 ms the mark flips
				// and the view redraws, and the next tick is queued only while still VISIBLE, so
				// hiding it ends the loop after one more flip.
				UIHandler.sendEmptyMessageDelayed(0, 500, new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						blinkOn = !blinkOn;
						postInvalidate();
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
