/*
 * Declares the static native entry points of the milalia library for frame capture, framebuffer
 * handling, texture drawing and pixel reads, and holds no Java logic. The framebuffer calls come
 * as a plain set and an OES set with matching parameters. This class has no static initializer, so
 * the library must already be loaded, as the static blocks of Mp4Muxer and MediaEditor do, before
 * any method here is called.
 */
package cn.milalia.recorder;

import java.nio.Buffer;

public class MilaLiaNative {

	public static native void initCapturer(int fps, int bitrate, int cpuLevel, boolean rotation);

	public static native void stopCapturer();

	public static native void reBindGraphicBuffer();

	public static native void captureFrame(
			int w, int h,
			int fps, int rate,
			boolean rotation,
			Buffer frame);

	public static native void captureFrameByfbo(int fboIndex, boolean rotation, Buffer frame);
	public static native void captureFrameByfboOES(int fboIndex, boolean rotation, Buffer frame);

	/**
	 * Returns an int, and the other framebuffer calls take an int index.
	 */
	public static native int prepareFbo(int width, int height, float xTranslate, float yTranslate);

	public static native void bineFbo(int index);

	public static native void unbineFbo(int index,int prevfbo);

	public static native void deleteFbo(int index);

	public static native void deleteAllFbo();

	public static native int getTextureByFbo(int index);

	public static native void setScreenFbo(int index);

	public static native void setScreenRbo(int index);


	public static native void drawTexture(int index, int angle);



	public static native int prepareFboOES(int width, int height, float xTranslate, float yTranslate);

	public static native void bineFboOES(int index);

	public static native void unbineFboOES(int index, int prevfbo);

	public static native void deleteFboOES(int index);

	public static native void deleteAllFboOES();

	public static native int getTextureByFboOES(int index);

	public static native void setScreenFboOES(int index);

	public static native void setScreenRboOES(int index);

	public static native void readPixels(int width,int height,int fboIndex);

}
