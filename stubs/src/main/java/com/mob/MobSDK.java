/*
 * Stand-in for MobSDK's entry class (MobCommons), written from this SDK's callers: it keeps the
 * application context and the app key that the SDK was started with (the secret is not used here).
 */
package com.mob;

import android.content.Context;

public class MobSDK {
	private static Context context;
	private static String appkey;

	public static synchronized void init(Context context, String appkey, String appSecret) {
		MobSDK.context = context.getApplicationContext();
		MobSDK.appkey = appkey;
	}

	public static Context getContext() {
		return context;
	}

	public static String getAppkey() {
		return appkey;
	}
}
