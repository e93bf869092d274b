/*
 * Builds an upload-list tile in code. A full-size thumbnail sits beneath a bottom info bar with a
 * size label, the size and the duration, then a tinted overlay and a centered name. Children are
 * added in that order, so each one draws above those before it. The public fields are left for the
 * caller to fill.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.gui.utils.SrecUiUtils;

import com.mob.tools.utils.R;

public class SrecUploadListItemLand extends RelativeLayout {
	public ImageView thumbnail;
	public TextView nameText;
	public LinearLayout infoBar;
	public TextView fileSizeText;
	public TextView durationText;
	public View divider;

	public SrecUploadListItemLand(Context context) {
		super(context);
		initViews(context);
	}

	public SrecUploadListItemLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SrecUploadListItemLand(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		// Translucent white shows wherever the thumbnail does not cover the tile.
		setBackgroundColor(0x34FFFFFF);

		// 缩略图
		thumbnail = new ImageView(context);
		addView(thumbnail, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// 底部信息
		infoBar = new LinearLayout(context);
		// Half-transparent black keeps the white text readable over the thumbnail.
		infoBar.setBackgroundColor(0x7F000000);
		int padding = SrecUiUtils.scale(4);
		infoBar.setPadding(padding, 0, padding, 0);
		// The bar has a fixed height of 21 scaled units, and its padding is horizontal only.
		RelativeLayout.LayoutParams lpCtrlPanel = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, SrecUiUtils.scale(21));
		lpCtrlPanel.addRule(ALIGN_PARENT_BOTTOM);
		addView(infoBar, lpCtrlPanel);

		// 文件大小标签
		TextView text = new TextView(context);
		text.setSingleLine();
		text.setTextColor(0xFFFFFFFF);
		int textSize = SrecUiUtils.scale(12);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Fixed label text; the value itself goes in fileSizeText.
		text.setText(R.getStringRes(context, "srec_file_size"));
		LinearLayout.LayoutParams lpCtrlText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpCtrlText.gravity = Gravity.CENTER_VERTICAL;
		infoBar.addView(text, lpCtrlText);

		// 文件大小
		fileSizeText = new TextView(context);
		fileSizeText.setSingleLine();
		fileSizeText.setTextColor(0xFFFFFFFF);
		fileSizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		lpCtrlText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpCtrlText.gravity = Gravity.CENTER_VERTICAL;
		// Weight 1 takes the remaining width, which pushes durationText to the right edge.
		lpCtrlText.weight = 1.0f;
		infoBar.addView(fileSizeText, lpCtrlText);

		// 右侧文字
		durationText = new TextView(context);
		durationText.setSingleLine();
		durationText.setTextColor(0xFFFFFFFF);
		durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		lpCtrlText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpCtrlText.gravity = Gravity.CENTER_VERTICAL;
		infoBar.addView(durationText, lpCtrlText);

		// 半透明遮罩层
		divider = new View(context);
		// Full-size overlay added after the info bar, so it tints both the thumbnail and the bar;
		// it is visible as built.
		RelativeLayout.LayoutParams lpDivider = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		divider.setBackgroundColor(0x992378D5);
		addView(divider, lpDivider);

		// 居中文字
		nameText = new TextView(context);
		nameText.setSingleLine();
		nameText.setTextColor(0xFFFFFFFF);
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.scale(16));
		// Added last, so the name draws above the tinted overlay.
		RelativeLayout.LayoutParams lpNameText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpNameText.addRule(CENTER_IN_PARENT);
		addView(nameText, lpNameText);
	}

}
