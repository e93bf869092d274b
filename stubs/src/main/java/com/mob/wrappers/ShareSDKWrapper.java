/*
 * Stand-in for MobSDK's ShareSDK wrapper (com.mob.wrappers.ShareSDKWrapper), written from this
 * SDK's callers: ShareSDK's platforms by name, and signing in to and out of them, over the ShareSDK
 * stand-in (cn.sharesdk.framework), whose sign-in reaches no network.
 */
package com.mob.wrappers;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

public class ShareSDKWrapper {

	public static String[] getPlatformList() {
		Platform[] platforms = ShareSDK.getPlatformList();
		String[] names = new String[platforms.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms[i].getName();
		}
		return names;
	}

	public static boolean isLogin(String platform) {
		return ShareSDK.getPlatform(platform).isAuthValid();
	}

	/** The signed-in user's name on the platform. */
	public static String getUserName(String platform) {
		return ShareSDK.getPlatform(platform).getDb().getUserName();
	}

	public static void logout(String platform) {
		ShareSDK.getPlatform(platform).removeAccount(true);
	}

	/** Signs in to the platform; the callback gets the answer on the platform's thread. */
	public static void login(String platform, final CallbackWrapper callback) {
		Platform p = ShareSDK.getPlatform(platform);
		p.setPlatformActionListener(new PlatformActionListener() {
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				callback.onComplete(platform.getName(), action, res);
			}

			public void onError(Platform platform, int action, Throwable t) {
				callback.onError(platform.getName(), action, t);
			}

			public void onCancel(Platform platform, int action) {
				callback.onCancel(platform.getName(), action);
			}
		});
		p.authorize();
	}

	/** How a platform answered an action; each does nothing unless overridden. */
	public static class CallbackWrapper {

		public void onComplete(String platform, int action, HashMap<String, Object> res) {
		}

		public void onError(String platform, int action, Throwable t) {
		}

		public void onCancel(String platform, int action) {
		}
	}
}
