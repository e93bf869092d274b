/*
 * A RelativeLayout that lays a centred white message over a ProgressBar by aligning all four edges
 * of the TextView to the bar. The ids 1 and 2 exist so those alignment rules can refer to the bar.
 * The message's text size in pixels equals the 10dp padding, so it fits inside the spinner.
 */
package cn.milalia.gui.layouts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.gui.utils.SrecUiUtils;

public class SrecProgressDialog extends RelativeLayout {
	public ProgressBar progressBar;
	public TextView messageView;

	public SrecProgressDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SrecProgressDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public SrecProgressDialog(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		progressBar = new ProgressBar(context);
		progressBar.setId(1);
		int pd = SrecUiUtils.dp(10);
		progressBar.setPadding(pd, pd, pd, pd);
		addView(progressBar);
		
		messageView = new TextView(context);
		messageView.setId(2);
		LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rp.addRule(ALIGN_LEFT, progressBar.getId());
		rp.addRule(ALIGN_TOP, progressBar.getId());
		rp.addRule(ALIGN_RIGHT, progressBar.getId());
		rp.addRule(ALIGN_BOTTOM, progressBar.getId());
		messageView.setGravity(Gravity.CENTER);
		messageView.setPadding(pd, pd, pd, pd);
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pd);
		addView(messageView, rp);
	}

}
