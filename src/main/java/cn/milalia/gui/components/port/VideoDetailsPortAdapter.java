/*
 * Supplies the rows of a scrolling video detail list: row 0 is the uploader header, row 1 a
 * fixed-height spacer, and the rest depend on tabType (0 other popular videos, 1 the getAppInfo
 * result plus its articles, 2 a viewers row then comments). setTabType starts network loads
 * through MilaLiaApi only when a tab has no data yet. Each callback updates the shared lists and
 * counters, then calls notifyDataSetChanged, which also tells bodyList later. setVideoInfo and
 * setActivity must be called before setTabType or any row is bound, since loads, bindings and
 * click handlers read both fields.
 */
package cn.milalia.gui.components.port;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.UserManager;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.core.gui.FAUser;
import cn.milalia.gui.activities.ProfileActivity;
import cn.milalia.gui.activities.port.VideoDetailsActivity;
import cn.milalia.gui.layouts.SrecGallery;
import cn.milalia.gui.layouts.port.SrecVideoDetailsPortBodyList;
import cn.milalia.gui.layouts.port.SrecVideoDetailsPortBodyListItem0;
import cn.milalia.gui.layouts.port.SrecVideoDetailsPortBodyListItem2;
import cn.milalia.gui.layouts.port.SrecVideoDetailsPortBodyListItem3;
import cn.milalia.gui.layouts.port.SrecVideoDetailsPortBodyListItem4;
import cn.milalia.gui.layouts.port.SrecVideoDetailsPortBodyListItem5;
import cn.milalia.gui.layouts.port.SrecVideoDetailsPortBodyListItem6;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoDetailsPortAdapter extends BaseAdapter implements FAUser {
	private FakeActivity activity;
	private SrecVideoDetailsPortBodyList bodyList;

	/**
	 * Rounded 40dp default icon, used as the comment avatar placeholder and as the size every
	 * comment avatar view is forced to.
	 */
	private Bitmap defaultAvatar;
	/**
	 * Read for id, appkey, avatar, userid, nickname, views and attdata; views must hold an Integer
	 * or the header binding throws.
	 */
	private HashMap<String, Object> videoInfo;

	private int tabType;
	private ArrayList<HashMap<String, Object>> videos;
	/**
	 * Next page to request; a response whose pageindex differs from this value is ignored.
	 */
	private int videoPageIndex;
	private int videoTotal;

	private ArrayList<HashMap<String, Object>> comments;
	private int commentPageIndex;
	private int commentTotal;
	private ArrayList<HashMap<String, Object>> viewers;
	/**
	 * Cached viewers row; setting it to null makes getViewersView build a fresh row with the
	 * current viewers list.
	 */
	private SrecVideoDetailsPortBodyListItem3 viewersItem;

	private HashMap<String, Object> detail;
	private ArrayList<HashMap<String, Object>> articles;
	/**
	 * Taken from the detail row when it is created, so isTouchInside can hit-test it.
	 */
	private SrecGallery gallery;

	private View divider;
	/**
	 * The header row; getUserHeaderView binds through this field rather than through convertView.
	 */
	private SrecVideoDetailsPortBodyListItem0 userItem;

	public VideoDetailsPortAdapter(SrecVideoDetailsPortBodyList bodyList) {
		super();
		this.bodyList = bodyList;

		videos = new ArrayList<HashMap<String, Object>>();
		comments = new ArrayList<HashMap<String, Object>>();
		viewers = new ArrayList<HashMap<String, Object>>();

		int resId = ResHelper.getBitmapRes(bodyList.getContext(), "srec_default_user_icon");
		defaultAvatar = BitmapFactory.decodeResource(bodyList.getResources(), resId);
		int size = DensityUtils.dpToPx(40);
		// If rounding throws, defaultAvatar keeps the unrounded decoded bitmap.
		try {
			defaultAvatar = BitmapHelper.roundBitmap(defaultAvatar, size, size, 0, 0, 0, 0);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}
	}

	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}

	public void setVideoInfo(HashMap<String, Object> videoInfo) {
		this.videoInfo = videoInfo;
	}

	/** 设置页签 */
	public void setTabType(int type) {
		this.tabType = type;
		// Tab 2 counts as loaded once any comment is present; loadViewers then chains the comment
		// load. An unknown type sets tabType but loads nothing, and getCount returns 0 for it.
		switch (type) {
		case 0: {
			if (videos == null || videos.size() <= 0) {
				loadVideos();
			} else {
				notifyDataSetChanged();
			}
		} break;

		case 1: {
			if (detail == null) {
				loadDetail();
			} else {
				notifyDataSetChanged();
			}
		} break;

		case 2: {
			if (comments == null || comments.size() <= 0) {
				loadViewers();
			} else {
				notifyDataSetChanged();
			}
		} break;
		}
	}

	// 加载其它视频
	private void loadVideos() {
		// Page 0 clears the list, so a first response replaces rather than appends; for example, a
		// page-0 reply sets videoPageIndex to 1, and the next request asks for page 1.
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object result) {
				HashMap<String, Object> data = (HashMap<String, Object>) result;
				int index = (Integer) data.get("pageindex");
				if (index != videoPageIndex) {
					return;
				}
				if (index == 0) {
					videos.clear();
				}
				videoPageIndex = index + 1;
				videoTotal = (Integer) data.get("total");
				ArrayList<HashMap<String, Object>> list
						= (ArrayList<HashMap<String, Object>>) data.get("list");
				if (list == null) {
					list = new ArrayList<HashMap<String, Object>>();
				}
				// Videos whose id matches the current video are skipped so it is not listed among
				// the others; if videoInfo has an empty id, no video from this page is added.
				String viId = (String) videoInfo.get("id");
				if (!TextUtils.isEmpty(viId)) {
					for (HashMap<String, Object> video : list) {
						if (!viId.equals(video.get("id"))) {
							videos.add(video);
						}
					}
				}
				notifyDataSetChanged();
			}
		};
		// Requests 10 per page starting at the current page index.
		MilaLiaApi.getPopularVideos(videoPageIndex, 10, callback);
	}

	// 加载观赏者
	private void loadViewers() {
		// The load-more row on tab 2 also calls this, so each click refetches up to 100 likes and
		// then the next comment page, because commentPageIndex is not reset here.
		final String viId = (String) videoInfo.get("id");
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object result) {
				// Replaces the viewers list with the result. Clearing viewersItem makes
				// getViewersView build a new row bound to it.
				viewers = (ArrayList<HashMap<String, Object>>) result;
				viewersItem = null;
				notifyDataSetChanged();
				// Comments are requested only after the viewers reply arrives, so the two lists
				// fill in that order.
				loadComments(viId);
			}
		};
		MilaLiaApi.getVideoLikes(viId, 100, callback);
	}

	// 加载评论
	private void loadComments(String viId) {
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object result) {
				HashMap<String, Object> data = (HashMap<String, Object>) result;
				int index = (Integer) data.get("pageindex");
				// Guards against duplicate replies: two clicks before a reply both request page 1;
				// the first reply moves the index to 2, and the second, still marked 1, is
				// dropped.
				if (index != commentPageIndex) {
					return;
				}
				if (index == 0) {
					comments.clear();
				}
				commentPageIndex = index + 1;
				commentTotal = (Integer) data.get("total");
				ArrayList<HashMap<String, Object>> list
						= (ArrayList<HashMap<String, Object>>) data.get("list");
				if (list == null) {
					list = new ArrayList<HashMap<String, Object>>();
				}
				comments.addAll(list);
				notifyDataSetChanged();
			}
		};
		MilaLiaApi.getVideoComments(viId, commentPageIndex, 10, callback);
	}

	// 加载详情
	private void loadDetail() {
		// The dialog is handed to the callback through setDialog, and activity must already be
		// set.
		Dialog dialog = DensityUtils.createLoadingDialog(activity.getContext());
		dialog.show();
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object result) {
				detail = (HashMap<String, Object>) result;
				if (detail == null) {
					// A null result becomes an empty map, so detail is non-null afterwards and
					// setTabType(1) will not reload.
					detail = new HashMap<String, Object>();
				}
				articles = (ArrayList<HashMap<String, Object>>) detail.get("articles");
				if (articles == null) {
					articles = new ArrayList<HashMap<String, Object>>();
				}
				notifyDataSetChanged();
			}
		};
		callback.setDialog(dialog);
		MilaLiaApi.getAppInfo((String) videoInfo.get("appkey"), callback);
	}

	/** 在评论列表顶部插入一条评论 */
	public void prependComment(HashMap<String, Object> comment) {
		if (comments == null) {
			comments = new ArrayList<HashMap<String, Object>>();
		}
		comments.add(0, comment);
		// Raising the total along with the list keeps the total-versus-size comparison that shows
		// the load-more row unchanged.
		commentTotal++;
		notifyDataSetChanged();
	}

	/** 将当前用户加入观赏者列表 */
	public void addCurrentUser() {
		// Each call appends another entry built from UserManager; clearing viewersItem makes the
		// viewers row rebuild with the enlarged list.
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("userid", UserManager.getInstance().getUserId());
		user.put("nickname", UserManager.getInstance().getNickname());
		user.put("avatar", UserManager.getInstance().getProfile().get("avatar"));
		if (viewers == null) {
			viewers = new ArrayList<HashMap<String, Object>>();
		}
		viewers.add(user);
		viewersItem = null;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// For tab 0 with 10 videos and videoTotal 25: header, spacer, 10 videos and a load-more
		// row give 13. Tab 1 gives 2 before detail arrives, then 3 plus the article count. Tab 2
		// has three fixed rows (header, spacer, viewers) plus comments plus an optional load-more
		// row.
		switch (tabType) {
		case 0: {
			if (videos == null) {
				return 2;
			} else if (videoTotal > videos.size()) {
				return 2 + videos.size() + 1;
			} else {
				return 2 + videos.size();
			}
		}

		case 1: {
			if (detail == null) {
				return 2;
			} else if (articles == null) {
				return 3;
			} else {
				return 3 + articles.size();
			}
		}

		case 2: {
			if (comments == null) {
				return 3;
			} else if (commentTotal > comments.size()) {
				return 3 + comments.size() + 1;
			} else {
				return 3 + comments.size();
			}
		}

		default: return 0;
		}
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		// Matches the eight types 0 to 7 returned by getItemViewType and handled in getView.
		return 8;
	}

	public int getItemViewType(int position) {
		switch (position) {
		case 0: return 0;
		case 1: return 1;
		default: {
			switch (tabType) {
			// The first position past the videos is the load-more row (type 7); getCount adds that
			// row only when more videos remain.
			case 0: return position == 2 + videos.size() ? 7 : 2;
			// Position 2 is the detail row (type 5); every later position is an article (type 6).
			case 1: return position == 2 ? 5 : 6;
			case 2: {
				// With 4 comments and commentTotal 9: position 2 is viewers, 3 to 6 are comments
				// and 7 is load-more.
				if (position == 2) {
					return 3;
				} else if (position == 3 + comments.size()) {
					return 7;
				} else {
					return 4;
				}
			}
			default: return 0;
			}
		}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each helper reuses convertView only when it is the right row class; otherwise it builds
		// a new row.
		switch (getItemViewType(position)) {
		case 0: convertView = getUserHeaderView(convertView, parent); break;
		case 1: convertView = getDividerView(convertView, parent); break;
		case 2: convertView = getVideoView(position, convertView, parent); break;
		case 3: convertView = getViewersView(convertView, parent); break;
		case 4: convertView = getCommentView(position, convertView, parent); break;
		case 5: convertView = getDetailView(convertView, parent); break;
		case 6: convertView = getArticleView(position, convertView, parent); break;
		case 7: convertView = getLoadMoreView(convertView, parent); break;
		}
		return convertView;
	}

	private View getUserHeaderView(View convertView, ViewGroup parent) {
		// On first creation the header is measured unconstrained and its height is reported to
		// bodyList.
		if (convertView == null) {
			userItem = new SrecVideoDetailsPortBodyListItem0(parent.getContext());
			convertView = userItem;
			convertView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			bodyList.setHeaderHeight(convertView.getMeasuredHeight());
		}

		SrecVideoDetailsPortBodyListItem0 item = userItem;
		final Context context = parent.getContext();

		int resId = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		item.ivAvatar.execute((String) videoInfo.get("avatar"), resId);
		item.ivAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String userid = (String) videoInfo.get("userid");
				if (userid != null) {
					// The cast requires activity to be a VideoDetailsActivity; its background is
					// passed on to the profile screen.
					VideoDetailsActivity a = (VideoDetailsActivity) activity;
					ProfileActivity activity = new ProfileActivity();
					activity.setBackground(a.getBackground());
					activity.setUserId(userid);
					activity.show(context, null);
				}
			}
		});

		item.tvNickname.setText((String) videoInfo.get("nickname"));

		int views = (Integer) videoInfo.get("views");
		int rid = ResHelper.getPluralsRes(context, "srec_view_x_times");
		// The plural form is picked by the view count, then filled with the same value.
		String format = context.getResources().getQuantityString(rid, views);
		StringBuffer sb = new StringBuffer(String.format(format, videoInfo.get("views")));
		ArrayList<HashMap<String, Object>> attdata = (ArrayList<HashMap<String, Object>>) videoInfo.get("attdata");
		// Each attdata entry adds " key:value"; an entry with key a and value 1 adds " a:1".
		if (attdata != null && attdata.size() > 0) {
			for (HashMap<String, Object> att : attdata) {
				sb.append(" ").append((String) att.get("key")).append(":").append(String.valueOf(att.get("value")));
			}
		}
		item.tvInfo.setText(sb.toString());

		return convertView;
	}

	private View getDividerView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			LinearLayout la = new LinearLayout(parent.getContext());
			divider = new View(parent.getContext());
			// A blank spacer 132dp tall; a reused convertView is returned without changes.
			la.addView(divider, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(132)));
			convertView = la;
		}
		return convertView;
	}

	private View getVideoView(int position, View convertView, ViewGroup parent) {
		if (convertView == null || !(convertView instanceof SrecVideoDetailsPortBodyListItem2)) {
			convertView = new SrecVideoDetailsPortBodyListItem2(parent.getContext());
			convertView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The tag holds the video map set during binding, so a reused row opens the
					// video it currently shows.
					HashMap<String, Object> tag = (HashMap<String, Object>) v.getTag();
					String id = (String) tag.get("id");
					if (!TextUtils.isEmpty(id)) {
						VideoDetailsActivity activity = new VideoDetailsActivity();
						activity.setBackground(((VideoDetailsActivity)
								VideoDetailsPortAdapter.this.activity).getBackground());
						activity.setVideoId(id);
						activity.show(v.getContext(), null);
					}
				}
			});
		}
		SrecVideoDetailsPortBodyListItem2 item = (SrecVideoDetailsPortBodyListItem2) convertView;

		int resId = ResHelper.getBitmapRes(parent.getContext(), "srec_dialog_bg");
		// Minus 2 skips the header and spacer rows.
		HashMap<String, Object> video = videos.get(position - 2);
		item.ivPoster.execute((String) video.get("poster"), resId);
		item.ivPoster.setScaleToCropCenter(true);

		// length must be an Integer; MilaLiaApi.formatDuration turns it into the displayed text.
		int length = (Integer) video.get("length");
		item.tvLength.setText(MilaLiaApi.formatDuration(length));

		item.tvTitle.setText((String) video.get("title"));

		item.tvViews.setText(String.valueOf(video.get("views")));
		item.setTag(video);
		return convertView;
	}

	private View getViewersView(View convertView, ViewGroup parent) {
		// A reused viewers row is returned unchanged, so viewers are bound only when the row is
		// built.
		if (convertView == null || viewersItem == null
				|| !(convertView instanceof SrecVideoDetailsPortBodyListItem3)) {
			final Context context = parent.getContext();

			viewersItem = new SrecVideoDetailsPortBodyListItem3(context);
			viewersItem.setActivity(activity);
			viewersItem.setViewers(viewers);
			convertView = viewersItem;
		}
		return convertView;
	}

	private View getCommentView(int position, View convertView, ViewGroup parent) {
		final Context context = parent.getContext();

		if (convertView == null || !(convertView instanceof SrecVideoDetailsPortBodyListItem4)) {
			convertView = new SrecVideoDetailsPortBodyListItem4(context);
			convertView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String userid = (String) v.getTag();
					String myId = UserManager.getInstance().getUserId();
					// Clicking a comment does nothing when its userid is null or matches the
					// signed-in user.
					if (userid != null && !userid.equals(myId)) {
						VideoDetailsActivity a = (VideoDetailsActivity) activity;
						ProfileActivity activity = new ProfileActivity();
						activity.setBackground(a.getBackground());
						activity.setUserId(userid);
						activity.show(v.getContext(), null);
					}
				}
			});
		}
		SrecVideoDetailsPortBodyListItem4 item = (SrecVideoDetailsPortBodyListItem4) convertView;
		// Minus 3 skips the header, spacer and viewers rows.
		HashMap<String, Object> comment = comments.get(position - 3);

		item.ivAvatar.getLayoutParams().width = defaultAvatar.getWidth();
		item.ivAvatar.getLayoutParams().height = defaultAvatar.getHeight();
		item.ivAvatar.execute((String) comment.get("avatar"), defaultAvatar);
		item.tvNickname.setText((String) comment.get("nickname"));

		// createat must hold a Long or the cast throws.
		long createAt = (Long) comment.get("createat");
		item.tvTime.setText(MilaLiaApi.formatTimeAgo(createAt));

		item.tvContent.setText((String) comment.get("content"));

		item.setTag(comment.get("userid"));
		return convertView;
	}

	private View getDetailView(View convertView, ViewGroup parent) {
		final Context context = parent.getContext();
		if (convertView == null || !(convertView instanceof SrecVideoDetailsPortBodyListItem5)) {
			SrecVideoDetailsPortBodyListItem5 item = new SrecVideoDetailsPortBodyListItem5(context);
			gallery = item.gallery;
			// App info is bound only when the row is created; a reused row keeps whatever it was
			// built with.
			item.setAppInfo(detail);
			convertView = item;
		}
		return convertView;
	}

	private View getArticleView(int position, View convertView, ViewGroup parent) {
		final Context context = parent.getContext();
		if (convertView == null || !(convertView instanceof SrecVideoDetailsPortBodyListItem6)) {
			convertView = new SrecVideoDetailsPortBodyListItem6(context);
		}
		SrecVideoDetailsPortBodyListItem6 item = (SrecVideoDetailsPortBodyListItem6) convertView;
		// Minus 3 skips the header, spacer and detail rows.
		item.setArticle(articles.get(position - 3));
		return convertView;
	}

	private View getLoadMoreView(View convertView, ViewGroup parent) {
		// Total and list are chosen by tab, so the same row serves both paged tabs.
		int total = tabType == 0 ? videoTotal : commentTotal;
		ArrayList<HashMap<String, Object>> dataList = tabType == 0 ? videos : comments;
		if (convertView == null) {
			TextView textView = new TextView(parent.getContext());
			textView.setGravity(Gravity.CENTER);
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tab 0 fetches the next page of videos; any other tab refetches viewers,
					// which then loads the next comment page.
					if (tabType == 0) {
						loadVideos();
					} else {
						loadViewers();
					}
				}
			});
			convertView = textView;
		}
		TextView textView = (TextView) convertView;
		// When nothing more remains, the row is emptied and shrunk to zero minimum height instead
		// of being removed.
		if (total <= dataList.size()) {
			textView.setText("");
			textView.setMinHeight(0);
		} else {
			int resId = ResHelper.getStringRes(parent.getContext(), "srec_click_for_next_page");
			textView.setText(resId);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dpToPx(14));
			textView.setMinHeight(DensityUtils.dpToPx(48));
		}
		return convertView;
	}

	/** 触摸点是否落在观赏者区域或相册区域内 */
	public boolean isTouchInside(MotionEvent event) {
		// 观赏者区域
		if (tabType == 2) {
			// Bounds are strict and compare the event's Y with the row's position inside the list,
			// so only a tab's own area is checked.
			if (viewersItem != null
					&& event.getY() > viewersItem.getTop()
					&& event.getY() < viewersItem.getBottom()) {
				return true;
			}
		}

		// 相册区域
		if (tabType == 1) {
			if (gallery != null
					&& event.getY() > gallery.getTop()
					&& event.getY() < gallery.getBottom()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Each call posts its own runnable, so bodyList.onDataChanged runs 333 ms after every
		// adapter notification, on the view's message queue.
		bodyList.postDelayed(new Runnable() {
			public void run() {
				bodyList.onDataChanged();
			}
		}, 333);
	}

}
