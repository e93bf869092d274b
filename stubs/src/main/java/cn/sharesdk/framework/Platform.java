/*
 * Stand-in for ShareSDK's Platform, written from this SDK's wrapper ShareSDKWrapper: a social
 * platform that takes a share on a thread of its own, as the real one answers after the network.
 * A share needs a text or a URL; it is kept (getShares) and answered with onComplete and the new
 * post's id, else with onError. The first share signs the user in without a real sign-in, as
 * authorize does: the PlatformDb then holds a user id and name, until removeAccount.
 */
package cn.sharesdk.framework;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;
	private final String name;
	private final PlatformDb db = new PlatformDb();
	private final ArrayList<ShareParams> shares = new ArrayList<ShareParams>();
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(final ShareParams params) {
		final PlatformActionListener l = listener;
		new Thread(name) {
			public void run() {
				Object text = params.map.get("text"), url = params.map.get("url");
				if ((text == null || "".equals(text)) && (url == null || "".equals(url))) {
					if (l != null) {
						l.onError(Platform.this, ACTION_SHARE, new Throwable("A share needs a text or a URL"));
					}
					return;
				}
				int post;
				synchronized (shares) {
					shares.add(params);
					post = shares.size();
				}
				db.userId = name.toLowerCase() + "-user";
				db.userName = name + " user";
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("id", name.toLowerCase() + "-post-" + post);
				if (l != null) {
					l.onComplete(Platform.this, ACTION_SHARE, res);
				}
			}
		}.start();
	}

	/** Signs the user in on a thread of its own, and answers onComplete. */
	public void authorize() {
		final PlatformActionListener l = listener;
		new Thread(name) {
			public void run() {
				db.userId = name.toLowerCase() + "-user";
				db.userName = name + " user";
				if (l != null) {
					l.onComplete(Platform.this, ACTION_AUTHORIZING, new HashMap<String, Object>());
				}
			}
		}.start();
	}

	public boolean isAuthValid() {
		return db.userId != null;
	}

	public void removeAccount(boolean removeCookie) {
		db.userId = null;
		db.userName = null;
	}

	/** What was shared to this platform, oldest first. */
	public ArrayList<ShareParams> getShares() {
		synchronized (shares) {
			return new ArrayList<ShareParams>(shares);
		}
	}

	/** What a share carries, by ShareSDK's key names; toString gives it as JSON. */
	public static class ShareParams {
		final HashMap<String, Object> map = new HashMap<String, Object>();

		public void setShareType(int shareType) {
			map.put("shareType", shareType);
		}

		public void setTitle(String title) {
			map.put("title", title);
		}

		public void setText(String text) {
			map.put("text", text);
		}

		public void setTitleUrl(String titleUrl) {
			map.put("titleUrl", titleUrl);
		}

		public void setUrl(String url) {
			map.put("url", url);
		}

		public void setSiteUrl(String siteUrl) {
			map.put("siteUrl", siteUrl);
		}

		public void setImagePath(String imagePath) {
			map.put("imagePath", imagePath);
		}

		public void setImageUrl(String imageUrl) {
			map.put("imageUrl", imageUrl);
		}

		public String toString() {
			return new JSONObject(map).toString();
		}
	}
}
