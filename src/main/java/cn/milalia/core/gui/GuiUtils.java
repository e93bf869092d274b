package cn.milalia.core.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mob.MobSDK;

/** The dp conversion under the name part of the SDK calls. */
public class GuiUtils {

	public static int dipToPx(int dp) {
		return DensityUtils.dipToPx(dp);
	}

	public static int dp(int dp) {
		return DensityUtils.dipToPx(dp);
	}

	/**
	 * dipToPx, dp and scaleSize all give the same result through DensityUtils.
	 */
	public static int scaleSize(int dp) {
		return DensityUtils.dipToPx(dp);
	}

	public static Dialog createProgressDialog(Context context) {
		return DensityUtils.createProgressDialog(context);
	}

	/** The app's logo as the trim editor shows it (none: null). */
	public static Drawable prepareLogo(Bitmap logo) {
		// The drawable uses MobSDK's resources, so its density matches the app's display.
		return logo == null ? null : new BitmapDrawable(MobSDK.getContext().getResources(), logo);
	}
}
