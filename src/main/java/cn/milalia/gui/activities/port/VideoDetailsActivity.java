/*
 * Shows one video's details in portrait: it fetches the video's data by id, fills the info view
 * and the like, share and comment controls, then plays the video after checking the network.
 * onCreate sets the window background, records the screen size, builds the layout and calls
 * requestVideoInfo. That request's callback fills videoInfo, which every later step reads. A
 * static reference keeps one page open at a time. onFullScreen and onToView switch the player
 * between full screen and the embedded size by saving and restoring orientation and layout
 * heights, and onError offers to hand a failed stream to another app.
 */
package cn.milalia.gui.activities.port;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.BaseGuiPage;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.components.port.OnCloseListener;
import cn.milalia.gui.components.port.OnFullScreenListener;
import cn.milalia.gui.layouts.port.SimpleVideoViewPort;
import cn.milalia.gui.layouts.port.SrecVideoDetailsPort;
import cn.milalia.uploader.biz.ResultCallback;
import cn.milalia.uploader.biz.ShareSDKWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.OnekeyShareWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.PlatformActionListenerWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.PlatformWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.ShareParamsWrapper;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 视频详情页面（竖屏） */
public class VideoDetailsActivity extends BaseGuiPage implements
		MediaPlayer.OnErrorListener, OnCloseListener, OnFullScreenListener {
	
	/**
	 * Most recently created page. onCreate finishes any earlier one, and onDestroy clears the
	 * reference only if it still points to this page.
	 */
	private static VideoDetailsActivity activeInstance;

	/**
	 * Must be set before onCreate runs, because onCreate sends it straight to getVideoDetails.
	 */
	private String videoId;
	/**
	 * Width and height in pixels, taken once in onCreate and never refreshed after rotation, which
	 * is why onFullScreen sorts them into long and short sides.
	 */
	private int[] screenSize;
	/**
	 * Width of the embedded player, which is the screen width at creation; together with the 220dp
	 * default height it gives the non-full-screen video size.
	 */
	private int contentWidth;
	private int defaultHeightDp;
	/**
	 * Orientation recorded on entering full screen, so that onToView can return to it.
	 */
	private int savedOrientation;
	private Dialog loadingDialog;
	private SrecVideoDetailsPort detailsView;
	/**
	 * Null until the details request returns a result. bindViews, playVideo, onFullScreen,
	 * likeVideo and shareVideo read it, so they only make sense after that callback.
	 */
	private HashMap<String, Object> videoInfo;
	/**
	 * Optional window background; when it is null, onCreate falls back to a ColorDrawable.
	 */
	private BitmapDrawable background;
	/**
	 * Milliseconds of the last comment attempt. It starts at 0, so the first attempt always passes
	 * the 5-second gate.
	 */
	private long lastCommentTime;
	
	public void setBackground(BitmapDrawable background) {
		this.background = background;
	}
	
	public BitmapDrawable getBackground() {
		return background;
	}
	
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	
	@Override
	public void onCreate() {
		// Finishing the previous page before registering this one keeps a single details page
		// alive.
		if (activeInstance != null) {
			activeInstance.finish();
		}
		activeInstance = this;
		
		super.onCreate();
		if (background == null) {
			int colorBg = BitmapHelper.mixAlpha(0x7f000000, 0xffffff);
			ColorDrawable bg = new ColorDrawable(colorBg);
			activity.getWindow().setBackgroundDrawable(bg);
		} else {
			activity.getWindow().setBackgroundDrawable(background);
		}
		
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenSize = new int[] {dm.widthPixels, dm.heightPixels};
		contentWidth = screenSize[0];
		defaultHeightDp = 220;
		// The close listener is registered here so closing works before details arrive; bindViews
		// registers it again.
		detailsView = new SrecVideoDetailsPort(activity);
		detailsView.setActivity(this);
		activity.setContentView(detailsView);
		detailsView.videoView.setOnCloseListener(this);
		requestVideoInfo();
	}
	
	public void onPause() {
		// Only pauses; nothing in this class resumes playback afterwards.
		if (detailsView != null && detailsView.videoView.isPlaying()) {
			detailsView.videoView.pause();
		}
	}
	
	public void onDestroy() {
		if (detailsView != null) {
			detailsView.videoView.release();
		}
		if (activeInstance == this) {
			activeInstance = null;
		}
	}
	
	/**
	 * A Back key-down is always consumed and handed to the video view's handleBack. Back key-up
	 * and every other key fall through to the base page.
	 */
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN: {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				ret = true;
				detailsView.videoView.handleBack();
			} break;
			}
		} break;
		}
		
		if (ret) {
			return true;
		} else {
			return super.onKeyEvent(keyCode, event);
		}
	}
	
	/**
	 * Closing the player finishes the whole page.
	 */
	public void onClose(SimpleVideoViewPort videoView) {
		finish();
	}
	
	private void requestVideoInfo() {
		// The loading dialog is given to the callback, and onResult binds and plays only when the
		// result is non-null.
		loadingDialog = DensityUtils.createLoadingDialog(activity);
		loadingDialog.show();
		
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object resultObj) {
				videoInfo = (HashMap<String, Object>) resultObj;
				if (videoInfo != null) {
					bindViews();
					checkNetworkBeforePlay();
				}
			}
		};
		callback.setDialog(loadingDialog);
		callback.setFailureMessage("srec_operation_failed");
		MilaLiaApi.getVideoDetails(videoId, callback);
	}
	
	private void bindViews() {
		detailsView.videoView.setOnFullScreenListener(this);
		detailsView.videoView.setOnCloseListener(this);
		detailsView.videoView.setOnErrorListener(this);
		// Embedded player size: contentWidth by 220dp converted to pixels.
		detailsView.videoView.setVideoSize(contentWidth, DensityUtils.dpToPx(defaultHeightDp));
		detailsView.infoView.setVideoInfo(videoInfo);
		
		// The flag is compared as lower-cased text, so Boolean true, "true" and "TRUE" all count
		// as liked; a missing value becomes "null" and counts as not liked.
		boolean liked = "true".equals(String.valueOf(
			videoInfo.get("liked")).toLowerCase());
		int thumbsUpRes = ResHelper.getBitmapRes(activity,
			liked ? "srec_video_detail_like" : "srec_video_detail_dislike");
		detailsView.actionBar.likeButton.setBackgroundResource(thumbsUpRes);
		detailsView.actionBar.likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				likeVideo();
			}
		});
		
		detailsView.actionBar.shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareVideo();
			}
		});
		
		detailsView.actionBar.commentInput.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Send action posts a comment. Returning false leaves the editor's
				// default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					postComment();
				}
				return false;
			}
		});
	}
	
	/**
	 * With no network (null or "none") only a toast appears and nothing plays. Types starting with
	 * 2G, 3G or 4G prompt first unless debug mode is already on; confirming turns debug mode on,
	 * so later checks skip the prompt, while cancelling leaves the video unstarted. Any other type
	 * plays at once.
	 */
	private void checkNetworkBeforePlay() {
		DeviceHelper dh = DeviceHelper.getInstance(activity);
		String networkType = dh.getNetworkType();
		if (networkType == null || "none".equals(networkType)) {
			int resId = ResHelper.getStringRes(activity,
					"srec_network_disconnected");
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
		} else if (!MilaLiaApi.getDebugMode() && (networkType.startsWith("4G")
				|| networkType.startsWith("3G")
				|| networkType.startsWith("2G"))) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == Dialog.BUTTON_POSITIVE) {
						MilaLiaApi.setDebugMode(true);
						playVideo();
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(ResHelper.getStringRes(activity,
					"srec_you_are_not_in_wifi_envi"));
			builder.setPositiveButton(ResHelper.getStringRes(
					activity, "srec_yes"), listener);
			builder.setNegativeButton(ResHelper.getStringRes(
					activity, "srec_cancel"), listener);
			builder.show();
		} else {
			playVideo();
		}
	}
	
	private void playVideo() {
		detailsView.videoView.setTitle((String) videoInfo.get("title"));
		
		String mp4Link = (String) videoInfo.get("mp4");
		Uri medium1 = null;
		Uri medium2 = null;
		Uri medium3 = null;
		Uri basic = null;
		if (mp4Link != null && !TextUtils.isEmpty(mp4Link.trim())) {
			// strip the quality suffix to get the base video link
			if (mp4Link.endsWith("_1.mp4") || mp4Link.endsWith("_2.mp4")
					|| mp4Link.endsWith("_3.mp4")) {
				// Drops the six characters of the suffix, e.g. ".../abc_2.mp4" becomes
				// ".../abc.mp4".
				mp4Link = mp4Link.substring(0, mp4Link.length() - 6) + ".mp4";
			}
			
			// A parse failure is logged and leaves basic null.
			try {
				basic = Uri.parse(mp4Link);
			} catch(Throwable t) {
				Logger.getInstance().w(t);
			}
		}
		
		// Statuses default to 0. A quality URL is kept only when its status is 1.
		int medium1Status = 0;
		int medium2Status = 0;
		int medium3Status = 0;
		ArrayList<HashMap<String, Object>> playurls =
				(ArrayList<HashMap<String, Object>>)
				videoInfo.get("playurls");
		if (playurls != null && playurls.size() > 0) {
			for (HashMap<String, Object> one : playurls) {
				// Only mp4 entries are used: type 1 fills medium1, type 2 fills medium2 and any
				// other type fills medium3. A later entry of the same type overwrites an earlier
				// one.
				if ("mp4".equals((String) one.get("format"))) {
					int type = (Integer) one.get("type");
					String url = (String) one.get("url");
					// A whitespace-only URL is treated as missing and the entry is skipped.
					if (url != null && TextUtils.isEmpty(url.trim())) {
						url = null;
					}
					if (!TextUtils.isEmpty(url)) {
						if (type == 1) {
							try {
								medium1 = Uri.parse(url);
								medium1Status = (Integer) one.get("status");
								// A status other than 1 drops the URI but keeps the status value,
								// which still reaches setVideoStatuses.
								if (medium1Status != 1) {
									medium1 = null;
								}
							} catch(Throwable t) {
								Logger.getInstance().w(t);
								medium1 = null;
								medium1Status = 0;
							}
						} else if (type == 2) {
							try {
								medium2 = Uri.parse(url);
								medium2Status = (Integer) one.get("status");
								if (medium2Status != 1) {
									medium2 = null;
								}
							} catch(Throwable t) {
								Logger.getInstance().w(t);
								medium2 = null;
								medium2Status = 0;
							}
						} else {
							try {
								medium3 = Uri.parse(url);
								medium3Status = (Integer) one.get("status");
								if (medium3Status != 1) {
									medium3 = null;
								}
							} catch(Throwable t) {
								Logger.getInstance().w(t);
								medium3 = null;
								medium3Status = 0;
							}
						}
					}
				}
			}
		}
		// With no list of play URLs the player starts from the basic link alone.
		detailsView.videoView.setVideoUris(medium1, medium2, medium3, basic);
		detailsView.videoView.setVideoStatuses(medium1Status, medium2Status, medium3Status);
		detailsView.videoView.start();
		
		// Playback is reported with a null callback, so no result is handled.
		MilaLiaApi.reportVideoPlaying(videoId, null);
	}
	
	/**
	 * screenType 1 is treated as a landscape video and anything else as portrait. The current
	 * orientation is saved before any change is requested.
	 */
	public void onFullScreen(SimpleVideoViewPort videoView) {
		requestFullScreen(true);
		savedOrientation = getOrientation();
		if (videoInfo.get("screenType") == Integer.valueOf(1)) {
			if (savedOrientation != Configuration.ORIENTATION_LANDSCAPE) {
				requestLandscapeOrientation();
			}
		} else {
			if (savedOrientation != Configuration.ORIENTATION_PORTRAIT) {
				requestPortraitOrientation();
			}
		}

		// Full screen hides the info view and action bar and stretches both the content layout and
		// the player to match their parent.
		detailsView.infoView.setVisibility(View.GONE);
		detailsView.actionBar.setVisibility(View.GONE);
		detailsView.contentLayout.getLayoutParams().height = ScrollView.LayoutParams.MATCH_PARENT;
		detailsView.videoView.getLayoutParams().height = ScrollView.LayoutParams.MATCH_PARENT;
		// Full-screen size uses the screen dimensions captured in onCreate, turned to the orientation
		// requested above: the longer side across for a landscape video.
		int longSide = Math.max(screenSize[0], screenSize[1]);
		int shortSide = Math.min(screenSize[0], screenSize[1]);
		// E.g. with a 1080x1920 screen, a landscape video gets 1920x1080 and a portrait one gets
		// 1080x1920.
		if (videoInfo.get("screenType") == Integer.valueOf(1)) {
			detailsView.videoView.setVideoSize(longSide, shortSide);
		} else {
			detailsView.videoView.setVideoSize(shortSide, longSide);
		}
	}
	
	/**
	 * Reverses onFullScreen: it leaves full screen and requests the saved orientation only if the
	 * current one differs. It then restores the 220dp player height and shows the info view and
	 * action bar again.
	 */
	public void onToView(SimpleVideoViewPort videoView) {
		requestFullScreen(false);
		if (getOrientation() != savedOrientation) {
			if (savedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				requestLandscapeOrientation();
			} else {
				requestPortraitOrientation();
			}
		}
		
		detailsView.contentLayout.getLayoutParams().height = ScrollView.LayoutParams.WRAP_CONTENT;
		ViewGroup.LayoutParams layoutParams = detailsView.videoView.getLayoutParams();
		layoutParams.height = DensityUtils.dpToPx(defaultHeightDp);
		// Reassigning the params applies the changed height. The video size reuses contentWidth
		// captured at creation.
		detailsView.videoView.setLayoutParams(layoutParams);
		detailsView.videoView.setVideoSize(contentWidth, layoutParams.height);
		detailsView.infoView.setVisibility(View.VISIBLE);
		detailsView.actionBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds a VIEW intent for the current video URI as video/mp4. If any activity can handle it,
	 * the user is asked whether to open it there; otherwise a plain failure message is shown.
	 * Returning true reports the error as handled to MediaPlayer.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(detailsView.videoView.getVideoUri(), "video/mp4");
		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 1);
		boolean isIntentSafe = list != null && list.size() > 0;
		if (isIntentSafe) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == Dialog.BUTTON_POSITIVE) {
						activity.startActivity(intent);
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(ResHelper.getStringRes(
					activity, "srec_faile_to_play_try_skip_out"));
			builder.setPositiveButton(ResHelper.getStringRes(
					activity, "srec_yes"), listener);
			builder.setNegativeButton(ResHelper.getStringRes(
					activity, "srec_cancel"), listener);
			builder.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(ResHelper.getStringRes(
					activity, "srec_faile_to_play"));
			builder.setPositiveButton(ResHelper.getStringRes(
					activity, "srec_ok"), null);
			builder.show();
		}
		return true;
	}
	
	/**
	 * Sends a like only when the video is not already liked; there is no unlike. On success it
	 * sets the local flag, switches the icon and notifies the info view.
	 */
	private void likeVideo() {
		boolean liked = "true".equals(String.valueOf(
				videoInfo.get("liked")).toLowerCase());
		if (!liked) {
			ResultCallback callback = new ResultCallback() {
				public void onResult(Object resultObj) {
					videoInfo.put("liked", true);
					int thumbsUpRes = ResHelper.getBitmapRes(activity,
							"srec_video_detail_like");
					detailsView.actionBar.likeButton.setBackgroundResource(thumbsUpRes);
					detailsView.infoView.onLiked();
				}
			};
			callback.setFailureMessage("srec_operation_failed");
			MilaLiaApi.likeVideo(videoId, callback);
		}
	}
	
	/**
	 * All setup sits in one try, so any throwable is logged and shown as a share-failed toast.
	 */
	private void shareVideo() {
		try {
			OnekeyShareWrapper oks = new OnekeyShareWrapper();
			int videoClipTextRes = ResHelper.getStringRes(
					activity, "srec_share_a_video_clip");
			oks.setTitle(activity.getString(videoClipTextRes));
			String title = (String) videoInfo.get("title");
			final String shareurl = (String) videoInfo.get("shareurl");
			oks.setText(title + " " + shareurl);
			oks.setTitleUrl(shareurl);
			oks.setUrl(shareurl);
			oks.setSiteUrl(shareurl);
			// String.valueOf turns a missing poster into the text "null". E.g. "x_2.jpg" becomes
			// "x_0_b.jpg".
			String imageUrl = String.valueOf(videoInfo.get("poster"));
			// replace the quality suffix with the big poster variant
			if (imageUrl.endsWith("_1.jpg") || imageUrl.endsWith("_2.jpg")
					|| imageUrl.endsWith("_3.jpg")) {
				imageUrl = imageUrl.substring(0, imageUrl.length() - 6);
				imageUrl += "_0_b.jpg";
			}
			// Final copies let the callback rebuild the same share content.
			final String fImageUrl = imageUrl;
			oks.setImageUrl(imageUrl);
			
			oks.setCallback(new PlatformActionListenerWrapper() {
				public void onError(PlatformWrapper platform,
						int action, Throwable t) {
					super.onError(platform, action, t);
					Logger.getInstance().w(t);
					int resId = ResHelper.getStringRes(
							activity, "srec_share_failed");
					Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
				}
				
				public void onComplete(PlatformWrapper platform, int action,
						HashMap<String, Object> res) {
					int resId = ResHelper.getStringRes(
							activity, "srec_share_success");
					Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
					
					try {
						// The share id is the text after the last slash, e.g. ".../v/abc" gives
						// "abc". An empty URL, a null URL or one without a slash gives a null id.
						int slash = TextUtils.isEmpty(shareurl) ? -1
								: shareurl.lastIndexOf('/');
						String sid = null;
						if (slash > -1) {
							sid = shareurl.substring(slash + 1);
						}
						// The report rebuilds share parameters that mirror the dialog's fields and
						// adds the platform's user id and id. A failing report is only logged,
						// since the success toast has already appeared.
						String mid = platform.getDb().getUserId();
						ShareParamsWrapper shareParams = new ShareParamsWrapper();
						shareParams.setShareType(6);
						int videoClipTextRes = ResHelper.getStringRes(
								activity, "srec_share_a_video_clip");
						shareParams.setTitle(activity.getString(
								videoClipTextRes));
						shareParams.setText(title + " " + shareurl);
						shareParams.setTitleUrl(shareurl);
						shareParams.setUrl(shareurl);
						shareParams.setSiteUrl(shareurl);
						shareParams.setImageUrl(fImageUrl);
						String params = shareParams.toString();
						MilaLiaApi.reportShare(sid, mid, new ShareSDKWrapper()
								.platformNameToId(platform.getName()), params, null);
					} catch(Throwable t) {
						Logger.getInstance().w(t);
					}
				}
				
				// A cancelled share only shows a toast.
				public void onCancel(PlatformWrapper platform, int action) {
					int resId = ResHelper.getStringRes(
							activity, "srec_share_cancel");
					Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
				}
			});
			oks.show(activity);
		} catch(Throwable t) {
			Logger.getInstance().w(t);
			int resId = ResHelper.getStringRes(activity, "srec_share_failed");
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void postComment() {
		// The 5-second window counts from the last attempt, including ones rejected as empty,
		// because lastCommentTime is updated before the content check. E.g. an empty try at 0 ms
		// blocks a real one at 3000 ms.
		long millis = System.currentTimeMillis();
		if (millis - lastCommentTime < 5000) {
			int resId = ResHelper.getStringRes(activity,
					"srec_min_comment_interval_is_5_sec");
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
			return;
		}
		lastCommentTime = millis;
		
		String content = detailsView.actionBar.commentInput.getText().toString();
		// Blank or whitespace-only input is rejected with a toast and nothing is sent.
		if (content == null || content.trim().length() <= 0) {
			int resId = ResHelper.getStringRes(activity,
					"srec_comment_can_not_be_empty");
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
		} else {
			ResultCallback callback = new ResultCallback() {
				public void onResult(Object resultObj) {
					// On success the input is cleared and the returned comment map is added to the
					// info view.
					detailsView.actionBar.commentInput.setText("");
					detailsView.infoView.addComment((HashMap<String, Object>) resultObj);
				}
			};
			callback.setFailureMessage("srec_operation_failed");
			MilaLiaApi.commentVideo(videoId, content, callback);
		}
	}
	
}
