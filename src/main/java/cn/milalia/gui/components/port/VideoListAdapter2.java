/*
 * Drives a pull-to-refresh list of one game's videos. Row 0 is a game info header with an install
 * button. The loaded video rows follow, and while more remain on the server, a retry row at the
 * end loads the next page. Pulling down calls onRefresh, which resets paging and requests page 0.
 * Each accepted reply adds its list and moves pageIndex on, and onFinish stops the pull animation.
 * Avatar, poster and like clicks all go through one listener. The profile and detail screens
 * opened from them cause a full refresh when they report a change. setActivity must supply a
 * BaseActivity2 before an avatar or poster is clicked, because its background is passed to the
 * screen that opens.
 */
package cn.milalia.gui.components.port;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.milalia.biz.InstallManager;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.UserManager;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.core.gui.FAUser;
import cn.milalia.gui.activities.BaseActivity2;
import cn.milalia.gui.activities.ProfileActivity;
import cn.milalia.gui.activities.port.VideoDetailsActivity;
import cn.milalia.gui.layouts.SrecPullToRefreshHeader;
import cn.milalia.gui.layouts.port.SrecGameInfoPort;
import cn.milalia.gui.layouts.port.SrecVideoListItemPort;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.PullToRequestListAdapter;
import com.mob.tools.gui.PullToRequestView;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListAdapter2 extends PullToRequestListAdapter implements FAUser {
	private Context context;
	private FakeActivity activity;
	/**
	 * Next page to request. onRefresh resets it to 0, and each accepted reply sets it to the
	 * reply's page index plus one.
	 */
	private int pageIndex;
	/**
	 * Total from the server. While it exceeds the loaded count, one retry row follows the videos.
	 */
	private int totalCount;
	private ArrayList<HashMap<String, Object>> videos;
	private String gameId;
	private String gameName;
	private String gameIconUrl;
	private String packageName;
	/**
	 * This and the other pixel sizes below are converted from dp once in the constructor and
	 * reused on every bind.
	 */
	private int posterHeight;
	private int avatarRadius;
	private int listPadding;
	private int headerIconRadius;
	private int headerIconSize;
	private OnClickListener installListener;
	private OnClickListener itemClickListener;
	private OnClickListener retryListener;
	/**
	 * Created by getHeaderView. onPullDown, onRefresh and onReversed all call into it, so they
	 * depend on getHeaderView having run first.
	 */
	private SrecPullToRefreshHeader header;

	public VideoListAdapter2(PullToRequestView listView) {
		super(listView);
		context = listView.getContext();
		videos = new ArrayList<HashMap<String, Object>>();
		posterHeight = DensityUtils.dpToPx(202);
		avatarRadius = DensityUtils.dpToPx(7);
		listPadding = DensityUtils.dpToPx(5);
		headerIconRadius = DensityUtils.dpToPx(40);
		headerIconSize = DensityUtils.dpToPx(80);
		
		// An empty ColorDrawable has colour 0, so the 8 dp gap between rows is transparent.
		setDivider(new ColorDrawable());
		setDividerHeight(DensityUtils.dpToPx(8));
		getListView().setPadding(0, 0, 0, listPadding);

		// The three listeners are created once here and shared by every row, so binding a row does
		// not create new ones.
		installListener = new OnClickListener() {
			public void onClick(View v) {
				onInstallClick(v);
			}
		};
		itemClickListener = new OnClickListener() {
			public void onClick(View v) {
				onItemClick(v);
			}
		};
		retryListener = new OnClickListener() {
			public void onClick(View v) {
				onRetryClick(v);
			}
		};
	}

	private void onInstallClick(View v) {
		InstallManager installManager = InstallManager.getInstance();
		// The base callback is used unchanged; only its error message is set, by resource name.
		ResultCallback callback = new ResultCallback();
		callback.setErrorMessage("srec_operation_failed");
		installManager.downloadApk(packageName, callback);
	}
	
	@SuppressWarnings("unchecked")
	private void onItemClick(View v) {
		// Avatar, poster and like views carry their row as the tag, and the row carries the video
		// map. So a click on a child view and a click on the row itself both resolve to the same
		// row and map.
		Object tag = v.getTag();
		HashMap<String, Object> video;
		SrecVideoListItemPort item;
		if (tag instanceof SrecVideoListItemPort) {
			item = (SrecVideoListItemPort) tag;
			video = (HashMap<String, Object>) item.getTag();
		} else {
			item = (SrecVideoListItemPort) v;
			video = (HashMap<String, Object>) tag;
		}
		
		// The clicked view is compared with the row's children to choose the action. A click on an
		// avatar with no user id, or on the current user's own avatar, does nothing.
		if (v.equals(item.avatarView)) {
			final String userId = (String) video.get("userid");
			if (userId == null || userId.equals(UserManager.getInstance().getUserId())) {
				return;
			}
			ProfileActivity profile = new ProfileActivity();
			profile.setBackground(((BaseActivity2) activity).getBackground());
			profile.setUserId(userId);
			// Both screens report back through onItemChanged, which refreshes the list only when
			// changed equals the string "true".
			profile.showForResult(context, null, new FakeActivity() {
				public void onResult(HashMap<String, Object> data) {
					onItemChanged(data);
				}
			});
		} else if (v.equals(item) || v.equals(item.posterView)) {
			String videoId = (String) video.get("id");
			if (TextUtils.isEmpty(videoId)) {
				return;
			}
			VideoDetailsActivity details = new VideoDetailsActivity();
			details.setBackground(((BaseActivity2) activity).getBackground());
			details.setVideoId(videoId);
			details.showForResult(context, null, new FakeActivity() {
				public void onResult(HashMap<String, Object> data) {
					onItemChanged(data);
				}
			});
		} else if (v.equals(item.likeButton)) {
			// Liking updates the shared video map in place. The next bind then shows the liked
			// style and attaches no listener to the button.
			final String videoId = (String) video.get("id");
			if (!TextUtils.isEmpty(videoId)) {
				ResultCallback callback = new ResultCallback() {
					public void onResult(Object result) {
						// On success the map is marked liked and the count is its own number plus
						// one. If parsing fails, only the liked flag changes.
						video.put("liked", true);
						try {
							int likes = ResHelper.parseInt(String.valueOf(video.get("likes")));
							video.put("likes", likes + 1);
						} catch(Throwable t) {
							Logger.getInstance().w(t);
						}
						notifyDataSetChanged();
					}
				};
				callback.setErrorMessage("srec_operation_failed");
				MilaLiaApi.likeVideo(videoId, callback);
			}
		}
	}
	
	private void onRetryClick(View v) {
		loadPage();
	}
	
	private void loadPage() {
		ResultCallback callback = new ResultCallback() {
			@SuppressWarnings("unchecked")
			public void onResult(Object result) {
				HashMap<String, Object> videoPage = (HashMap<String, Object>) result;
				int pageIndex = (Integer) videoPage.get("pageindex");
				// ignore pages that do not match the page currently expected
				if (pageIndex == VideoListAdapter2.this.pageIndex) {
					// Page 0 replaces the list, so on refresh the old rows stay visible until the
					// new first page arrives.
					if (pageIndex == 0) {
						videos.clear();
					}
					VideoListAdapter2.this.pageIndex = pageIndex + 1;
					VideoListAdapter2.this.totalCount = (Integer) videoPage.get("total");
					// This local list shadows the field, which is why the field is named
					// explicitly below.
					ArrayList<HashMap<String, Object>> videos = (ArrayList<HashMap<String, Object>>) videoPage.get("list");
					if (videos == null) {
						videos = new ArrayList<HashMap<String, Object>>();
					}
					VideoListAdapter2.this.videos.addAll(videos);
					notifyDataSetChanged();
				}
			}

			// Stops the pull animation started by onRefresh. It runs apart from onResult and does
			// not check whether the page was accepted.
			public void onFinish() {
				getParent().stopPulling();
			}
		};
		// Requests 20 videos for gameId, starting at the current pageIndex.
		MilaLiaApi.getAppVideos(gameId, pageIndex, 20, 1, callback);
	}

	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}

	public void setGameInfo(String gameName, String gameIconUrl,
			String packageName, String gameId) {
		this.gameName = gameName;
		this.gameIconUrl = gameIconUrl;
		this.packageName = packageName;
		this.gameId = gameId;
	}

	public View getHeaderView() {
		header = new SrecPullToRefreshHeader(context);
		return header;
	}

	public View getFooterView() {
		// An empty footer view. Further pages are loaded through the retry row inside the list.
		return new View(context);
	}

	public void onPullDown(int percent) {
		header.setPullProgress(percent);
	}

	public void onRefresh() {
		header.showRefreshing();
		// The counters are reset before the request, so the reply for page 0 is the one accepted.
		pageIndex = 0;
		totalCount = 0;
		loadPage();
	}

	public void onReversed() {
		header.showReversed();
	}

	public long getItemId(int position) {
		return position;
	}

	// position 0 is the game info header
	public Object getItem(int position) {
		// Example: position 1 returns videos.get(0).
		return videos.get(position - 1);
	}

	public int getCount() {
		// Example: 20 loaded out of a total of 35 gives 1 + 20 + 1 = 22 rows. All 35 loaded gives
		// 36 rows.
		int count = videos == null ? 0 : videos.size();
		return 1
				+ (totalCount > count ? count + 1 : count);
	}

	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		} else if (position > videos.size()) {
			return 2;
		} else {
			return 1;
		}
	}

	public int getViewTypeCount() {
		return 3;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case 0:
			convertView = buildGameInfoView(convertView, parent);
			break;

		case 1:
			convertView = buildVideoItemView(position, convertView, parent);
			break;

		case 2:
			convertView = buildRetryView(convertView, parent);
			break;
		}
		return convertView;
	}

	private View buildGameInfoView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new SrecGameInfoPort(context);
		}

		bindGameInfo((SrecGameInfoPort) convertView, parent);
		return convertView;
	}

	private void bindGameInfo(SrecGameInfoPort headerView, ViewGroup parent) {
		// The header is fully bound again on every call, so a recycled header view shows the
		// current game fields.
		headerView.installButton.setVisibility(View.VISIBLE);
		headerView.installButton.setOnClickListener(installListener);

		headerView.iconView.getLayoutParams().width = headerIconSize;
		headerView.iconView.getLayoutParams().height = headerIconSize;
		headerView.iconView.setRound(headerIconRadius);
		headerView.iconView.execute(gameIconUrl, 0);

		headerView.nameView.setText(gameName);
	}

	private View buildVideoItemView(int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = new SrecVideoListItemPort(context);
		}
		bindVideoItem(position, (SrecVideoListItemPort) convertView, parent);
		return convertView;
	}

	private void bindVideoItem(int position, SrecVideoListItemPort item,
			ViewGroup parent) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> video = (HashMap<String, Object>) getItem(position);
		item.setTag(video);
		
		item.avatarView.setRound(avatarRadius);
		// The default user icon is shown until the avatar image loads, or when the avatar URL is
		// missing.
		int defIconBmpRes = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		item.avatarView.execute((String) video.get("avatar"), defIconBmpRes);
		item.avatarView.setTag(item);
		item.avatarView.setOnClickListener(itemClickListener);
		item.nicknameView.setText((String) video.get("nickname"));
		
		// The map must hold createat as a Long and length as an Integer, because both are unboxed
		// directly.
		long date = (Long) video.get("createat");
		item.timeView.setText(MilaLiaApi.formatTimeAgo(date));

		int defCoverBmpRes = ResHelper.getBitmapRes(context, "srec_dialog_bg");
		// The poster spans the full screen width at a fixed 202 dp height and is center-cropped.
		item.posterView.getLayoutParams().width = ResHelper.getScreenWidth(context);
		item.posterView.getLayoutParams().height = posterHeight;
		item.posterView.setScaleToCropCenter(true);
		item.posterView.execute(String.valueOf(video.get("poster")), defCoverBmpRes);
		item.posterView.setTag(item);
		item.posterView.setOnClickListener(itemClickListener);
		
		int time = (Integer) video.get("length");
		item.lengthView.setText(MilaLiaApi.formatDuration(time));
		
		String title = (String) video.get("title");
		item.titleView.setText(title);
		
		// Accepts Boolean true or the string "true" in any case, since the value is turned into a
		// string and lowercased first.
		boolean liked = "true".equals(String.valueOf(video.get("liked")).toLowerCase());
		item.likeButton.setBackgroundResource(ResHelper.getBitmapRes(
				context, liked? "srec_like_liked_back": "srec_like_back"));
		// Only a not-yet-liked button gets the click listener; a recycled liked row loses it.
		item.likeButton.setOnClickListener(liked ? null : itemClickListener);
		item.likeButton.setTag(item);
		item.likeIcon.setBackgroundResource(ResHelper.getBitmapRes(
				context, liked? "srec_like": "srec_dislike"));
		item.likesView.setText(String.valueOf(video.get("likes")));
		item.likesView.setTextColor(liked? 0xffffffff: 0xffbac0c3);
		item.commentsView.setText(String.valueOf(video.get("comments")));
		item.viewsView.setText(String.valueOf(video.get("views")));
		// The badge is hidden on every bind.
		item.badgeView.setVisibility(View.INVISIBLE);
	}

	private View buildRetryView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(retryListener);
			convertView = tv;
		}

		TextView tv = (TextView) convertView;
		// When nothing is left to load, the retry row has no text and no minimum height. Otherwise
		// it is a tap target at least 48 dp tall.
		if (totalCount <= videos.size()) {
			tv.setText("");
			tv.setMinHeight(0);
		} else {
			tv.setText(ResHelper.getStringRes(context,
					"srec_click_for_next_page"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dpToPx(14));
			tv.setMinHeight(DensityUtils.dpToPx(48));
		}

		return convertView;
	}
	
	private void onItemChanged(HashMap<String, Object> data) {
		// A null map, or a changed value that is not the string "true", leaves the list alone.
		boolean changed = data == null? false: "true".equals(data.get("changed"));
		if (changed) {
			// Starts the list's pull-down refresh.
			getParent().performPullingDown(true);
		}
	}

}
