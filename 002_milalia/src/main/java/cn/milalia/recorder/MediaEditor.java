package cn.milalia.recorder;

/**
 * Thin wrapper over native media editing; both calls return native status codes.
 */
public class MediaEditor {

	/************************ media editor api ************************/
	public native int init(String path);

	public native int trimVideo(String path1, String path2, int start, int end);

}
