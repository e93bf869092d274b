package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.components.land.CommentListAdapter;

/**
 * The comments over the landscape online player: a panel at the right with its title, a close
 * button and the video's comments, a page at a time (CommentListAdapter). A tap beside the panel
 * closes it too.
 */
public class SrecOnlineVideoCommentsLand extends RelativeLayout implements View.OnClickListener {
	private final CommentListAdapter adapter;

	public SrecOnlineVideoCommentsLand(Context context) {
		super(context);
		setBackgroundColor(0x66000000);
		// Taps on the dimmed area go to this listener and close the overlay.
		setOnClickListener(this);
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xee263238);
		// A clickable panel takes taps inside it, so they never reach the root and don't close it.
		panel.setClickable(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtils.dipToPx(320), LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		addView(panel, lp);

		LinearLayout titleBar = new LinearLayout(context);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		titleBar.setBackgroundColor(0x99000000);
		panel.addView(titleBar);
		TextView title = SrecLocalVideoControllerLand.newLabel(context, "srec_comments", 0x00000000);
		title.setGravity(Gravity.CENTER_VERTICAL);
		titleBar.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		TextView close = SrecLocalVideoControllerLand.newLabel(context, "srec_close", 0xff757575);
		close.setOnClickListener(this);
		titleBar.addView(close);

		ListView list = new ListView(context);
		// A transparent cache hint keeps the translucent panel showing through the list while it
		// scrolls.
		list.setCacheColorHint(0);
		adapter = new CommentListAdapter(context);
		list.setAdapter(adapter);
		panel.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		TextView empty = SrecLocalVideoControllerLand.newLabel(context, "srec_no_comments", 0x00000000);
		empty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		panel.addView(empty, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		// The ListView toggles the list and this view by whether the adapter is empty. Both have
		// weight 1, so whichever is visible fills the panel.
		list.setEmptyView(empty);
	}

	/** Shows the video's comments (from its first page when the video is another). */
	public void loadComments(String videoId) {
		adapter.setVideoId(videoId);
	}

	/**
	 * Only hides the overlay. The adapter keeps its video and comments.
	 */
	public void onClick(View v) {
		setVisibility(GONE);
	}
}
