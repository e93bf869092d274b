package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.MilaLiaBase;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.layouts.SrecTwoHeadedSeekBar;
import cn.milalia.uploader.biz.ShareSDKWrapper;

import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.Map;

/**
 * The controls over the landscape local-video player: a top bar (back, the author, the title with
 * its edit button, the upload state, more and delete) and a bottom bar (play, the times and the trim
 * bar, whose frames are the thumbnail strip). "More" opens the options panel (trim, and the
 * platforms to upload and share to), "delete" a panel that asks first. The click listener set on
 * the controller also gets the clicks of the panels' items, told apart by their tags ("srec_trim",
 * "srec_delete", a platform). The platforms are ShareSDK's and the app's own (MilaLia's).
 */
public class SrecLocalVideoControllerLand extends RelativeLayout {
	public View backButton;
	public AsyncImageView avatarView;
	public TextView nicknameView;
	public EditText titleEdit;
	public View editButton;
	public TextView uploadStateText;
	public View moreButton;
	public View deleteButton;
	public View playButton;
	public TextView currentTimeText;
	public TextView durationText;
	public TextView trimStartText;
	public TextView trimEndText;
	public SrecTwoHeadedSeekBar trimBar;
	public SrecTwoHeadedSeekBar thumbnailStrip;
	public LinearLayout optionsView;
	public LinearLayout platformRow;
	public View[] platformViews;
	private View trimButton;
	private LinearLayout deletePanel;
	private View deleteConfirmButton;
	private OnClickListener listener;

	public SrecLocalVideoControllerLand(Context context) {
		super(context);
		initTopBar(context);
		initBottomBar(context);
		initPanels(context);
		// This must run after initPanels, since it fills platformRow. No listener is set yet, so
		// the views get null until setOnClickListener hands them the real one.
		setCustomPlatforms(MilaLiaBase.getPlatforms());
		// Both panels start closed.
		hidePanel();
	}

	/** A translucent bar across the top or the bottom (the rule). */
	static LinearLayout newBar(RelativeLayout parent, int id, int rule) {
		LinearLayout bar = new LinearLayout(parent.getContext());
		bar.setId(id);
		bar.setBackgroundColor(0x99000000);
		int pad = DensityUtils.dipToPx(6);
		bar.setPadding(pad, pad, pad, pad);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(rule);
		parent.addView(bar, lp);
		return bar;
	}

	private void initTopBar(Context context) {
		// Id 1 is what newPanel's BELOW rule refers to, so the panels open just under this bar.
		// Keep the top bar's id at 1.
		LinearLayout bar = newBar(this, 1, ALIGN_PARENT_TOP);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		int pad = DensityUtils.dipToPx(6);

		backButton = newLabel(context, "srec_back", 0x00000000);
		bar.addView(backButton);
		avatarView = new AsyncImageView(context);
		avatarView.setScaleToCropCenter(true);
		avatarView.setRound(DensityUtils.dipToPx(16));
		int size = DensityUtils.dipToPx(32);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(size, size);
		llp.leftMargin = pad;
		bar.addView(avatarView, llp);
		nicknameView = newLabel(context, null, 0x00000000);
		bar.addView(nicknameView);

		// The title shows as text until the edit button makes it editable (InputType.TYPE_NULL).
		titleEdit = new EditText(context);
		titleEdit.setInputType(InputType.TYPE_NULL);
		titleEdit.setTextColor(0xffffffff);
		titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleEdit.setBackgroundColor(0x33ffffff);
		// Width 0 with weight 1 gives the title all the space the labels leave over.
		bar.addView(titleEdit, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		editButton = newLabel(context, "srec_edit", 0xff546e7a);
		bar.addView(editButton);
		uploadStateText = newLabel(context, null, 0x00000000);
		bar.addView(uploadStateText);
		// Pressing this toggles the options panel. When opening it, hidePanel first closes the
		// delete panel, so only one panel is ever shown.
		moreButton = new PanelLabel(context, "srec_more", 0xff1e88e5) {
			void onPress() {
				if (optionsView.getVisibility() == VISIBLE) {
					hidePanel();
				} else {
					hidePanel();
					optionsView.setVisibility(VISIBLE);
					// platformRow has its own visibility, which hidePanel clears, so it has to be
					// shown again with optionsView.
					platformRow.setVisibility(VISIBLE);
				}
			}
		};
		bar.addView(moreButton);
		// This always opens the delete panel, even if it is already open.
		deleteButton = new PanelLabel(context, "srec_delete", 0xffc62828) {
			void onPress() {
				hidePanel();
				deletePanel.setVisibility(VISIBLE);
			}
		};
		bar.addView(deleteButton);
	}

	private void initBottomBar(Context context) {
		LinearLayout bar = newBar(this, 2, ALIGN_PARENT_BOTTOM);
		bar.setOrientation(LinearLayout.VERTICAL);

		// The chosen range, above the trim bar's two ends.
		LinearLayout times = new LinearLayout(context);
		trimStartText = newLabel(context, null, 0x00000000);
		times.addView(trimStartText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		trimEndText = newLabel(context, null, 0x00000000);
		times.addView(trimEndText);
		bar.addView(times);

		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		playButton = new View(context);
		int size = DensityUtils.dipToPx(36);
		row.addView(playButton, new LinearLayout.LayoutParams(size, size));
		currentTimeText = newLabel(context, null, 0x00000000);
		currentTimeText.setText(MilaLiaApi.formatDuration(0));
		row.addView(currentTimeText);
		trimBar = new SrecTwoHeadedSeekBar(context);
		// Both fields hold the same bar, so the thumbnails are the trim bar's own frames.
		thumbnailStrip = trimBar;
		row.addView(trimBar, new LinearLayout.LayoutParams(0, DensityUtils.dipToPx(40), 1));
		durationText = newLabel(context, null, 0x00000000);
		durationText.setText(MilaLiaApi.formatDuration(0));
		row.addView(durationText);
		bar.addView(row);
	}

	private void initPanels(Context context) {
		optionsView = newPanel(context);
		trimButton = newLabel(context, "srec_trim", 0xff00897b);
		trimButton.setTag("srec_trim");
		optionsView.addView(trimButton, panelItem());
		optionsView.addView(newLabel(context, "srec_upload_and_share_to", 0x00000000), panelItem());
		platformRow = new LinearLayout(context);
		platformRow.setOrientation(LinearLayout.VERTICAL);
		optionsView.addView(platformRow);

		deletePanel = newPanel(context);
		deletePanel.addView(newLabel(context, "srec_delete_this_video", 0x00000000), panelItem());
		deleteConfirmButton = newLabel(context, "srec_delete", 0xffc62828);
		deleteConfirmButton.setTag("srec_delete");
		deletePanel.addView(deleteConfirmButton, panelItem());
		// Cancel is handled here and never reaches the controller's listener.
		View cancel = newLabel(context, "srec_cancel", 0xff757575);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hidePanel();
			}
		});
		deletePanel.addView(cancel, panelItem());
	}

	/**
	 * Shows a view for each ShareSDK platform (its tag: the platform) and each custom platform (its
	 * tag: the map's entry) in the platform row.
	 */
	public void setCustomPlatforms(Map<String, CustomPlatform> customPlatforms) {
		Context context = getContext();
		ArrayList<View> views = new ArrayList<View>();
		// Clearing the row first makes a repeated call replace the platform views instead of
		// adding to them.
		platformRow.removeAllViews();
		for (ShareSDKWrapper.PlatformWrapper platform : new ShareSDKWrapper().getPlatformList()) {
			// The resource name is the prefix plus the lowercased platform name, e.g. "Foo"
			// becomes "ssdk_foo". If no such string exists (id 0), the raw name is shown.
			int resId = ResHelper.getStringRes(context, "ssdk_" + platform.getName().toLowerCase());
			TextView view = newLabel(context, null, 0xff3949ab);
			view.setText(resId > 0 ? context.getString(resId) : platform.getName());
			view.setTag(platform);
			views.add(view);
		}
		// A null map leaves only the ShareSDK platforms.
		if (customPlatforms != null) {
			for (Map.Entry<String, CustomPlatform> ent : customPlatforms.entrySet()) {
				TextView view = newLabel(context, null, 0xff8e24aa);
				view.setText(ent.getKey());
				view.setTag(ent);
				views.add(view);
			}
		}
		platformViews = views.toArray(new View[views.size()]);
		for (View view : platformViews) {
			platformRow.addView(view, panelItem());
			// Views made after setOnClickListener get the current listener here. Views made before
			// it get null, and the override sets them later.
			view.setOnClickListener(listener);
		}
	}

	/** The listener gets the clicks on the controller, on its panels and on their items. */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		listener = l;
		// deletePanel is not given the listener. Its only items that act are the confirm button
		// (tag "srec_delete") and cancel.
		optionsView.setOnClickListener(l);
		trimButton.setOnClickListener(l);
		deleteConfirmButton.setOnClickListener(l);
		for (View view : platformViews) {
			view.setOnClickListener(l);
		}
	}

	/** Closes the open panel. */
	public void hidePanel() {
		optionsView.setVisibility(GONE);
		platformRow.setVisibility(GONE);
		deletePanel.setVisibility(GONE);
	}

	private LinearLayout newPanel(Context context) {
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xdd263238);
		// A clickable panel consumes taps on its background, so they do not fall through to the
		// controller's own listener.
		panel.setClickable(true);
		int pad = DensityUtils.dipToPx(8);
		panel.setPadding(pad, pad, pad, pad);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtils.dipToPx(220), LayoutParams.WRAP_CONTENT);
		// Both panels share this spot at the right, under the top bar, which is why only one is
		// open at a time.
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(BELOW, 1);
		addView(panel, lp);
		return panel;
	}

	private static LinearLayout.LayoutParams panelItem() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = DensityUtils.dipToPx(4);
		return lp;
	}

	/** A white label on the colour, with the string (null: no text yet). */
	static TextView newLabel(Context context, String name, int color) {
		TextView label = new TextView(context);
		setUpLabel(label, name, color);
		return label;
	}

	private static void setUpLabel(TextView label, String name, int color) {
		Context context = label.getContext();
		if (name != null) {
			label.setText(ResHelper.getStringRes(context, name));
		}
		label.setTextColor(0xffffffff);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		label.setBackgroundColor(color);
		label.setGravity(Gravity.CENTER);
		int pad = DensityUtils.dipToPx(8);
		// Labels get 8dp padding at the sides and half that, 4dp, at the top and bottom.
		label.setPadding(pad, pad / 2, pad, pad / 2);
	}

	/** A label that opens its panel when pressed, whatever click listener it is given. */
	private abstract static class PanelLabel extends TextView {

		PanelLabel(Context context, String name, int color) {
			super(context);
			setUpLabel(this, name, color);
		}

		abstract void onPress();

		@Override
		public boolean performClick() {
			// The panel opens before super.performClick, so it opens even when no listener is set.
			// Any listener still gets the click after that.
			onPress();
			return super.performClick();
		}
	}
}
