package cn.milalia.testing;

/**
 * A GPU for the tests (src/test/jni/gpu.c): a GLES 2 context made current on the calling thread,
 * as a device gives the GL thread, and the app's picture drawn into the bound framebuffer.
 */
public class Gpu {
	static {
		System.loadLibrary("milalia_gpu");
	}

	/** Makes a GLES 2 context with a width x height surface current on this thread. */
	public static native boolean makeCurrent(int width, int height);

	/** Draws the picture: the upper half of the viewport red, the lower half blue. */
	public static native void drawScene();

	/** Asserts that the video's first frame shows the picture upright. */
	public static void assertScene(String video, int width, int height) throws Exception {
		// Samples the middle of each half, away from the red/blue edge that encoding blurs. For a
		// 480-high video these are y=80 and y=400.
		Media.assertPixel(video, width / 2, height / 6, 255, 0, 0);
		Media.assertPixel(video, width / 2, height * 5 / 6, 0, 0, 255);
	}
}
