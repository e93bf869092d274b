package cn.milalia.core.biz;

import android.util.Log;

import cn.milalia.biz.RecordConfig;

/** The SDK's log: debug and info lines only after RecordConfig.enableDebug, warnings always. */
public class Logger {
	private static final String TAG = "MilaLia";
	private static final Logger instance = new Logger();

	public static Logger getInstance() {
		return instance;
	}

	public static Logger getLogger() {
		return instance;
	}

	public void d(String msg) {
		// The flag is read on each call, so enabling debug later takes effect at once.
		if (RecordConfig.isDebug()) {
			Log.d(TAG, msg);
		}
	}

	public void d(Throwable t) {
		if (RecordConfig.isDebug()) {
			Log.d(TAG, "", t);
		}
	}

	public void i(String msg) {
		if (RecordConfig.isDebug()) {
			Log.i(TAG, msg);
		}
	}

	public void w(Throwable t) {
		// Warnings skip the debug check and are always logged.
		Log.w(TAG, t);
	}

	public void warn(Throwable t) {
		w(t);
	}
}
