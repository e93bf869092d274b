/*
 * Builds a dimmed full-screen overlay holding a centred 287 by 200 dip panel. The panel offers
 * camera and album choices side by side above a cancel label, with thin half-transparent white
 * dividers between the parts. No click handling is set here: callers attach listeners to the
 * public cameraContainer and albumContainer fields. The cancel label is not kept in a field.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.graphics.Bitmap;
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

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;

/** 图片文件选取器 */
public class SrecPhotoPickerLand extends RelativeLayout {
	/**
	 * Clickable cell of the camera choice, filling half the panel's top row.
	 */
	public RelativeLayout cameraContainer;
	/**
	 * Clickable cell of the album choice, filling the other half of the top row.
	 */
	public RelativeLayout albumContainer;

	public SrecPhotoPickerLand(Context context) {
		super(context);
		init(context);
	}
	
	public SrecPhotoPickerLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SrecPhotoPickerLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/** 初始化界面 */
	private void init(Context context) {
		// Semi-transparent black over the full area dims whatever lies behind the panel.
		setBackgroundColor(0x4D000000);

		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setBackgroundResource(ResHelper.getBitmapRes(context,
				"srec_photo_picker_bg_land"));
		int bw = DensityUtils.dipToPx(287);
		int bh = DensityUtils.dipToPx(200);
		LayoutParams lp = new LayoutParams(bw, bh);
		lp.addRule(CENTER_IN_PARENT);
		addView(body, lp);

		// Weight 1 with wrap_content height gives this row whatever panel height is left after the
		// 1 dip divider and the 45 dip cancel label, 200 - 1 - 45 = 154 dip.
		LinearLayout list = new LinearLayout(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp.weight = 1;
		body.addView(list, llp);

		// 分割线
		View divider = new View(context);
		divider.setBackgroundColor(0x7FFFFFFF);
		int h = DensityUtils.dipToPx(1);
		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
		body.addView(divider, llp);

		// 取消按钮
		int cancelHeight = DensityUtils.dipToPx(45);
		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cancelHeight);
		TextView cancel = new TextView(context);
		cancel.setText(ResHelper.getStringRes(context, "srec_cancel"));
		cancel.setTextColor(0xFFFFFFFF);
		// Size is converted from dip to pixels and applied as a pixel unit, so the text follows
		// screen density but not the user's font scale. The two option labels reuse the same
		// value.
		int textSize = DensityUtils.dipToPx(18);
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		cancel.setGravity(Gravity.CENTER);
		body.addView(cancel, llp);

		// 照相
		cameraContainer = new RelativeLayout(context);
		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The camera and album cells both use match_parent width and weight 1, so they split the
		// row's width evenly on either side of the 1 dip vertical divider.
		llp.weight = 1;
		list.addView(cameraContainer, llp);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		cameraContainer.addView(content, lp);

		View icon = new View(context);
		int iw = DensityUtils.dipToPx(44);
		try {
			int resId = ResHelper.getBitmapRes(context,
					"srec_photo_picker_cam_land");
			// The icon is scaled to a height of 44 dip, and its layout size comes from the scaled
			// bitmap, so its width keeps the image's aspect ratio.
			Bitmap bmp = BitmapHelper.scaleBitmapByHeight(context, resId, iw);
			llp = new LinearLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
			llp.gravity = Gravity.CENTER_HORIZONTAL;
			// setBackground exists from API 16 (Jelly Bean); older devices fall back to
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				icon.setBackground(new BitmapDrawable(getResources(), bmp));
			} else {
				icon.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
			}
			content.addView(icon, llp);
		} catch(Throwable t) {
			Logger.getInstance().w(t);
		}

		TextView label = new TextView(context);
		label.setText(ResHelper.getStringRes(context, "srec_take_pic_from_cam"));
		label.setTextColor(0xFFFFFFFF);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		int space = DensityUtils.dipToPx(9);
		llp.topMargin = space;
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		content.addView(label, llp);

		// 分割线
		divider = new View(context);
		divider.setBackgroundColor(0x7FFFFFFF);
		// Width and height are swapped against the horizontal divider, giving a 1 dip wide line at
		// full row height between the two cells.
		llp = new LinearLayout.LayoutParams(h, LayoutParams.MATCH_PARENT);
		list.addView(divider, llp);

		// 相册
		albumContainer = new RelativeLayout(context);
		llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		llp.weight = 1;
		list.addView(albumContainer, llp);

		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		albumContainer.addView(content, lp);

		icon = new View(context);
		try {
			int resId = ResHelper.getBitmapRes(context,
					"srec_photo_picker_alb_land");
			// The album icon is scaled to the same 44 dip height as the camera icon, so both cells
			// line up.
			Bitmap bmp = BitmapHelper.scaleBitmapByHeight(context, resId, iw);
			llp = new LinearLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
			llp.gravity = Gravity.CENTER_HORIZONTAL;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				icon.setBackground(new BitmapDrawable(getResources(), bmp));
			} else {
				icon.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
			}
			content.addView(icon, llp);
		} catch(Throwable t) {
			Logger.getInstance().w(t);
		}

		label = new TextView(context);
		label.setText(ResHelper.getStringRes(context, "srec_take_pic_from_alb"));
		label.setTextColor(0xFFFFFFFF);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		llp.topMargin = space;
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		content.addView(label, llp);
	}

}
