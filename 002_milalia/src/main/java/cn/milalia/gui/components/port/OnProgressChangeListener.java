package cn.milalia.gui.components.port;

/**
 * Receives the new progress value each time it changes.
 */
public interface OnProgressChangeListener {

	/** 进度变化时回调 */
	void onProgressChange(int currentValue);
	
}
