/*
 * Stand-in for ShareSDK's entry (cn.sharesdk.framework.ShareSDK), written from this SDK's wrapper
 * ShareSDKWrapper: three named social platforms, each of which takes a share and answers it (see
 * Platform). No social network is reached.
 */
package cn.sharesdk.framework;

public class ShareSDK {
	private static final String[] NAMES = {"SinaWeibo", "QZone", "Wechat"};
	private static final int[] IDS = {1, 6, 22};
	private static Platform[] platforms;

	public static synchronized Platform[] getPlatformList() {
		if (platforms == null) {
			platforms = new Platform[NAMES.length];
			for (int i = 0; i < NAMES.length; i++) {
				platforms[i] = new Platform(NAMES[i]);
			}
		}
		return platforms.clone();
	}

	/** The platform with the name, or null. */
	public static Platform getPlatform(String name) {
		for (Platform p : getPlatformList()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** The platform's number in ShareSDK (0 for an unknown name). */
	public static int platformNameToId(String name) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return IDS[i];
			}
		}
		return 0;
	}
}
