/*
 * Drives a pull-to-refresh list of the signed-in user's own videos. Position 0 is a profile
 * header, then one row per loaded video, then a "next page" footer row while the server reports
 * more videos. A pull calls onRefresh, which fetches the profile, saves it through UserManager,
 * rebinds the header and only then loads page 0. Later pages come from footer clicks; each reply
 * is checked against pageIndex before it replaces or extends items. Row clicks go through shared
 * listeners to onItemClick, which opens details, likes, shares or deletes using the row's HashMap.
 * setActivity must be given a ShareMenu before any click, because every navigation casts activity
 * to it.
 */
package cn.milalia.gui.components.port;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.UserManager;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.core.gui.FAUser;
import cn.milalia.gui.activities.ConfigHost;
import cn.milalia.gui.activities.LocalVideosActivity;
import cn.milalia.gui.activities.ShareMenu;
import cn.milalia.gui.activities.SigninActivity;
import cn.milalia.gui.activities.port.VideoDetailsActivity;
import cn.milalia.gui.layouts.SrecPullToRefreshHeader;
import cn.milalia.gui.layouts.port.SrecProfileMyPort;
import cn.milalia.gui.layouts.port.SrecVideoListItemPort;
import cn.milalia.uploader.biz.ResultCallback;
import cn.milalia.uploader.biz.ShareSDKWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.OnekeyShareWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.PlatformActionListenerWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.PlatformWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.ShareParamsWrapper;
import cn.milalia.uploader.biz.UploadItem;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.PullToRequestListAdapter;
import com.mob.tools.gui.PullToRequestView;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class ProfileVideoListAdapter extends PullToRequestListAdapter implements FAUser {
	private Context context;
	/**
	 * Video maps in server order; list position p maps to items index p-1 because position 0 is
	 * the profile header.
	 */
	private ArrayList<HashMap<String,Object>> items;
	/**
	 * Index of the next page to request. onRefresh and sign-out reset it to 0, and only a reply
	 * whose pageindex equals it is applied, so late or repeated replies are dropped.
	 */
	private int pageIndex;
	/**
	 * Server-side video total; while it exceeds items.size() the list adds a footer row that loads
	 * the next page.
	 */
	private int totalVideos;
	/**
	 * True only when the share SDK reports at least one platform; otherwise every share button is
	 * made invisible.
	 */
	private boolean canShare;
	
	private int posterHeight;
	private int avatarRadius;
	private int listPadding;
	private int headerAvatarRadius;
	
	/**
	 * Created in getHeaderView; the pull, refresh and reverse callbacks forward to it and assume
	 * it already exists.
	 */
	private SrecPullToRefreshHeader refreshHeader;
	/**
	 * The view at list position 0, built lazily by createProfileView, so it stays null until the
	 * list first draws that row.
	 */
	private SrecProfileMyPort profileHeader;
	private FakeActivity activity;
	
	private OnClickListener headerClickListener;
	private OnClickListener itemClickListener;
	private OnClickListener footerClickListener;
	/**
	 * Routes to onItemClick exactly like itemClickListener; it is attached only to a row's
	 * optional more button.
	 */
	private OnClickListener moreClickListener;
	
	/** 本地视频列表的数量 */
	private int localVideoCount;
	
	public ProfileVideoListAdapter(PullToRequestView view) {
		super(view);
		context = view.getContext();
		// An empty ColorDrawable makes the 8dp divider a transparent gap between rows.
		setDivider(new ColorDrawable());
		setDividerHeight(DensityUtils.dipToPx(8));
		items = new ArrayList<HashMap<String,Object>>();
		posterHeight = DensityUtils.dipToPx(202);
		avatarRadius = DensityUtils.dipToPx(7);
		listPadding = DensityUtils.dipToPx(5);
		headerAvatarRadius = DensityUtils.dipToPx(40);
		getListView().setPadding(0, 0, 0, listPadding);
		
		// Any throwable from the share SDK, not just an empty platform list, disables sharing
		// instead of failing construction.
		try {
			PlatformWrapper[] platformList = new ShareSDKWrapper().getPlatformList();
			this.canShare = platformList != null && platformList.length > 0;
		} catch (Throwable t) {
			Logger.getInstance().w(t);
			this.canShare = false;
		}
		
		headerClickListener = new OnClickListener() {
			public void onClick(View v) {
				onHeaderClick(v);
			}
		};
		
		itemClickListener = new OnClickListener() {
			public void onClick(View v) {
				onItemClick(v);
			}
		};
		
		footerClickListener = new OnClickListener() {
			public void onClick(View v) {
				onFooterClick(v);
			}
		};
		
		moreClickListener = new OnClickListener() {
			public void onClick(View v) {
				onItemClick(v);
			}
		};
	}

	/**
	 * Config screen results go to onProfileChanged. The local videos screen returns its current
	 * count under "videos", and the header is rebound only when that differs from the count
	 * recorded during the last bind.
	 */
	private void onHeaderClick(View v) {
		if (v.equals(profileHeader.configButton)) {
			ConfigHost host = new ConfigHost();
			host.setHost(((ShareMenu) activity).getHost());
			host.showForResult(context, null, new FakeActivity() {
				public void onResult(HashMap<String, Object> data) {
					onProfileChanged(data);
				}
			});
		} else if (v.equals(profileHeader.localVideosRow)) {
			LocalVideosActivity localVideos = new LocalVideosActivity();
			localVideos.setHost(((ShareMenu) activity).getHost());
			localVideos.showForResult(context, null, new FakeActivity() {
				public void onResult(HashMap<String, Object> data) {
					// The result must carry an Integer under "videos"; a missing value fails
					// unboxing.
					int localCount = (Integer) data.get("videos");
					if (localVideoCount != localCount) {
						refreshProfileHeader();
					}
				}
			});
		}
	}
	
	/**
	 * With no stored user the header keeps whatever it last showed.
	 */
	private void refreshProfileHeader() {
		HashMap<String, Object> user = UserManager.getInstance().getUser();
		if (user != null) {
			this.bindProfileHeader(user);
		}
	}

	/**
	 * Child views (poster, like, share, more) are tagged with their row, whose own tag is the
	 * video map; a view that is the row itself carries the map directly. After resolving both, the
	 * clicked view is matched against the row's children to pick the action.
	 */
	private void onItemClick(View v) {
		SrecVideoListItemPort item;
		HashMap<String, Object> data;
		Object tag = v.getTag();
		if (tag instanceof SrecVideoListItemPort) {
			item = (SrecVideoListItemPort) tag;
			data = (HashMap<String, Object>) item.getTag();
		} else {
			item = (SrecVideoListItemPort) v;
			data = (HashMap<String, Object>) tag;
		}
		// The row or poster opens the details page for a non-empty id; its result may trigger a
		// refresh or sign-out through onProfileChanged.
		if (v.equals(item) || v.equals(item.poster)) {
			String id= (String) data.get("id");
			if (!TextUtils.isEmpty(id)) {
				VideoDetailsActivity activity = new VideoDetailsActivity();
				activity.setHost(((ShareMenu) this.activity).getHost());
				activity.setVideoId(id);
				activity.showForResult(context, null, new FakeActivity() {
					public void onResult(HashMap<String, Object> data) {
						onProfileChanged(data);
					}
				});
			}
		} else if (v.equals(item.likeButton)) {
			// 点赞
			String videoId = (String) data.get("id");
			// Requires "liked" to hold a Boolean; only a video with a non-empty id that is not yet
			// liked is sent.
			if (!TextUtils.isEmpty(videoId) && !(Boolean) data.get("liked")) {
				ResultCallback callback = new ResultCallback() {
					public void onSuccess(Object rlt) {
						// The map is changed in place and notifyDataSetChanged rebinds the row, so
						// it switches to the liked icons and color.
						data.put("liked", true);
						try {
							// The new like count is the video's own count plus one, not the server
							// reply's; if parsing fails only "liked" is updated.
							int likeCount = ResHelper.parseInt(String.valueOf(data.get("likes")));
							data.put("likes", likeCount + 1);
						} catch (Throwable t) {
							Logger.getInstance().w(t);
						}
						notifyDataSetChanged();
					}
				};
				callback.setFailureMessage("srec_operation_failed");
				MilaLiaApi.likeVideo(videoId, callback);
			}
		} else if (v.equals(item.shareButton)) {
			// 分享
			shareVideo(data);
		} else if (v.equals(item.moreButton)) {
			// 删除视频
			String videoId = (String) data.get("id");
			// "position" is the list position text that bindVideoItem wrote; deleteVideo turns it
			// back into an items index.
			String position = (String) data.get("position");
			confirmDelete(videoId, position);
		}
	}
	
	/**
	 * Builds a one-key share from the row's shareurl, title and poster and reports a completed
	 * share to the server. Any throwable while building or showing ends in the share-failed toast.
	 */
	private void shareVideo(HashMap<String, Object> data) {
		// 使用一键分享
		try {
			OnekeyShareWrapper oks = new OnekeyShareWrapper();
			oks.setTitle(context.getString(ResHelper.getStringRes(context, "srec_share_a_video_clip")));
			// String.valueOf turns a missing key into the text "null" rather than throwing.
			String url = String.valueOf(data.get("shareurl"));
			String text = String.valueOf(data.get("title")) + " " + url;
			oks.setText(text);
			oks.setTitleUrl(url);
			oks.setUrl(url);
			oks.setSiteUrl(url);
			String posterUrl = String.valueOf(data.get("poster"));
			// Poster URLs ending in _1.jpg, _2.jpg or _3.jpg lose those six characters and get
			// _0_b.jpg; for example .../abc_2.jpg becomes .../abc_0_b.jpg.
			if (posterUrl.endsWith("_1.jpg") || posterUrl.endsWith("_2.jpg") || posterUrl.endsWith("_3.jpg")) {
				posterUrl = posterUrl.substring(0, posterUrl.length() - 6) + "_0_b.jpg";
			}
			final String imageUrl = posterUrl;
			oks.setImageUrl(imageUrl);
			oks.setCallback(new PlatformActionListenerWrapper() {
				public void onError(PlatformWrapper platform, int action, Throwable t) {
					super.onError(platform, action, t);
					Logger.getInstance().w(t);
					Toast.makeText(context, ResHelper.getStringRes(context, "srec_share_failed"), Toast.LENGTH_SHORT).show();
				}

				public void onComplete(PlatformWrapper platform, int action, HashMap<String, Object> res) {
					Toast.makeText(context, ResHelper.getStringRes(context, "srec_share_success"), Toast.LENGTH_SHORT).show();
					
					// 将这个分享记录向服务器端汇报
					try {
						String recId = null;
						// The reported record id is the text after the last '/' of the share URL;
						// for example ".../v/8f3" gives "8f3". It stays null when there is no
						// slash.
						int index = TextUtils.isEmpty(url)? -1 : url.lastIndexOf('/');
						if (index > -1) {
							recId = url.substring(index + 1);
						}
						String userId = platform.getDb().getUserId();
						ShareParamsWrapper params = new ShareParamsWrapper();
						params.setShareType(6);
						params.setTitle(context.getString(ResHelper.getStringRes(context, "srec_share_a_video_clip")));
						params.setText(text);
						params.setTitleUrl(url);
						params.setUrl(url);
						params.setSiteUrl(url);
						params.setImagePath(imageUrl);
						// The params repeat what was shared and are sent to the server in their
						// toString form.
						String platTitle = params.toString();
						int platId = new ShareSDKWrapper().platformNameToId(platform.getName());
						// With a null callback the report's outcome is not handled, and any
						// exception above is only logged, so the success toast stands.
						MilaLiaApi.reportShare(recId, userId, platId, platTitle, null);
					} catch (Throwable t) {
						Logger.getInstance().w(t);
					}
				}

				public void onCancel(PlatformWrapper platform, int action) {
					Toast.makeText(context, ResHelper.getStringRes(context, "srec_share_cancel"), Toast.LENGTH_SHORT).show();
				}
			});
			oks.show(context);
		} catch (Throwable t) {
			Logger.getInstance().w(t);
			Toast.makeText(context, ResHelper.getStringRes(context, "srec_share_failed"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only the positive button calls deleteVideo; the negative one just closes the dialog.
	 */
	private void confirmDelete(final String videoId, final String position) {
		int title = ResHelper.getStringRes(context, "srec_info_tip");
		int message = ResHelper.getStringRes(context, "srec_del_video_tip");
		int yes = ResHelper.getStringRes(context, "srec_yes");
		int no = ResHelper.getStringRes(context, "srec_cancel");
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setNegativeButton(no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteVideo(videoId, position);
				}
			}).create().show();
	}
	
	private void deleteVideo(final String id, final String position) {
		// An empty id does nothing. Otherwise a progress dialog is shown before the request and
		// dismissed on both success and failure.
		if (!TextUtils.isEmpty(id)) {
			final Dialog progressDialog = DensityUtils.createProgressDialog(context);
			ResultCallback callback = new ResultCallback() {
				public void onSuccess(Object res) {
					if (items != null) {
						// position is the row's list position, so the index is position-1; for
						// example the first video row, at position 1, removes items[0].
						items.remove(Integer.parseInt(position)-1);
					}
					notifyDataSetChanged();
					progressDialog.dismiss();
				}
				
				public void onFailure() {
					super.onFailure();
					progressDialog.dismiss();
				}
			};
			progressDialog.show();
			callback.setFailureMessage("srec_operation_failed");
			MilaLiaApi.deleteVideo(id, callback);
		}
	}
	
	private void onFooterClick(View v) {
		// The footer row only appears while more videos exist, so each click requests the page
		// after the last applied one.
		loadVideoPage();
	}
	
	/** 加载视频分页 */
	private void loadVideoPage() {
		ResultCallback callback = new ResultCallback() {
			public void onSuccess(Object rlt) {
				HashMap<String, Object> data = (HashMap<String, Object>) rlt;
				int index = (Integer) data.get("pageindex");
				// A reply for any page other than the expected one is ignored; for example, after
				// a refresh resets pageIndex to 0, a late page-2 reply is dropped. Page 0 replaces
				// the list and later pages append.
				if (index == pageIndex) {
					if (index == 0) {
						items.clear();
					}
					pageIndex = index + 1;
					totalVideos = (Integer) data.get("total");
					// Keeps the stored user's video count in step with the server total; a missing
					// user or count is only logged.
					try {
						// 如果视频数量有变化，需要更新
						HashMap<String, Object> user = UserManager.getInstance().getUser();
						int videos = (Integer) user.get("videos");
						if (videos != totalVideos) {
							user.put("videos", totalVideos);
							UserManager.getInstance().saveUser(user);
							// 刷新头部信息
							refreshProfileHeader();
						}
					} catch (Throwable t) {
						Logger.getInstance().w(t);
					}
					
					ArrayList<HashMap<String, Object>> list = 
							(ArrayList<HashMap<String, Object>>) data.get("list");
					// A null list counts as empty, and the adapter is still notified so getCount
					// and the footer reflect the new total.
					if (list == null) {
						list = new ArrayList<HashMap<String, Object>>();
					}
					items.addAll(list);
					notifyDataSetChanged();
				}
			}
		};
		// Pages hold 20 videos.
		MilaLiaApi.getUserVideos(null, pageIndex, 20, callback);
	}

	// begin - 下拉刷新
	public void setActivity(FakeActivity activity) {
		// Must be a ShareMenu, since every navigation from this adapter casts it.
		this.activity = activity;
		
	}
	@Override
	public View getHeaderView() {
		refreshHeader = new SrecPullToRefreshHeader(context);
		return refreshHeader;
	}
	@Override
	public View getFooterView() {
		// Paging uses the type-2 row inside the list, so the base class footer is an empty view.
		return new View(context);
	}
	@Override
	public void onPullDown(int fromHeight) {
		refreshHeader.onPullDown(fromHeight);
	}
	@Override
	public void onRefresh() {
		refreshHeader.onRefreshing();
		// Resetting pageIndex lets the coming page-0 reply through and clear items; a zero total
		// hides the footer row until that reply arrives.
		pageIndex = 0;
		totalVideos = 0;
		ResultCallback callback = new ResultCallback() {
			public void onSuccess(Object res) {
				// Copies the profile's phone, counts and avatar into the stored user under local
				// key names and saves it. Only after that does it rebind the header and load page
				// 0, so videos load only when the profile succeeds.
				HashMap<String, Object> user = UserManager.getInstance().getUser();
				HashMap<String, Object> data = (HashMap<String, Object>) res;
				user.put("phone", data.get("phone"));
				user.put("following", data.get("followingnum"));
				user.put("followers", data.get("followernum"));
				user.put("videos", data.get("videonum"));
				user.put("avatar", data.get("avatar"));
				UserManager.getInstance().saveUser(user);
				// 重新绑定头
				refreshProfileHeader();
				// 加载分页列表
				loadVideoPage();
			}
			
			public void onFailure() {
				// A profile failure ends the pull without loading any videos.
				getParent().stopPulling();
			}
		};
		MilaLiaApi.getProfile(null, callback);
	}
	/**
	 * Acts only when "changed" is true, compared as text so a Boolean or a String both match.
	 * Sign-out resets paging and the host page, then opens sign-in with the host as result
	 * receiver. Any other change starts a programmatic pull-down, which leads to onRefresh.
	 */
	private void onProfileChanged(HashMap<String, Object> data) {
		if (data == null) {
			return;
		}
		if ("true".equals(String.valueOf(data.get("changed")))) {
			if ("true".equals(String.valueOf(data.get("signout")))) {
				pageIndex = 0;
				totalVideos = 0;
				// 重新初始化页面
				ShareMenu activity = (ShareMenu) this.activity;
				activity.resetPage();
				// 跳转到登录界面
				SigninActivity signin = new SigninActivity();
				signin.setHost(activity.getHost());
				signin.showForResult(context, null, activity);
			} else {
				getParent().performPullingDown(true);
			}
		}
	}
	@Override
	public void onReversed() {
		refreshHeader.onReversed();
	}
	// end - 下拉刷新
	
	// begin - 设置头
	private void bindProfileHeader(HashMap<String, Object> user) {
		// 初始化设置按钮
		profileHeader.configButton.setVisibility(View.VISIBLE);
		// The header gets an 80dp avatar rounded by the 40dp header radius, the nickname, and the
		// local-videos row.
		profileHeader.configButton.setOnClickListener(headerClickListener);
		// 绑定头像
		int avatarWidth = DensityUtils.dipToPx(80);
		profileHeader.avatar.getLayoutParams().width = avatarWidth;
		profileHeader.avatar.getLayoutParams().height = avatarWidth;
		profileHeader.avatar.setRound(headerAvatarRadius);
		int bkId = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		String avatar = (String) user.get("avatar");
		profileHeader.avatar.execute(avatar, bkId);
		// 绑定昵称
		String nickName = (String) user.get("nickname");
		profileHeader.nickname.setText(nickName);
		
		// 绑定本地视频行
		localVideoCount = UploadItem.getLocalItems().size();
		// localVideoCount is kept so onHeaderClick can tell whether the local videos screen
		// changed the count.
		if (localVideoCount > 0) {
			profileHeader.localVideosRow.setVisibility(View.VISIBLE);
			profileHeader.localVideosRow.setOnClickListener(headerClickListener);
			
			// 绑定本地视频缩略图
			try {
				// The thumbnail is sized to the background's current width. Before layout that
				// width is 0, Bitmap.createBitmap then throws, and the catch sets a white
				// background.
				int leftWidth = profileHeader.background.getWidth();
				Bitmap thumb = UploadItem.getLatestItem().getThumbnail(leftWidth);
				Bitmap bg = createHeaderBackground(thumb);
				BitmapDrawable bd = new BitmapDrawable(context.getResources(),  bg);
				// setBackground exists from API 16; older devices use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					profileHeader.background.setBackground(bd);
				} else {
					profileHeader.background.setBackgroundDrawable(bd);
				}
			} catch (Throwable t) {
				Logger.getInstance().w(t);
				profileHeader.background.setBackgroundColor(0xffffffff);
			}
			
			// 绑定本地视频总数
			int resId = ResHelper.getPluralsRes(context, "srec_there_are_x_local_videos");
			// The plural form is chosen by count, then the count is formatted into it; for example
			// 3 selects the "other" form and fills in 3.
			String fmtText = context.getResources().getQuantityString(resId, localVideoCount);
			String text = String.format(fmtText, localVideoCount);
			profileHeader.localVideoCountText.setText(text);
		} else {
			profileHeader.localVideosRow.setVisibility(View.GONE);
		}
	}

	/** 生成列表头上的背景图，缩略图在垂直方向居中绘制。 */
	public Bitmap createHeaderBackground(Bitmap thumb) throws Throwable {
		// Draws the thumbnail at its own size against the left edge, centred vertically: a
		// 300px-tall background with a 200px thumb gives top 50, and a taller thumb gets a
		// negative top and is cropped equally above and below.
		int width = profileHeader.background.getWidth();
		int height = profileHeader.background.getHeight();
		Bitmap bg = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bg);
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		int top = (height - thumb.getHeight()) / 2;
		canvas.drawBitmap(thumb, 0, top, mPaint);
		return bg;
	}
	// end - 设置头
	
	// begin - 数据填充
	public int getCount() {
		// For example, 20 loaded of 45 gives 1+20+1 = 22 rows, and 45 of 45 gives 46 with no
		// footer.
		int count = items == null? 0 : items.size();
		// 头+列表+翻页按钮
		return 1 + (totalVideos > count ? count + 1 : count);
	}

	public Object getItem(int position) {
		// The header position has no item.
		return position > 0? items.get(position - 1) : null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 0 is the header, 1 covers positions 1..items.size(), and 2 is the footer. These must stay
	 * within getViewTypeCount's 3 so recycled views match their type.
	 */
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		} else if (position <= (items == null ? 0 : items.size())) {
			return 1;
		} else {
			return 2;
		}
	}

	public int getViewTypeCount() {
		return 3;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		switch (getItemViewType(position)) {
			case 0: {
				convertView = createProfileView(convertView, parent);
			} break;
			case 1: {
				convertView = createVideoView(position, convertView, parent);
			} break;
			case 2: {
				convertView = createFooterView(convertView, parent);
			} break;
		}
		return convertView;
	}
	
	private View createProfileView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The header is built only when no recycled view is given, and profileHeader always
			// refers to the most recently built one.
			profileHeader = new SrecProfileMyPort(context);
			convertView = profileHeader;
			refreshProfileHeader();
		}
		return convertView;
	}
	
	private View createVideoView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new SrecVideoListItemPort(context, true);
		}
		bindVideoItem(position, (SrecVideoListItemPort) convertView, parent);
		return convertView;
	}
	
	private void bindVideoItem(int position, SrecVideoListItemPort item, ViewGroup parent) {
		HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);
		// The position is stored as text on the map so a later delete can find the item again.
		data.put("position", "" + position);
		item.setTag(data);
		
		// 设置头像
		item.avatar.setRound(avatarRadius);
		int resId = ResHelper.getBitmapRes(context, "srec_default_user_icon");
		String imgUrl = (String) data.get("avatar");
		item.avatar.execute(imgUrl, resId);
		
		// 设置视频拥有者昵称
		String nickname = (String) data.get("nickname");
		item.nickname.setText(nickname);
		
		// 设置时间戳
		long createAt = (Long) data.get("createat");
		// The map must hold createat as a Long and length as an Integer; any other type fails the
		// cast.
		item.time.setText(MilaLiaApi.formatTime(createAt));
		
		// 绑定视频封面图片
		resId = ResHelper.getBitmapRes(context, "srec_dialog_bg");
		// Posters span the screen width at a fixed 202dp height, centre-cropped.
		int width = ResHelper.getScreenWidth(context);
		item.poster.getLayoutParams().width = width;
		item.poster.getLayoutParams().height = posterHeight;
		item.poster.setScaleToCropCenter(true);
		imgUrl = (String) data.get("poster");
		item.poster.execute(imgUrl, resId);
		item.poster.setTag(item);
		item.poster.setOnClickListener(itemClickListener);
		
		// 绑定视频长度
		int duration = (Integer) data.get("length");
		String durationText = MilaLiaApi.formatDuration(duration);
		item.duration.setText(durationText);
		
		// 绑定视频标题
		item.title.setText((String) data.get("title"));
		
		// 点赞图标
		boolean liked = "true".equals(String.valueOf(data.get("liked")).toLowerCase());
		// The text is compared case-insensitively, so a Boolean true and "TRUE" both count as
		// liked.
		resId = ResHelper.getBitmapRes(context, liked? "srec_like_liked_back" : "srec_like_back");
		item.likeButton.setBackgroundResource(resId);
		if (!liked) {
			item.likeButton.setOnClickListener(itemClickListener);
		}
		item.likeButton.setTag(item);
		
		resId = ResHelper.getBitmapRes(context, liked? "srec_like" : "srec_dislike");
		item.likeIcon.setBackgroundResource(resId);
		
		// 多少人点赞
		item.likeCount.setText(String.valueOf(data.get("likes")));
		item.likeCount.setTextColor(liked? 0xffffffff : 0xffbac0c3);
		
		// 多少人评论
		item.commentCount.setText(String.valueOf(data.get("comments")));
		
		// 多少人播放
		item.viewCount.setText(String.valueOf(data.get("views")));
		
		// 分享控件
		item.shareButton.setVisibility(canShare? View.VISIBLE : View.INVISIBLE);
		item.shareButton.setTag(item);
		item.shareButton.setOnClickListener(itemClickListener);
		
		// 更多控件
		if (item.moreButton != null) {
			// Some rows have no more button; only rows that have one get the delete action.
			item.moreButton.setTag(item);
			item.moreButton.setOnClickListener(moreClickListener);
		}
	}
	
	private View createFooterView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(footerClickListener);
			convertView = tv;
		}
		
		TextView tv = (TextView) convertView;
		// Once every video is loaded the footer shows nothing and shrinks to zero minimum height;
		// otherwise it shows the next-page prompt at a 48dp minimum.
		if (this.totalVideos <= items.size()) {
			tv.setText("");
			tv.setMinHeight(0);
		} else {
			tv.setText(ResHelper.getStringRes(context, "srec_click_for_next_page"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dipToPx(14));
			tv.setMinHeight(DensityUtils.dipToPx(48));
		}
		return convertView;
	}
	// end - 数据填充
	
}
