/*
 * Stand-in for MobTools' resource helper, written from this SDK's callers: resources are looked
 * up by name through Resources.getIdentifier, and cache folders are made under the app's storage.
 */
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

public class ResHelper {

	public static int getStringRes(Context context, String name) {
		return getResId(context, "string", name);
	}

	public static int getPluralsRes(Context context, String name) {
		return getResId(context, "plurals", name);
	}

	public static int getBitmapRes(Context context, String name) {
		return getResId(context, "drawable", name);
	}

	public static int getLayoutRes(Context context, String name) {
		return getResId(context, "layout", name);
	}

	public static int getIdRes(Context context, String name) {
		return getResId(context, "id", name);
	}

	/** The length of the text in half-width units: a character beyond Latin-1 (such as Chinese) counts 2. */
	public static int getTextLengthInWord(String text) {
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += text.charAt(i) < 256 ? 1 : 2;
		}
		return length;
	}

	public static int parseInt(String text) {
		return Integer.parseInt(text.trim());
	}

	private static int getResId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/** Returns the folder "Mob/&lt;package&gt;/cache/&lt;category&gt;" (made if missing); a null category gives the cache root. */
	public static String getCachePath(Context context, String category) {
		File dir = new File(context.getFilesDir(), "Mob/" + context.getPackageName() + "/cache");
		if (category != null) {
			dir = new File(dir, category);
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Deletes everything inside the folder, which stays. */
	public static void deleteFilesInFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFilesInFolder(f);
				}
				f.delete();
			}
		}
	}

	/** The size in bytes of the file, or of everything inside the folder. */
	public static long getFileSize(String path) {
		File file = new File(path);
		long size = file.isDirectory() ? 0 : file.length();
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFileSize(f.getPath());
			}
		}
		return size;
	}

	/**
	 * How long ago the time (ms) was, in its largest whole unit: {count, unit}, where unit is 0 for
	 * less than a minute, then 1 minutes, 2 hours, 3 days, 4 months (30 days), 5 years (365 days).
	 */
	public static int[] covertTimeInYears(long time) {
		long seconds = Math.max(0, (System.currentTimeMillis() - time) / 1000);
		long[] units = {60, 60 * 60, 24 * 60 * 60, 30L * 24 * 60 * 60, 365L * 24 * 60 * 60};
		int unit = 0;
		while (unit < units.length && seconds >= units[unit]) {
			unit++;
		}
		return new int[] {unit == 0 ? (int) seconds : (int) (seconds / units[unit - 1]), unit};
	}

	/** The screen's size in pixels, {width, height}. */
	public static int[] getScreenSize(Context context) {
		android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] {dm.widthPixels, dm.heightPixels};
	}

	public static int getScreenWidth(Context context) {
		return getScreenSize(context)[0];
	}
}
