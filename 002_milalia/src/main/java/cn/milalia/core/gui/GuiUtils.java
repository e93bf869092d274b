package cn.milalia.core.gui;

/** The dp conversion under the name part of the SDK calls. */
public class GuiUtils {

	public static int dipToPx(int dp) {
		return DensityUtils.dipToPx(dp);
	}
}
