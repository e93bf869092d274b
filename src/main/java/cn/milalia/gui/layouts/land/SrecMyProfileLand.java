package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.core.gui.DensityUtils;

import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.gui.MobViewPager;
import com.mob.tools.utils.ResHelper;

/**
 * Landscape profile: to the left the avatar, nickname and video count (profileContent, with a
 * placeholder in its place until a page shows it), and the local videos waiting for upload (a
 * preview and their count) or an empty view; to the right the edit buttons, the back label and
 * the pager of the videos.
 */
public class SrecMyProfileLand extends RelativeLayout {
	public View backButton;
	public TextView backLabel;
	public View profileContent;
	public View placeholderView;
	public AsyncImageView avatarView;
	public TextView nicknameText;
	public TextView videoCountText;
	public View localVideosButton;
	public View localVideosPreview;
	public TextView localVideosCountText;
	public View emptyView;
	public TextView expandButton;
	public TextView collapseButton;
	public TextView deleteButton;
	public MobViewPager videoList;

	/**
	 * Only a Context constructor exists, so this view can't be inflated from XML.
	 */
	public SrecMyProfileLand(Context context) {
		super(context);
		int margin = DensityUtils.dipToPx(28);
		int padding = DensityUtils.dipToPx(10);
		LinearLayout column = new LinearLayout(context);
		column.setId(1);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER_HORIZONTAL);
		column.setBackgroundColor(0x80000000);
		column.setPadding(padding, padding, padding, padding);
		// The column is 170dp wide and fills the height less its 28dp top and 11dp bottom margins.
		// The pager's bottom is tied to the column's bottom.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtils.dipToPx(170), LayoutParams.MATCH_PARENT);
		lp.leftMargin = margin;
		lp.topMargin = margin;
		lp.bottomMargin = DensityUtils.dipToPx(11);
		addView(column, lp);

		LinearLayout profile = new LinearLayout(context);
		profile.setOrientation(LinearLayout.VERTICAL);
		profile.setGravity(Gravity.CENTER_HORIZONTAL);
		profileContent = profile;
		column.addView(profile, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		avatarView = new AsyncImageView(context);
		avatarView.setScaleToCropCenter(true);
		int avatarSize = DensityUtils.dipToPx(56);
		profile.addView(avatarView, new LinearLayout.LayoutParams(avatarSize, avatarSize));
		nicknameText = addText(profile, 18, 0xffffffff);
		nicknameText.setTypeface(Typeface.DEFAULT_BOLD);
		videoCountText = addText(profile, 14, 0xddffffff);
		// The placeholder is a ProgressBar the size of the avatar (56dp). It starts GONE, and
		// callers swap it with profileContent.
		placeholderView = new ProgressBar(context);
		placeholderView.setVisibility(View.GONE);
		column.addView(placeholderView, new LinearLayout.LayoutParams(avatarSize, avatarSize));

		LinearLayout localVideos = new LinearLayout(context);
		localVideos.setOrientation(LinearLayout.VERTICAL);
		// Both the local-videos block and the empty view start GONE, and callers choose which one
		// to show.
		localVideos.setVisibility(View.GONE);
		localVideosButton = localVideos;
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp.topMargin = padding * 2;
		column.addView(localVideos, llp);
		localVideosPreview = new View(context);
		localVideos.addView(localVideosPreview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(84)));
		localVideosCountText = addText(localVideos, 14, 0xffffffff);
		TextView empty = addText(column, 14, 0x99ffffff);
		empty.setText(ResHelper.getStringRes(context, "srec_there_is_no_local_video"));
		empty.setVisibility(View.GONE);
		// The empty view's 20dp top padding equals the block's top margin (padding * 2), so either
		// one sits at the same offset.
		empty.setPadding(0, padding * 2, 0, 0);
		emptyView = empty;

		LinearLayout bar = new LinearLayout(context);
		bar.setId(2);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(36));
		lp.addRule(RIGHT_OF, column.getId());
		lp.topMargin = margin;
		lp.leftMargin = DensityUtils.dipToPx(18);
		lp.rightMargin = margin;
		addView(bar, lp);
		expandButton = addButton(bar, "srec_edit", 0xff227ade);
		collapseButton = addButton(bar, "srec_done", 0xff606060);
		collapseButton.setVisibility(View.GONE);
		deleteButton = addButton(bar, "srec_delete_selected", 0xffe22663);
		deleteButton.setVisibility(View.GONE);
		// A zero-width spacer with weight 1 takes the free width and pushes the back label to the
		// bar's right end.
		bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
		backLabel = new TextView(context);
		backLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(18));
		backLabel.setTextColor(0xffffffff);
		backLabel.setText(ResHelper.getStringRes(context, "srec_back"));
		// backButton and backLabel are the same view.
		backButton = backLabel;
		bar.addView(backLabel);

		videoList = new MobViewPager(context);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(BELOW, bar.getId());
		// The list's left edge follows the bar (18dp right of the column). Its bottom matches the
		// column's bottom.
		lp.addRule(ALIGN_LEFT, bar.getId());
		lp.addRule(ALIGN_BOTTOM, column.getId());
		lp.topMargin = DensityUtils.dipToPx(8);
		lp.rightMargin = margin;
		addView(videoList, lp);
	}

	/**
	 * Appends to the end of parent, so the order of calls is the order on screen.
	 */
	private TextView addText(LinearLayout parent, int sizeDp, int color) {
		TextView text = new TextView(getContext());
		text.setGravity(Gravity.CENTER);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(sizeDp));
		text.setTextColor(color);
		parent.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return text;
	}

	/**
	 * text is a string resource name, not the text to show. Each button keeps an 8dp gap on its
	 * right.
	 */
	private TextView addButton(LinearLayout bar, String text, int color) {
		TextView button = new TextView(getContext());
		button.setGravity(Gravity.CENTER);
		button.setTextColor(0xffffffff);
		button.setBackgroundColor(color);
		int padding = DensityUtils.dipToPx(12);
		button.setPadding(padding, 0, padding, 0);
		button.setText(ResHelper.getStringRes(getContext(), text));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = DensityUtils.dipToPx(8);
		bar.addView(button, lp);
		return button;
	}
}
