package cn.milalia.gui.utils;

import cn.milalia.core.gui.DensityUtils;

/** The dp conversion under the names part of the SDK calls. */
public class SrecUiUtils {

	/**
	 * All three single-argument names return exactly what DensityUtils.dipToPx returns for the
	 * same value.
	 */
	public static int dp(int dp) {
		return DensityUtils.dipToPx(dp);
	}

	public static int scale(int dp) {
		return DensityUtils.dipToPx(dp);
	}

	public static int dipToPx(int dp) {
		return DensityUtils.dipToPx(dp);
	}

	/** The same conversion; the flag changes nothing here. */
	public static int scaledDipToPx(int dp, boolean flag) {
		return DensityUtils.dipToPx(dp);
	}
}
