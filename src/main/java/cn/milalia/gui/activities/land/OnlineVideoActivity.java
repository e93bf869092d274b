/*
 * Plays one online video in landscape. On create it closes any earlier instance of this page, then
 * fetches the video's details while a progress dialog shows. When the details arrive it builds the
 * player, works out the playable URIs and applies the details to the player. It then checks the
 * network: with no network it only shows a toast, on mobile data it asks before playing, and
 * otherwise it plays at once. Pause and resume switch the player's auto-play and pause it if it is
 * playing.
 */
package cn.milalia.gui.activities.land;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.gui.BaseGuiPage;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.layouts.land.SrecOnlineVideoPlayerLand;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

/** 线上视频播放页面类实现 */
public class OnlineVideoActivity extends BaseGuiPage {
	/** 当前显示的页面，新页面创建时关闭旧页面 */
	private static OnlineVideoActivity currentInstance;
	private String videoId;
	private BitmapDrawable shareContent;
	private SrecOnlineVideoPlayerLand player;
	private HashMap<String, Object> videoInfo;
	private Dialog loadingDialog;

	public void setShareContent(BitmapDrawable shareContent) {
		this.shareContent = shareContent;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	@Override
	public void setActivity(Activity activity) {
		super.setActivity(activity);
		// Keeps the soft keyboard hidden and pans the window instead of resizing it, so the
		// full-screen player layout is not squeezed.
		activity.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	public void onCreate() {
		// The previous page is finished before this one registers itself, so opening a second
		// video replaces the first instead of stacking on it.
		if (currentInstance != null) {
			currentInstance.finish();
		}
		currentInstance = this;

		super.onCreate();

		loadVideoInfo();
	}

	public void onPause() {
		// The player is null until the details request succeeds, so pausing or resuming before
		// then does nothing.
		if (player != null) {
			player.enableAutoPlay();
			if (player.isPlaying()) {
				player.pause();
			}
		}
	}

	public void onResume() {
		if (player != null) {
			player.disableAutoPlay();
		}
	}

	public void onDestroy() {
		// Clears the field only when it still points to this page. If an older page is destroyed
		// after a newer one has registered, the newer entry is kept.
		if (currentInstance == this) {
			currentInstance = null;
		}
	}

	/** 载入视频信息 */
	private void loadVideoInfo() {
		loadingDialog = DensityUtils.createProgressDialog(activity);
		loadingDialog.show();

		// Runs only when the details request succeeds. The steps must stay in this order because
		// resolveVideoUris and everything after it use the player that showPlayer creates.
		ResultCallback callback = new ResultCallback() {
			@SuppressWarnings("unchecked")
			public void onResult(Object result) {
				videoInfo = (HashMap<String, Object>) result;

				showPlayer();
				resolveVideoUris();
				player.applyConfig(videoInfo);
				checkNetworkAndPlay();
			}
		};
		// Hands the dialog to the callback. On failure the callback gets the
		// "srec_operation_failed" resource key as its message, and in that case no player is
		// created.
		callback.setDialog(loadingDialog);
		callback.setErrorMessage("srec_operation_failed");
		MilaLiaApi.getVideoDetails(videoId, callback);
	}

	/** 从视频信息中解析各种清晰度下的视频地址 */
	@SuppressWarnings("unchecked")
	private void resolveVideoUris() {
		// [0] type 1, [1] type 2, [2] other types, [3] the plain mp4 url
		final Uri[] uris = new Uri[4];
		final int[] statuses = new int[4];
		// The arrays go to the player while still empty and are filled in place below. A slot the
		// code never fills keeps a null URI and status 0.
		player.setVideoUris(uris);
		player.setStatuses(statuses);

		String mp4Url = (String) videoInfo.get("mp4");
		if (mp4Url != null && !TextUtils.isEmpty(mp4Url.trim())) {
			// Strips a quality suffix from the mp4 URL. For example, "clip_2.mp4" loses its last
			// six characters, "_2.mp4", and becomes "clip.mp4".
			if (mp4Url.endsWith("_1.mp4") || mp4Url.endsWith("_2.mp4")
					|| mp4Url.endsWith("_3.mp4")) {
				mp4Url = mp4Url.substring(0, mp4Url.length() - 6) + ".mp4";
			}
			try {
				uris[3] = Uri.parse(mp4Url);
				statuses[3] = 1;
			} catch (Throwable t) {
				cn.milalia.core.biz.Logger.getInstance().w(t);
				uris[3] = null;
				statuses[3] = 0;
			}
		}

		ArrayList<HashMap<String, Object>> playUrlList = (ArrayList<HashMap<String, Object>>) videoInfo
				.get("playurls");
		if (playUrlList == null || playUrlList.size() <= 0) {
			return;
		}
		// Only entries whose format is "mp4" and whose URL is not blank are used. A later entry of
		// the same type overwrites an earlier one in its slot.
		for (HashMap<String, Object> playUrl : playUrlList) {
			String format = (String) playUrl.get("format");
			if (!"mp4".equals(format)) {
				continue;
			}

			int type = (Integer) playUrl.get("type");
			String url = (String) playUrl.get("url");
			if (url == null || TextUtils.isEmpty(url.trim())) {
				url = null;
			}

			if (TextUtils.isEmpty(url)) {
				continue;
			}
			switch (type) {
			case 1: {
				try {
					uris[0] = Uri.parse(url);
					statuses[0] = (Integer) playUrl.get("status");
					// Only status 1 counts as playable. Any other status is kept in the statuses
					// array, but the URI slot is cleared.
					if (statuses[0] != 1) {
						uris[0] = null;
					}
				} catch (Throwable t) {
					cn.milalia.core.biz.Logger.getInstance().w(t);
					statuses[0] = 0;
					uris[0] = null;
				}
			}
				break;
			case 2: {
				try {
					uris[1] = Uri.parse(url);
					statuses[1] = (Integer) playUrl.get("status");
					if (statuses[1] != 1) {
						uris[1] = null;
					}
				} catch (Throwable t) {
					cn.milalia.core.biz.Logger.getInstance().w(t);
					statuses[1] = 0;
					uris[1] = null;
				}
			}
				break;
			default: {
				try {
					uris[2] = Uri.parse(url);
					statuses[2] = (Integer) playUrl.get("status");
					if (statuses[2] != 1) {
						uris[2] = null;
					}
				} catch (Throwable t) {
					cn.milalia.core.biz.Logger.getInstance().w(t);
					statuses[2] = 0;
					uris[2] = null;
				}
			}
				break;
			}
		}
	}

	/** 显示播放器界面 */
	private void showPlayer() {
		player = new SrecOnlineVideoPlayerLand(activity);
		player.setActivity(this);
		activity.setContentView(player);
		player.loadVideo(videoId);
	}

	/** 检查是否使用运营商流量进行视频播放，以及进行视频播放 */
	private void checkNetworkAndPlay() {
		String network = DeviceHelper.getInstance(activity).getNetworkType();
		int msg;
		// A null or "none" network type only shows a toast and does not start playback.
		if (network == null || "none".equals(network)) {
			msg = ResHelper.getStringRes(activity, "srec_network_disconnected");
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		} else if (MilaLiaApi.getDebugMode() || !(network.startsWith("4G")
				|| network.startsWith("3G") || network.startsWith("2G"))) {
			startPlayback();
		} else {
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Agreeing sets debug mode, so later pages skip this prompt.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						MilaLiaApi.setDebugMode(true);
						startPlayback();
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			msg = ResHelper.getStringRes(activity,
					"srec_you_are_not_in_wifi_envi");
			builder.setMessage(msg);
			int yes = ResHelper.getStringRes(activity, "srec_yes");
			builder.setPositiveButton(yes, l);
			int cancel = ResHelper.getStringRes(activity, "srec_cancel");
			// The same listener serves both buttons, but it only acts on the positive one. Cancel
			// leaves the video unplayed.
			builder.setNegativeButton(cancel, l);
			builder.show();
		}
	}

	/** 开始播放 */
	private void startPlayback() {
		player.checkStatusAndPlay();
		// Reports the play to the server with a null callback, so the result of the report is not
		// handled here.
		MilaLiaApi.reportVideoPlaying(videoId, null);
	}

}
