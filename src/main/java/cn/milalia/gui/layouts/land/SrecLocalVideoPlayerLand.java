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

/**
 * Landscape local-video player. It fits the video to the container, stops playback at the trim
 * bar's end, and pauses playback while the trim handles move.
 */
public class SrecLocalVideoPlayerLand extends RelativeLayout
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, FAUser, OnProgressChangeListener,
		SrecOnTrimListener {
	public SrecVideoView videoView;
	public View controlsCover;
	public SrecLocalVideoControllerLand controller;
	public boolean trimming;
	public boolean finished;

	private FakeActivity activity;

	public SrecLocalVideoPlayerLand(Context paramContext) {
		super(paramContext);
		initViews(paramContext);
	}

	public SrecLocalVideoPlayerLand(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		initViews(paramContext);
	}

	public SrecLocalVideoPlayerLand(Context paramContext, AttributeSet paramAttributeSet,
			int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
		initViews(paramContext);
	}

	/**
	 * onProgressChange and onCompletion cast this to BaseActivity, so it must be set to one before
	 * playback reaches its end.
	 */
	public void setActivity(FakeActivity paramFakeActivity) {
		activity = paramFakeActivity;
	}

	private void initViews(Context paramContext) {
		setBackgroundColor(0xff000000);

		// 创建视频播放框
		videoView = new SrecVideoView(paramContext);
		videoView.setOnPreparedListener(this);
		videoView.setOnProgressChangeListener(this);
		videoView.setOnCompletionListener(this);
		LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-1, -1);
		localLayoutParams1.addRule(CENTER_IN_PARENT);
		addView(videoView, localLayoutParams1);

		// 遮罩
		controlsCover = new View(paramContext);
		LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(-1, -1);
		addView(controlsCover, localLayoutParams2);
		controlsCover.setVisibility(View.INVISIBLE);

		// 创建控制台
		controller = new SrecLocalVideoControllerLand(paramContext);
		LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams(-1, -1);
		addView(controller, localLayoutParams3);
		controller.trimBar.setOnTrimListener(this);
	}

	@Override
	public void onProgressChange(int paramInt) {
		// Positions come in milliseconds and are shown in whole seconds, e.g. 65400 becomes 65.
		controller.currentTimeText.setText(MilaLiaApi.formatDuration(paramInt / 1000));
		// Once the trim end is reached, every later progress tick pauses again and calls
		// onPlayFinished again.
		if (paramInt >= controller.trimBar.getEnd()) { // 播放到裁切终点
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
	public void onPrepared(MediaPlayer paramMediaPlayer) {
		// 获取视频时长
		int i = paramMediaPlayer.getDuration();

		// 最短裁切时长
		long l = UserManager.getInstance().getMinTrimDuration();
		// A minimum below one second from UserManager is treated as unset and becomes 4000 ms.
		if (l < 1000) {
			l = 4000l;
		}

		// 重置裁切参数
		controller.trimBar.setMax(i);
		controller.trimBar.setMinLength((int) l);
		// Each prepare resets the selection to the whole video, from 0 to its duration.
		controller.trimBar.setRange(0, i);
		controller.durationText.setText(MilaLiaApi.formatDuration(i / 1000));

		// 等待获取视频宽
		i = paramMediaPlayer.getVideoWidth();
		// Waits until the player reports a width, for at most a second: a file with no video, such
		// as an audio-only one, never reports one.
		for (int n = 0; i <= 0 && n < 100; n++) {
			try {
				Thread.sleep(10);
			} catch (Throwable t) {
			}
			i = paramMediaPlayer.getVideoWidth();
		}

		// 调整视频尺寸
		int[] video = new int[] {
				paramMediaPlayer.getVideoWidth(), paramMediaPlayer.getVideoHeight()
		};
		int[] container = new int[] {
				getWidth(), getHeight()
		};
		// Fits the video size into this view's current size, so it relies on the view already
		// having been laid out.
		int[] size = BitmapHelper.fixRect(video, container);
		videoView.setVideoSize(size[0], size[1]);
	}

	@Override
	public void onCompletion(MediaPlayer paramMediaPlayer) {
		int i = ResHelper.getBitmapRes(getContext(), "srec_play_video_icon_base");
		controller.playButton.setBackgroundResource(i);

		finished = true;

		// 刷新播放进度
		if (controller != null && controller.trimBar != null) {
			// Pushes the progress to the very end so the time label shows the full length. If the
			// trim end is there or earlier, this also runs the finish path in onProgressChange.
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
			// Once the handles are released, playback jumps back to the start of the trim.
			videoView.seekTo(controller.trimBar.getStart());
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}
	}

	@Override
	public void onTrim(int paramInt1, int paramInt2) {
		controller.trimStartText.setText(MilaLiaApi.formatDuration(paramInt1 / 1000));
		controller.trimEndText.setText(MilaLiaApi.formatDuration(paramInt2 / 1000));
		// Once playback has finished, trimming leaves the play button alone.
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
