/*
 * Builds the whole view tree in code. The header is built first so its id exists before the
 * refresh label is positioned against it. The four public fields expose the header, the refresh
 * label, the list and the hint; this class sets no listeners or visibility on any of them.
 */
package cn.milalia.core.gui.videolist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.gui.utils.SrecUiUtils;
import cn.milalia.recorder.ErrorLogger;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;

/**
 * Landscape local-video screen: a header with back image and title that goes back, a "refresh"
 * label at the top right, and the list of videos filling the rest, with a hint in the middle.
 */
public class SrecLocalVideoLand extends RelativeLayout {
	/**
	 * The header row with the back image and the title, which is also used as the anchor for the
	 * refresh label.
	 */
	public LinearLayout backButton;
	public TextView refreshButton;
	public ListView videoList;
	public TextView hintView;

	public SrecLocalVideoLand(Context context) {
		super(context);
		initLayout(context);
	}

	public SrecLocalVideoLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	public SrecLocalVideoLand(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}

	private void initLayout(Context context) {
		buildHeader(context);

		// 刷新
		refreshButton = new TextView(context);
		// Ids 1–3 let RelativeLayout rules refer to sibling views. The header gets id 1 in
		// buildHeader, before these rules use backButton.getId().
		refreshButton.setId(2);
		refreshButton.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		// Aligning to both the top and the bottom of the header, together with CENTER gravity,
		// centers the text vertically in the header's height.
		lp.addRule(ALIGN_TOP, backButton.getId());
		lp.addRule(ALIGN_BOTTOM, backButton.getId());
		// Matches the header's left margin of 43 scaled units.
		lp.rightMargin = SrecUiUtils.scale(43);
		refreshButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.scale(18));
		refreshButton.setText(R.getStringRes(context, "srec_refresh"));
		refreshButton.setTextColor(Color.WHITE);
		addView(refreshButton, lp);

		// 视频列表
		videoList = new ListView(context);
		videoList.setId(3);
		// WRAP_CONTENT height is overridden by ALIGN_PARENT_TOP plus ALIGN_PARENT_BOTTOM, so the
		// list spans the full height minus its margins.
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(ALIGN_PARENT_TOP);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		// The top margin leaves room for the header above the list, which has no rule placing it
		// below the header.
		lp.topMargin = SrecUiUtils.scale(71);
		lp.leftMargin = SrecUiUtils.scale(28);
		lp.rightMargin = SrecUiUtils.scale(40);
		lp.bottomMargin = SrecUiUtils.scale(11);
		addView(videoList, lp);

		// 提示
		hintView = new TextView(context);
		hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.scale(18));
		hintView.setText(R.getStringRes(context, "srec_there_is_no_local_video"));
		hintView.setTextColor(Color.WHITE);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Drawn over the list's area and visible as built; nothing here hides it when the list has
		// items.
		lp.addRule(CENTER_IN_PARENT);
		addView(hintView, lp);
	}

	private void buildHeader(Context context) {
		// Header
		backButton = new LinearLayout(context);
		backButton.setId(1);
		RelativeLayout.LayoutParams lpHeader = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpHeader.addRule(ALIGN_PARENT_LEFT);
		lpHeader.addRule(ALIGN_PARENT_TOP);
		// The same 28-unit value sets the back image height and the header's top margin, and the
		// title's text size uses it as well.
		int imageHeight = SrecUiUtils.scale(28);
		lpHeader.topMargin = imageHeight;
		lpHeader.leftMargin = SrecUiUtils.scale(43);
		addView(backButton, lpHeader);

		// 返回
		View image = new View(context);
		// Any failure in loading or scaling the bitmap is logged, and the header then holds only
		// the title.
		try {
			int imageResId = R.getBitmapRes(context, "srec_title_back");
			Bitmap bm = BitmapHelper.scaleBitmapByHeight(context, imageResId, imageHeight);
			image.setBackground(new BitmapDrawable(getResources(), bm));
			// The view is sized to the bitmap as scaled to imageHeight, so its width follows the
			// image's aspect ratio.
			LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(bm.getWidth(), bm.getHeight());
			lpImage.gravity = Gravity.CENTER_VERTICAL;
			lpImage.rightMargin = SrecUiUtils.scale(10);
			backButton.addView(image, lpImage);
		} catch (Throwable t) {
			ErrorLogger.getInstance().w(t);
		}

		// 标题
		TextView textView = new TextView(context);
		LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpText.gravity = Gravity.CENTER_VERTICAL;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.scale(28));
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setText(R.getStringRes(context, "srec_local_video"));
		textView.setTextColor(Color.WHITE);
		backButton.addView(textView, lpText);
	}

}
