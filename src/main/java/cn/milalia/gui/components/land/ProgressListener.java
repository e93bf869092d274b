package cn.milalia.gui.components.land;

import android.media.MediaPlayer;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.gui.FAUser;
import cn.milalia.core.gui.layouts.OnProgressChangeListener;
import cn.milalia.gui.layouts.OnSrecSeekBarChangeListener;
import cn.milalia.gui.layouts.SrecSeekable;
import cn.milalia.gui.layouts.land.SrecOnlineVideoControllerLand;

import com.mob.tools.FakeActivity;

import java.util.HashMap;

/**
 * Keeps the online player's seek bar and times with the playback: the position as the video plays
 * (the bar stays where the user drags it), the duration from the video's details and then from the
 * prepared player, and the end once it completes. Subclasses get the bar's changes
 * (onProgressChanged; fromUser for the user's).
 */
public abstract class ProgressListener implements OnSrecSeekBarChangeListener, OnProgressChangeListener, FAUser {
	private final SrecOnlineVideoControllerLand controller;
	protected FakeActivity activity;
	private boolean tracking;

	public ProgressListener(SrecOnlineVideoControllerLand controller) {
		this.controller = controller;
		// From here on the bar's drags reach this listener, which keeps the tracking flag.
		controller.seekBar.setOnSrecSeekBarChangeListener(this);
	}

	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}

	/** The video's details: its "length" in seconds gives the duration until the player knows it. */
	public void applyConfig(HashMap<String, Object> config) {
		Object length = config == null ? null : config.get("length");
		if (length instanceof Integer) {
			// Seconds become milliseconds, so 90 gives a maximum of 90000. A missing or
			// non-Integer length leaves the duration as it was.
			setDuration((Integer) length * 1000);
		}
	}

	public void setPlayer(MediaPlayer player) {
		// The prepared player's duration replaces the one taken from the details.
		setDuration(player.getDuration());
	}

	private void setDuration(int millis) {
		controller.seekBar.setMax(millis);
		// The time is shown in whole seconds, truncated: 90500 ms shows as 90 s.
		controller.durationText.setText(MilaLiaApi.formatDuration(millis / 1000));
	}

	/** The position (ms) the video has played to. */
	public void onProgressChange(int position) {
		// While the user drags, the bar stays at the drag position, but the current time text
		// still follows playback.
		if (!tracking) {
			controller.seekBar.setProgress(position);
		}
		controller.currentTimeText.setText(MilaLiaApi.formatDuration(position / 1000));
	}

	public void onVideoCompleted() {
		// On completion the bar and the time jump to the full duration.
		onProgressChange(controller.seekBar.getMax());
	}

	public void onStartTrackingTouch(SrecSeekable seekBar) {
		tracking = true;
	}

	public void onStopTrackingTouch(SrecSeekable seekBar) {
		tracking = false;
	}

	/** Whether the user is dragging the seek bar. */
	public boolean isTracking() {
		return tracking;
	}
}
