/*
 * Loads the milalia library when the class loads, and declares native init and video trimming
 * calls.
 */
package cn.milalia.recorder.media;

public class MediaEditor {
	static {
		System.loadLibrary("milalia");
	}

	/************************ media editor api ************************/
	public native int init(String path);

	public native int trimVideo(String srcPath, String dstPath, int start, int end);

}
