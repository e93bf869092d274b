/*
 * Plays a local video full-screen in landscape under a controller overlay whose trim bar bounds
 * playback. The view listens to the video's prepare, progress and completion events and to the
 * trim bar. Preparing sizes the trim bar to the duration and fits the picture to this view.
 * Progress updates the clock and pauses at the trim end, and trimming pauses playback and then
 * seeks to the new start. setActivity must be called before playback can end, since both end paths
 * cast that activity to BaseActivity.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.UserManager;
import cn.milalia.core.gui.FAUser;
import cn.milalia.core.gui.layouts.OnProgressChangeListener;
import cn.milalia.core.gui.layouts.SrecVideoView;
import cn.milalia.gui.activities.BaseActivity;
import cn.milalia.gui.layouts.SrecOnTrimListener;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;

public class SrecLocalVideoPlayerLand extends RelativeLayout
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, FAUser, OnProgressChangeListener,
		SrecOnTrimListener {
	public SrecVideoView videoView;
	public View controlsCover;
	public SrecLocalVideoControllerLand controller;
	/**
	 * trimming is true between onStartTrim and onStopTrim; finished becomes true at the trim end
	 * or on completion and is never cleared here.
	 */
	public boolean trimming;
	public boolean finished;

	private FakeActivity activity;

	public SrecLocalVideoPlayerLand(Context context) {
		super(context);
		initViews(context);
	}

	public SrecLocalVideoPlayerLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SrecLocalVideoPlayerLand(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}

	private void initViews(Context context) {
		setBackgroundColor(0xff000000);

		// 创建视频播放框
		videoView = new SrecVideoView(context);
		videoView.setOnPreparedListener(this);
		videoView.setOnProgressChangeListener(this);
		videoView.setOnCompletionListener(this);
		LayoutParams videoLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoLp.addRule(CENTER_IN_PARENT);
		addView(videoView, videoLp);

		// 遮罩
		controlsCover = new View(context);
		// An empty full-size view drawn above the video and below the controller, hidden at start.
		LayoutParams coverLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(controlsCover, coverLp);
		controlsCover.setVisibility(View.INVISIBLE);

		// 创建控制台
		controller = new SrecLocalVideoControllerLand(context);
		LayoutParams controllerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(controller, controllerLp);
		controller.trimBar.setOnTrimListener(this);
	}

	@Override
	public void onProgressChange(int position) {
		// Positions are milliseconds and formatDuration gets whole seconds: 65432 ms gives 65.
		controller.currentTimeText.setText(MilaLiaApi.formatDuration(position / 1000));
		// The trim end uses the same milliseconds, because onPrepared sets the bar's range from
		// getDuration.
		if (position >= controller.trimBar.getEnd()) { // 播放到裁切终点
			finished = true;
			try {
				videoView.pause();
				int i = ResHelper.getBitmapRes(getContext(), "srec_play_video_icon_base");
				controller.playButton.setBackgroundResource(i);
			} catch (Throwable t) {
				Logger.getInstance().w(t);
			}
			((BaseActivity) activity).onPlayFinished();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// 获取视频时长
		int i = mp.getDuration();

		// 最短裁切时长
		long minDuration = UserManager.getInstance().getMinTrimDuration();
		// A minimum under one second falls back to 4000 ms: 500 becomes 4000, while 3000 is kept.
		if (minDuration < 1000) {
			minDuration = 4000l;
		}

		// 重置裁切参数
		controller.trimBar.setMax(i);
		controller.trimBar.setMinLength((int) minDuration);
		// The selection starts as the whole video, from 0 to the duration.
		controller.trimBar.setRange(0, i);
		controller.durationText.setText(MilaLiaApi.formatDuration(i / 1000));

		// 等待获取视频宽
		i = mp.getVideoWidth();
		// Waits until the player reports a width, for at most a second: a file with no video, such
		// as an audio-only one, never reports one.
		for (int n = 0; i <= 0 && n < 100; n++) {
			try {
				Thread.sleep(10);
			} catch (Throwable t) {
			}
			i = mp.getVideoWidth();
		}

		// 调整视频尺寸
		int[] video = new int[] {
				mp.getVideoWidth(), mp.getVideoHeight()
		};
		int[] container = new int[] {
				getWidth(), getHeight()
		};
		// fixRect receives the video's reported size and this view's current size; its result
		// becomes the displayed video size.
		int[] size = BitmapHelper.fixRect(video, container);
		videoView.setVideoSize(size[0], size[1]);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		int i = ResHelper.getBitmapRes(getContext(), "srec_play_video_icon_base");
		controller.playButton.setBackgroundResource(i);

		finished = true;

		// 刷新播放进度
		if (controller != null && controller.trimBar != null) {
			// Passing the full length through onProgressChange moves the clock to the end of the
			// video.
			onProgressChange(controller.trimBar.getMax());
		}

		((BaseActivity) activity).onPlayFinished();
	}

	@Override
	public void onStartTrim() {
		trimming = true;
	}

	@Override
	public void onStopTrim() {
		trimming = false;
		try {
			// After trimming ends the video is moved to the selected start; a failed seek is only
			// logged.
			videoView.seekTo(controller.trimBar.getStart());
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}
	}

	@Override
	public void onTrim(int begin, int end) {
		controller.trimStartText.setText(MilaLiaApi.formatDuration(begin / 1000));
		controller.trimEndText.setText(MilaLiaApi.formatDuration(end / 1000));
		// Until playback has finished, moving a handle pauses a playing video and puts back the
		// play icon.
		if (!finished) { // 裁切时暂停播放
			try {
				if (videoView.isPlaying()) {
					int i = ResHelper.getBitmapRes(getContext(), "srec_play_video_icon_base");
					controller.playButton.setBackgroundResource(i);
					videoView.pause();
				}
			} catch (Throwable t) {
				Logger.getInstance().w(t);
			}
		}
	}

}
