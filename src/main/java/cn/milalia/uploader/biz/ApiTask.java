package cn.milalia.uploader.biz;

import cn.milalia.core.biz.Logger;

/** A server call on its own thread: doTask runs there, and onError gets what it throws. */
public abstract class ApiTask extends Thread {

	public ApiTask(String name) {
		super(name);
	}

	/**
	 * Catching Throwable sends errors as well as exceptions to onError instead of ending the
	 * thread uncaught.
	 */
	public void run() {
		try {
			doTask();
		} catch (Throwable t) {
			onError(t);
		}
	}

	protected abstract void doTask() throws Throwable;

	protected void onError(Throwable t) {
		Logger.getInstance().w(t);
	}
}
