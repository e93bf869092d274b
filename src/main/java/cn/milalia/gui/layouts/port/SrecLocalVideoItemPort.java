/*
 * Builds, in code, one row of a local video list as a horizontal scroller whose inner strip is one
 * screen width plus 70dp wide. At rest the content fills the screen, and a red delete button sits
 * just past the right edge until the row is scrolled. The content area holds a thumbnail with a
 * centred play icon, a title of up to two lines that takes the leftover width, and an action area
 * where the upload button, size label, circular progress bar and small indicator overlap. Every
 * constructor calls buildLayout, and the views are left in public fields for outside code to fill
 * and wire.
 */
package cn.milalia.gui.layouts.port;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.gui.utils.SrecUiUtils;
import cn.milalia.gui.layouts.SrecCircleProgressBar;

import com.mob.tools.utils.R;

public class SrecLocalVideoItemPort extends HorizontalScrollView {
	/**
	 * All of these are assigned by buildLayout, so none is null once a constructor returns.
	 */
	public ImageView thumbnail;
	public TextView title;
	public TextView uploadButton;
	public TextView sizeText;
	public SrecCircleProgressBar progressBar;
	public View indicator;
	public TextView deleteButton;

	public SrecLocalVideoItemPort(Context context) {
		super(context);
		buildLayout(context);
	}

	public SrecLocalVideoItemPort(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout(context);
	}

	public SrecLocalVideoItemPort(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context);
	}

	private void buildLayout(Context context) {
		// The row is meant to slide sideways, so the scrollbar and the edge glow are turned off.
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);

		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(0xc0ffffff);
		int screenWidth = R.getScreenWidth(context);
		int deleteButtonWidth = SrecUiUtils.dipToPx(70);
		int contentHeight = SrecUiUtils.dipToPx(74);
		// Traced example: if dipToPx(70) returns 210 and dipToPx(74) returns 222 on a 1080px
		// screen, the strip is 1080 + 210 = 1290px wide and 222px high.
		LayoutParams params = new LayoutParams(screenWidth + deleteButtonWidth, contentHeight);
		addView(layout, params);

		LinearLayout contentLayout = new LinearLayout(context);
		// The content area is exactly one screen wide, so the delete button, added later to the
		// same strip, starts just beyond the visible edge.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(screenWidth, LayoutParams.MATCH_PARENT);
		int paddingX = SrecUiUtils.dipToPx(10);
		contentLayout.setPadding(paddingX, 0, paddingX, 0);
		layout.addView(contentLayout, params2);

		RelativeLayout thumbLayout = new RelativeLayout(context);
		int thumbWidth = SrecUiUtils.dipToPx(105);
		int thumbHeight = SrecUiUtils.dipToPx(62);
		params2 = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
		params2.gravity = Gravity.CENTER_VERTICAL;
		thumbLayout.setBackgroundColor(0xffffffff);
		contentLayout.addView(thumbLayout, params2);

		thumbnail = new ImageView(context);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		thumbLayout.addView(thumbnail, params3);

		View playIcon = new View(context);
		int iconWidth = SrecUiUtils.dipToPx(31);
		params3 = new RelativeLayout.LayoutParams(iconWidth, iconWidth);
		params3.addRule(RelativeLayout.CENTER_IN_PARENT);
		playIcon.setBackgroundResource(R.getBitmapRes(context, "srec_play_video_icon"));
		thumbLayout.addView(playIcon, params3);

		title = new TextView(context);
		params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Weight 1 gives the title whatever width the thumbnail and the action area leave, and the
		// two-line cap keeps it inside the row height.
		params2.weight = 1;
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(paddingX, 0, paddingX, 0);
		title.setMaxLines(2);
		title.setTextColor(0xff666666);
		// setTextSize is given pixels here, so each size is first converted with dipToPx.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.dipToPx(16));
		contentLayout.addView(title, params2);

		RelativeLayout actionLayout = new RelativeLayout(context);
		contentLayout.addView(actionLayout, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		uploadButton = new TextView(context);
		// Ids 1 and 2 exist so the size label's RelativeLayout rules can refer to the upload
		// button; no rule here refers to ids 3 or 4.
		uploadButton.setId(1);
		params3 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.CENTER_IN_PARENT);
		uploadButton.setBackgroundResource(R.getBitmapRes(context, "srec_local_video_upload_back"));
		uploadButton.setGravity(Gravity.CENTER);
		uploadButton.setMinEms(4);
		int p = SrecUiUtils.dipToPx(6);
		uploadButton.setPadding(p, p, p, p);
		uploadButton.setText(R.getStringRes(context, "srec_upload"));
		uploadButton.setTextColor(0xff326fb2);
		uploadButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.dipToPx(16));
		actionLayout.addView(uploadButton, params3);

		sizeText = new TextView(context);
		sizeText.setId(2);
		params3 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligning both edges to the upload button makes the label exactly as wide as the button,
		// and BELOW plus ALIGN_PARENT_BOTTOM keep it under the button at the bottom of the action
		// area.
		params3.addRule(RelativeLayout.ALIGN_LEFT, uploadButton.getId());
		params3.addRule(RelativeLayout.ALIGN_RIGHT, uploadButton.getId());
		params3.addRule(RelativeLayout.BELOW, uploadButton.getId());
		params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		sizeText.setGravity(Gravity.CENTER);
		sizeText.setText("1 KB");
		sizeText.setTextColor(0xff9f9f9f);
		sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.dipToPx(13));
		actionLayout.addView(sizeText, params3);

		progressBar = new SrecCircleProgressBar(context);
		progressBar.setId(3);
		int progressWidth = SrecUiUtils.dipToPx(26);
		params3 = new RelativeLayout.LayoutParams(progressWidth, progressWidth);
		// The progress bar and the indicator are centred on the same spot as the upload button,
		// and later children draw above earlier ones, so what shows depends on the visibility that
		// outside code gives each view.
		params3.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setMax(100);
		progressBar.setBorderWidth(SrecUiUtils.dipToPx(4));
		actionLayout.addView(progressBar, params3);

		indicator = new View(context);
		indicator.setId(4);
		progressWidth = SrecUiUtils.dipToPx(8);
		params3 = new RelativeLayout.LayoutParams(progressWidth, progressWidth);
		params3.addRule(RelativeLayout.CENTER_IN_PARENT);
		indicator.setBackgroundColor(0xff047cff);
		actionLayout.addView(indicator, params3);

		deleteButton = new TextView(context);
		// This reuses the variable with 66dp, leaving a 4dp gap inside the 70dp reserved above.
		deleteButtonWidth = SrecUiUtils.dipToPx(66);
		params2 = new LinearLayout.LayoutParams(deleteButtonWidth, LayoutParams.MATCH_PARENT);
		deleteButton.setBackgroundColor(0xffff0000);
		deleteButton.setGravity(Gravity.CENTER);
		deleteButton.setSingleLine();
		deleteButton.setText(R.getStringRes(context, "srec_delete"));
		deleteButton.setTextColor(0xffffffff);
		deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.dipToPx(18));
		// The button goes into the outer strip rather than the content area, so it fills the extra
		// width beyond the screen edge.
		layout.addView(deleteButton, params2);
	}

}
