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

/**
 * Landscape main screen: title, a left column of three tiles and a gallery, a pager to the right,
 * and a hidden sort menu.
 */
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

	public SrecMainLand(Context paramContext) {
		super(paramContext);
		init(paramContext);
	}

	public SrecMainLand(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		init(paramContext);
	}

	public SrecMainLand(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
		init(paramContext);
	}

	private void init(Context paramContext) {
		// 标题
		titleText = new TextView(paramContext);
		// The small ids 1 to 5 and 10 to 14 exist only so that RelativeLayout rules can refer to
		// siblings. They need to stay distinct within this layout.
		titleText.setId(1);
		RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-2, -2);
		localLayoutParams1.addRule(ALIGN_PARENT_LEFT);
		localLayoutParams1.addRule(ALIGN_PARENT_TOP);
		// i (28dp) is used for the title's top margin, the left column's left margin, and the
		// right margins of the pager and the back label.
		int i = DensityUtils.dipToPx(28);
		localLayoutParams1.topMargin = i;
		localLayoutParams1.leftMargin = DensityUtils.dipToPx(43);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(28));
		titleText.setTypeface(Typeface.DEFAULT_BOLD);
		titleText.setText(ResHelper.getStringRes(paramContext, "srec_video_center"));
		titleText.setTextColor(0xffffffff);
		addView(titleText, localLayoutParams1);

		LinearLayout localLinearLayout = new LinearLayout(paramContext);
		localLinearLayout.setId(2);
		localLinearLayout.setOrientation(LinearLayout.VERTICAL);
		int j = DensityUtils.dipToPx(149);
		RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(j, -2);
		localLayoutParams2.addRule(ALIGN_PARENT_LEFT);
		localLayoutParams2.addRule(ALIGN_PARENT_TOP);
		// Pinned to both top and bottom, the column fills the height between its margins. Its
		// weighted children share that height.
		localLayoutParams2.addRule(ALIGN_PARENT_BOTTOM);
		localLayoutParams2.topMargin = DensityUtils.dipToPx(71);
		localLayoutParams2.leftMargin = i;
		localLayoutParams2.bottomMargin = DensityUtils.dipToPx(11);
		addView(localLinearLayout, localLayoutParams2);

		// 我的视频面板
		myVideosPanel = new RelativeLayout(paramContext);
		myVideosPanel.setBackgroundColor(0xff227ade);
		LinearLayout.LayoutParams localLayoutParams3 = new LinearLayout.LayoutParams(-1, -1);
		localLayoutParams3.weight = 1;
		int k = DensityUtils.dipToPx(4);
		localLayoutParams3.bottomMargin = k;
		localLinearLayout.addView(myVideosPanel, localLayoutParams3);
		initMyVideos(paramContext);

		// The second row holds the local-videos and settings tiles side by side, and takes the
		// same weight as the my-videos tile above it.
		LinearLayout localLinearLayout1 = new LinearLayout(paramContext);
		LinearLayout.LayoutParams localLayoutParams4 = new LinearLayout.LayoutParams(-1, -1);
		localLayoutParams4.weight = 1;
		localLayoutParams4.topMargin = k;
		localLinearLayout.addView(localLinearLayout1, localLayoutParams4);

		// 本地视频面板
		localVideosPanel = new RelativeLayout(paramContext);
		localVideosPanel.setBackgroundColor(0xffe22663);
		LinearLayout.LayoutParams localLayoutParams5 = new LinearLayout.LayoutParams(-1, -1);
		localLayoutParams5.weight = 1;
		localLayoutParams5.rightMargin = DensityUtils.dipToPx(4);
		localLinearLayout1.addView(localVideosPanel, localLayoutParams5);
		initLocalVideos(paramContext);

		settingsPanel = new RelativeLayout(paramContext);
		settingsPanel.setBackgroundColor(0xffdf9d2c);
		LinearLayout.LayoutParams localLayoutParams6 = new LinearLayout.LayoutParams(-1, -1);
		localLayoutParams6.weight = 1;
		localLayoutParams6.leftMargin = k;
		localLinearLayout1.addView(settingsPanel, localLayoutParams6);
		initSettings(paramContext);

		// 视频滚动器
		gallery = new SrecGallery(paramContext);
		gallery.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams localLayoutParams7 = new LinearLayout.LayoutParams(-1,
				DensityUtils.dipToPx(84));
		int m = DensityUtils.dipToPx(8);
		localLayoutParams7.topMargin = m;
		localLinearLayout.addView(gallery, localLayoutParams7);

		// 子界面滚动
		viewPager = new MobViewPager(paramContext);
		viewPager.setId(3);
		// The pager's size comes from its rules: it is stretched between the column and the
		// parent's right edge and matches the column's height.
		RelativeLayout.LayoutParams localLayoutParams8 = new RelativeLayout.LayoutParams(-2, -2);
		localLayoutParams8.addRule(ALIGN_TOP, localLinearLayout.getId());
		localLayoutParams8.addRule(RIGHT_OF, localLinearLayout.getId());
		localLayoutParams8.addRule(ALIGN_BOTTOM, localLinearLayout.getId());
		localLayoutParams8.addRule(ALIGN_PARENT_RIGHT);
		int n = DensityUtils.dipToPx(18);
		localLayoutParams8.leftMargin = n;
		localLayoutParams8.rightMargin = i;
		addView(viewPager, localLayoutParams8);

		defaultLabel = new TextView(paramContext);
		defaultLabel.setId(4);
		defaultLabel.setGravity(Gravity.CENTER);
		defaultLabel.setBackgroundColor(0x7f000000);
		// The height uses n (18dp), the pager's left margin reused as a size.
		RelativeLayout.LayoutParams localLayoutParams9 = new RelativeLayout.LayoutParams(
				DensityUtils.dipToPx(50), n);
		localLayoutParams9.addRule(RIGHT_OF, titleText.getId());
		localLayoutParams9.addRule(ALIGN_BASELINE, titleText.getId());
		localLayoutParams9.leftMargin = m;
		defaultLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(14));
		defaultLabel.setText(ResHelper.getStringRes(paramContext, "srec_default"));
		defaultLabel.setTextColor(0xffffffff);
		addView(defaultLabel, localLayoutParams9);

		// 排序选择框
		initSortOptions(paramContext);
		// The sort views are added after the pager, so they draw over it. Hiding them with GONE
		// takes them out of layout and input until showSortOptions.
		hideSortOptions();
		
		// 返回按钮
		backLabel = new TextView(paramContext);
		backLabel.setId(5);
		backLabel.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams localLayoutParams10 = new RelativeLayout.LayoutParams(-2, -2);
		localLayoutParams10.rightMargin = i;
		localLayoutParams10.addRule(ALIGN_PARENT_RIGHT);
		localLayoutParams10.addRule(ALIGN_TOP, titleText.getId());
		localLayoutParams10.addRule(ALIGN_BOTTOM, titleText.getId());
		backLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(18));
		backLabel.setText(ResHelper.getStringRes(paramContext, "srec_back"));
		backLabel.setTextColor(0xffffffff);
		addView(backLabel, localLayoutParams10);
	}
	
	// 初始化“我的视频”板块
	private void initMyVideos(Context paramContext) {
		LinearLayout localLinearLayout = new LinearLayout(paramContext);
		localLinearLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-2, -2);
		localLayoutParams1.addRule(CENTER_IN_PARENT);
		myVideosPanel.addView(localLinearLayout, localLayoutParams1);

		// If the icon fails to load, only the icon is left out; the tile still shows its text.
		try { // 创建图标
			View localView = new View(paramContext);
			int i = DensityUtils.dipToPx(37);
			int j = ResHelper.getBitmapRes(paramContext, "srec_myvideo_land");
			Bitmap localBitmap = BitmapHelper.scaleBitmapByHeight(paramContext, j, i);
			// setBackground only exists from API 16; older versions use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				localView.setBackground(new BitmapDrawable(getResources(),
						localBitmap));
			} else {
				localView.setBackgroundDrawable(new BitmapDrawable(getResources(),
						localBitmap));
			}
			// The width comes from the scaled bitmap, so the icon keeps its aspect ratio at the
			// fixed height.
			LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(
					localBitmap.getWidth(), i);
			localLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			localLinearLayout.addView(localView, localLayoutParams);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}

		TextView localTextView = new TextView(paramContext);
		localTextView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(-2, -2);
		localLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
		localLayoutParams2.topMargin = DensityUtils.dipToPx(8);
		localTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(15));
		localTextView.setText(ResHelper.getStringRes(paramContext, "srec_my_videos"));
		localTextView.setTextColor(0xffd9ffff);

		localLinearLayout.addView(localTextView, localLayoutParams2);
	}
	
	// 初始化“本地视频”板块
	private void initLocalVideos(Context paramContext) {
		LinearLayout localLinearLayout = new LinearLayout(paramContext);
		localLinearLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-2, -2);
		localLayoutParams1.addRule(CENTER_IN_PARENT);
		localVideosPanel.addView(localLinearLayout, localLayoutParams1);

		try { // 创建图标
			View localView = new View(paramContext);
			int i = DensityUtils.dipToPx(35);
			int j = ResHelper.getBitmapRes(paramContext, "srec_localvideo_land");
			Bitmap localBitmap = BitmapHelper.scaleBitmapByHeight(paramContext, j, i);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				localView.setBackground(new BitmapDrawable(getResources(),
						localBitmap));
			} else {
				localView.setBackgroundDrawable(new BitmapDrawable(getResources(),
						localBitmap));
			}

			LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(
					localBitmap.getWidth(), i);
			localLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			localLinearLayout.addView(localView, localLayoutParams);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}

		TextView localTextView = new TextView(paramContext);
		localTextView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(-2, -2);
		localLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
		localLayoutParams2.topMargin = DensityUtils.dipToPx(8);
		localTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(15));
		localTextView.setText(ResHelper.getStringRes(paramContext, "srec_local_video"));
		localTextView.setTextColor(0xffffe0f9);

		localLinearLayout.addView(localTextView, localLayoutParams2);
	}

	// 初始化“设置”板块
	private void initSettings(Context paramContext) {
		LinearLayout localLinearLayout = new LinearLayout(paramContext);
		localLinearLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-2, -2);
		localLayoutParams1.addRule(CENTER_IN_PARENT);
		settingsPanel.addView(localLinearLayout, localLayoutParams1);

		try { // 创建图标
			View localView = new View(paramContext);
			int i = DensityUtils.dipToPx(37);
			int j = ResHelper.getBitmapRes(paramContext, "srec_settings_land");
			Bitmap localBitmap = BitmapHelper.scaleBitmapByHeight(paramContext, j, i);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				localView.setBackground(new BitmapDrawable(getResources(),
						localBitmap));
			} else {
				localView.setBackgroundDrawable(new BitmapDrawable(getResources(),
						localBitmap));
			}

			LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(
					localBitmap.getWidth(), i);
			localLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			localLinearLayout.addView(localView, localLayoutParams);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}

		TextView localTextView = new TextView(paramContext);
		localTextView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams localLayoutParams2 = new LinearLayout.LayoutParams(-2, -2);
		localLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
		localLayoutParams2.topMargin = DensityUtils.dipToPx(8);
		localTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(15));
		localTextView.setText(ResHelper.getStringRes(paramContext, "srec_settings"));
		localTextView.setTextColor(0xfffff7d2);

		localLinearLayout.addView(localTextView, localLayoutParams2);
	}
	
	// 初始化视频排序选项框
	private void initSortOptions(Context paramContext) {
		// A full-screen view that is added first so it lies under the sort items. Nothing is
		// registered on it here.
		sortOverlay = new View(paramContext);
		LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-1, -1);
		addView(sortOverlay, localLayoutParams1);

		hotLabel = new TextView(paramContext);
		hotLabel.setId(10);
		hotLabel.setGravity(Gravity.CENTER);
		hotLabel.setBackgroundColor(0x7f000000);
		int i = DensityUtils.dipToPx(100);
		int j = DensityUtils.dipToPx(36);
		LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(i, j);
		localLayoutParams2.addRule(BELOW, titleText.getId());
		localLayoutParams2.addRule(ALIGN_LEFT, defaultLabel.getId());
		int k = DensityUtils.dipToPx(24);
		hotLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, k);
		hotLabel.setText(ResHelper.getStringRes(paramContext, "srec_hot"));
		hotLabel.setTextColor(0xffffffff);
		addView(hotLabel, localLayoutParams2);

		hotDivider = new View(paramContext);
		hotDivider.setId(11);
		hotDivider.setBackgroundColor(0x43ffffff);
		int m = DensityUtils.dipToPx(1);
		// The divider's width comes from its left and right rules, so it matches the hotLabel's
		// 100dp.
		LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams(-2, m);
		localLayoutParams3.addRule(BELOW, hotLabel.getId());
		localLayoutParams3.addRule(ALIGN_LEFT, hotLabel.getId());
		localLayoutParams3.addRule(ALIGN_RIGHT, hotLabel.getId());
		addView(hotDivider, localLayoutParams3);

		orderByTimeLabel = new TextView(paramContext);
		orderByTimeLabel.setId(12);
		orderByTimeLabel.setGravity(Gravity.CENTER);
		orderByTimeLabel.setBackgroundColor(0x7f000000);
		RelativeLayout.LayoutParams localLayoutParams4 = new RelativeLayout.LayoutParams(-2, j);
		localLayoutParams4.addRule(BELOW, hotDivider.getId());
		localLayoutParams4.addRule(ALIGN_LEFT, hotLabel.getId());
		localLayoutParams4.addRule(ALIGN_RIGHT, hotLabel.getId());
		orderByTimeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, k);
		orderByTimeLabel.setText(ResHelper.getStringRes(paramContext, "srec_order_by_time"));
		orderByTimeLabel.setTextColor(0xffffffff);
		addView(orderByTimeLabel, localLayoutParams4);

		likesDivider = new View(paramContext);
		likesDivider.setId(13);
		likesDivider.setBackgroundColor(0x43ffffff);
		LayoutParams localLayoutParams5 = new RelativeLayout.LayoutParams(-2, m);
		localLayoutParams5.addRule(BELOW, orderByTimeLabel.getId());
		localLayoutParams5.addRule(ALIGN_LEFT, hotLabel.getId());
		localLayoutParams5.addRule(ALIGN_RIGHT, hotLabel.getId());
		addView(likesDivider, localLayoutParams5);

		orderByLikesLabel = new TextView(paramContext);
		orderByLikesLabel.setId(14);
		orderByLikesLabel.setGravity(Gravity.CENTER);
		orderByLikesLabel.setBackgroundColor(0x7f000000);
		RelativeLayout.LayoutParams localLayoutParams6 = new RelativeLayout.LayoutParams(-2, j);
		localLayoutParams6.addRule(BELOW, likesDivider.getId());
		localLayoutParams6.addRule(ALIGN_LEFT, hotLabel.getId());
		localLayoutParams6.addRule(ALIGN_RIGHT, hotLabel.getId());
		int i3 = k;
		orderByLikesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, i3);
		int str4 = ResHelper.getStringRes(paramContext, "srec_order_by_likes");
		orderByLikesLabel.setText(str4);
		int i4 = 0xffffffff;
		orderByLikesLabel.setTextColor(i4);
		addView(orderByLikesLabel, localLayoutParams6);
	}

	public void showSortOptions() {
		sortOverlay.setVisibility(View.VISIBLE);
		hotLabel.setVisibility(View.VISIBLE);
		orderByTimeLabel.setVisibility(View.VISIBLE);
		orderByLikesLabel.setVisibility(View.VISIBLE);
		hotDivider.setVisibility(View.VISIBLE);
		likesDivider.setVisibility(View.VISIBLE);
	}

	public void hideSortOptions() {
		sortOverlay.setVisibility(View.GONE);
		hotLabel.setVisibility(View.GONE);
		orderByTimeLabel.setVisibility(View.GONE);
		orderByLikesLabel.setVisibility(View.GONE);
		hotDivider.setVisibility(View.GONE);
		likesDivider.setVisibility(View.GONE);
	}

}
