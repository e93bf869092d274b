package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.core.biz.BizManager;
import cn.milalia.core.gui.DensityUtils;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

/**
 * Landscape settings: the title bar (back arrow and title) over a column of tabs, each showing
 * one panel: the bound phone (unless the app hides it), the bound platforms, and the other settings
 * (cache, password, sign-out).
 */
public class SrecProfileConfigLand extends LinearLayout implements View.OnClickListener {
	public View titleBar;
	private final LinearLayout tabs;
	private final View[] panels;
	private final SrecProfileConfigOtherLand otherPanel;

	public SrecProfileConfigLand(Context context) {
		super(context);
		setOrientation(VERTICAL);
		titleBar = createTitleBar(context, "srec_settings");
		addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(48)));

		LinearLayout body = new LinearLayout(context);
		body.setBackgroundColor(0x80000000);
		// Height 0 with weight 1 lets the body fill everything below the 48 dp title bar.
		addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		tabs = new LinearLayout(context);
		tabs.setOrientation(VERTICAL);
		body.addView(tabs, new LayoutParams(DensityUtils.dipToPx(150), LayoutParams.MATCH_PARENT));
		int padding = DensityUtils.dipToPx(12);
		FrameLayout content = new FrameLayout(context);
		// Width 0 with weight 1 gives the panel area the width left after the 150 dp tab column.
		body.addView(content, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		otherPanel = new SrecProfileConfigOtherLand(context);
		// Tab i shows panels[i], so panels and names must stay in the same order.
		panels = new View[] {new SrecProfileConfigPhoneLand(context), new SrecProfileConfigPlatformsLand(context), otherPanel};
		String[] names = {"srec_config_phone", "srec_config_platforms", "srec_config_other"};
		for (int i = 0; i < panels.length; i++) {
			content.addView(panels[i], new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			TextView tab = new TextView(context);
			tab.setText(ResHelper.getStringRes(context, names[i]));
			tab.setTextColor(0xffffffff);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(18));
			tab.setGravity(Gravity.CENTER_VERTICAL);
			tab.setPadding(padding * 2, 0, padding, 0);
			tab.setOnClickListener(this);
			tabs.addView(tab, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(56)));
		}
		// the app may leave binding a phone out (MilaLia.setShowBindPhone)
		int first = 0;
		// With the phone tab hidden, the platforms tab becomes the first selection. The phone
		// panel stays hidden because onClick hides every unselected panel.
		if ("hide".equals(BizManager.getInstance().getShowBindPhone())) {
			tabs.getChildAt(0).setVisibility(GONE);
			first = 1;
		}
		onClick(tabs.getChildAt(first));
	}

	/** A title bar: the back arrow and the title. */
	static LinearLayout createTitleBar(Context context, String title) {
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xb0000000);
		int padding = DensityUtils.dipToPx(12);
		bar.setPadding(padding, 0, padding, 0);
		ImageView back = new ImageView(context);
		back.setImageResource(ResHelper.getBitmapRes(context, "srec_title_back"));
		int size = DensityUtils.dipToPx(24);
		bar.addView(back, new LayoutParams(size, size));
		TextView text = new TextView(context);
		text.setText(ResHelper.getStringRes(context, title));
		text.setTextColor(0xffffffff);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(20));
		text.setPadding(padding, 0, 0, 0);
		bar.addView(text);
		return bar;
	}

	/** The page that shows these settings; the other settings finish it with their results. */
	public void setActivity(FakeActivity activity) {
		otherPanel.setActivity(activity);
	}

	/** A tab shows its panel. */
	public void onClick(View v) {
		for (int i = 0; i < panels.length; i++) {
			// Tabs are matched by identity. A view that is not a tab leaves every tab unselected
			// and every panel hidden.
			boolean selected = tabs.getChildAt(i) == v;
			// 0 is transparent, which clears the highlight.
			tabs.getChildAt(i).setBackgroundColor(selected ? 0xff2378d5 : 0);
			panels[i].setVisibility(selected ? VISIBLE : GONE);
		}
	}
}
