/*
 * Stand-in for MobTools' BitmapHelper, written from this SDK's callers.
 */
package com.mob.tools.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

	/** Scales the size {w, h} to the largest size with the same aspect ratio that fits in target {w, h}. */
	public static int[] fixRect(int[] size, int[] target) {
		float scale = Math.min(((float) target[0]) / size[0], ((float) target[1]) / size[1]);
		return new int[] {Math.round(size[0] * scale), Math.round(size[1] * scale)};
	}

	/** The colour of front drawn over back, by front's alpha (ARGB, as Android's source-over). */
	public static int mixAlpha(int front, int back) {
		float fa = (front >>> 24) / 255f, ba = (back >>> 24) / 255f;
		float a = fa + ba * (1 - fa);
		if (a == 0) {
			return 0;
		}
		int color = Math.round(a * 255) << 24;
		for (int shift = 0; shift < 24; shift += 8) {
			float f = (front >> shift) & 0xff, b = (back >> shift) & 0xff;
			color |= Math.round((f * fa + b * ba * (1 - fa)) / a) << shift;
		}
		return color;
	}

	/** The bitmap resource scaled to the height, keeping its aspect ratio. */
	public static Bitmap scaleBitmapByHeight(Context context, int resId, int height) {
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
		int width = Math.max(1, Math.round((float) src.getWidth() * height / src.getHeight()));
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/** The bitmap scaled to the height, keeping its aspect ratio. */
	public static Bitmap scaleBitmapByHeight(Bitmap src, int height) {
		int width = Math.max(1, Math.round((float) src.getWidth() * height / src.getHeight()));
		return Bitmap.createScaledBitmap(src, width, Math.max(1, height), true);
	}
}
