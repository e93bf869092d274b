package cn.milalia.uploader.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.HashMap;

/**
 * The SDK's wrapper over ShareSDK: its platforms, and sharing to them. A platform's answers reach
 * the listener on the UI thread.
 */
public class ShareSDKWrapper {

	/**
	 * Each call wraps ShareSDK's current list afresh, so two calls give different wrapper objects
	 * for the same platform.
	 */
	public PlatformWrapper[] getPlatformList() {
		Platform[] platforms = ShareSDK.getPlatformList();
		PlatformWrapper[] list = new PlatformWrapper[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			list[i] = new PlatformWrapper(platforms[i]);
		}
		return list;
	}

	public int platformNameToId(String name) {
		return ShareSDK.platformNameToId(name);
	}

	public static class PlatformWrapper {
		private final Platform platform;

		PlatformWrapper(Platform platform) {
			this.platform = platform;
		}

		public String getName() {
			return platform.getName();
		}

		/** The platform's signed-in user. */
		public PlatformDb getDb() {
			return platform.getDb();
		}

		public void setPlatformActionListener(PlatformActionListenerWrapper l) {
			// A null listener clears the platform's listener. Otherwise this wrapper goes along,
			// so the callbacks get the same object the caller holds.
			platform.setPlatformActionListener(l == null ? null : onUiThread(this, l));
		}

		public void share(ShareParamsWrapper params) {
			platform.share(params.params);
		}
	}

	/** Gives the platform's answers to the listener on the UI thread, with the wrapper (null: a new one). */
	private static PlatformActionListener onUiThread(final PlatformWrapper wrapper, final PlatformActionListenerWrapper l) {
		// Every answer is posted rather than called, so the listener runs on the UI thread after
		// the platform's callback has returned, in the order posted.
		final Handler ui = new Handler(Looper.getMainLooper());
		return new PlatformActionListener() {
			public void onComplete(final Platform p, final int action, final HashMap<String, Object> res) {
				ui.post(new Runnable() {
					public void run() {
						// The panel passes no wrapper of its own, so a new one is made around
						// whichever platform answered.
						l.onComplete(wrapper != null ? wrapper : new PlatformWrapper(p), action, res);
					}
				});
			}

			public void onError(final Platform p, final int action, final Throwable t) {
				ui.post(new Runnable() {
					public void run() {
						l.onError(wrapper != null ? wrapper : new PlatformWrapper(p), action, t);
					}
				});
			}

			public void onCancel(final Platform p, final int action) {
				ui.post(new Runnable() {
					public void run() {
						l.onCancel(wrapper != null ? wrapper : new PlatformWrapper(p), action);
					}
				});
			}
		};
	}

	/** How a platform answered an action; each does nothing unless overridden. */
	public static class PlatformActionListenerWrapper {

		public void onComplete(PlatformWrapper platform, int action, HashMap<String, Object> res) {
		}

		public void onError(PlatformWrapper platform, int action, Throwable t) {
		}

		public void onCancel(PlatformWrapper platform, int action) {
		}
	}

	/** What a share carries; toString gives it as the platform sends it. */
	public static class ShareParamsWrapper {
		private final Platform.ShareParams params = new Platform.ShareParams();

		public void setShareType(int shareType) {
			params.setShareType(shareType);
		}

		public void setTitle(String title) {
			params.setTitle(title);
		}

		public void setText(String text) {
			params.setText(text);
		}

		public void setTitleUrl(String titleUrl) {
			params.setTitleUrl(titleUrl);
		}

		public void setUrl(String url) {
			params.setUrl(url);
		}

		public void setSiteUrl(String siteUrl) {
			params.setSiteUrl(siteUrl);
		}

		public void setImagePath(String imagePath) {
			params.setImagePath(imagePath);
		}

		public void setImageUrl(String imageUrl) {
			params.setImageUrl(imageUrl);
		}

		/**
		 * The text comes from Platform.ShareParams, so it shows exactly what share() hands the
		 * platform.
		 */
		public String toString() {
			return params.toString();
		}
	}

	/** ShareSDK's share panel: the user picks a platform, which shares what was set. */
	public static class OnekeyShareWrapper {
		private final OnekeyShare oks = new OnekeyShare();

		public void setTitle(String title) {
			oks.setTitle(title);
		}

		public void setText(String text) {
			oks.setText(text);
		}

		public void setTitleUrl(String titleUrl) {
			oks.setTitleUrl(titleUrl);
		}

		public void setUrl(String url) {
			oks.setUrl(url);
		}

		public void setSiteUrl(String siteUrl) {
			oks.setSiteUrl(siteUrl);
		}

		public void setImageUrl(String imageUrl) {
			oks.setImageUrl(imageUrl);
		}

		public void setCallback(PlatformActionListenerWrapper callback) {
			// A null callback clears it. The platform is picked later in the panel, so no wrapper
			// exists yet and onUiThread gets null.
			oks.setCallback(callback == null ? null : onUiThread(null, callback));
		}

		public void show(Context context) {
			oks.show(context);
		}
	}
}
