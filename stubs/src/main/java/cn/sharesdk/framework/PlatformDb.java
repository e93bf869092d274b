/*
 * Stand-in for ShareSDK's PlatformDb, written from this SDK's callers: the platform's signed-in
 * user (null before the first share, see Platform).
 */
package cn.sharesdk.framework;

public class PlatformDb {
	volatile String userId;
	volatile String userName;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}
}
