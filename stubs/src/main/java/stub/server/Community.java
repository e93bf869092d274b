/*
 * Part of the API server stand-in (see ApiServer): the community's state in memory (users,
 * videos, comments, likes, views, banners, the app entry) and the answers of the encrypted
 * endpoints, written from MilaLiaApi and the screens that read its results.
 */
package stub.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Community {

	/** A JSON status other than 200: 400 bad request, 403 wrong nickname or password, 404, 409, 422. */
	static final class Status extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Status(int code) {
			super("status " + code, null, false, false);
			this.code = code;
		}
	}

	private static final class User {
		String id, nickname, password, avatar, phone = "", country = "";
		int following, followers;
	}

	private static final class Comment {
		String id, content;
		User user;
		long createat;
	}

	private static final class Video {
		String id, title, poster;
		User owner;
		long createat;
		int length = 3, views, warnings;
		final LinkedHashSet<String> likers = new LinkedHashSet<String>();
		final ArrayList<Comment> comments = new ArrayList<Comment>();
	}

	private final Media media;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
	private final Map<String, String> authtokens = new HashMap<String, String>();
	private final ArrayList<HashMap<String, Object>> banners = new ArrayList<HashMap<String, Object>>();
	private final ArrayList<HashMap<String, Object>> articles = new ArrayList<HashMap<String, Object>>();
	private final String appIcon;
	private int seq = 1000;

	Community(Media media) {
		this.media = media;
		long now = System.currentTimeMillis();
		User alice = addUser("alice", "alice123", "13800000001");
		User bob = addUser("bob", "bob123", "");
		User carol = addUser("carol", "carol123", "");
		alice.following = 2; alice.followers = 5; bob.followers = 1; carol.following = 1;
		String[][] titles = { {"Sky Runner: level 3 in 41 s", "First boss, no damage", "My longest combo"},
				{"Drift race replay", "Jump glitch found"}, {"Speedrun attempt #7", "Secret room", "Final level"} };
		User[] owners = {alice, bob, carol};
		int age = 0;
		for (int i = 0; i < titles.length; i++) {
			for (String title : titles[i]) {
				Video v = addVideo(owners[i], title, now - (++age) * 3600_000L * 5);
				v.views = age * 7 % 50;
				for (int j = 0; j < age % 3; j++) {
					v.likers.add(owners[(i + j + 1) % 3].id);
				}
				if (age % 2 == 1) {
					addComment(v, owners[(i + 1) % 3], "Nice run!", v.createat + 600_000L);
					addComment(v, owners[(i + 2) % 3], "How did you do that?", v.createat + 1200_000L);
				}
			}
		}
		for (int i = 1; i <= 3; i++) {
			banners.add(map("bannerid", "b" + i, "img", media.png("banner-" + i, 640, 200),
					"url", "http://promo.api.example/banner/" + i));
			articles.add(map("id", "a" + i, "title", "Sky Runner tips, part " + i, "summary", "How to score higher.",
					"img", media.png("article-" + i, 160, 90), "url", "http://news.api.example/articles/" + i));
		}
		appIcon = media.png("app-icon", 96, 96);
	}

	synchronized boolean hasVideo(String id) {
		return videos.containsKey(id);
	}

	synchronized boolean hasUser(String id) {
		return users.containsKey(id);
	}

	/** A video the user uploaded: its "videoid" and "shareurl". */
	synchronized HashMap<String, Object> addUpload(String userId, String title) throws Status {
		Video v = addVideo(user(userId), title == null ? "" : title, System.currentTimeMillis());
		return map("videoid", v.id, "shareurl", shareUrl(v));
	}

	/** The result of the endpoint (null: status only), or a Status. */
	synchronized Object call(String path, HashMap<String, Object> req, String duid, String authtoken) throws Status {
		switch (path) {
		case "/user/login/v2": {
			String name = need(req, "nickname"), password = need(req, "password");
			User u = byNickname(name);
			if (u == null) {
				u = byPhone(name);
			}
			if (u == null || !u.password.equals(password)) {
				throw new Status(403);
			}
			return signedIn(u);
		}
		case "/signup": {
			String name = need(req, "nickname"), password = need(req, "password");
			if (byNickname(name) != null) {
				throw new Status(409);
			}
			return signedIn(addUser(name, password, ""));
		}
		case "/app/info": {
			String appkey = str(req, "appkey");
			return map("appkey", appkey == null ? "" : appkey, "name", "Sky Runner", "icon", appIcon,
					"pkg", "com.skyrunner.game", "downloadurl", "http://download.api.example/skyrunner.apk",
					"description", "A runner game that records its best moments.", "videonum", videos.size(),
					"titles", Arrays.asList(map("title", "I reached level {level} with {score} points!"),
							map("title", "{score} points on level {level}: can you beat it?"),
							map("title", "Watch my run on level {level}")),
					"articles", new ArrayList<Object>(articles));
		}
		case "/video/detail": {
			Video v = video(need(req, "videoid"));
			HashMap<String, Object> m = videoMap(v, viewer(req, "viewerid", duid, authtoken));
			String base = Media.url("video-" + v.id);
			ArrayList<Object> urls = new ArrayList<Object>();
			for (int type = 1; type <= 3; type++) {
				urls.add(map("format", "mp4", "type", type, "url", base + "_" + type + ".mp4", "status", 1));
			}
			m.put("mp4", base + ".mp4");
			m.put("playurls", urls);
			m.put("screenType", 1);
			m.put("attdata", new ArrayList<Object>());
			return m;
		}
		case "/video/comments": {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Comment c : video(need(req, "videoid")).comments) {
				list.add(commentMap(c));
			}
			return page(list, req);
		}
		case "/video/like":
			video(need(req, "videoid")).likers.add(viewer(req, "userid", duid, authtoken));
			return null;
		case "/video/comment":
			return commentMap(addComment(video(need(req, "videoid")), user(need(req, "userid")), need(req, "content"),
					System.currentTimeMillis()));
		case "/video/warning":
			video(need(req, "videoid")).warnings++;
			return null;
		case "/app/videos": {
			final int order = num(req, "orderby", 4);
			ArrayList<Video> list = newestFirst(videos.values());
			if (order == 2 || order == 3) {
				Collections.sort(list, new Comparator<Video>() {
					public int compare(Video a, Video b) {
						return order == 2 ? b.views - a.views : b.likers.size() - a.likers.size();
					}
				});
			}
			return page(videoMaps(list, viewer(req, "userid", duid, authtoken)), req);
		}
		case "/user/videos": {
			User u = user(need(req, "userid"));
			ArrayList<Video> list = new ArrayList<Video>();
			for (Video v : newestFirst(videos.values())) {
				if (v.owner == u) {
					list.add(v);
				}
			}
			return page(videoMaps(list, viewer(req, null, duid, authtoken)), req);
		}
		case "/videos/tophot": {
			ArrayList<Video> list = newestFirst(videos.values());
			Collections.sort(list, new Comparator<Video>() {
				public int compare(Video a, Video b) {
					return b.views - a.views;
				}
			});
			return page(videoMaps(list, viewer(req, null, duid, authtoken)), req);
		}
		case "/user/baseinfo": {
			User u = user(need(req, "userid"));
			return map("id", u.id, "nickname", u.nickname, "avatar", u.avatar, "phone", u.phone,
					"followingnum", u.following, "followernum", u.followers, "videonum", videoCount(u));
		}
		case "/user/nickname": {
			User u = user(need(req, "userid"));
			String name = need(req, "nickname");
			User other = byNickname(name);
			if (other != null && other != u) {
				throw new Status(409);
			}
			u.nickname = name;
			return null;
		}
		case "/user/avatar":
			user(need(req, "userid")).avatar = need(req, "avatar");
			return null;
		case "/user/changepassword": {
			User u = user(need(req, "userid"));
			String newPassword = need(req, "newpassword");
			if (!u.password.equals(str(req, "password"))) {
				throw new Status(403);
			}
			u.password = newPassword;
			return null;
		}
		case "/user/bindphone": {
			User u = user(need(req, "userid"));
			String phone = need(req, "phone");
			User other = byPhone(phone);
			if (other != null && other != u) {
				throw new Status(422);
			}
			u.phone = phone;
			u.country = str(req, "country") == null ? "" : str(req, "country");
			return null;
		}
		case "/app/banner":
			return new ArrayList<Object>(banners);
		case "/user/checkphone":
			if (byPhone(need(req, "phone")) != null) {
				throw new Status(422);
			}
			return null;
		case "/video/delete": {
			User u = user(need(req, "userid"));
			if (video(need(req, "videoid")).owner != u) {
				throw new Status(404);
			}
			videos.remove(str(req, "videoid"));
			return null;
		}
		case "/video/like/user": {
			ArrayList<String> likers = new ArrayList<String>(video(need(req, "videoid")).likers);
			Collections.reverse(likers);
			int size = num(req, "size", 0);
			ArrayList<Object> list = new ArrayList<Object>();
			for (String id : likers) {
				User u = users.get(id);
				if (u != null && (size <= 0 || list.size() < size)) {
					list.add(map("userid", u.id, "nickname", u.nickname, "avatar", u.avatar));
				}
			}
			return list;
		}
		default:
			if (!path.startsWith("/event/")) {
				throw new Status(404);
			}
			Video played = "/event/play".equals(path) ? videos.get(str(req, "videoid")) : null;
			if (played != null) {
				played.views++;
			}
			return null;
		}
	}

	private HashMap<String, Object> signedIn(User u) {
		String authtoken = UUID.randomUUID().toString().replace("-", "");
		authtokens.put(authtoken, u.id);
		return map("authtoken", authtoken, "user", map("id", u.id, "nickname", u.nickname, "avatar", u.avatar,
				"phone", u.phone, "videos", videoCount(u), "followingnum", u.following, "followernum", u.followers));
	}

	private User addUser(String nickname, String password, String phone) {
		User u = new User();
		u.id = next();
		u.nickname = nickname;
		u.password = password;
		u.phone = phone;
		u.avatar = media.png("avatar-" + u.id, 96, 96);
		users.put(u.id, u);
		return u;
	}

	private Video addVideo(User owner, String title, long createat) {
		Video v = new Video();
		v.id = next();
		v.owner = owner;
		v.title = title;
		v.createat = createat;
		v.poster = media.png("poster-" + v.id, 320, 180);
		videos.put(v.id, v);
		return v;
	}

	private Comment addComment(Video v, User u, String content, long createat) {
		Comment c = new Comment();
		c.id = next();
		c.user = u;
		c.content = content;
		c.createat = createat;
		v.comments.add(0, c);
		return c;
	}

	private String next() {
		return String.valueOf(++seq);
	}

	private User byNickname(String nickname) {
		for (User u : users.values()) {
			if (u.nickname.equals(nickname)) {
				return u;
			}
		}
		return null;
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (!u.phone.isEmpty() && u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private User user(String id) throws Status {
		User u = users.get(id);
		if (u == null) {
			throw new Status(404);
		}
		return u;
	}

	private Video video(String id) throws Status {
		Video v = videos.get(id);
		if (v == null) {
			throw new Status(404);
		}
		return v;
	}

	private int videoCount(User u) {
		int n = 0;
		for (Video v : videos.values()) {
			n += v.owner == u ? 1 : 0;
		}
		return n;
	}

	/** Who is looking: the id in the field, else the signed-in user of the authtoken, else the device. */
	private String viewer(Map<String, Object> req, String field, String duid, String authtoken) {
		String id = field == null ? null : str(req, field);
		if (id == null && authtoken != null) {
			id = authtokens.get(authtoken);
		}
		return id != null ? id : "device:" + duid;
	}

	private static ArrayList<Video> newestFirst(java.util.Collection<Video> all) {
		ArrayList<Video> list = new ArrayList<Video>(all);
		Collections.sort(list, new Comparator<Video>() {
			public int compare(Video a, Video b) {
				return Long.compare(b.createat, a.createat);
			}
		});
		return list;
	}

	private ArrayList<Object> videoMaps(List<Video> list, String viewer) {
		ArrayList<Object> maps = new ArrayList<Object>();
		for (Video v : list) {
			maps.add(videoMap(v, viewer));
		}
		return maps;
	}

	private HashMap<String, Object> videoMap(Video v, String viewer) {
		return map("id", v.id, "userid", v.owner.id, "avatar", v.owner.avatar, "nickname", v.owner.nickname,
				"createat", v.createat, "poster", v.poster, "length", v.length, "title", v.title,
				"liked", v.likers.contains(viewer), "likes", v.likers.size(), "comments", v.comments.size(),
				"views", v.views, "shareurl", shareUrl(v));
	}

	private static String shareUrl(Video v) {
		return "http://share.api.example/v/" + v.id;
	}

	private static HashMap<String, Object> commentMap(Comment c) {
		return map("id", c.id, "userid", c.user.id, "avatar", c.user.avatar, "nickname", c.user.nickname,
				"createat", c.createat, "content", c.content);
	}

	private static HashMap<String, Object> page(List<Object> all, Map<String, Object> req) {
		int index = Math.max(0, num(req, "pageindex", 0));
		int size = num(req, "pagesize", 20);
		size = size > 0 ? size : 20;
		int from = (int) Math.min(all.size(), (long) index * size);
		return map("pageindex", index, "total", all.size(),
				"list", new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + size))));
	}

	static HashMap<String, Object> map(Object... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String str(Map<String, Object> req, String key) {
		Object v = req.get(key);
		return v == null || String.valueOf(v).isEmpty() ? null : String.valueOf(v);
	}

	static String need(Map<String, Object> req, String key) throws Status {
		String v = str(req, key);
		if (v == null) {
			throw new Status(400);
		}
		return v;
	}

	private static int num(Map<String, Object> req, String key, int def) {
		Object v = req.get(key);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(v));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
