package cn.milalia.gui.layouts.port;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.layouts.OnProgressChangeListener;
import cn.milalia.core.gui.layouts.SrecVideoView;
import cn.milalia.gui.components.SrecVideoController;
import cn.milalia.gui.components.port.OnCloseListener;
import cn.milalia.gui.components.port.OnFullScreenListener;

import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ResHelper;

/**
 * The portrait details page's player: SrecVideoView under SrecVideoController. Of its four sources
 * (fluent, SD, HD, original) it plays the best one the network allows, as the landscape player
 * does: on wifi or ethernet from HD down, on other networks fluent, else the nearest playable one;
 * the quality menu lists the playable ones and switches at the same position. Close, full screen
 * and errors go to the listeners; Back is the controller's back button, which leaves full screen
 * first.
 */
public class SimpleVideoViewPort extends RelativeLayout implements Handler.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, OnProgressChangeListener {
	/**
	 * These codes are handed to the controller, with this class as callback, and come back through
	 * handleMessage, so each must stay distinct.
	 */
	private static final int MSG_CLOSE = 1;
	private static final int MSG_QUALITY = 2;
	private static final int MSG_PLAY = 3;
	private static final int MSG_FULL_SCREEN = 4;
	private static final int MSG_TO_VIEW = 5;
	private static final int MSG_SEEK = 6;
	private final SrecVideoView videoView;
	private final SrecVideoController controller;
	/**
	 * Index 0 to 3 is fluent, SD, HD, original. The same index is the controller's quality item
	 * for selectFluency, hideFluencyItem and getFluencyIndex.
	 */
	private final Uri[] uris = new Uri[4];
	/**
	 * Only the first three sources have a status. start reads the one at the preferred index,
	 * which is always 0 or 2.
	 */
	private final int[] statuses = new int[3];
	/** The box setVideoSize fits the video into, once the player knows the video's size. */
	private int[] videoBox;
	private boolean prepared;
	private boolean completed;
	private OnCloseListener closeListener;
	private OnFullScreenListener fullScreenListener;

	public SimpleVideoViewPort(Context context) {
		super(context);
		setBackgroundColor(0xff000000);
		videoView = new SrecVideoView(context);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnProgressChangeListener(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(videoView, lp);
		controller = new SrecVideoController(context);
		controller.setCloseCallback(MSG_CLOSE, this);
		controller.setFluencyCallback(MSG_QUALITY, this);
		controller.setPlayCallback(MSG_PLAY, this);
		controller.setFullScreenCallback(MSG_FULL_SCREEN, MSG_TO_VIEW, this);
		controller.setProgressCallback(MSG_SEEK, this);
		addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnCloseListener(OnCloseListener closeListener) {
		this.closeListener = closeListener;
	}

	public void setOnFullScreenListener(OnFullScreenListener fullScreenListener) {
		this.fullScreenListener = fullScreenListener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener errorListener) {
		videoView.setOnErrorListener(errorListener);
	}

	public void setTitle(String title) {
		controller.setTitle(title);
	}

	/** The sources by quality: fluent, SD, HD (null where not playable) and the original. */
	public void setVideoUris(Uri fluent, Uri sd, Uri hd, Uri original) {
		uris[0] = fluent;
		uris[1] = sd;
		uris[2] = hd;
		uris[3] = original;
	}

	/** The server's statuses of the fluent, SD and HD sources (1: playable). */
	public void setVideoStatuses(int fluent, int sd, int hd) {
		statuses[0] = fluent;
		statuses[1] = sd;
		statuses[2] = hd;
	}

	/** Plays the best source the network allows; with none, shows why the best one is missing. */
	public void start() {
		String network = DeviceHelper.getInstance(getContext()).getNetworkType();
		// The preferred index is HD (2) on wifi or ethernet and fluent (0) otherwise.
		int first = "wifi".equals(network) || "ethernet".equals(network) ? 2 : 0;
		int index = -1;
		// The search goes downward from the preferred index first, then upward past it. On wifi
		// with only SD and original set, it picks SD (1). On another network with only HD set, it
		// picks HD (2).
		for (int i = first; i >= 0 && index < 0; i--) {
			index = uris[i] != null ? i : -1;
		}
		for (int i = first + 1; i < uris.length && index < 0; i++) {
			index = uris[i] != null ? i : -1;
		}
		for (int i = 0; i < uris.length; i++) {
			if (uris[i] == null) {
				controller.hideFluencyItem(i);
			}
		}
		if (index < 0) {
			// A status outside 0 to 5 falls back to 0. For example, a status of 7 shows the string
			// srec_video_status_0.
			int status = statuses[first] > 5 || statuses[first] < 0 ? 0 : statuses[first];
			controller.setMessage(ResHelper.getStringRes(getContext(), "srec_video_status_" + status));
			return;
		}
		controller.selectFluency(index);
		controller.showLoading();
		videoView.setVideoUri(uris[index]);
		try {
			videoView.start();
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}
	}

	/** The source chosen now. */
	public Uri getVideoUri() {
		// This follows the controller's selection, so after a quality pick it returns the new
		// source.
		return uris[controller.getFluencyIndex()];
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	public void pause() {
		videoView.pause();
		controller.showPlayIcon();
	}

	public void release() {
		videoView.release();
	}

	/** Back: leaves full screen, else closes. */
	public void handleBack() {
		controller.performClose();
	}

	/** Fits the video into the box, keeping its shape (once the player knows the video's size). */
	public void setVideoSize(int width, int height) {
		// The box is kept so that onPrepared can apply it when this call comes before the player
		// is ready.
		videoBox = new int[] {width, height};
		if (prepared) {
			videoView.setVideoSize(width, height);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A fresh prepare starts a new run, so any earlier finished state is cleared.
		completed = false;
		controller.hideLoading();
		controller.showPauseIcon();
		controller.setProgressAndDuration(mp.getCurrentPosition(), mp.getDuration());
		if (videoBox != null) {
			videoView.setVideoSize(videoBox[0], videoBox[1]);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		completed = true;
		controller.showPlayIcon();
	}

	public void onProgressChange(int position) {
		controller.setProgress(position);
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_CLOSE:
			if (closeListener != null) {
				closeListener.onClose(this);
			}
			break;
		case MSG_QUALITY:
			// A playing video switches at once, at the same position; a paused one keeps its source.
			videoView.setVideoUri(getVideoUri());
			if (videoView.isPlaying()) {
				try {
					videoView.start();
				} catch (Throwable t) {
					Logger.getInstance().w(t);
				}
			}
			break;
		case MSG_PLAY:
			if (videoView.isPlaying()) {
				pause();
			} else if (prepared) {
				if (completed) {
					// After playback has finished, play restarts from the beginning.
					videoView.seekTo(0);
					completed = false;
				}
				videoView.resume();
				controller.showPauseIcon();
			}
			break;
		case MSG_FULL_SCREEN:
			if (fullScreenListener != null) {
				fullScreenListener.onFullScreen(this);
			}
			break;
		case MSG_TO_VIEW:
			if (fullScreenListener != null) {
				fullScreenListener.onToView(this);
			}
			break;
		case MSG_SEEK:
			// Seeks that come before the player is prepared are dropped. msg.arg1 carries the
			// position from the controller.
			if (prepared) {
				videoView.seekTo(msg.arg1);
			}
			break;
		}
		return false;
	}
}
