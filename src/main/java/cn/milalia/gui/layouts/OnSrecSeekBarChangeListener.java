package cn.milalia.gui.layouts;

/** 拖动条状态侦听器 */
public interface OnSrecSeekBarChangeListener {
	
	/** 拖动进度变化 */
	void onProgressChanged(SrecSeekable seekBar, int progress, boolean fromUser);

	/** 开始拖动 */
	void onStartTrackingTouch(SrecSeekable seekBar);

	/** 结束拖动 */
	void onStopTrackingTouch(SrecSeekable seekBar);
	
}
