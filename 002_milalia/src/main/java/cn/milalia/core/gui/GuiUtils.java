package cn.milalia.core.gui;

import android.app.Dialog;
import android.content.Context;

/** The dp conversion under the name part of the SDK calls. */
public class GuiUtils {

	public static int dipToPx(int dp) {
		return DensityUtils.dipToPx(dp);
	}

	public static int dp(int dp) {
		return DensityUtils.dipToPx(dp);
	}

	public static int scaleSize(int dp) {
		return DensityUtils.dipToPx(dp);
	}

	public static Dialog createProgressDialog(Context context) {
		return DensityUtils.createProgressDialog(context);
	}
}
