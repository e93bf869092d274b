/*
 * Callback interface for a changed integer progress value.
 */
package cn.milalia.core.gui.layouts;

public interface OnProgressChangeListener {

	/** 进度变化时回调 */
	void onProgressChange(int currentValue);
	
}
