/*
 * Feeds a pull-to-refresh list with one game's videos: a game info row on top, one row per video,
 * and a load-more row while the server reports more videos than are held. A refresh resets the
 * page counter and total and calls loadPage, which requests 20 videos of the game at the current
 * page index. Its callback accepts only the reply whose page index matches the one awaited, clears
 * items on page 0, appends the list and advances the index. Three shared listeners handle clicks:
 * the install button, the row's avatar, poster or body, the like area, and the load-more row.
 * Pages opened from a row report back through refreshIfChanged. setActivity must get a BasePage
 * and setGameInfo must be called before rows are clicked or loaded.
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

import cn.milalia.biz.AccountManager;
import cn.milalia.biz.InstallManager;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.SessionManager;
import cn.milalia.core.gui.FAUser;
import cn.milalia.core.gui.GuiUtils;
import cn.milalia.gui.activities.BasePage;
import cn.milalia.gui.activities.UserVideosPage;
import cn.milalia.gui.activities.port.VideoDetailPage;
import cn.milalia.gui.layouts.SrecPullToRefreshHeader;
import cn.milalia.gui.layouts.port.SrecGameInfoPort;
import cn.milalia.gui.layouts.port.SrecVideoListItemPort;
import cn.milalia.uploader.biz.ProgressCallback;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.PullToRequestListAdapter;
import com.mob.tools.gui.PullToRequestView;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListAdapter extends PullToRequestListAdapter implements FAUser {
	/**
	 * View type ids returned by getItemViewType; they must stay within 0 to 2 because
	 * getViewTypeCount reports 3.
	 */
	private final int GAME_INFO = 0;
	private final int VIDEO_ITEM = 1;
	private final int LOAD_MORE = 2;
	private Context context;
	private String gameName;
	private String gameIconUrl;
	private String packageName;
	private String gameId;
	/**
	 * Videos loaded so far, in server order; list position p maps to index p - 1 because position
	 * 0 is the game info row.
	 */
	private ArrayList<HashMap<String, Object>> items;
	/**
	 * Index of the next page to request, and the only page whose reply loadPage accepts.
	 */
	private int pageIndex;
	/**
	 * Video count from the last accepted reply; while it exceeds items.size() getCount adds a
	 * load-more row.
	 */
	private int total;
	/**
	 * Cast to BasePage on a row click so its page context can be passed to the page being opened.
	 */
	private FakeActivity activity;
	private int posterHeight;
	private int avatarRound;
	private int listPaddingBottom;
	private int gameIconRound;
	private int gameIconSize;
	private View.OnClickListener installClickListener;
	private View.OnClickListener itemClickListener;
	private View.OnClickListener loadMoreClickListener;
	/**
	 * Created in getHeaderView; onPullDown, onRefresh and onReversed forward to it, so they rely
	 * on getHeaderView having run first.
	 */
	private SrecPullToRefreshHeader header;

	public VideoListAdapter(PullToRequestView ptrv) {
		super(ptrv);
		this.context = ptrv.getContext();
		this.items = new ArrayList<HashMap<String, Object>>();
		this.posterHeight = GuiUtils.scaleSize(202);
		this.avatarRound = GuiUtils.scaleSize(7);
		this.listPaddingBottom = GuiUtils.scaleSize(5);
		this.gameIconRound = GuiUtils.scaleSize(40);
		this.gameIconSize = GuiUtils.scaleSize(80);
		// A ColorDrawable built with no colour is transparent, so rows are separated by an empty
		// 8-pixel scaled gap.
		this.setDivider(new ColorDrawable());
		this.setDividerHeight(GuiUtils.scaleSize(8));
		this.getListView().setPadding(0, 0, 0, this.listPaddingBottom);
		// The listeners are built once and shared by every row, so each handler finds its row and
		// video through the clicked view's tags, not through captured state.
		this.installClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				onInstallClick(v);
			}
		};
		this.itemClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				onItemClick(v);
			}
		};
		this.loadMoreClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				onLoadMoreClick(v);
			}
		};
	}

	/**
	 * Installs the package given to setGameInfo; the clicked view is not used, and a failure is
	 * reported with the srec_operation_failed message.
	 */
	private void onInstallClick(View v) {
		InstallManager installer = InstallManager.getInstance();
		ProgressCallback callback = new ProgressCallback();
		callback.setFailureMessage("srec_operation_failed");
		installer.install(packageName, callback);
	}

	/**
	 * Avatar, poster and like views are tagged with their row, whose own tag is the video map; the
	 * row itself carries the map directly, so both cases end with the same row and video.
	 */
	private void onItemClick(View v) {
		Object tag = v.getTag();
		HashMap<String, Object> video;
		SrecVideoListItemPort view;
		if (tag instanceof SrecVideoListItemPort) {
			view = (SrecVideoListItemPort) tag;
			video = (HashMap<String, Object>) view.getTag();
		} else {
			view = (SrecVideoListItemPort) v;
			video = (HashMap<String, Object>) tag;
		}
		
		// The clicked child is found by comparing it with the row's fields, so a new clickable
		// child needs its own branch here and its tag set to the row in bindVideoItem.
		if (v.equals(view.ivAvatar)) {
			String userId = (String) video.get("userid");
			// Nothing opens for a video with no uploader id, or when the avatar is the signed-in
			// user's own.
			if (userId != null && !userId.equals(SessionManager.getInstance().getUserId())) {
				UserVideosPage userPage = new UserVideosPage();
				BasePage page = (BasePage) activity;
				userPage.setPageContext(page.getPageContext());
				userPage.setUserId(userId);
				FakeActivity fa = new FakeActivity() {
					public void onResult(HashMap<String, Object> data) {
						refreshIfChanged(data);
					}
				};
				userPage.showForResult(context, null, fa);
			}
			
		} else if (v.equals(view) || v.equals(view.ivPoster)) {
			String videoId = (String) video.get("id");
			// A video without an id opens nothing.
			if (!TextUtils.isEmpty(videoId)) {
				VideoDetailPage detailPage = new VideoDetailPage();
				BasePage page = (BasePage) activity;
				detailPage.setPageContext(page.getPageContext());
				detailPage.setVideoId(videoId);
				FakeActivity fa = new FakeActivity() {
					public void onResult(HashMap<String, Object> data) {
						refreshIfChanged(data);
					}
				};
				detailPage.showForResult(context, null, fa);
			}
			
		} else if (v.equals(view.llLike)) {
			String videoId = (String) video.get("id");
			if (!TextUtils.isEmpty(videoId)) {
				ProgressCallback callback = new ProgressCallback() {
					public void onSuccess(Object res) {
						// The video's own count is bumped rather than refetched, so the row updates
						// without reloading, even if it now shows another video.
						video.put("liked", true);
						// If reading or parsing the count throws, the error is logged and likes
						// keeps its old value while liked stays true.
						try {
							String likesStr = String.valueOf(video.get("likes"));
							int likes = ResHelper.parseInt(likesStr);
							video.put("likes", likes + 1);
						} catch (Throwable t) {
							Logger.getInstance().w(t);
						}
						notifyDataSetChanged();
					}
				};
				callback.setFailureMessage("srec_operation_failed");
				AccountManager.likeVideo(videoId, callback);
			}
		}
	}

	private void onLoadMoreClick(View v) {
		loadPage();
	}

	/**
	 * Fetches page pageIndex with 20 videos per page; nothing stops a second request for the same
	 * page, but its reply is then dropped because pageIndex has moved on.
	 */
	private void loadPage() {
		ProgressCallback callback = new ProgressCallback() {
			@SuppressWarnings("unchecked")
			public void onSuccess(Object res) {
				HashMap<String, Object> map = (HashMap<String, Object>) res;
				int curPageIndex = (Integer) map.get("pageindex");
				// ignore responses that do not belong to the page being waited for
				if (curPageIndex == pageIndex) {
					// Old rows are dropped only when page 0 actually arrives, so they stay visible
					// during a refresh.
					if (curPageIndex == 0) {
						items.clear();
					}
					// Example: after page 0 is accepted pageIndex becomes 1, so a second reply for
					// page 0 fails the check above.
					pageIndex = curPageIndex + 1;
					total = (Integer) map.get("total");
					ArrayList<HashMap<String, Object>> list
						= (ArrayList<HashMap<String, Object>>) map.get("list");
					// An empty or missing list still updates total and the page index, which can
					// hide the load-more row.
					if (list == null) {
						list = new ArrayList<HashMap<String,Object>>();
					}
					items.addAll(list);
					notifyDataSetChanged();
				}
			}

			@Override
			public void onFinish() {
				// Ending the pull in onFinish rather than onSuccess keeps it from depending on
				// whether the reply was accepted.
				getParent().stopPulling();
			}
		};
		AccountManager.getVideoList(gameId, pageIndex, 20, 1, callback);
	}

	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}

	/**
	 * Only stores the values; nothing is loaded or redrawn until a refresh or the next bind.
	 */
	public void setGameInfo(String gameName, String gameIconUrl, String packageName, String gameId) {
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
		return new View(context);
	}

	public void onPullDown(int travel) {
		header.onPullDown(travel);
	}

	/**
	 * Zeroing total hides the load-more row until a reply arrives, and resetting pageIndex makes
	 * replies to earlier page requests fail the page check.
	 */
	public void onRefresh() {
		header.onRefresh();
		pageIndex = 0;
		total = 0;
		loadPage();
	}

	public void onReversed() {
		header.onReversed();
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Valid only for video rows; the index is shifted by one for the game info row.
	 */
	public Object getItem(int position) {
		// position 0 is the game info row
		return items.get(position - 1);
	}

	/**
	 * Example: 45 videos held and total 60 give 1 + 45 + 1 = 47 rows.
	 */
	public int getCount() {
		int size = items == null ? 0 : items.size();
		// game info row, the videos and, if more pages remain, a load-more row
		return size + 1 + (total > size ? 1 : 0);
	}

	/**
	 * With 20 videos, positions 1 to 20 are videos and position 21 is the load-more row.
	 */
	public int getItemViewType(int position) {
		if (position == 0) {
			return GAME_INFO;
		} else if (position > items.size()) {
			return LOAD_MORE;
		}
		return VIDEO_ITEM;
	}

	public int getViewTypeCount() {
		return 3;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		int type = getItemViewType(position);
		switch (type) {
		case GAME_INFO: view = getGameInfoView(convertView, parent); break;
		case VIDEO_ITEM: view = getVideoItemView(position, convertView, parent); break;
		case LOAD_MORE: view = getLoadMoreView(convertView, parent); break;
		default:
			view = convertView;
			break;
		}
		return view;
	}

	private View getGameInfoView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new SrecGameInfoPort(context);
		}
		bindGameInfo((SrecGameInfoPort) convertView, parent);
		return convertView;
	}

	/**
	 * Every field is set on each bind because a recycled row may arrive with any earlier state.
	 */
	private void bindGameInfo(SrecGameInfoPort infoPort, ViewGroup parent) {
		infoPort.btnInstall.setVisibility(View.VISIBLE);
		infoPort.btnInstall.setOnClickListener(installClickListener);

		infoPort.ivIcon.getLayoutParams().width = gameIconSize;
		infoPort.ivIcon.getLayoutParams().height = gameIconSize;
		infoPort.ivIcon.setRound(gameIconRound);
		infoPort.ivIcon.execute(gameIconUrl, 0);

		infoPort.tvName.setText(gameName);
	}

	private View getVideoItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new SrecVideoListItemPort(context);
		}
		SrecVideoListItemPort vlip = (SrecVideoListItemPort) convertView;
		bindVideoItem(position, vlip, parent);
		return vlip;
	}

	/**
	 * Every field is reset on each bind because rows are recycled; the tags set here are what
	 * onItemClick reads.
	 */
	private void bindVideoItem(int position,
			SrecVideoListItemPort vlip, ViewGroup parent) {
		HashMap<String, Object> item
			= (HashMap<String, Object>) getItem(position);
		vlip.setTag(item);

		vlip.ivAvatar.setRound(avatarRound);
		int avatarDef = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		vlip.ivAvatar.execute((String) item.get("avatar"), avatarDef);
		vlip.ivAvatar.setTag(vlip);
		vlip.ivAvatar.setOnClickListener(itemClickListener);

		vlip.tvNickname.setText((String) item.get("nickname"));
		// The map must hold createat as a Long and length as an Integer, since these casts unbox
		// and throw otherwise.
		long createat = (Long) item.get("createat");
		vlip.tvTime.setText(AccountManager.formatDate(createat));

		int posterDef = ResHelper.getBitmapRes(context, "srec_dialog_bg");
		// Posters span the screen width at a fixed scaled height and are cropped to fill it.
		vlip.ivPoster.getLayoutParams().width = ResHelper.getScreenWidth(context);
		vlip.ivPoster.getLayoutParams().height = posterHeight;
		vlip.ivPoster.setScaleToCropCenter(true);
		vlip.ivPoster.execute(String.valueOf(item.get("poster")), posterDef);
		vlip.ivPoster.setTag(vlip);
		vlip.ivPoster.setOnClickListener(itemClickListener);
		int totalSeconds = (Integer) item.get("length");
		vlip.tvDuration.setText(AccountManager.formatDuration(totalSeconds));

		vlip.tvTitle.setText((String) item.get("title"));

		// Reading through String.valueOf accepts both Boolean true and the string "true" in any
		// case; a missing value becomes "null" and counts as not liked.
		boolean liked = String.valueOf(item.get("liked")).toLowerCase().equals("true");
		int resid = ResHelper.getBitmapRes(context, liked ? "srec_like_liked_back" : "srec_like_back");
		vlip.llLike.setBackgroundResource(resid);
		// Only a video not yet liked can be liked; a recycled row drops its earlier listener.
		vlip.llLike.setOnClickListener(liked ? null : itemClickListener);
		vlip.llLike.setTag(vlip);

		resid = ResHelper.getBitmapRes(context, liked ? "srec_like" : "srec_dislike");
		vlip.ivLike.setBackgroundResource(resid);
		vlip.tvLikes.setText(String.valueOf(item.get("likes")));
		// White text marks a liked video and grey text one not yet liked.
		vlip.tvLikes.setTextColor(liked ? 0xffffffff : 0xffbac0c3);
		vlip.tvComments.setText(String.valueOf(item.get("comments")));
		vlip.tvViews.setText(String.valueOf(item.get("views")));

		vlip.optionView.setVisibility(View.INVISIBLE);
	}

	/**
	 * The listener is attached only when the view is created; a recycled view keeps it.
	 */
	private View getLoadMoreView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			TextView tvNext = new TextView(context);
			tvNext.setGravity(Gravity.CENTER);
			tvNext.setOnClickListener(loadMoreClickListener);
			convertView = tvNext;
		}
		TextView tvNext = (TextView) convertView;
		// Once everything is loaded, the row is emptied and its minimum height is cleared.
		if (total <= items.size()) {
			tvNext.setText("");
			tvNext.setMinHeight(0);
		} else {
			tvNext.setText(ResHelper.getStringRes(context, "srec_click_for_next_page"));
			tvNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, GuiUtils.scaleSize(14));
			tvNext.setMinHeight(GuiUtils.scaleSize(48));
		}
		return convertView;
	}

	/**
	 * Only a "changed" entry equal to the string "true" counts; a Boolean true or a null result
	 * map does not trigger the pull-down.
	 */
	private void refreshIfChanged(HashMap<String, Object> data) {
		boolean changed = data == null ? false : "true".equals(data.get("changed"));
		if (changed) {
			getParent().performPullingDown(true);
		}
	}

}
