/*
 * Embeds a video view that plays one of several alternative sources for a single video, with a
 * controller overlay and a comments panel stacked above it. The caller supplies parallel arrays of
 * source URIs and statuses, then calls checkStatusAndPlay, which picks a starting index and falls
 * back to lower indices when a source is not playable. Each interaction shows the controller and
 * schedules message 1 on uiHandler 3000 ms ahead; handleMessage hides the controller when it
 * arrives, unless the user is still seeking or using the controller. setActivity must precede any
 * call that opens the progress dialog or the processing prompt.
 */
package cn.milalia.gui.layouts.land;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.FAUser;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.core.gui.layouts.SrecVideoView;
import cn.milalia.gui.layouts.SrecSeekable;
import cn.milalia.gui.components.land.ControllerListener;
import cn.milalia.gui.components.land.ProgressListener;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/** 联网视频播放器 */
public class SrecOnlineVideoPlayerLand extends RelativeLayout implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		Handler.Callback, View.OnClickListener, FAUser {
	private Handler uiHandler;
	private SrecVideoView videoView;
	private ProgressListener progressListener;
	private ControllerListener playbackListener;
	private SrecOnlineVideoControllerLand controller;
	private SrecOnlineVideoCommentsLand comments;
	private boolean completed;
	private boolean startOnPrepare;
	private Dialog progressDialog;
	private FakeActivity activity;
	/**
	 * Index into videoUris and statuses of the selected source; changed only through selectIndex
	 * so the controller's selection stays in step.
	 */
	private int currentIndex;
	private Uri[] videoUris;
	/**
	 * Per-source status codes; 1 is the only value treated as playable.
	 */
	private int[] statuses;
	private String videoId;

	public SrecOnlineVideoPlayerLand(Context context) {
		super(context);
		init(context);
	}

	public SrecOnlineVideoPlayerLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SrecOnlineVideoPlayerLand(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setActivity(FakeActivity activity) {
		this.activity = activity;
		progressListener.setActivity(activity);
	}

	/** 初始化界面 */
	private void init(Context context) {
		uiHandler = new Handler(this);

		// 视频播放视图
		setBackgroundColor(Color.BLACK);
		setOnClickListener(this);

		videoView = new SrecVideoView(context);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(videoView, lp);
		videoView.setOnClickListener(this);

		// 播放控制台
		controller = new SrecOnlineVideoControllerLand(context);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(controller, lp);

		progressListener = new ProgressListener(controller) {
			public void onProgressChanged(SrecSeekable seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					try {
						videoView.seekTo(progress);
					} catch (Throwable e) {
						Logger.getInstance().w(e);
					}
				}
			}
		};
		videoView.setOnProgressChangeListener(progressListener);

		playbackListener = new ControllerListener(controller) {
			@Override
			public void onInteraction() {
				// Restarting the delayed hide on each interaction keeps only one pending hide
				// message, so the controller stays up 3000 ms past the last touch.
				uiHandler.removeMessages(1);
				uiHandler.sendEmptyMessageDelayed(1, 3000);
			}

			@Override
			public void onShowComments() {
				comments.setVisibility(View.VISIBLE);
				comments.loadComments(videoId);
				controller.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onSourceSelected(int newIdx) {
				// Reselecting the current source is ignored, so the stream is not reloaded.
				if (newIdx == currentIndex) {
					return;
				}

				selectIndex(newIdx);
				try {
					videoView.setVideoUri(videoUris[newIdx]);
					// start is only called when isPlaying reports true after the new URI is set; a
					// paused player stays paused on the new source.
					if (videoView.isPlaying()) {
						videoView.start();
					}
				} catch (Throwable e) {
					Logger.getInstance().w(e);
				}
			}
		};
		controller.setOnClickListener(this);
		controller.playButton.setOnClickListener(this);

		// 评论框
		comments = new SrecOnlineVideoCommentsLand(context);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(comments, lp);
		comments.setVisibility(View.GONE);
	}

	/** 处理点击 */
	public void onClick(View v) {
		// A tap on the video or on this layout shows the controller, and a tap on the play button
		// toggles playback; each of these restarts the hide timer. A tap on the controller's own
		// background hides it at once.
		if (v.equals(videoView)) {
			controller.setVisibility(View.VISIBLE);
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, 3000);
		} else if (v.equals(controller.playButton)) {
			if (isPlaying()) {
				pause();
			} else {
				play();
			}
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, 3000);
		} else if (v.equals(controller)) {
			controller.setVisibility(View.INVISIBLE);
		} else if (v.equals(this)) {
			if (controller.getVisibility() != View.VISIBLE) {
				controller.setVisibility(View.VISIBLE);
				uiHandler.removeMessages(1);
				uiHandler.sendEmptyMessageDelayed(1, 3000);
			}
		}
	}

	/** 加载视频 */
	public void loadVideo(String videoId) {
		this.videoId = videoId;
		playbackListener.setVideoId(videoId);

		controller.setVisibility(View.VISIBLE);
		// The controller is shown for 3000 ms when a video is loaded.
		uiHandler.removeMessages(1);
		uiHandler.sendEmptyMessageDelayed(1, 3000);
	}

	/** 应用配置 */
	public void applyConfig(HashMap<String, Object> config) {
		int resId = ResHelper.getBitmapRes(getContext(),
				"srec_pause_video_icon_base");
		controller.playButton.setBackgroundResource(resId);
		progressListener.applyConfig(config);
		playbackListener.applyConfig(config);
	}

	/**
	 * Every message is treated as the hide request, whatever its what value. While the seek bar is
	 * being dragged or the controller is in use, the hide is pushed back another 3000 ms instead.
	 */
	public boolean handleMessage(Message msg) {
		if (progressListener.isTracking() || playbackListener.isInteracting()) {
			uiHandler.sendEmptyMessageDelayed(1, 3000);
		} else {
			controller.setVisibility(View.INVISIBLE);
		}
		return false;
	}

	/** 播放器准备完毕 */
	public void onPrepared(MediaPlayer mp) {
		// The dialog opened by showProgress is closed here once the stream is ready.
		hideProgress();
		progressListener.setPlayer(mp);
		int width = mp.getVideoWidth();
		// 等待视频尺寸可用
		// (for at most a second: a stream with no video never reports a width)
		for (int i = 0; width <= 0 && i < 100; i++) {
			try {
				Thread.sleep(10);
				width = mp.getVideoWidth();
			} catch(Exception e) {}
		}
		// Video width and height are fitted into this view's current size through
		// BitmapHelper.fixRect, and the result is applied to the video view.
		int[] size = BitmapHelper.fixRect(
				new int[] { mp.getVideoWidth(), mp.getVideoHeight() },
				new int[] { getWidth(), getHeight() });
		videoView.setVideoSize(size[0], size[1]);
		// Playback starts by itself only after enableAutoPlay; otherwise the caller resumes with
		// play.
		if (startOnPrepare) {
			videoView.startAfterPrepared();
		}
	}

	/** 播放器结束播放 */
	public void onCompletion(MediaPlayer mp) {
		int resId = ResHelper.getBitmapRes(getContext(),
				"srec_play_video_icon_base");
		controller.playButton.setBackgroundResource(resId);
		// Makes the next play call seek back to the start before resuming.
		completed = true;
		if (progressListener != null) {
			progressListener.onVideoCompleted();
		}
		controller.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(1);
		uiHandler.sendEmptyMessageDelayed(1, 3000);
	}

	/** 设置视频的URI列表 */
	public void setVideoUris(Uri[] uris) {
		videoUris = uris;
	}

	/** 设置视频的状态列表 */
	public void setStatuses(int[] statuses) {
		this.statuses = statuses;
	}

	/** 检查状态并播放 */
	public void checkStatusAndPlay() {
		// Counts the sources whose status is 1 and marks every other index unavailable in the
		// controller. For statuses {1, 0, 1, 1} three remain, so a source is chosen by network
		// type; with one or none left, the user is asked whether to continue.
		int availables = statuses.length;
		for (int i = 0; i < statuses.length; i++) {
			if (statuses[i] != 1) {
				playbackListener.markUnavailable(i);
				--availables;
			}
		}

		if (availables <= 1) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						dialog.dismiss();
						showProgress();
						try {
							// Index 3 is passed to playVideoAt as given; playVideoAt then searches
							// downward from it for a playable source.
							playVideoAt(3);
						} catch (Throwable e) {
							hideProgress();
							Logger.getInstance().w(e);
						}
					} else {
						// Declining closes the hosting activity, so setActivity must have been
						// called.
						activity.finish();
					}
				}
			};
			new AlertDialog.Builder(getContext())
					.setMessage(
							ResHelper.getStringRes(getContext(),
									"srec_video_processing"))
					.setPositiveButton(
							ResHelper.getStringRes(getContext(), "srec_yes"),
							listener)
					.setNegativeButton(
							ResHelper.getStringRes(getContext(), "srec_cancel"),
							listener).setCancelable(false).show();
		} else {
			showProgress();
			try {
				DeviceHelper dh = DeviceHelper.getInstance(getContext());
				String nType = dh.getNetworkType();
				// Ethernet or wifi starts at index 2, and any other network type starts at index
				// 0.
				if ("ethernet".equals(nType) || "wifi".equals(nType)) {
					playVideoAt(2);
				} else {
					playVideoAt(0);
				}
			} catch (Throwable e) {
				hideProgress();
				Logger.getInstance().w(e);
			}
		}
	}

	/** 显示加载进度条 */
	private void showProgress() {
		// An already visible dialog is kept, so repeated calls do not stack dialogs.
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}

		// Needs the activity from setActivity to build the dialog.
		progressDialog = DensityUtils.createProgressDialog(activity.getContext());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	/** 隐藏加载进度条 */
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/** 播放视频 */
	private void playVideoAt(int index) {
		// When the requested source is not playable, lower indices are tried in turn until one has
		// status 1. For statuses {1, 0, 0} and index 2, index 1 fails and index 0 is selected. If
		// none is found, the selection returns to the requested index and status keeps its failing
		// value.
		selectIndex(index);
		int status = statuses[currentIndex];
		if (status != 1) {
			// 向前查找可用的视频
			int idx = currentIndex;
			while (status != 1) {
				if (--idx < 0) {
					idx = currentIndex;
					break;
				}
				status = statuses[idx];
			}
			selectIndex(idx);
		}

		if (status != 1) {
			// Status codes outside 0 to 5 are reported with the text for 0, so a status of 7 shows
			// srec_video_status_0.
			status = (status > 5 || status < 0) ? 0 : status;
			int strId = ResHelper.getStringRes(getContext(), "srec_video_status_"
					+ status);
			Toast.makeText(getContext(), strId, Toast.LENGTH_SHORT).show();
			hideProgress();
		} else {
			try {
				videoView.setVideoUri(videoUris[currentIndex]);
				videoView.start();
			} catch (Throwable e) {
				Logger.getInstance().w(e);
			}

			int resId = ResHelper.getBitmapRes(getContext(),
					"srec_pause_video_icon_base");
			controller.playButton.setBackgroundResource(resId);
		}
	}

	/** 选中索引 */
	private void selectIndex(int index) {
		// The listener receives the previous index before currentIndex is overwritten, so it can
		// clear the old selection.
		playbackListener.updateSelection(currentIndex, index);
		currentIndex = index;
	}

	/** 暂停播放 */
	public void pause() {
		try {
			if (videoView.isPlaying()) {
				videoView.pause();
			}
		} catch (Throwable e) {
			Logger.getInstance().w(e);
		}

		int resId = ResHelper.getBitmapRes(getContext(),
				"srec_play_video_icon_base");
		controller.playButton.setBackgroundResource(resId);
	}

	/** 恢复播放 */
	public void play() {
		// After completion the player is rewound to 0 first. The flag is cleared only if the seek
		// succeeds, so a failed seek is retried on the next call.
		if (completed) {
			try {
				videoView.seekTo(0);
				completed = false;
			} catch (Throwable e) {
				Logger.getInstance().w(e);
			}
		}

		int resId = ResHelper.getBitmapRes(getContext(),
				"srec_pause_video_icon_base");
		controller.playButton.setBackgroundResource(resId);
		try {
			if (!videoView.isPlaying()) {
				videoView.resume();
			}
		} catch (Throwable e) {
			Logger.getInstance().w(e);
		}
	}

	/** 正在播放，true；否则false */
	public boolean isPlaying() {
		try {
			return videoView.isPlaying();
		} catch (Throwable e) {
			Logger.getInstance().w(e);
			return false;
		}
	}

	/** 启用准备完毕后自动播放 */
	public void enableAutoPlay() {
		startOnPrepare = true;
	}

	/** 禁用准备完毕后自动播放，并显示控制台 */
	public void disableAutoPlay() {
		// With auto play off, the controller is shown for 3000 ms so the user can press play.
		startOnPrepare = false;
		controller.setVisibility(View.VISIBLE);
		uiHandler.removeMessages(1);
		uiHandler.sendEmptyMessageDelayed(1, 3000);
	}

}
