/*
 * Feeds a pull-to-refresh list of one user's videos. Position 0 is a profile header, then one row
 * per loaded video, then a "next page" row while the server reports more videos than are loaded. A
 * refresh resets paging, fetches the profile, binds it to the header and then requests page 0; the
 * footer row fetches later pages of 20. Clicking a row or poster opens the video's details, and
 * clicking the like button sends a like and updates that video's map in place. setUserId and
 * setActivity must be called before a refresh or click, and the activity must be a
 * ProfileActivity.
 */
package cn.milalia.gui.components.port;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.core.gui.FAUser;
import cn.milalia.gui.activities.ProfileActivity;
import cn.milalia.gui.activities.port.VideoDetailsActivity;
import cn.milalia.gui.layouts.SrecPullToRefreshHeader;
import cn.milalia.gui.layouts.port.SrecProfileMyPort;
import cn.milalia.gui.layouts.port.SrecVideoListItemPort;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.PullToRequestListAdapter;
import com.mob.tools.gui.PullToRequestView;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileVideoListAdapter2 extends PullToRequestListAdapter implements FAUser {
	private Context context;
	private FakeActivity activity;
	private String userId;
	private SrecPullToRefreshHeader headerView;
	/**
	 * Index of the next page to request; set to 0 by onRefresh and advanced only when a matching
	 * page arrives.
	 */
	private int pageIndex;
	/**
	 * Total video count reported by the server; while it exceeds the loaded count, getCount adds
	 * the footer row.
	 */
	private int totalVideos;
	private ArrayList<HashMap<String, Object>> videos;
	private int posterHeight;
	private int avatarRound;
	private int listPadding;
	private View.OnClickListener videoClickListener;
	private View.OnClickListener pageClickListener;
	private int headerAvatarRound;
	private SrecProfileMyPort profileView;
	/**
	 * Stays null until the first profile response; the header is bound only after that.
	 */
	private HashMap<String, Object> userInfo;

	public ProfileVideoListAdapter2(PullToRequestView view) {
		super(view);
		context = view.getContext();
		// A colorless ColorDrawable makes the 8dp divider an empty gap.
		setDivider(new ColorDrawable());
		setDividerHeight(DensityUtils.dipToPx(8));
		videos = new ArrayList<HashMap<String,Object>>();
		posterHeight = DensityUtils.dipToPx(202);
		avatarRound = DensityUtils.dipToPx(7);
		listPadding = DensityUtils.dipToPx(5);
		headerAvatarRound = DensityUtils.dipToPx(40);
		getListView().setPadding(0, 0, 0, listPadding);

		videoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleItemClick(v);
			}
		};

		pageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFooterClick(v);
			}
		};
	}

	/**
	 * Handles both click sources: when the view's tag is a row view, the map comes from that row's
	 * tag; otherwise the clicked view is the row itself and its own tag is the map.
	 */
	@SuppressWarnings("unchecked")
	private void handleItemClick(View v) {
		Object tag = v.getTag();
		HashMap<String, Object> video;
		SrecVideoListItemPort item;
		if (tag instanceof SrecVideoListItemPort) {
			item = (SrecVideoListItemPort) tag;
			video = (HashMap<String, Object>) item.getTag();
		}
		else {
			video = (HashMap<String, Object>) tag;
			item = (SrecVideoListItemPort) v;
		}
		// Identity checks pick the action: the row or its poster opens details, the like button
		// sends a like, and other views do nothing.
		if (v.equals(item) || v.equals(item.poster)) {
			// 点击整个item或者点击视频，进入播放界面
			String id = (String) video.get("id");
			if (!TextUtils.isEmpty(id)) {
				VideoDetailsActivity details = new VideoDetailsActivity();
				// The cast throws ClassCastException unless setActivity was given a
				// ProfileActivity.
				details.setBackground(((ProfileActivity) activity).getBackground());
				details.setVideoId(id);
				details.showForResult(context, null, new FakeActivity() {
					public void onResult(HashMap<String, Object> data) {
						onProfileChanged(data);
					}
				});
			}
		}
		else if (v.equals(item.likeButton)) {
			// 点击赞
			String id = (String) video.get("id");
			if (!TextUtils.isEmpty(id)) {
				ResultCallback cb = new ResultCallback() {
					public void onSuccess(Object object) {
						// Set before parsing the count, so the row redraws as liked even when the
						// count cannot be updated.
						video.put("liked", true);
						// The new count is the video's own count plus one; if it does not
						// parse, only "liked" is updated and the error is logged.
						try {
							int likes = ResHelper.parseInt(String.valueOf(video.get("likes")));
							video.put("likes", likes + 1);
						} catch(Throwable t) {
							Logger.getInstance().w(t);
						}
						// Rebinding draws the liked style and removes the like listener, so the
						// same video cannot be liked again from this row.
						notifyDataSetChanged();
					}
				};
				cb.setErrorMessageRes("srec_operation_failed");
				MilaLiaApi.likeVideo(id, cb);
			}
		}
	}

	private void onFooterClick(View v) {
		loadVideos();
	}

	/**
	 * Requests page pageIndex with a page size of 20, reading pageIndex at call time.
	 */
	public void loadVideos() {
		ResultCallback cb = new ResultCallback() {
			@SuppressWarnings("unchecked")
			public void onSuccess(Object object) {
				HashMap<String, Object> data = (HashMap<String, Object>) object;
				int pageIndex = (Integer) data.get("pageindex");
				// Replies for any page other than the expected one are dropped, so stale or
				// repeated replies never append twice; e.g. after a refresh sets pageIndex to 0, a
				// late reply for page 2 is ignored.
				if (pageIndex == ProfileVideoListAdapter2.this.pageIndex) {
					// Page 0 replaces the list, which is why a refresh does not clear videos until
					// new data arrives.
					if (pageIndex == 0) {
						videos.clear();
					}
					ProfileVideoListAdapter2.this.pageIndex = pageIndex + 1;
					totalVideos = (Integer) data.get("total");
					// A null userInfo or a missing or non-Integer videonum throws here; the error
					// is logged and the page is still appended.
					try {
						int videoNum = (Integer) userInfo.get("videonum");
						if (videoNum != totalVideos) {
							userInfo.put("videonum", totalVideos);
							updateProfileHeader();
						}
					} catch(Throwable t) {
						Logger.getInstance().w(t);
					}
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) data.get("list");
					// A missing list counts as an empty page; the page index has already advanced.
					if (list == null) {
						list = new ArrayList<HashMap<String,Object>>();
					}
					videos.addAll(list);
					notifyDataSetChanged();
				}
			}
		};
		MilaLiaApi.getUserVideos(userId, pageIndex, 20, cb);
	}

	private void updateProfileHeader() {
		if (userInfo != null) {
			bindProfileHeader(userInfo);
		}
	}

	public void setActivity(FakeActivity a) {
		activity = a;
	}

	public void setUserId(String id) {
		userId = id;
	}

	/**
	 * Each call creates a new header, and the pull callbacks use the most recent one, so this must
	 * run before them.
	 */
	public View getHeaderView() {
		headerView = new SrecPullToRefreshHeader(context);
		return headerView;
	}

	public View getFooterView() {
		// Paging uses a row inside the list instead, so this footer is an empty view.
		return new View(context);
	}

	public void onPullDown(int progress) {
		headerView.setPullProgress(progress);
	}

	/**
	 * Paging state is reset before the request so the first page reply matches index 0.
	 */
	@Override
	public void onRefresh() {
		headerView.showRefreshing();
		pageIndex = 0;
		totalVideos = 0;
		ResultCallback cb = new ResultCallback() {
			@Override
			public void onComplete() {
				// Stops the pull animation when the profile request completes; the video request
				// started from onSuccess does not affect it.
				getParent().stopPulling();
			}
			@SuppressWarnings("unchecked")
			public void onSuccess(Object result) {
				// 加载视频列表
				userInfo = (HashMap<String, Object>) result;
				updateProfileHeader();
				// Chained after the profile so userInfo exists when the page reply compares
				// videonum.
				loadVideos();
			}
		};
		MilaLiaApi.getProfile(userId, cb);
		super.onRefresh();
	}

	private void onProfileChanged(HashMap<String, Object> params) {
		boolean changed = params == null ? false : "true".equals(params.get("changed"));
		if (changed) {
		}
	}

	public void onReversed() {
		headerView.reset();
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Video rows start at position 1 because of the header, so position 1 maps to index 0.
	 */
	public Object getItem(int position) {
		return videos.get(position - 1);
	}

	/**
	 * Example: 40 loaded with a total of 45 gives 42 rows (header, 40 videos, footer); a total of
	 * 40 gives 41.
	 */
	public int getCount() {
		int count = videos == null ? 0 : videos.size();
		if (totalVideos > count) {
			return count + 2;
		}
		return count + 1;
	}

	/**
	 * Type 0 is the header, type 2 is any position past the last video (the footer), and type 1 is
	 * a video row.
	 */
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		}
		else if (position > videos.size()) {
			return 2;
		}
		return 1;
	}

	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Writes into profileView, which buildProfileView creates.
	 */
	private void bindProfileHeader(HashMap<String, Object> userInfo) {
		int avatarSize = DensityUtils.dipToPx(80);
		profileView.avatar.getLayoutParams().width = avatarSize;
		profileView.avatar.getLayoutParams().height = avatarSize;
		profileView.avatar.setRound(headerAvatarRound);
		int defAvatar = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		profileView.avatar.execute((String) userInfo.get("avatar"), defAvatar);

		profileView.nickname.setText((String) userInfo.get("nickname"));
	}

	public View getView(int position, View oldView, ViewGroup parent) {
		View convertView = oldView;
		switch (getItemViewType(position)) {
		case 0:
			convertView = buildProfileView(convertView, parent);
			break;
		case 1:
			convertView = getVideoView(position, convertView, parent);
			break;
		case 2:
			convertView = getNextPageView(convertView, parent);
			break;
		}
		return convertView;
	}

	private View buildProfileView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Built only when no recycled view is offered; later profile updates reach it through
			// updateProfileHeader.
			profileView = new SrecProfileMyPort(context);
			convertView = profileView;
			// 加载用户信息
			updateProfileHeader();
		}
		return convertView;
	}

	private View getVideoView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new SrecVideoListItemPort(context, true);
		}
		// Every field is rebound, so a recycled row shows nothing left over from its earlier
		// video.
		bindVideoItem(position, (SrecVideoListItemPort) convertView, parent);
		return convertView;
	}

	private void bindVideoItem(int position, SrecVideoListItemPort item,
			ViewGroup parent) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> video = (HashMap<String, Object>) getItem(position);
		// handleItemClick reads this map back from the row.
		item.setTag(video);

		item.avatar.setRound(avatarRound);
		int defAvatar = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		item.avatar.execute((String) video.get("avatar"), defAvatar);

		item.nickname.setText((String) video.get("nickname"));

		// Unboxing requires createat to be a Long and length an Integer; any other type throws
		// ClassCastException.
		long timestamp = (Long) video.get("createat");
		item.time.setText(MilaLiaApi.formatTimeAgo(timestamp));

		int defPoster = ResHelper.getBitmapRes(context, "srec_dialog_bg");
		item.poster.getLayoutParams().width = ResHelper.getScreenWidth(context);
		item.poster.getLayoutParams().height = posterHeight;
		item.poster.setScaleToCropCenter(true);
		item.poster.execute((String) video.get("poster"), defPoster);
		// The poster is tagged with its row so handleItemClick can find the video map.
		item.poster.setTag(item);
		item.poster.setOnClickListener(videoClickListener);

		int length = (Integer) video.get("length");
		item.duration.setText(MilaLiaApi.formatDuration(length));

		item.title.setText((String) video.get("title"));

		// Accepts a Boolean true or the string "true" in any case; a missing value becomes "null"
		// and counts as not liked.
		boolean liked = "true".equals(String.valueOf(video.get("liked")).toLowerCase());
		item.likeButton.setBackgroundResource(ResHelper.getBitmapRes(context, liked ? "srec_like_liked_back" : "srec_like_back"));
		// A liked row's button has no listener, so a recycled view keeps none from an earlier row.
		item.likeButton.setOnClickListener(liked ? null : videoClickListener);
		item.likeButton.setTag(item);
		item.likeIcon.setBackgroundResource(ResHelper.getBitmapRes(context, liked ? "srec_like" : "srec_dislike"));
		item.likesCount.setText(String.valueOf(video.get("likes")));
		// Opaque white for a liked video, opaque gray-blue otherwise.
		item.likesCount.setTextColor(liked ? 0xffffffff : 0xffbac0c3);

		item.commentsCount.setText(String.valueOf(video.get("comments")));
		item.viewsCount.setText(String.valueOf(video.get("views")));

		// INVISIBLE keeps the view's layout space while hiding it.
		item.extraView.setVisibility(View.INVISIBLE);
	}

	private View getNextPageView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			TextView next = new TextView(context);
			next.setGravity(Gravity.CENTER);
			// The listener is attached only when the view is created; recycled footer views keep
			// it.
			next.setOnClickListener(pageClickListener);
			convertView = next;
		}
		TextView next = (TextView) convertView;
		// When everything is loaded the row shows no text and has no minimum height; otherwise it
		// shows the next-page prompt at 14dp in a row at least 48dp tall.
		if (totalVideos <= videos.size()) {
			next.setText("");
			next.setMinHeight(0);
		}
		else {
			next.setText(ResHelper.getStringRes(context, "srec_click_for_next_page"));
			next.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(14));
			next.setMinHeight(DensityUtils.dipToPx(48));
		}
		return convertView;
	}

}
