package cn.milalia.gui.layouts;

/**
 * onStartTrim fires on the first move of a drag. onTrim reports a new begin and end, and
 * onStopTrim fires when a drag ends.
 */
public interface SrecOnTrimListener {

	public void onStartTrim();
	
	/**
	 * begin and end are the range after clamping and the minimum-length rule.
	 */
	public void onTrim(int begin, int end);
	
	public void onStopTrim();
	
}
