/*
 * Stand-in for MobCommons' device authorizer, written from this SDK's callers: it gives the
 * device id (duid), made once at random and kept in the app's preferences.
 */
package com.mob.commons.authorize;

import android.content.SharedPreferences;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;

import java.util.UUID;

public class DeviceAuthorizer {

	public static synchronized String authorize(SHAREREC product) {
		SharedPreferences prefs = MobSDK.getContext().getSharedPreferences("mob_commons", 0);
		String duid = prefs.getString("duid", null);
		if (duid == null) {
			duid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("duid", duid).commit();
		}
		return duid;
	}
}
