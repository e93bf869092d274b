/*
 * Feeds a pull-to-refresh list whose position 0 is a banner gallery, followed by video rows built
 * from server maps. While the server reports more videos than are loaded, a tap-to-load row comes
 * last. Paging state is shared by loadPage, onRefresh and setSourceId; a refresh or a source
 * change restarts at page 0, and a page 0 result replaces the list. One click handler opens
 * profiles or video details or sends likes, and pages that report a change trigger a refresh.
 * Touch handling keeps drags on the gallery from scrolling the list or starting a pull-down.
 */
package cn.milalia.gui.components.port;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.BaseGuiPage;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.core.gui.FAUser;
import cn.milalia.gui.activities.ShareMenu;
import cn.milalia.gui.activities.ProfileActivity;
import cn.milalia.gui.activities.port.VideoDetailsActivity;
import cn.milalia.gui.layouts.SrecGallery;
import cn.milalia.gui.layouts.SrecPullToRefreshHeader;
import cn.milalia.gui.layouts.port.SrecVideoListItemPort;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.gui.PullToRequestListAdapter;
import com.mob.tools.gui.PullToRequestView;
import com.mob.tools.gui.ScrollableListView;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListAdapter extends PullToRequestListAdapter implements View.OnClickListener, FAUser {
	private Context context;
	private FakeActivity activity;
	/**
	 * Loaded video maps in display order; list position p shows items[p - 1].
	 */
	private ArrayList<HashMap<String, Object>> items;
	/**
	 * Next page to request; only a successful load whose page matches it moves it forward.
	 */
	private int pageIndex;
	/**
	 * Server-side total; while it exceeds items.size() a load-more row is appended.
	 */
	private int totalCount;
	private int sourceId;
	private int layoutMode;
	private int portraitPosterHeight;
	private int avatarRadius;
	private int padding;
	private SrecGallery gallery;
	private int landscapePosterWidth;
	private int landscapePosterHeight;
	private SrecPullToRefreshHeader header;
	/**
	 * While set, banners the gallery shows are not reported.
	 */
	private boolean galleryPaused;
	/**
	 * Set by updatePullDownReady from the last touch position.
	 */
	private boolean pullDownReady;

	public VideoListAdapter(PullToRequestView parent) {
		super(parent);
		context = parent.getContext();
		layoutMode = BaseGuiPage.getLayoutMode();
		setDivider(new ColorDrawable());
		setDividerHeight(DensityUtils.dipToPx(8));

		items = new ArrayList<HashMap<String,Object>>();
		portraitPosterHeight = DensityUtils.dipToPx(202);
		avatarRadius = DensityUtils.dipToPx(7);
		landscapePosterWidth = DensityUtils.dipToPx(188);
		landscapePosterHeight = DensityUtils.dipToPx(113);
		padding = DensityUtils.dipToPx(5);
		getListView().setPadding(0, 0, 0, padding);
	}

	protected ScrollableListView onNewListView(Context context) {
		return new ScrollableListView(context) {
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				// At the top of the list, touches inside the gallery are left to it, so the list
				// does not take its horizontal swipes.
				if (getFirstVisiblePosition() == 0 && gallery != null && ev.getY() < gallery.getBottom()) {
					return false;
				}
				return super.onInterceptTouchEvent(ev);
			}
		};
	}

	@SuppressWarnings("unchecked")
	public void onClick(View v) {
		// Only the load-more TextView has no tag, so a null tag means load the next page.
		// Otherwise v is either the row itself, whose tag is the data map, or a child whose tag is
		// the row.
		final Object o = v.getTag();
		if (o == null) {
			loadPage();
		} else {
			final SrecVideoListItemPort port;
			final HashMap<String, Object> data;
			if (v instanceof SrecVideoListItemPort) {
				port = (SrecVideoListItemPort) v;
				data = (HashMap<String, Object>) o;
			} else {
				port = (SrecVideoListItemPort) o;
				data = (HashMap<String, Object>) port.getTag();
			}

			if (v.equals(port.avatarView)) {
				String uid = (String) data.get("userid");
				ProfileActivity profilePage = new ProfileActivity();
				// The activity given to setActivity must be a ShareMenu here, since its callback
				// is passed on.
				profilePage.setCallback(((ShareMenu) activity).getCallback());
				profilePage.setUserId(uid);
				profilePage.showForResult(context, null, new FakeActivity() {
					public void onResult(HashMap<String, Object> data) {
						refreshIfChanged(data);
					}
				});
			} else if (v.equals(port) || v.equals(port.posterView)) {
				String videoId = (String) data.get("id");
				if (!TextUtils.isEmpty(videoId)) {
					VideoDetailsActivity videoPage = new VideoDetailsActivity();
					videoPage.setCallback(((ShareMenu) activity).getCallback());
					videoPage.setVideoId(videoId);
					videoPage.showForResult(context, null, new FakeActivity() {
						public void onResult(HashMap<String, Object> data) {
							refreshIfChanged(data);
						}
					});
				}
			} else if (v.equals(port.likeButton)) {
				// liked may arrive as a Boolean or as text, so it is compared as lowercase text;
				// videos already liked are not sent again.
				boolean liked = "true".equals(String.valueOf(data.get("liked")).toLowerCase());
				if (liked) {
					return;
				}
				String videoId = (String) data.get("id");
				if (!TextUtils.isEmpty(videoId)) {
					ResultCallback callback = new ResultCallback() {
						public void onSuccess(Object res) {
							data.put("liked", true);
							try {
								// The new count is taken from the map, not from the row, which may
								// show another video by now. For example, 12 becomes 13 likes
								// after a successful like.
								String likes = String.valueOf(data.get("likes"));
								int likeCount = ResHelper.parseInt(likes);
								data.put("likes", likeCount + 1);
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
	}

	/**
	 * Requests page pageIndex, 20 per page, from the current source. A result for another page,
	 * such as page 2 arriving after a refresh reset to 0, is dropped. Page 0 clears items first,
	 * and onComplete ends the pull animation.
	 */
	private void loadPage() {
		ResultCallback callback = new ResultCallback() {
			@SuppressWarnings("unchecked")
			public void onSuccess(Object res) {
				HashMap<String, Object> pageData = (HashMap<String, Object>) res;
				int page = (Integer) pageData.get("pageindex");
				if (page != pageIndex) {
					// ignore out-of-date callbacks
					return;
				}
				if (page == 0) {
					items.clear();
				}
				pageIndex = page + 1;
				totalCount = (Integer) pageData.get("total");
				ArrayList<HashMap<String, Object>> list
					= (ArrayList<HashMap<String, Object>>) pageData.get("list");
				// A missing list counts as empty, while the page and total still update.
				if (list == null) {
					list = new ArrayList<HashMap<String,Object>>();
				}
				items.addAll(list);
				notifyDataSetChanged();
			}

			public void onComplete() {
				getParent().stopPulling();
			}
		};
		MilaLiaApi.getAppVideos(null, pageIndex, 20, sourceId, callback);
	}

	public void setActivity(FakeActivity activity) {
		this.activity = activity;
	}

	public void setSourceId(int sourceId) {
		// Only a real change resets paging; items stay until the next page 0 result replaces them.
		if (this.sourceId != sourceId) {
			this.sourceId = sourceId;
			this.pageIndex = 0;
			this.totalCount = 0;
		}
	}

	/**
	 * Pull-down is allowed only when the given y lies below the gallery's bottom, and never when
	 * there is no gallery.
	 */
	public void updatePullDownReady(float touchY) {
		if (gallery != null) {
			pullDownReady = touchY > gallery.getBottom();
		} else {
			pullDownReady = false;
		}
	}

	public boolean isPullDownReady() {
		return pullDownReady && super.isPullDownReady();
	}

	public void resumeGallery() {
		if (gallery != null) {
			gallery.startAutoFlip();
		}
		galleryPaused = false;
	}

	/**
	 * Stops flipping but leaves galleryPaused as it is; markGalleryPaused sets that flag and
	 * resumeGallery clears it.
	 */
	public void pauseGallery() {
		if (gallery != null) {
			gallery.stopAutoFlip();
		}
	}

	public void markGalleryPaused() {
		galleryPaused = true;
	}

	/**
	 * Creates the header that onPullDown, onRefresh and onReversed use, so it has to exist before
	 * those run.
	 */
	public View getHeaderView() {
		header = new SrecPullToRefreshHeader(context);
		return header;
	}

	public View getFooterView() {
		return new View(context);
	}

	public void onPullDown(int percent) {
		header.setPullProgress(percent);
	}

	/**
	 * Resetting paging makes the page 0 result replace the list.
	 */
	public void onRefresh() {
		header.showRefreshing();
		pageIndex = 0;
		totalCount = 0;
		loadPage();
	}

	public void onReversed() {
		header.reverse();
	}

	private void refreshIfChanged(HashMap<String, Object> data) {
		// Only the string "true" under changed counts, and a null result means no change; the
		// refresh is started through the parent's pull-down.
		boolean changed = data == null ? false : "true".equals(data.get("changed"));
		if (changed) {
			getParent().performPullingDown(true);
		}
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Position 0 is the gallery, so list position p maps to items[p - 1].
	 */
	public HashMap<String, Object> getDataItem(int position) {
		return items.get(position - 1);
	}

	/**
	 * Items, plus an optional load-more row, plus the gallery. With 20 of 45 loaded there are 22
	 * positions: gallery 0, videos 1–20, load-more 21. With 20 of 20 there are 21.
	 */
	public int getCount() {
		int itemCount = items == null ? 0 : items.size();
		int entryCount = totalCount > itemCount ? itemCount + 1 : itemCount;
		return entryCount + 1;
	}

	public Object getItem(int position) {
		return getDataItem(position);
	}

	/**
	 * 0 is the gallery, 1 a video row and 2 the load-more row, matching the view type count of 3.
	 */
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		} else if (position > items.size()) {
			return 2;
		} else {
			return 1;
		}
	}

	public int getViewTypeCount() {
		return 3;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View convertViewToUse;
		switch (getItemViewType(position)) {
		case 0: {
			convertViewToUse = getGalleryView(convertView, parent);
		}
			break;

		case 1: {
			convertViewToUse = getVideoView(position, convertView, parent);
		}
			break;

		case 2: {
			convertViewToUse = getLoadMoreView(convertView, parent);
		}
			break;

		default:
			convertViewToUse = convertView;
			break;
		}
		return convertViewToUse;
	}

	private View getGalleryView(View convertView, ViewGroup parent) {
		View convertViewToUse = convertView;
		// The gallery is built and its banners fetched only when there is no recycled view, and
		// the field keeps the latest one for touch checks and flipping.
		if (convertViewToUse == null) {
			gallery = new SrecGallery(context);
			convertViewToUse = gallery;
			if (layoutMode == 2) {
				gallery.setPadding(padding, padding, padding, 0);
			}
			loadBanners();
		}
		return convertViewToUse;
	}

	private void loadBanners() {
		ResultCallback callback = new ResultCallback() {
			@SuppressWarnings("unchecked")
			public void onSuccess(Object res) {
				final ArrayList<HashMap<String, Object>> banners = (ArrayList<HashMap<String, Object>>) res;
				// An empty answer leaves the gallery without an adapter.
				if (banners == null || banners.size() <= 0) {
					return;
				}
				// A single banner is doubled into two copies of the same entry.
				if (banners.size() == 1) {
					banners.addAll(banners);
				}

				int height;
				int width;
				// Portrait banners fill the gallery width at 640:360, so 1080 px wide gives
				// 1080*360/640 = 607 px high. Otherwise they are 10 dp narrower at 960:320 plus 5
				// dp, so 960 px wide gives 320 px plus 5 dp.
				if (activity.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
					width = gallery.getWidth();
					height = width * 360 / 640;
				} else {
					width = gallery.getWidth() - DensityUtils.dipToPx(10);
					height = width * 320 / 960 + DensityUtils.dipToPx(5);
				}

				// One LayoutParams object is shared by every banner view.
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				gallery.setFlipInterval(3000);
				gallery.setGalleryAdapter(new SrecGallery.GalleryAdapter(gallery) {
					public View getView(int position, View convertView, ViewGroup parent) {
						View convertViewToUse = convertView;
						if (convertViewToUse == null) {
							AsyncImageView siv = new AsyncImageView(VideoListAdapter.this.getContext());
							siv.setScaleToCropCenter(true);
							siv.setLayoutParams(params);
							convertViewToUse = siv;
						}

						HashMap<String, Object> banner = getBanner(position);
						AsyncImageView siv = (AsyncImageView) convertViewToUse;
						// The banner map is kept as the view's tag for onItemClick and
						// onItemShown.
						siv.setTag(banner);
						siv.execute((String) banner.get("img"), 0);
						return convertViewToUse;
					}

					public long getItemId(int position) {
						return position;
					}

					public HashMap<String, Object> getBanner(int position) {
						return banners.get(position);
					}

					public int getCount() {
						return banners.size();
					}

					public Object getItem(int position) {
						return getBanner(position);
					}

					// Opens the banner url with ACTION_VIEW and then reports the click; a missing
					// url or no activity to handle it is logged, and then nothing is reported.
					public void onItemClick(View view) {
						try {
							HashMap<String, Object> banner = (HashMap<String, Object>) view.getTag();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse((String) banner.get("url")));
							view.getContext().startActivity(intent);
							MilaLiaApi.reportSlideClicked((String) banner.get("bannerid"), null);
						} catch (Throwable t) {
							Logger.getInstance().w(t);
						}
					}

					public void onItemShown(View view) {
						try {
							HashMap<String, Object> banner = (HashMap<String, Object>) view.getTag();
							String bannerId = (String) banner.get("bannerid");
							// do not report in paused state
							if (!galleryPaused) {
								MilaLiaApi.reportSlideShown(bannerId, null);
							}
						} catch (Throwable t) {
							Logger.getInstance().w(t);
						}
					}
				});
			}
		};
		// Requests slides with 1 in portrait and 2 otherwise.
		int bannerSize = activity.getOrientation() == Configuration.ORIENTATION_PORTRAIT ? 1 : 2;
		MilaLiaApi.getSlides(bannerSize, callback);
	}

	private View getVideoView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new SrecVideoListItemPort(context);
		}
		// layoutMode 1 binds the portrait layout; any other value binds the landscape one.
		if (layoutMode == 1) {
			bindPortraitItem(position, (SrecVideoListItemPort) convertView, parent);
		} else {
			bindLandscapeItem(position, (SrecVideoListItemPort) convertView, parent);
		}
		return convertView;
	}

	private void bindPortraitItem(int position, SrecVideoListItemPort port, ViewGroup parent) {
		// setup data
		HashMap<String, Object> data = getDataItem(position);
		port.setTag(data);

		port.avatarView.setRound(avatarRadius);
		int avatar = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		port.avatarView.execute((String) data.get("avatar"), avatar);
		port.avatarView.setTag(port);
		port.avatarView.setOnClickListener(this);

		String displayName = (String) data.get("nickname");
		port.nicknameText.setText(displayName);

		// The map must hold createat as a Long and length as an Integer, or the casts fail.
		long createAt = (Long) data.get("createat");
		port.timeText.setText(MilaLiaApi.formatTimeAgo(createAt));

		int portraitPoster = ResHelper.getBitmapRes(context, "srec_dialog_bg");
		// The poster spans the screen width at a fixed 202 dp height.
		port.posterView.getLayoutParams().width = ResHelper.getScreenWidth(context);
		port.posterView.getLayoutParams().height = portraitPosterHeight;
		port.posterView.setScaleToCropCenter(true);
		port.posterView.execute((String) data.get("poster"), portraitPoster);
		port.posterView.setTag(port);
		port.posterView.setOnClickListener(this);

		int length = (Integer) data.get("length");
		port.durationText.setText(MilaLiaApi.formatDuration(length));

		port.titleText.setText((String) data.get("title"));

		boolean liked = "true".equals(String.valueOf(data.get("liked")).toLowerCase());
		String likeBackId = liked ? "srec_like_liked_back" : "srec_like_back";
		port.likeButton.setBackgroundResource(ResHelper.getBitmapRes(context, likeBackId));
		// Only unliked videos get the like listener; onClick also ignores clicks on liked ones.
		if (!liked) {
			port.likeButton.setOnClickListener(this);
		}
		port.likeButton.setTag(port);

		String likeIconId = liked ? "srec_like" : "srec_dislike";
		port.likeIcon.setBackgroundResource(ResHelper.getBitmapRes(context, likeIconId));

		port.likesText.setText(String.valueOf(data.get("likes")));
		// Liked counts are white, others gray.
		port.likesText.setTextColor(liked ? 0xffffffff : 0xffbac0c3);

		port.commentsText.setText(String.valueOf(data.get("comments")));

		port.viewsText.setText(String.valueOf(data.get("views")));

		port.moreButton.setVisibility(View.INVISIBLE);
	}

	private void bindLandscapeItem(int position, SrecVideoListItemPort port, ViewGroup parent) {
		// setup data
		HashMap<String, Object> data = getDataItem(position);
		port.setTag(data);
		// In this layout the whole row is clickable and opens details, because onClick treats the
		// row like the poster.
		port.setOnClickListener(this);

		port.avatarView.setRound(avatarRadius);
		int avatar = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		port.avatarView.execute((String) data.get("avatar"), avatar);
		port.avatarView.setTag(port);
		port.avatarView.setOnClickListener(this);

		long createAt = (Long) data.get("createat");
		port.timeText.setText(MilaLiaApi.formatTimeAgo(createAt));

		int landscapePoster = ResHelper.getBitmapRes(context, "srec_dialog_bg");
		port.posterView.getLayoutParams().width = landscapePosterWidth;
		port.posterView.getLayoutParams().height = landscapePosterHeight;
		port.posterView.setScaleToCropCenter(true);
		port.posterView.setRound(padding, 0, 0, padding);
		port.posterView.execute((String) data.get("poster"), landscapePoster);
		port.posterView.setTag(port);
		port.posterView.setOnClickListener(this);

		int length = (Integer) data.get("length");
		port.durationText.setText(MilaLiaApi.formatDuration(length));

		port.titleText.setText((String) data.get("title"));

		port.likesText.setText(String.valueOf(data.get("likes")));

		port.commentsText.setText(String.valueOf(data.get("comments")));

		port.viewsText.setText(String.valueOf(data.get("views")));
	}

	private View getLoadMoreView(View convertView, ViewGroup parent) {
		View convertViewToUse = convertView;
		if (convertViewToUse == null) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(this);
			convertViewToUse = tv;
		}

		TextView tv = (TextView) convertViewToUse;
		// With nothing left to load, the row stays as an empty, zero-height entry. Otherwise it
		// shows the next-page prompt with 14 dp text and a 48 dp minimum height.
		if (totalCount <= items.size()) {
			tv.setText("");
			tv.setMinHeight(0);
		} else {
			String id = "srec_click_for_next_page";
			tv.setText(ResHelper.getStringRes(context, id));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(14));
			tv.setMinHeight(DensityUtils.dipToPx(48));
		}
		return convertViewToUse;
	}
}
