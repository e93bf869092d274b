package cn.milalia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import cn.milalia.biz.ShareParams;
import cn.milalia.core.biz.AppInstallReporter;
import cn.milalia.gui.activities.ShareMenu;
import cn.milalia.gui.activities.land.ProfileLand;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.util.ArrayList;

/** The SDK's entry for the recordings kept on this device and the screens that show them. */
public class LocalVideos {

	/**
	 * MobSDK is initialised before the secret is handed on, as the SDK calls after this use
	 * MobSDK's context.
	 */
	public static void init(Context context, String appKey, String appSecret) {
		MobSDK.init(context, appKey, appSecret);
		AppInstallReporter.setRecPlat(appSecret);
	}

	/** The ids of the local videos, oldest first. */
	public static long[] listVideos() {
		// The order is the one ShareParams.listAll returns.
		ArrayList<ShareParams> list = ShareParams.listAll();
		long[] ids = new long[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i).getId();
		}
		return ids;
	}

	/** The path of a local video's file, or null if there is no such video. */
	public static String getVideoPath(long id) {
		ShareParams sp = find(id);
		return sp == null ? null : sp.getFilePath();
	}

	public static void deleteVideo(long id) {
		ShareParams sp = find(id);
		if (sp != null) {
			sp.delete();
		}
	}

	/**
	 * A linear scan over every stored video; with duplicate ids the first wins, and an unknown id
	 * gives null.
	 */
	private static ShareParams find(long id) {
		for (ShareParams sp : ShareParams.listAll()) {
			if (sp.getId() == id) {
				return sp;
			}
		}
		return null;
	}

	/** Deletes the local videos and everything else in the SDK's cache folder. */
	public static void clearCache() {
		// The video records are deleted before the cache folder is emptied.
		for (ShareParams sp : ShareParams.listAll()) {
			sp.delete();
		}
		ResHelper.deleteFilesInFolder(new File(ResHelper.getCachePath(MobSDK.getContext(), null)));
	}

	/** The video center in share mode: it shares the recording (signing the user in first if needed). */
	public static void showShare(ShareParams shareData, Bitmap background) {
		// Each call builds a new menu over the background; the page is started from the SDK's
		// context, not from a caller's activity.
		ShareMenu menu = new ShareMenu();
		menu.setBackground(new BitmapDrawable(MobSDK.getContext().getResources(), background));
		menu.setShareContent(shareData);
		menu.show(MobSDK.getContext(), null);
	}

	public static void showVideoCenter(Bitmap background) {
		ShareMenu menu = new ShareMenu();
		menu.setBackground(new BitmapDrawable(MobSDK.getContext().getResources(), background));
		menu.show(MobSDK.getContext(), null);
	}

	public static void showProfile(Bitmap background) {
		ProfileLand profile = new ProfileLand();
		profile.setBackground(new BitmapDrawable(MobSDK.getContext().getResources(), background));
		profile.show(MobSDK.getContext(), null);
	}

	/** The share page of the local video whose file is at the path (the GL and Cocos2d-x recorders). */
	public static void share(String path, Bitmap background) {
		for (ShareParams sp : ShareParams.listAll()) {
			if (sp.getFilePath().equals(path)) {
				showShare(sp, background);
				return;
			}
		}
	}

	/** The share page of the local video with the id; onClose runs when the page has closed. */
	public static void showShare(final long id, final Bitmap background, Runnable onClose) {
		// The lookup runs inside the opener, after the watcher is registered.
		whenClosed(new Runnable() {
			public void run() {
				showShare(find(id), background);
			}
		}, onClose);
	}

	public static void showVideoCenter(final Bitmap background, Runnable onClose) {
		whenClosed(new Runnable() {
			public void run() {
				showVideoCenter(background);
			}
		}, onClose);
	}

	public static void showProfile(final Bitmap background, Runnable onClose) {
		whenClosed(new Runnable() {
			public void run() {
				showProfile(background);
			}
		}, onClose);
	}

	/**
	 * Runs open, which opens a page, and onClose when the Activity created next (the one showing
	 * the page) is destroyed.
	 */
	private static void whenClosed(Runnable open, final Runnable onClose) {
		final Application app = (Application) MobSDK.getContext();
		Application.ActivityLifecycleCallbacks watcher = new Application.ActivityLifecycleCallbacks() {
			private Activity page;

			// The first activity created after registration counts as the page, even if something
			// else started it.
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (page == null) {
					page = activity;
				}
			}

			public void onActivityDestroyed(Activity activity) {
				if (activity == page) {
					// Unregistered before onClose runs, so onClose runs at most once.
					app.unregisterActivityLifecycleCallbacks(this);
					onClose.run();
				}
			}

			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		};
		// Registered before opening, so the page's creation cannot be missed.
		app.registerActivityLifecycleCallbacks(watcher);
		try {
			open.run();
		} catch (RuntimeException e) {
			// If opening throws, the watcher is removed and onClose never runs.
			app.unregisterActivityLifecycleCallbacks(watcher);
			throw e;
		}
	}

	/** The names the GL and Cocos2d-x recorders use for the methods above. */
	public static void openVideoCenter(Bitmap background) {
		showVideoCenter(background);
	}

	public static void openProfile(Bitmap background) {
		showProfile(background);
	}

	/**
	 * Same as clearCache, so it also empties the cache folder.
	 */
	public static void clear() {
		clearCache();
	}

	public static long[] list() {
		return listVideos();
	}

	public static String getPath(long id) {
		return getVideoPath(id);
	}

	public static void delete(long id) {
		deleteVideo(id);
	}
}
