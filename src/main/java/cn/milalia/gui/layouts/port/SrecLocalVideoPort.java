/*
 * Builds, in code, the local video screen: a vertical column holding a 47dp title band, a 1dp grey
 * divider and a ListView, plus a full-size dimmed overlay that holds a title-editing dialog.
 * buildUi lays out the column, calls buildTitleBar to fill the band, then calls buildEditDialog
 * for the overlay. That order matters, because later children of a RelativeLayout draw on top, so
 * the overlay covers the column. The overlay starts GONE and shows only when outside code changes
 * its visibility, and the views other code needs are kept in public fields.
 */
package cn.milalia.gui.layouts.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.gui.utils.SrecUiUtils;
import cn.milalia.recorder.ErrorLogger;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;

public class SrecLocalVideoPort extends RelativeLayout {
	public LinearLayout backContainer;
	public TextView titleText;
	public ListView listView;
	public RelativeLayout editDialog;
	public EditText editText;
	public TextView cancelButton;
	public TextView okButton;

	public SrecLocalVideoPort(Context context) {
		super(context);
		buildUi(context);
	}

	public SrecLocalVideoPort(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildUi(context);
	}

	public SrecLocalVideoPort(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildUi(context);
	}

	private void buildUi(Context context) {
		LinearLayout rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(rootView, params);

		RelativeLayout titleBand = new RelativeLayout(context);
		titleBand.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, SrecUiUtils.scaledDipToPx(47, false)));
		rootView.addView(titleBand);
		buildTitleBar(titleBand, context);

		View divide = new View(context);
		divide.setBackgroundColor(0xffbbbbbb);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, SrecUiUtils
				.dipToPx(1));
		divide.setLayoutParams(params2);
		rootView.addView(divide);

		listView = new ListView(context);
		listView.setDivider(new ColorDrawable(0xffd3d3d3));
		listView.setDividerHeight(SrecUiUtils.dipToPx(1));
		rootView.addView(listView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		buildEditDialog(context);

	}

	private void buildTitleBar(RelativeLayout root, Context context) {
		// The title text fills the whole band and carries the dark band colour, so the back
		// container added next lies over its left end.
		titleText = new TextView(context);
		titleText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		titleText.setBackgroundColor(0xff3d4a4e);
		titleText.setGravity(Gravity.CENTER);
		titleText.setTextColor(0xffffffff);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.scaledDipToPx(18, false));
		titleText.setTypeface(Typeface.DEFAULT_BOLD);
		root.addView(titleText);

		// With no RelativeLayout rules the container sits at the band's top-left, and its
		// MATCH_PARENT height lets the CENTER_VERTICAL children line up with the centred title.
		backContainer = new LinearLayout(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		backContainer.setLayoutParams(params);
		root.addView(backContainer);

		View arr = new View(context);
		int arrowSize = SrecUiUtils.scaledDipToPx(17, false);
		// The arrow bitmap is scaled to arrowSize pixels of height, and its layout size is taken
		// from the scaled bitmap, so the aspect ratio is kept. Any failure, including a missing
		// resource, is logged and the arrow is left out, but the back text below is still added.
		try {
			int resId = R.getBitmapRes(context, "srec_back_arr_blue");
			Bitmap bm = BitmapHelper.scaleBitmapByHeight(context, resId, arrowSize);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(bm.getWidth(), bm.getHeight());
			params2.leftMargin = params2.rightMargin = SrecUiUtils.scaledDipToPx(5, false);
			params2.gravity = Gravity.CENTER_VERTICAL;
			arr.setLayoutParams(params2);
			arr.setBackground(new BitmapDrawable(getResources(), bm));
			backContainer.addView(arr, params2);
		} catch (Throwable t) {
			ErrorLogger.getInstance().w(t);
		}

		TextView tvBack = new TextView(context);
		tvBack.setBackgroundColor(0xff3d4a4e);
		tvBack.setGravity(Gravity.CENTER);
		tvBack.setText(R.getStringRes(context, "srec_back"));
		tvBack.setTextColor(0xff187deb);
		// Reusing arrowSize as the pixel text size makes the back label as tall as the arrow.
		tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, arrowSize);
		tvBack.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_VERTICAL;
		backContainer.addView(tvBack, params2);
	}

	private void buildEditDialog(Context context) {
		editDialog = new RelativeLayout(context);
		editDialog.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Black at low alpha, which dims the screen behind the dialog.
		editDialog.setBackgroundColor(0x2b000000);
		addView(editDialog);
		editDialog.setVisibility(View.GONE);

		LinearLayout dialog = new LinearLayout(context);
		dialog.setOrientation(LinearLayout.VERTICAL);
		dialog.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// to prevent editDialog handle click event
			}
		});
		dialog.setBackgroundResource(R.getBitmapRes(context, "srec_local_video_title_edit_back"));
		int width = SrecUiUtils.dipToPx(280);
		// Vertical budget of the 211dp box: 16dp top margin + 134dp text field + 13dp bottom
		// margin + 1dp divider = 164dp, which leaves 47dp for the weighted button bar.
		int height = SrecUiUtils.dipToPx(211);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		editDialog.addView(dialog, params);

		editText = new EditText(context);
		editText.setBackgroundResource(R.getBitmapRes(context, "srec_local_video_title_edit_et_back"));
		height = SrecUiUtils.dipToPx(134);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				height);
		int p = SrecUiUtils.dipToPx(13);
		int tp = SrecUiUtils.dipToPx(16);
		params2.bottomMargin = p;
		params2.rightMargin = p;
		params2.leftMargin = p;
		params2.topMargin = tp;
		p = SrecUiUtils.dipToPx(3);
		editText.setPadding(p, p, p, p);
		// Text starts at the top-left, so a title of several lines fills the tall field from its
		// top.
		editText.setGravity(Gravity.LEFT | Gravity.TOP);
		editText.setTextColor(0xff343434);
		dialog.addView(editText, params2);

		View divider = new View(context);
		divider.setBackgroundColor(0xff9f9a96);
		height = SrecUiUtils.dipToPx(1);
		dialog.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				height));

		LinearLayout butBar = new LinearLayout(context);
		params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Weight 1 makes the bar take the height left after the text field and the divider.
		params2.weight = 1;
		dialog.addView(butBar, params2);

		cancelButton = new TextView(context);
		params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Cancel and OK both have weight 1 and a MATCH_PARENT width, so they split the bar evenly
		// on either side of the divider.
		params2.weight = 1;
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setText(R.getStringRes(context, "srec_cancel"));
		cancelButton.setTextColor(0xff343434);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.dipToPx(16));
		butBar.addView(cancelButton, params2);

		divider = new View(context);
		divider.setBackgroundColor(0xff9f9a96);
		// height still holds the 1dp value from the horizontal divider, so this vertical divider
		// is 1dp wide.
		butBar.addView(divider, new LinearLayout.LayoutParams(height,
				LayoutParams.MATCH_PARENT));

		okButton = new TextView(context);
		params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params2.weight = 1;
		okButton.setGravity(Gravity.CENTER);
		okButton.setText(R.getStringRes(context, "srec_ok"));
		okButton.setTextColor(0xff326db9);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, SrecUiUtils.dipToPx(16));
		butBar.addView(okButton, params2);
	}

}
