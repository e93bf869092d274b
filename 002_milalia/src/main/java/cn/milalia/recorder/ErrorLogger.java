package cn.milalia.recorder;

import android.util.Log;

import cn.milalia.biz.RecordConfig;

/** The recorders' log: debug and info lines only after RecordConfig.enableDebug, warnings always. */
public class ErrorLogger {
	private static final String TAG = "MilaLia";
	private static final ErrorLogger instance = new ErrorLogger();

	public static ErrorLogger getInstance() {
		return instance;
	}

	public void d(String msg) {
		if (RecordConfig.isDebug()) {
			Log.d(TAG, msg);
		}
	}

	public void i(String msg) {
		if (RecordConfig.isDebug()) {
			Log.i(TAG, msg);
		}
	}

	public void w(Throwable t) {
		Log.w(TAG, t);
	}
}
