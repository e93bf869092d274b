package cn.milalia.gui.layouts.port;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.milalia.core.gui.DensityUtils;
import cn.milalia.core.gui.FAUser;
import cn.milalia.gui.activities.ProfileActivity;
import cn.milalia.gui.activities.port.VideoDetailsActivity;
import cn.milalia.gui.components.land.CommentListAdapter;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/**
 * The portrait video details page: the player (220 dp high until it goes full screen) and, scrolling
 * with it, the video's information and comments; below them the action bar (like, share, and the
 * comment field, which sends with the keyboard's Send).
 */
public class SrecVideoDetailsPort extends LinearLayout implements FAUser {
	public LinearLayout contentLayout;
	public SimpleVideoViewPort videoView;
	public InfoView infoView;
	public ActionBar actionBar;

	public SrecVideoDetailsPort(Context context) {
		super(context);
		setOrientation(VERTICAL);
		ScrollView scroll = new ScrollView(context);
		// Content shorter than the screen is stretched to fill the viewport.
		scroll.setFillViewport(true);
		// Height 0 with weight 1 gives the scroll view all the height the action bar leaves, so
		// the action bar stays at the bottom and never scrolls away.
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(VERTICAL);
		scroll.addView(contentLayout, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		videoView = new SimpleVideoViewPort(context);
		contentLayout.addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(220)));
		infoView = new InfoView(context);
		contentLayout.addView(infoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		actionBar = new ActionBar(context);
		addView(actionBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The details page, which the author's profile opens over. */
	public void setActivity(FakeActivity activity) {
		// openProfile casts this to VideoDetailsActivity, so it must be one and must be set before
		// the avatar can be tapped.
		infoView.activity = activity;
	}

	private static TextView newText(Context context, int color, int sizeDp) {
		TextView tv = new TextView(context);
		tv.setTextColor(color);
		// Sizes are in dp, so this text does not follow the user's font scale.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
		return tv;
	}

	/**
	 * The video's information: the author (a tap on the avatar opens the profile), the title, how
	 * many have viewed and liked it, and its comments, a page at a time (CommentListAdapter).
	 */
	public static class InfoView extends LinearLayout {
		private FakeActivity activity;
		private final AsyncImageView avatarView;
		private final TextView nicknameText;
		private final TextView titleText;
		private final TextView statsText;
		private final CommentListAdapter comments;
		private HashMap<String, Object> video;
		private int likes;

		public InfoView(Context context) {
			super(context);
			setOrientation(VERTICAL);
			int pad = DensityUtils.dipToPx(10);
			setPadding(pad, pad, pad, pad);
			LinearLayout author = new LinearLayout(context);
			author.setGravity(Gravity.CENTER_VERTICAL);
			addView(author);
			avatarView = new AsyncImageView(context);
			avatarView.setScaleToCropCenter(true);
			int size = DensityUtils.dipToPx(36);
			// A radius of half the 36dp side makes the avatar a circle.
			avatarView.setRound(size / 2);
			avatarView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openProfile();
				}
			});
			author.addView(avatarView, new LayoutParams(size, size));
			nicknameText = newText(context, 0xffffffff, 15);
			nicknameText.setPadding(pad, 0, 0, 0);
			author.addView(nicknameText);
			titleText = newText(context, 0xffffffff, 17);
			titleText.setPadding(0, pad, 0, 0);
			addView(titleText);
			statsText = newText(context, 0x99ffffff, 13);
			addView(statsText);
			TextView header = newText(context, 0xffffffff, 15);
			header.setText(ResHelper.getStringRes(context, "srec_comments"));
			header.setPadding(0, pad, 0, 0);
			addView(header);

			final LinearLayout commentList = new LinearLayout(context);
			commentList.setOrientation(VERTICAL);
			addView(commentList);
			comments = new CommentListAdapter(context);
			comments.registerDataSetObserver(new DataSetObserver() {
				public void onChanged() {
					// Every change drops all rows and builds each one again with no recycled view.
					// A plain LinearLayout inside the ScrollView lays out every comment at full
					// height.
					commentList.removeAllViews();
					for (int i = 0; i < comments.getCount(); i++) {
						commentList.addView(comments.getView(i, null, commentList));
					}
				}
			});
		}

		public void setVideoInfo(HashMap<String, Object> video) {
			this.video = video;
			avatarView.execute((String) video.get("avatar"), ResHelper.getBitmapRes(getContext(), "srec_default_user_icon"));
			nicknameText.setText((String) video.get("nickname"));
			titleText.setText((String) video.get("title"));
			// A value that is not an Integer, including a missing key or a Long, counts as 0.
			likes = video.get("likes") instanceof Integer ? (Integer) video.get("likes") : 0;
			showStats();
			comments.setVideoId((String) video.get("id"));
		}

		private void showStats() {
			// Views are read from the map on each call, while likes live in a field so onLiked can
			// change them.
			int views = video.get("views") instanceof Integer ? (Integer) video.get("views") : 0;
			// The count is passed twice: once to choose the plural form and once as the format
			// argument.
			String viewed = getResources().getQuantityString(ResHelper.getPluralsRes(getContext(), "srec_view_x_times"), views, views);
			String liked = getResources().getQuantityString(ResHelper.getPluralsRes(getContext(), "srec_x_likes"), likes, likes);
			statsText.setText(viewed + " · " + liked);
		}

		/** The viewer has just liked the video. */
		public void onLiked() {
			// Only the local count rises and the video map is left as it was, so the next
			// setVideoInfo reads likes from the map again.
			likes++;
			showStats();
		}

		/** The comment just posted, at the top of the list. */
		public void addComment(HashMap<String, Object> comment) {
			comments.addComment(comment);
		}

		private void openProfile() {
			ProfileActivity profile = new ProfileActivity();
			profile.setBackground(((VideoDetailsActivity) activity).getBackground());
			profile.setUserId((String) video.get("userid"));
			profile.show(getContext(), null);
		}
	}

	/** Like and share, and the comment field (sent with the keyboard's Send). */
	public static class ActionBar extends LinearLayout {
		public TextView likeButton;
		public TextView shareButton;
		public EditText commentInput;

		public ActionBar(Context context) {
			super(context);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundColor(0xcc000000);
			int pad = DensityUtils.dipToPx(6);
			setPadding(pad, pad, pad, pad);
			commentInput = new EditText(context);
			commentInput.setHint(ResHelper.getStringRes(context, "srec_comment_hint"));
			commentInput.setHintTextColor(0x99ffffff);
			commentInput.setTextColor(0xffffffff);
			// Single-line text input with IME_ACTION_SEND makes the keyboard's action key Send
			// instead of a newline key.
			commentInput.setSingleLine();
			commentInput.setInputType(InputType.TYPE_CLASS_TEXT);
			commentInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
			addView(commentInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			// newButton adds each button as it is made, so the call order is the left-to-right
			// order after the input.
			likeButton = newButton(context, "srec_like");
			likeButton.setBackgroundResource(ResHelper.getBitmapRes(context, "srec_video_detail_dislike"));
			shareButton = newButton(context, "srec_share");
			shareButton.setBackgroundColor(0xff1e88e5);
		}

		private TextView newButton(Context context, String name) {
			TextView button = newText(context, 0xffffffff, 14);
			button.setText(ResHelper.getStringRes(context, name));
			button.setGravity(Gravity.CENTER);
			int pad = DensityUtils.dipToPx(10);
			button.setPadding(pad, pad / 2, pad, pad / 2);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = DensityUtils.dipToPx(6);
			addView(button, lp);
			return button;
		}
	}
}
