package cn.milalia.recorder;

import cn.milalia.core.biz.Logger;

/** The SDK's log under the name the recorders use. */
public class ErrorLogger extends Logger {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final ErrorLogger instance = new ErrorLogger();

	public static ErrorLogger getInstance() {
		return instance;
	}
}
