/*
 * Receives each state value Recorder sets, on the thread that sets it.
 */
package cn.milalia.recorder;

public interface OnRecorderStateListener {
	
	public void onStateChange(Recorder recorder, int newState);
	
}
