package cn.milalia.gui.layouts;

/**
 * onStartTrim fires on each drag move, not once. onTrim reports a new begin and end, and
 * onStopTrim fires when a drag ends.
 */
public interface SrecOnTrimListener {

	public void onStartTrim();
	
	public void onTrim(int begin, int end);
	
	public void onStopTrim();
	
}
