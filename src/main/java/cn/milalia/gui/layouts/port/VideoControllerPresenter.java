/*
 * Wraps a SrecVideoPlayerControllerPort view and acts as its click, seek-bar and message handler.
 * User actions become empty or one-argument messages, sent through UIHandler to callbacks the host
 * registers, each paired with its own what-code. A private Handler posts message 1 to hide the top
 * bar, bottom bar and quality menu three seconds after the last interaction; the constructor,
 * unlocked clicks and seek starts re-arm it. The shared fields qualityIndex, fullscreen and locked
 * decide which menu row is highlighted, which fullscreen code is sent and whether any click other
 * than back is ignored. Actions whose callback is still null send nothing.
 */
package cn.milalia.gui.layouts.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

/** 视频播放界面的控制页界面的逻辑处理层 */
public class VideoControllerPresenter implements Handler.Callback, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Bound to this object's handleMessage; only message 1, the delayed auto-hide, is ever posted
	 * to it.
	 */
	private Handler handler;
	/**
	 * Child position in qualityMenu that is highlighted: 0 fluent, 1 SD, 2 HD, 3 original in the
	 * click branches. It starts at 0.
	 */
	private int qualityIndex;
	/**
	 * Set only by setLocked and never cleared in this class, so locking lasts for the presenter's
	 * lifetime.
	 */
	private boolean locked;
	private SrecVideoPlayerControllerPort controller;

	private int actionWhat;
	private Handler.Callback actionCallback;

	/**
	 * Mirrors the fullscreen icon. The fullscreen button toggles it, back clears it, and
	 * setFullscreen sets it without notifying anyone.
	 */
	private boolean fullscreen;
	private int fullscreenOnWhat;
	private int fullscreenOffWhat;
	private Handler.Callback fullscreenCallback;

	private int seekWhat;
	private Handler.Callback seekCallback;

	private int backWhat;
	private Handler.Callback backCallback;

	private int qualityWhat;
	private Handler.Callback qualityCallback;

	public VideoControllerPresenter(Context context) {
		handler = new Handler(this);

		controller = new SrecVideoPlayerControllerPort(context);
		controller.setOnClickListener(this);
		controller.backButton.setOnClickListener(this);
		controller.qualityButton.setOnClickListener(this);
		controller.fluentItem.setOnClickListener(this);
		controller.sdItem.setOnClickListener(this);
		controller.hdItem.setOnClickListener(this);
		controller.originalItem.setOnClickListener(this);
		// qualityIndex is still its default 0 here, so the first menu row starts highlighted.
		controller.qualityMenu.getChildAt(qualityIndex)
				.setBackgroundResource(ResHelper.getBitmapRes(context, "srec_sb_item_back_pre"));
		controller.playButton.setOnClickListener(this);
		controller.seekBar.setOnSeekBarChangeListener(this);
		controller.fullscreenButton.setOnClickListener(this);
		controller.loadingView.setVisibility(View.INVISIBLE);

		// Removing before posting keeps at most one pending hide, so the three-second delay counts
		// from the latest interaction.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 3000);
	}

	/** 设置清晰度显示 */
	public void setQualityVisible(boolean visible) {
		// Zero width makes the hidden button take no room, since INVISIBLE alone would still
		// reserve its slot.
		controller.qualityButton.getLayoutParams().width = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
		controller.qualityButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		controller.qualityDivider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
		Bitmap b = fullscreen ? SrecVideoPlayerControllerPort.exitFullscreenBitmap : SrecVideoPlayerControllerPort.fullscreenBitmap;
		controller.fullscreenButton.setImageBitmap(b);
	}

	/** 显示播放按钮 */
	public void showPlayIcon() {
		controller.playIcon.setImageBitmap(SrecVideoPlayerControllerPort.playBitmap);
	}

	/** 显示暂停按钮 */
	public void showPauseIcon() {
		controller.playIcon.setImageBitmap(SrecVideoPlayerControllerPort.pauseBitmap);
	}

	public void showLoading() {
		controller.loadingView.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		controller.loadingView.setVisibility(View.INVISIBLE);
	}

	public void setTitle(String title) {
		controller.titleText.setText(title);
	}

	/**
	 * Only max sets a bound on the seek bar; min is just shown as the current position.
	 */
	public void setPlaybackRange(int min, int max) {
		controller.seekBar.setMax(max);
		setCurrentPosition(min);
		controller.durationText.setText(formatTime(max));
	}

	public void setCurrentPosition(int pos) {
		controller.currentTimeText.setText(formatTime(pos));
		controller.seekBar.setProgress(pos);
	}

	/**
	 * Example: 125000 ms gives sec 125, min 2, sec 5, so "2:05". Leftover milliseconds are dropped
	 * and minutes are not folded into hours, so 3723000 gives "62:03".
	 */
	private String formatTime(int millis) {
		int sec = millis / 1000;
		int min = sec / 60;
		sec = sec % 60;
		String time;
		if (sec < 10) {
			time = min + ":0" + sec;
		} else {
			time = min + ":" + sec;
		}
		return time;
	}

	/**
	 * Each of these setters replaces the previous pair, and a null callback turns that action off.
	 */
	public void setBackAction(int what, Handler.Callback callback) {
		backWhat = what;
		backCallback = callback;
	}

	public void setQualityAction(int what, Handler.Callback callback) {
		qualityWhat = what;
		qualityCallback = callback;
	}

	public void setActionListener(int what, Handler.Callback callback) {
		actionWhat = what;
		actionCallback = callback;
	}

	public void setFullscreenAction(int onWhat, int offWhat, Handler.Callback callback) {
		fullscreenOnWhat = onWhat;
		fullscreenOffWhat = offWhat;
		fullscreenCallback = callback;
	}

	public void setSeekAction(int what, Handler.Callback callback) {
		seekWhat = what;
		seekCallback = callback;
	}

	@Override
	public void onClick(View v) {
		// While locked, back always sends backWhat, even in fullscreen, and the early return skips
		// re-arming the hide timer.
		if (locked) {
			// 锁定状态下只响应返回
			if (v.equals(controller.backButton)) {
				if (null != backCallback) {
					UIHandler.sendEmptyMessage(backWhat, backCallback);
				}
				controller.qualityMenu.setVisibility(View.INVISIBLE);
			}
			return;
		}

		// A tap on the controller background toggles both bars together, using the top bar's
		// visibility as the state.
		if (v.equals(controller)) {
			if (controller.topBar.getVisibility() != View.VISIBLE) {
				controller.topBar.setVisibility(View.VISIBLE);
				controller.bottomBar.setVisibility(View.VISIBLE);
			} else {
				controller.topBar.setVisibility(View.INVISIBLE);
				controller.bottomBar.setVisibility(View.INVISIBLE);
			}
			controller.qualityMenu.setVisibility(View.INVISIBLE);
		} else if (v.equals(controller.backButton)) {
			// 返回
			if (fullscreen) {
				// 全屏状态下回到窗口状态
				fullscreen = false;
				controller.fullscreenButton
						.setImageResource(ResHelper.getBitmapRes(controller.getContext(), "srec_vp_bar_fullscr"));

				// fullscreen was just cleared, so this always sends fullscreenOffWhat.
				if (null != fullscreenCallback) {
					UIHandler.sendEmptyMessage(
							fullscreen ? fullscreenOnWhat : fullscreenOffWhat,
							fullscreenCallback);
				}
				controller.qualityMenu.setVisibility(View.INVISIBLE);
			} else {
				if (null != backCallback) {
					UIHandler.sendEmptyMessage(backWhat, backCallback);
				}
				controller.qualityMenu.setVisibility(View.INVISIBLE);
			}
		} else if (v.equals(controller.qualityButton)) {
			if (controller.qualityMenu.getVisibility() == View.VISIBLE) {
				controller.qualityMenu.setVisibility(View.INVISIBLE);
			} else {
				controller.qualityMenu.setVisibility(View.VISIBLE);
			}
		} else if (v.equals(controller.fluentItem)) {
			// 流畅
			if (qualityIndex != 0) {
				// The old row must lose its highlight before qualityIndex changes, because the
				// same field names the row to highlight next.
				controller.qualityMenu.getChildAt(qualityIndex)
						.setBackgroundResource(
								ResHelper.getBitmapRes(controller.getContext(),
										"srec_crop_sb_item_back_nor"));
				qualityIndex = 0;
				controller.qualityMenu.getChildAt(qualityIndex)
						.setBackgroundResource(
								ResHelper.getBitmapRes(controller.getContext(),
										"srec_sb_item_back_pre"));
				controller.qualityButton.setText(ResHelper.getStringRes(controller.getContext(), "srec_fluent"));

				if (null != qualityCallback) {
					UIHandler.sendEmptyMessage(qualityWhat, qualityCallback);
				}
			}
			controller.qualityMenu.setVisibility(View.INVISIBLE);
		} else if (v.equals(controller.sdItem)) {
			// 标清
			if (qualityIndex != 1) {
				controller.qualityMenu.getChildAt(qualityIndex)
						.setBackgroundResource(
								ResHelper.getBitmapRes(controller.getContext(),
										"srec_crop_sb_item_back_nor"));
				qualityIndex = 1;
				controller.qualityMenu.getChildAt(qualityIndex)
						.setBackgroundResource(
								ResHelper.getBitmapRes(controller.getContext(),
										"srec_sb_item_back_pre"));
				controller.qualityButton.setText(ResHelper.getStringRes(controller.getContext(), "srec_sd"));

				if (null != qualityCallback) {
					UIHandler.sendEmptyMessage(qualityWhat, qualityCallback);
				}
			}
			controller.qualityMenu.setVisibility(View.INVISIBLE);
		} else if (v.equals(controller.hdItem)) {
			// 高清
			if (qualityIndex != 2) {
				controller.qualityMenu.getChildAt(qualityIndex)
						.setBackgroundResource(
								ResHelper.getBitmapRes(controller.getContext(),
										"srec_crop_sb_item_back_nor"));
				qualityIndex = 2;
				controller.qualityMenu.getChildAt(qualityIndex)
						.setBackgroundResource(
								ResHelper.getBitmapRes(controller.getContext(),
										"srec_sb_item_back_pre"));
				controller.qualityButton.setText(ResHelper.getStringRes(controller.getContext(), "srec_hd"));

				if (null != qualityCallback) {
					UIHandler.sendEmptyMessage(qualityWhat, qualityCallback);
				}
			}
			controller.qualityMenu.setVisibility(View.INVISIBLE);
		} else if (v.equals(controller.originalItem)) {
			// 原画
			if (qualityIndex != 3) {
				controller.qualityMenu.getChildAt(qualityIndex)
						.setBackgroundResource(
								ResHelper.getBitmapRes(controller.getContext(),
										"srec_crop_sb_item_back_nor"));
				qualityIndex = 3;
				controller.qualityMenu.getChildAt(qualityIndex)
						.setBackgroundResource(
								ResHelper.getBitmapRes(controller.getContext(),
										"srec_sb_item_back_pre"));
				controller.qualityButton.setText(ResHelper.getStringRes(controller.getContext(), "srec_original_quality"));

				if (null != qualityCallback) {
					UIHandler.sendEmptyMessage(qualityWhat, qualityCallback);
				}
			}
			controller.qualityMenu.setVisibility(View.INVISIBLE);
		} else if (v.equals(controller.playButton)) {
			// 播放/暂停
			if (null != actionCallback) {
				// The play icon is not changed here; the host must call showPlayIcon or
				// showPauseIcon after it handles the action.
				UIHandler.sendEmptyMessage(actionWhat, actionCallback);
			}
			controller.qualityMenu.setVisibility(View.INVISIBLE);
		} else if (v.equals(controller.fullscreenButton)) {
			// 全屏切换
			fullscreen = !fullscreen;
			Bitmap b = fullscreen ? SrecVideoPlayerControllerPort.exitFullscreenBitmap : SrecVideoPlayerControllerPort.fullscreenBitmap;
			controller.fullscreenButton.setImageBitmap(b);
			if (null != fullscreenCallback) {
				UIHandler.sendEmptyMessage(fullscreen ? fullscreenOnWhat
						: fullscreenOffWhat, fullscreenCallback);
			}
			controller.qualityMenu.setVisibility(View.INVISIBLE);
		}

		// Every unlocked click reaches this point, even one from a view no branch matches, so it
		// restarts the hide countdown.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 3000);
	}

	/**
	 * Returning false lets the Handler's own handleMessage run after this callback.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			// 延时自动隐藏控制栏
			controller.topBar.setVisibility(View.INVISIBLE);
			controller.bottomBar.setVisibility(View.INVISIBLE);
			controller.qualityMenu.setVisibility(View.INVISIBLE);
		} break;
		}
		return false;
	}

	/**
	 * Touching the seek bar restarts the hide countdown and closes the quality menu.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 3000);
		controller.qualityMenu.setVisibility(View.INVISIBLE);
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Fires for user drags and for setProgress in setCurrentPosition alike, so the time label
		// always follows the bar.
		controller.currentTimeText.setText(formatTime(progress));
	}

	/**
	 * The seek callback is sent only when the drag ends, with arg1 holding the progress in the
	 * same milliseconds that formatTime reads. This path does not re-arm the hide timer.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (null != seekCallback) {
			Message msg = new Message();
			msg.what = seekWhat;
			msg.arg1 = seekBar.getProgress();
			UIHandler.sendMessage(msg, seekCallback);
		}
	}

	/**
	 * Programmatic selection: it sends no quality callback and leaves the menu open. index must
	 * name an existing child of qualityMenu, and any value other than 0 to 2 gets the
	 * original-quality label.
	 */
	public void selectQuality(int index) {
		controller.qualityMenu.getChildAt(qualityIndex)
				.setBackgroundResource(
						ResHelper.getBitmapRes(controller.getContext(),
								"srec_crop_sb_item_back_nor"));
		qualityIndex = index;
		controller.qualityMenu.getChildAt(qualityIndex)
				.setBackgroundResource(
						ResHelper.getBitmapRes(controller.getContext(),
								"srec_sb_item_back_pre"));
		if (qualityIndex == 0) {
			controller.qualityButton.setText(ResHelper.getStringRes(controller.getContext(), "srec_fluent"));
		} else if (qualityIndex == 1) {
			controller.qualityButton.setText(ResHelper.getStringRes(controller.getContext(), "srec_sd"));
		} else if (qualityIndex == 2) {
			controller.qualityButton.setText(ResHelper.getStringRes(controller.getContext(), "srec_hd"));
		} else {
			controller.qualityButton.setText(ResHelper.getStringRes(controller.getContext(), "srec_original_quality"));
		}
	}

	/**
	 * GONE removes the row from the layout, but qualityIndex still counts rows by child position,
	 * hidden ones included.
	 */
	public void hideQualityOption(int index) {
		controller.qualityMenu.getChildAt(index).setVisibility(View.GONE);
	}

	public int getQualityIndex() {
		return qualityIndex;
	}

	public void showMessage(int resId) {
		controller.messageText.setText(resId);
		controller.messageText.setVisibility(View.VISIBLE);
	}

	public void setLocked() {
		locked = true;
	}

	/**
	 * Simulates a back-button click: in fullscreen it leaves fullscreen and sends
	 * fullscreenOffWhat, otherwise it sends the back action. While locked it only sends back.
	 */
	public void clickFullscreen() {
		controller.backButton.performClick();
	}

	/**
	 * The controller view is added to the parent here; the constructor does not attach it
	 * anywhere.
	 */
	public void attachTo(ViewGroup parent, ViewGroup.LayoutParams lp) {
		parent.addView(controller, lp);
	}

	/**
	 * Runs the same background-tap branch, toggling the bars and restarting the hide countdown
	 * when not locked.
	 */
	public void clickController() {
		controller.performClick();
	}

	public ViewGroup.LayoutParams getLayoutParams() {
		return controller.getLayoutParams();
	}

	public void setLayoutParams(ViewGroup.LayoutParams lp) {
		controller.setLayoutParams(lp);
	}

}
