/*
 * Stand-in for MobTools' BitmapHelper, written from this SDK's callers.
 */
package com.mob.tools.utils;

public class BitmapHelper {

	/** Scales the size {w, h} to the largest size with the same aspect ratio that fits in target {w, h}. */
	public static int[] fixRect(int[] size, int[] target) {
		float scale = Math.min(((float) target[0]) / size[0], ((float) target[1]) / size[1]);
		return new int[] {Math.round(size[0] * scale), Math.round(size[1] * scale)};
	}
}
