/*
 * Builds the main landscape screen in code: a bold title at top left with a small label beside it,
 * a back label at top right, a fixed-width left column of three coloured tiles above a gallery
 * strip, and a view pager filling the remaining width. Three sort labels with dividers, over a
 * full-screen overlay, are stacked under the small label and toggled as one group by
 * showSortOptions and hideSortOptions; they start hidden. Most views are public fields so other
 * code can attach content and listeners, because this class sets no listeners itself.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.layouts.SrecGallery;

import com.mob.tools.gui.MobViewPager;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;

public class SrecMainLand extends RelativeLayout { // 在线视频主界面
	public RelativeLayout myVideosPanel;
	public RelativeLayout localVideosPanel;
	public RelativeLayout settingsPanel;
	public SrecGallery gallery;
	public MobViewPager viewPager;
	public TextView defaultLabel;
	public View sortOverlay;
	public TextView hotLabel;
	private View hotDivider;
	public TextView orderByTimeLabel;
	private View likesDivider;
	public TextView orderByLikesLabel;
	public TextView backLabel;
	private TextView titleText;

	public SrecMainLand(Context context) {
		super(context);
		init(context);
	}

	public SrecMainLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SrecMainLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 标题
		titleText = new TextView(context);
		// The small integer ids exist only so RelativeLayout rules can point at views; ids 1 to 5
		// and 10 to 14 must stay distinct within this layout.
		titleText.setId(1);
		RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLp.addRule(ALIGN_PARENT_LEFT);
		titleLp.addRule(ALIGN_PARENT_TOP);
		// i (28 dp) is reused as the title's top margin, the column's left margin and the right
		// margins of the pager and back label, giving one outer inset.
		int i = DensityUtils.dipToPx(28);
		titleLp.topMargin = i;
		titleLp.leftMargin = DensityUtils.dipToPx(43);
		// Text sizes are pixel values computed from dp, so they do not follow the system font
		// scale.
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(28));
		titleText.setTypeface(Typeface.DEFAULT_BOLD);
		titleText.setText(ResHelper.getStringRes(context, "srec_video_center"));
		titleText.setTextColor(0xffffffff);
		addView(titleText, titleLp);

		LinearLayout column = new LinearLayout(context);
		column.setId(2);
		column.setOrientation(LinearLayout.VERTICAL);
		int j = DensityUtils.dipToPx(149);
		// Although its height is WRAP_CONTENT, aligning the 149 dp column to both parent top and
		// bottom stretches it from 71 dp below the top to 11 dp above the bottom.
		RelativeLayout.LayoutParams columnLp = new RelativeLayout.LayoutParams(j, LayoutParams.WRAP_CONTENT);
		columnLp.addRule(ALIGN_PARENT_LEFT);
		columnLp.addRule(ALIGN_PARENT_TOP);
		columnLp.addRule(ALIGN_PARENT_BOTTOM);
		columnLp.topMargin = DensityUtils.dipToPx(71);
		columnLp.leftMargin = i;
		columnLp.bottomMargin = DensityUtils.dipToPx(11);
		addView(column, columnLp);

		// 我的视频面板
		myVideosPanel = new RelativeLayout(context);
		myVideosPanel.setBackgroundColor(0xff227ade);
		// Both weighted rows are MATCH_PARENT with weight 1, which LinearLayout resolves to equal
		// shares of what the gallery and margins leave: a column H dp tall gives each row (H - 84
		// - 8 - 4 - 4) / 2 dp.
		LinearLayout.LayoutParams myVideosLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		myVideosLp.weight = 1;
		int k = DensityUtils.dipToPx(4);
		myVideosLp.bottomMargin = k;
		column.addView(myVideosPanel, myVideosLp);
		// initMyVideos fills the myVideosPanel field, so it must run after the panel is assigned;
		// the other two init calls follow the same rule.
		initMyVideos(context);

		LinearLayout tileRow = new LinearLayout(context);
		LinearLayout.LayoutParams tileRowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tileRowLp.weight = 1;
		tileRowLp.topMargin = k;
		column.addView(tileRow, tileRowLp);

		// 本地视频面板
		localVideosPanel = new RelativeLayout(context);
		localVideosPanel.setBackgroundColor(0xffe22663);
		LinearLayout.LayoutParams localVideosLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		localVideosLp.weight = 1;
		// This 4 dp right margin and the settings tile's 4 dp left margin make an 8 dp gap,
		// matching the gap between rows, and the two tiles split the remaining width equally.
		localVideosLp.rightMargin = DensityUtils.dipToPx(4);
		tileRow.addView(localVideosPanel, localVideosLp);
		initLocalVideos(context);

		settingsPanel = new RelativeLayout(context);
		settingsPanel.setBackgroundColor(0xffdf9d2c);
		LinearLayout.LayoutParams settingsLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		settingsLp.weight = 1;
		settingsLp.leftMargin = k;
		tileRow.addView(settingsPanel, settingsLp);
		initSettings(context);

		// 视频滚动器
		gallery = new SrecGallery(context);
		gallery.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams galleryLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				DensityUtils.dipToPx(84));
		int m = DensityUtils.dipToPx(8);
		galleryLp.topMargin = m;
		// Fixed 84 dp strip 8 dp below the tile row; its height is taken first and the weighted
		// rows share the rest.
		column.addView(gallery, galleryLp);

		// 子界面滚动
		viewPager = new MobViewPager(context);
		viewPager.setId(3);
		// The anchors override WRAP_CONTENT: RIGHT_OF the column plus ALIGN_PARENT_RIGHT set its
		// width, from 18 dp after the column to 28 dp before the edge, and ALIGN_TOP with
		// ALIGN_BOTTOM give it the column's height.
		RelativeLayout.LayoutParams pagerLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pagerLp.addRule(ALIGN_TOP, column.getId());
		pagerLp.addRule(RIGHT_OF, column.getId());
		pagerLp.addRule(ALIGN_BOTTOM, column.getId());
		pagerLp.addRule(ALIGN_PARENT_RIGHT);
		int n = DensityUtils.dipToPx(18);
		pagerLp.leftMargin = n;
		pagerLp.rightMargin = i;
		addView(viewPager, pagerLp);

		defaultLabel = new TextView(context);
		defaultLabel.setId(4);
		defaultLabel.setGravity(Gravity.CENTER);
		defaultLabel.setBackgroundColor(0x7f000000);
		// 50 dp wide and 18 dp tall, placed 8 dp right of the title and sharing its text baseline.
		RelativeLayout.LayoutParams defaultLp = new RelativeLayout.LayoutParams(
				DensityUtils.dipToPx(50), n);
		defaultLp.addRule(RIGHT_OF, titleText.getId());
		defaultLp.addRule(ALIGN_BASELINE, titleText.getId());
		defaultLp.leftMargin = m;
		defaultLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(14));
		defaultLabel.setText(ResHelper.getStringRes(context, "srec_default"));
		defaultLabel.setTextColor(0xffffffff);
		addView(defaultLabel, defaultLp);

		// 排序选择框
		initSortOptions(context);
		hideSortOptions();
		
		// 返回按钮
		backLabel = new TextView(context);
		backLabel.setId(5);
		backLabel.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backLp.rightMargin = i;
		backLp.addRule(ALIGN_PARENT_RIGHT);
		// With top and bottom matched to the title and CENTER_VERTICAL gravity, the back text is
		// centred on the title's height.
		backLp.addRule(ALIGN_TOP, titleText.getId());
		backLp.addRule(ALIGN_BOTTOM, titleText.getId());
		backLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(18));
		backLabel.setText(ResHelper.getStringRes(context, "srec_back"));
		backLabel.setTextColor(0xffffffff);
		addView(backLabel, backLp);
	}
	
	// 初始化“我的视频”板块
	private void initMyVideos(Context context) {
		// Icon and label stack in a vertical LinearLayout centred in the tile. If loading or
		// scaling the icon throws, the error is logged and the label is still added alone.
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentLp.addRule(CENTER_IN_PARENT);
		myVideosPanel.addView(content, contentLp);

		try { // 创建图标
			View iconView = new View(context);
			int i = DensityUtils.dipToPx(37);
			int j = ResHelper.getBitmapRes(context, "srec_myvideo_land");
			// The view is sized to the returned bitmap's width and the requested 37 dp height.
			Bitmap icon = BitmapHelper.scaleBitmapByHeight(context, j, i);
			// setBackground exists only from API 16 (JELLY_BEAN); older systems use
			// setBackgroundDrawable for the same result.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				iconView.setBackground(new BitmapDrawable(getResources(),
						icon));
			} else {
				iconView.setBackgroundDrawable(new BitmapDrawable(getResources(),
						icon));
			}
			LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
					icon.getWidth(), i);
			iconLp.gravity = Gravity.CENTER_HORIZONTAL;
			content.addView(iconView, iconLp);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}

		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLp.gravity = Gravity.CENTER_HORIZONTAL;
		labelLp.topMargin = DensityUtils.dipToPx(8);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(15));
		label.setText(ResHelper.getStringRes(context, "srec_my_videos"));
		label.setTextColor(0xffd9ffff);

		content.addView(label, labelLp);
	}
	
	// 初始化“本地视频”板块
	private void initLocalVideos(Context context) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentLp.addRule(CENTER_IN_PARENT);
		localVideosPanel.addView(content, contentLp);

		try { // 创建图标
			View iconView = new View(context);
			// Same structure as the my-videos tile, but the icon is scaled to 35 dp high instead
			// of 37.
			int i = DensityUtils.dipToPx(35);
			int j = ResHelper.getBitmapRes(context, "srec_localvideo_land");
			Bitmap icon = BitmapHelper.scaleBitmapByHeight(context, j, i);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				iconView.setBackground(new BitmapDrawable(getResources(),
						icon));
			} else {
				iconView.setBackgroundDrawable(new BitmapDrawable(getResources(),
						icon));
			}

			LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
					icon.getWidth(), i);
			iconLp.gravity = Gravity.CENTER_HORIZONTAL;
			content.addView(iconView, iconLp);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}

		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLp.gravity = Gravity.CENTER_HORIZONTAL;
		labelLp.topMargin = DensityUtils.dipToPx(8);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(15));
		label.setText(ResHelper.getStringRes(context, "srec_local_video"));
		label.setTextColor(0xffffe0f9);

		content.addView(label, labelLp);
	}

	// 初始化“设置”板块
	private void initSettings(Context context) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentLp.addRule(CENTER_IN_PARENT);
		settingsPanel.addView(content, contentLp);

		try { // 创建图标
			View iconView = new View(context);
			int i = DensityUtils.dipToPx(37);
			// Same structure again with a 37 dp icon; if the icon fails, only the label shows.
			int j = ResHelper.getBitmapRes(context, "srec_settings_land");
			Bitmap icon = BitmapHelper.scaleBitmapByHeight(context, j, i);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				iconView.setBackground(new BitmapDrawable(getResources(),
						icon));
			} else {
				iconView.setBackgroundDrawable(new BitmapDrawable(getResources(),
						icon));
			}

			LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
					icon.getWidth(), i);
			iconLp.gravity = Gravity.CENTER_HORIZONTAL;
			content.addView(iconView, iconLp);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}

		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLp.gravity = Gravity.CENTER_HORIZONTAL;
		labelLp.topMargin = DensityUtils.dipToPx(8);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(15));
		label.setText(ResHelper.getStringRes(context, "srec_settings"));
		label.setTextColor(0xfffff7d2);

		content.addView(label, labelLp);
	}
	
	// 初始化视频排序选项框
	private void initSortOptions(Context context) {
		// The overlay fills the whole layout and has no background of its own; it is added before
		// the labels so they draw above it.
		sortOverlay = new View(context);
		LayoutParams overlayLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(sortOverlay, overlayLp);

		hotLabel = new TextView(context);
		hotLabel.setId(10);
		hotLabel.setGravity(Gravity.CENTER);
		hotLabel.setBackgroundColor(0x7f000000);
		// Each option is 100 dp by 36 dp with 24 dp text; hotLabel sits below the title and starts
		// at defaultLabel's left edge.
		int i = DensityUtils.dipToPx(100);
		int j = DensityUtils.dipToPx(36);
		LayoutParams hotLp = new RelativeLayout.LayoutParams(i, j);
		hotLp.addRule(BELOW, titleText.getId());
		hotLp.addRule(ALIGN_LEFT, defaultLabel.getId());
		int k = DensityUtils.dipToPx(24);
		hotLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, k);
		hotLabel.setText(ResHelper.getStringRes(context, "srec_hot"));
		hotLabel.setTextColor(0xffffffff);
		addView(hotLabel, hotLp);

		hotDivider = new View(context);
		hotDivider.setId(11);
		hotDivider.setBackgroundColor(0x43ffffff);
		int m = DensityUtils.dipToPx(1);
		// Aligning both edges to hotLabel overrides WRAP_CONTENT and makes each 1 dp divider
		// exactly hotLabel's width.
		LayoutParams hotDividerLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, m);
		hotDividerLp.addRule(BELOW, hotLabel.getId());
		hotDividerLp.addRule(ALIGN_LEFT, hotLabel.getId());
		hotDividerLp.addRule(ALIGN_RIGHT, hotLabel.getId());
		addView(hotDivider, hotDividerLp);

		orderByTimeLabel = new TextView(context);
		orderByTimeLabel.setId(12);
		orderByTimeLabel.setGravity(Gravity.CENTER);
		orderByTimeLabel.setBackgroundColor(0x7f000000);
		// The two lower labels take hotLabel's width the same way, so the whole stack is 36 + 1 +
		// 36 + 1 + 36 = 110 dp tall.
		RelativeLayout.LayoutParams timeLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, j);
		timeLp.addRule(BELOW, hotDivider.getId());
		timeLp.addRule(ALIGN_LEFT, hotLabel.getId());
		timeLp.addRule(ALIGN_RIGHT, hotLabel.getId());
		orderByTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, k);
		orderByTimeLabel.setText(ResHelper.getStringRes(context, "srec_order_by_time"));
		orderByTimeLabel.setTextColor(0xffffffff);
		addView(orderByTimeLabel, timeLp);

		likesDivider = new View(context);
		likesDivider.setId(13);
		likesDivider.setBackgroundColor(0x43ffffff);
		LayoutParams likesDividerLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, m);
		likesDividerLp.addRule(BELOW, orderByTimeLabel.getId());
		likesDividerLp.addRule(ALIGN_LEFT, hotLabel.getId());
		likesDividerLp.addRule(ALIGN_RIGHT, hotLabel.getId());
		addView(likesDivider, likesDividerLp);

		orderByLikesLabel = new TextView(context);
		orderByLikesLabel.setId(14);
		orderByLikesLabel.setGravity(Gravity.CENTER);
		orderByLikesLabel.setBackgroundColor(0x7f000000);
		RelativeLayout.LayoutParams likesLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, j);
		likesLp.addRule(BELOW, likesDivider.getId());
		likesLp.addRule(ALIGN_LEFT, hotLabel.getId());
		likesLp.addRule(ALIGN_RIGHT, hotLabel.getId());
		orderByLikesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, k);
		orderByLikesLabel.setText(ResHelper.getStringRes(context, "srec_order_by_likes"));
		orderByLikesLabel.setTextColor(0xffffffff);
		addView(orderByLikesLabel, likesLp);
	}

	/**
	 * All six sort views change visibility together; any new option view has to be added here and
	 * in hideSortOptions.
	 */
	public void showSortOptions() {
		sortOverlay.setVisibility(View.VISIBLE);
		hotLabel.setVisibility(View.VISIBLE);
		orderByTimeLabel.setVisibility(View.VISIBLE);
		orderByLikesLabel.setVisibility(View.VISIBLE);
		hotDivider.setVisibility(View.VISIBLE);
		likesDivider.setVisibility(View.VISIBLE);
	}

	public void hideSortOptions() {
		// GONE rather than INVISIBLE, so hidden options take no space; only the sort views anchor
		// to one another, so hiding them moves nothing else.
		sortOverlay.setVisibility(View.GONE);
		hotLabel.setVisibility(View.GONE);
		orderByTimeLabel.setVisibility(View.GONE);
		orderByLikesLabel.setVisibility(View.GONE);
		hotDivider.setVisibility(View.GONE);
		likesDivider.setVisibility(View.GONE);
	}

}
