package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.gui.DensityUtils;

import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/** A comment in a list: the author's avatar, then the nickname, how long ago, and the text. */
public class SrecOnlineVideoCommentsItemLand extends LinearLayout {
	private final AsyncImageView avatarView;
	private final TextView nicknameText;
	private final TextView timeText;
	private final TextView contentText;

	public SrecOnlineVideoCommentsItemLand(Context context) {
		super(context);
		int pad = DensityUtils.dipToPx(8);
		setPadding(pad, pad, pad, pad);
		avatarView = new AsyncImageView(context);
		avatarView.setScaleToCropCenter(true);
		int size = DensityUtils.dipToPx(32);
		// A radius of half the 32dp size makes the avatar a circle.
		avatarView.setRound(size / 2);
		addView(avatarView, new LayoutParams(size, size));

		LinearLayout text = new LinearLayout(context);
		text.setOrientation(VERTICAL);
		text.setPadding(pad, 0, 0, 0);
		// Zero width with weight 1 gives the text column all the width left of the avatar.
		addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		LinearLayout head = new LinearLayout(context);
		text.addView(head);
		nicknameText = newText(context, 0xffffffff, 14);
		head.addView(nicknameText);
		timeText = newText(context, 0x99ffffff, 12);
		timeText.setPadding(pad, 0, 0, 0);
		head.addView(timeText);
		contentText = newText(context, 0xddffffff, 14);
		text.addView(contentText);
	}

	private static TextView newText(Context context, int color, int sizeDp) {
		TextView tv = new TextView(context);
		tv.setTextColor(color);
		// Sizes here are in dp, not sp, so they don't follow the user's font scale.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
		return tv;
	}

	/**
	 * Missing keys leave the matching view empty. A value of the wrong type for avatar, nickname
	 * or content throws ClassCastException.
	 */
	public void setComment(HashMap<String, Object> comment) {
		avatarView.execute((String) comment.get("avatar"), ResHelper.getBitmapRes(getContext(), "srec_default_user_icon"));
		nicknameText.setText((String) comment.get("nickname"));
		Object createat = comment.get("createat");
		// A createat that isn't a Number clears the time, so a reused row doesn't show an older
		// comment's time.
		timeText.setText(createat instanceof Number ? MilaLiaApi.formatTimeAgo(((Number) createat).longValue()) : null);
		contentText.setText((String) comment.get("content"));
	}
}
