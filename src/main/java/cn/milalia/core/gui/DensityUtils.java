package cn.milalia.core.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import cn.milalia.gui.layouts.SrecProgressDialog;

import com.mob.MobSDK;

/** Sizes in dp, and the loading dialog the pages show while they wait for the server. */
public class DensityUtils {

	public static int dipToPx(int dp) {
		// Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density
		// 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dp * MobSDK.getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dpToPx(int dp) {
		return dipToPx(dp);
	}

	/** A dialog with a spinner on a clear background. */
	public static Dialog createLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new SrecProgressDialog(context));
		// Colour 0 is fully transparent, so only the spinner view shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// A touch outside does not dismiss the dialog; the back key still can.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public static Dialog createProgressDialog(Context context) {
		return createLoadingDialog(context);
	}
}
