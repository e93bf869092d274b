package cn.milalia.gui.utils;

import cn.milalia.core.gui.DensityUtils;

/** The dp conversion under the name part of the SDK calls. */
public class SrecUiUtils {

	public static int dp(int dp) {
		return DensityUtils.dipToPx(dp);
	}

	public static int scale(int dp) {
		return DensityUtils.dipToPx(dp);
	}
}
