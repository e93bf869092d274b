package cn.milalia.biz;

import android.os.Handler.Callback;

import com.mob.tools.utils.UIHandler;

/** Settings shared by all recorders: the minimum duration of a video and the debug log. */
public class RecordConfig {
	/**
	 * Starts at 4000 and is shared by every recorder in the process until setMinDuration changes
	 * it.
	 */
	private static long minDuration = 4000;
	/**
	 * Once enabled, debug stays on; nothing here turns it off.
	 */
	private static boolean debug;

	public static void setMinDuration(long duration) {
		minDuration = duration;
	}

	public static long getMinDuration() {
		return minDuration;
	}

	public static void enableDebug() {
		debug = true;
	}

	public static boolean isDebug() {
		return debug;
	}

	/** Tells the callback, if any, on the UI thread that a recording has started. */
	public static void notifyRecordStart(Callback callback) {
		if (callback != null) {
			// The callback tells a recording start by message what 0.
			UIHandler.sendEmptyMessage(0, callback);
		}
	}

	/** The name the Unity recorder uses for {@link #enableDebug()}. */
	public static void setDebuggable() {
		enableDebug();
	}

	/** The name the GL, Cocos2d-x and Unity recorders use for {@link #notifyRecordStart}. */
	public static void setCallback(Callback callback) {
		notifyRecordStart(callback);
	}
}
