package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.layouts.SrecSeekBar;

/**
 * The controls over the landscape online player: a top bar (the title, the comments button and
 * the quality button, which opens the menu of the four sources: fluent, SD, HD, original) and a
 * bottom bar (play, the times and the seek bar). ProgressListener and ControllerListener drive them.
 */
public class SrecOnlineVideoControllerLand extends RelativeLayout {
	/**
	 * The order is the index. qualityItems[i] shows QUALITY_NAMES[i], and the button starts with
	 * index 0.
	 */
	public static final String[] QUALITY_NAMES = {"srec_fluent", "srec_sd", "srec_hd", "srec_original_quality"};
	public TextView titleText;
	public TextView commentsButton;
	public TextView qualityButton;
	public LinearLayout qualityMenu;
	public TextView[] qualityItems;
	public View playButton;
	public TextView currentTimeText;
	public SrecSeekBar seekBar;
	public TextView durationText;

	public SrecOnlineVideoControllerLand(Context context) {
		super(context);
		// The top bar gets id 1, and the quality menu's BELOW rule uses that same 1, so change
		// them together.
		LinearLayout top = SrecLocalVideoControllerLand.newBar(this, 1, ALIGN_PARENT_TOP);
		top.setGravity(Gravity.CENTER_VERTICAL);
		titleText = SrecLocalVideoControllerLand.newLabel(context, null, 0x00000000);
		titleText.setSingleLine();
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setGravity(Gravity.CENTER_VERTICAL);
		// With zero width and weight 1 on a single line, a long title is cut with an ellipsis
		// instead of pushing the buttons out.
		top.addView(titleText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		commentsButton = SrecLocalVideoControllerLand.newLabel(context, "srec_comments", 0xff1e88e5);
		top.addView(commentsButton);
		qualityButton = SrecLocalVideoControllerLand.newLabel(context, QUALITY_NAMES[0], 0xff546e7a);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.leftMargin = DensityUtils.dipToPx(6);
		top.addView(qualityButton, llp);

		qualityMenu = new LinearLayout(context);
		qualityMenu.setOrientation(LinearLayout.VERTICAL);
		qualityMenu.setBackgroundColor(0xdd263238);
		qualityMenu.setVisibility(GONE);
		// The menu is 120dp wide, hangs at the right edge just under the top bar, and starts
		// hidden.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtils.dipToPx(120), LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(BELOW, 1);
		addView(qualityMenu, lp);
		qualityItems = new TextView[QUALITY_NAMES.length];
		for (int i = 0; i < qualityItems.length; i++) {
			qualityItems[i] = SrecLocalVideoControllerLand.newLabel(context, QUALITY_NAMES[i], 0x00000000);
			qualityMenu.addView(qualityItems[i], new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(36)));
		}

		LinearLayout bottom = SrecLocalVideoControllerLand.newBar(this, 2, ALIGN_PARENT_BOTTOM);
		bottom.setGravity(Gravity.CENTER_VERTICAL);
		playButton = new View(context);
		int size = DensityUtils.dipToPx(36);
		bottom.addView(playButton, new LinearLayout.LayoutParams(size, size));
		currentTimeText = SrecLocalVideoControllerLand.newLabel(context, null, 0x00000000);
		// Both times show a zero duration until the player reports real values.
		currentTimeText.setText(MilaLiaApi.formatDuration(0));
		bottom.addView(currentTimeText);
		seekBar = new SrecSeekBar(context);
		seekBar.setBackgroundColor(0x66ffffff);
		seekBar.setProgressColor(0xff1e88e5);
		seekBar.setThumbColor(0xffffffff);
		seekBar.setTrackHeight(DensityUtils.dipToPx(4));
		// With weight 1, the seek bar takes all the width between the two time labels. It is 20dp
		// high around a 4dp track.
		bottom.addView(seekBar, new LinearLayout.LayoutParams(0, DensityUtils.dipToPx(20), 1));
		durationText = SrecLocalVideoControllerLand.newLabel(context, null, 0x00000000);
		durationText.setText(MilaLiaApi.formatDuration(0));
		bottom.addView(durationText);
	}
}
