package cn.milalia.biz;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.milalia.core.biz.AppInstallReporter;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.UserManager;
import cn.milalia.uploader.biz.ApiTask;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.network.ByteArrayPart;
import com.mob.tools.network.HttpConnection;
import com.mob.tools.network.HttpResponseCallback;
import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Every member here is static, so all callers share the one set of endpoints and the one debug
 * flag.
 */
public class MilaLiaApi extends AppInstallReporter {
	/**
	 * The two upload endpoints are full addresses of their own. Every other endpoint is apiBaseUrl
	 * plus a path.
	 */
	private static final String imageUploadUrl = "http://image.api.example/upload";
	private static final String avatarUploadUrl = "http://avatar.api.example/upload";
	private static final String apiBaseUrl = "http://api.service.example";
	private static boolean debugMode = false;

	public static void setDebugMode(boolean debugMode) {
		MilaLiaApi.debugMode = debugMode;
	}

	public static boolean getDebugMode() {
		return MilaLiaApi.debugMode;
	}

	/**
	 * Device id from DeviceAuthorizer. Each request sends it as the duid field. Its raw MD5 is
	 * also the AES key for both the request body and the reply, so a request and its reply must
	 * use the same value.
	 */
	private static String getDuid() throws Throwable {
		return DeviceAuthorizer.authorize(new SHAREREC());
	}

	/*
	 * POST /token, 获取token。
	 */
	private static String getTokenUrl() {
		return apiBaseUrl + "/token";
	}

	/**
	 * Returns the token cached in UserManager, or fetches and caches a new one when the cache is
	 * empty, for example after an HTTP 402 has cleared it. API methods call this while building
	 * their sendRequest arguments, so an empty cache costs one extra round trip before the real
	 * request.
	 */
	private static String requestToken() throws Throwable {
		UserManager umgr = UserManager.getInstance();
		String token = umgr.getToken();
		if (!TextUtils.isEmpty(token)) {
			return token;
		}
		HashMap<String, Object> req = new HashMap<String, Object>();
		String appkey = MobSDK.getAppkey();
		req.put("appkey", appkey);
		String duid = MilaLiaApi.getDuid();
		req.put("duid", duid);

		// The token request is encrypted, and its reply decrypted, with this literal key in place
		// of the duid. It carries no token header, because sendRequest receives null here.
		String tokenKey = "<TOKEN_REQUEST_KEY>";
		HashMap<String, Object> res = sendRequest(getTokenUrl(), req, tokenKey, null, false);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
		token = (String) result.get("token");
		// A reply whose JSON status is 200 but whose result holds no token still fails, with the
		// whole reply serialised as the message.
		if (TextUtils.isEmpty(token)) {
			Hashon hashon = new Hashon();
			throw new Throwable(hashon.fromHashMap(res));
		}
		umgr.setToken(token);
		return token;
	}

	/*
	 * POST /user/login/v2, 登录。
	 */
	private static String getLoginUrl() {
		return apiBaseUrl + "/user/login/v2";
	}

	/**
	 * Posts nickname and password. On success it caches the auth token, the user id, the server's
	 * nickname, the password as given and the full user map in UserManager, then sends the user
	 * map as obj. buildHeaders adds the cached auth token to every later encrypted request.
	 */
	public static void signIn(final String nickname, final String password, final Handler.Callback callback) {
		new ApiTask("signin") {
			// Failures arrive here and reach the callback as what 0 with the Throwable. Every task
			// in this class follows the same pattern.
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("nickname", nickname);
				req.put("password", password);

				// Java evaluates arguments left to right, so requestToken runs before sendRequest,
				// and a failed token fetch throws before the login is posted.
				HashMap<String, Object> res = sendRequest(MilaLiaApi.getLoginUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
				// 这里可以获取authToken
				UserManager.getInstance().setAuthToken((String) result.get("authtoken"));

				@SuppressWarnings("unchecked")
				HashMap<String, Object> user = (HashMap<String, Object>) result.get("user");
				// User fields are cast straight to String, so the id and nickname must arrive as
				// JSON strings or the cast throws.
				UserManager.getInstance().setUserId((String) user.get("id"));
				UserManager.getInstance().setNickname((String) user.get("nickname"));
				UserManager.getInstance().setPassword(password);
				UserManager.getInstance().setUserInfo(user);
				dispatchResult(1, user, callback);
			}
		}.start();
	}

	/*
	 * POST /signup, 注册。
	 */
	private static String getSignupUrl() {
		return apiBaseUrl + "/signup";
	}

	/**
	 * Same request shape as signIn but on the signup endpoint. No auth token is read from the
	 * reply, and the nickname cached is the one passed in rather than the server's.
	 */
	public static void signUp(final String nickname, final String password, final Handler.Callback callback) {
		new ApiTask("signup") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("nickname", nickname);
				req.put("password", password);

				HashMap<String, Object> res = sendRequest(getSignupUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
				@SuppressWarnings("unchecked")
				HashMap<String, Object> user = (HashMap<String, Object>) result.get("user");
				UserManager.getInstance().setUserId((String) user.get("id"));
				UserManager.getInstance().setNickname(nickname);
				UserManager.getInstance().setPassword(password);
				UserManager.getInstance().setUserInfo(user);
				dispatchResult(1, user, callback);
			}
		}.start();
	}

	/*
	 * POST 头像上传地址, 上传头像。
	 */

	private static String getAvatarUploadUrl() {
		return avatarUploadUrl;
	}

	/**
	 * Uploads the file as multipart form data outside the encrypted path. The headers carry the
	 * file's MD5 checksum, the app key and the duid, with no token or auth token. The reply is
	 * parsed as plain UTF-8 JSON, and on success obj is the reply's result value.
	 */
	public static void uploadAvatar(final String filePath, final Handler.Callback callback) {
		new ApiTask("uploadAvatar") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				final ArrayList<KVPair<String>> param = new ArrayList<KVPair<String>>();
				param.add(new KVPair<String>("file", filePath));

				ArrayList<KVPair<String>> header = new ArrayList<KVPair<String>>();
				header.add(new KVPair<String>("checksum", Data.MD5(new File(filePath))));
				String appkey = MobSDK.getAppkey();
				header.add(new KVPair<String>("appkey", appkey));
				String duid = getDuid();
				header.add(new KVPair<String>("duid", duid));

				NetworkHelper networkHelper = new NetworkHelper();
				final HashMap<String, Object> rawResult = new HashMap<String, Object>();
				String uploadUrl = getAvatarUploadUrl();
				// The response callback only fills rawResult. The checks below read rawResult
				// after httpPost returns.
				networkHelper.httpPost(uploadUrl, header, param, null, new HttpResponseCallback() {
					public void onResponse(HttpConnection conn) throws Throwable {
						readResponse(conn, rawResult);
					}
				}, null);

				// readResponse always stores either the body or a status, so rawResult is empty
				// only when no response was handled. A non-200 reply therefore fails with the
				// serialised status, description and any SDK-REASON text.
				if (rawResult != null && rawResult.size() > 0) {
					byte[] apiResponse = (byte[]) rawResult.get("bResp");
					if (apiResponse != null && apiResponse.length > 0) {
						String json = new String(apiResponse, "utf-8");
						// parseResponse still requires status 200 inside the JSON, so an HTTP 200
						// reply whose JSON reports another status fails here.
						final HashMap<String, Object> result = parseResponse(json);
						dispatchResult(1, result.get("result"), callback);
					} else {
						Hashon hashon = new Hashon();
						throw new Throwable(hashon.fromHashMap(rawResult));
					}
				} else {
					throw new Throwable("Response is empty");
				}
			}
		}.start();
	}

	/*
	 * POST /event/downloadapp, 上传app下载事件。
	 */

	private static String getDownloadAppUrl() {
		return apiBaseUrl + "/event/downloadapp";
	}

	/**
	 * Event report: the server's reply is discarded and success carries a null obj. The
	 * advertising id, network type and client time in milliseconds are read at send time.
	 */
	public static void reportAppDownload(final String packageName, final String downloadUrl, final Handler.Callback callback) {
		new ApiTask("onDownload") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("userid", UserManager.getInstance().getUserId());

				DeviceHelper helper = DeviceHelper.getInstance(MobSDK.getContext());
				req.put("advertid", helper.getAdvertisingID());
				req.put("apppkg", packageName);
				req.put("downloadurl", downloadUrl);
				// sendRequest sets plat to 1 as well, so this entry is overwritten with the same
				// number.
				req.put("plat", 1);
				req.put("networktype", helper.getNetworkTypeForStatic());
				req.put("timestamp", System.currentTimeMillis());

				sendRequest(getDownloadAppUrl(), req, duid, requestToken(), false);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /event/install, App安装事件
	 */

	private static String getInstallUrl() {
		return apiBaseUrl + "/event/install";
	}

	public static void reportAppInstalled(final String packageName, final String versionName, final Handler.Callback callback) {
		new ApiTask("onAppInstalled") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("apppkg", packageName);
				req.put("appver", versionName);

				DeviceHelper device = DeviceHelper.getInstance(MobSDK.getContext());
				String factory = device.getManufacturer();
				// An empty or null manufacturer or model is sent as an empty string, so both keys
				// are present in every request.
				req.put("factory", TextUtils.isEmpty(factory) ? "" : factory);
				String model = device.getModel();
				req.put("model", TextUtils.isEmpty(model) ? "" : model);

				sendRequest(getInstallUrl(), req, duid, requestToken(), false);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /event/snsshare, 分享视频到sns
	 */

	private static String getShareUrl() {
		return apiBaseUrl + "/event/snsshare";
	}

	/**
	 * Sends the caller's share data plus this app's own package and version name, a fixed sdkver
	 * number and the client time. The reply is ignored, and success carries a null obj.
	 */
	public static void reportShare(final String videoId, final String snsUid, final int snsPlatform, final String content, final Handler.Callback callback) {
		new ApiTask("afterShared") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("userid", UserManager.getInstance().getUserId());
				req.put("videoid", videoId);
				req.put("snsuid", snsUid);
				req.put("snsplat", snsPlatform);
				req.put("content", content);

				DeviceHelper device = DeviceHelper.getInstance(MobSDK.getContext());
				req.put("apppkg", device.getPackageName());
				req.put("appver", device.getAppVersionName());

				req.put("sdkver", 20003);
				req.put("plat", 1);
				req.put("networktype", device.getNetworkTypeForStatic());
				req.put("timestamp", System.currentTimeMillis());

				sendRequest(getShareUrl(), req, duid, requestToken(), false);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /app/info, 获取应用信息
	 */

	private static String getAppInfoUrl() {
		return apiBaseUrl + "/app/info";
	}

	/**
	 * Synchronous form of getAppInfo: it blocks on the network and throws on any failure. A null
	 * key falls back to this app's own key, and any other key is sent as given. Returns the
	 * reply's result map, or null if the reply has no result entry.
	 */
	public static HashMap<String, Object> fetchAppInfo(String key) throws Throwable {
		HashMap<String, Object> req = new HashMap<String, Object>();
		if (key == null) {
			key = MobSDK.getAppkey();
		}
		req.put("appkey", key);
		String duid = MilaLiaApi.getDuid();
		req.put("duid", duid);
		req.put("userid", UserManager.getInstance().getUserId());

		HashMap<String, Object> res = sendRequest(getAppInfoUrl(), req, duid, requestToken(), false);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
		return result;
	}

	/**
	 * Runs fetchAppInfo on an ApiTask and forwards either its map or its Throwable to the
	 * callback.
	 */
	public static void getAppInfo(final String key, final Handler.Callback callback) {
		new ApiTask("getAppInfo") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> result = fetchAppInfo(key);
				dispatchResult(1, result, callback);
			}
		}.start();
	}

	/*
	 * POST /video/detail, 获取视频详情
	 */

	private static String getVideoDetailUrl() {
		return apiBaseUrl + "/video/detail";
	}

	/**
	 * Sends the cached user id as viewerid and passes the reply's result map on as obj.
	 */
	public static void getVideoDetails(final String videoId, final Handler.Callback callback) {
		new ApiTask("getVideoDetails") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("videoid", videoId);
				req.put("viewerid", UserManager.getInstance().getUserId());

				HashMap<String, Object> res = sendRequest(getVideoDetailUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
				dispatchResult(1, result, callback);
			}
		}.start();
	}

	/*
	 * POST /event/play, 上报视频播放事件
	 */

	private static String getPlayUrl() {
		return apiBaseUrl + "/event/play";
	}

	/**
	 * Sends the client time in milliseconds along with the ids. The reply is ignored.
	 */
	public static void reportVideoPlaying(final String videoId, final Handler.Callback callback) {
		new ApiTask("onVideoPlaying") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("videoid", videoId);
				req.put("userid", UserManager.getInstance().getUserId());
				req.put("timestamp", System.currentTimeMillis());
				req.put("plat", 1);

				sendRequest(getPlayUrl(), req, duid, requestToken(), false);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /video/comments, 获取视频评论
	 */

	private static String getCommentsUrl() {
		return apiBaseUrl + "/video/comments";
	}

	/**
	 * pageindex and pagesize are passed through without any check, and the reply's result map
	 * becomes obj.
	 */
	public static void getVideoComments(final String videoId, final int pageIndex, final int pageSize, final Handler.Callback callback) {
		new ApiTask("getVideoComments") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("videoid", videoId);
				req.put("pageindex", pageIndex);
				req.put("pagesize", pageSize);

				HashMap<String, Object> res = sendRequest(getCommentsUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
				dispatchResult(1, result, callback);
			}
		}.start();
	}

	/*
	 * POST /video/like, 点赞
	 */

	private static String getLikeUrl() {
		return apiBaseUrl + "/video/like";
	}

	/**
	 * The reply is ignored. A success message with null obj only means the JSON status was 200.
	 */
	public static void likeVideo(final String videoId, final Handler.Callback callback) {
		new ApiTask("likeVideo") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("userid", UserManager.getInstance().getUserId());
				req.put("videoid", videoId);

				sendRequest(getLikeUrl(), req, duid, requestToken(), false);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /video/comment, 评论
	 */

	private static String getCommentUrl() {
		return apiBaseUrl + "/video/comment";
	}

	/**
	 * Unlike likeVideo, this passes the reply's result map back as obj.
	 */
	public static void commentVideo(final String videoId, final String comment, final Handler.Callback callback) {
		new ApiTask("commentVideo") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("userid", UserManager.getInstance().getUserId());
				req.put("videoid", videoId);
				req.put("content", comment);
				req.put("plat", 1);

				HashMap<String, Object> res = sendRequest(getCommentUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
				dispatchResult(1, result, callback);
			}
		}.start();
	}

	/*
	 * POST /video/warning, 举报
	 */

	private static String getVideoWarningUrl() {
		return apiBaseUrl + "/video/warning";
	}

	/**
	 * Sends the video id with the cached user id. The reply is ignored.
	 */
	public static void reportVideoWarning(final String videoId, final Handler.Callback callback) {
		new ApiTask("commentVideo") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("userid", UserManager.getInstance().getUserId());
				req.put("videoid", videoId);

				sendRequest(getVideoWarningUrl(), req, duid, requestToken(), false);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /app/videos, 获取应用视频
	 */

	private static String getAppVideosUrl() {
		return apiBaseUrl + "/app/videos";
	}

	/**
	 * arrangeMode goes out as orderby, and a null appKey means this app's own key.
	 */
	public static void getAppVideos(final String appKey, final int pageIndex, final int pageSize, final int arrangeMode, final Handler.Callback callback) {
		new ApiTask("getAppVideoes") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String key = appKey == null ? MobSDK.getAppkey() : appKey;
				req.put("appkey", key);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("orderby", arrangeMode);
				req.put("pageindex", pageIndex);
				req.put("pagesize", pageSize);
				req.put("userid", UserManager.getInstance().getUserId());

				HashMap<String, Object> res = sendRequest(getAppVideosUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
				dispatchResult(1, result, callback);
			}
		}.start();
	}

	/*
	 * POST /user/videos, 获取用户视频
	 */

	private static String getUserVideosUrl() {
		return apiBaseUrl + "/user/videos";
	}

	/**
	 * A null userId lists the signed-in user's videos by sending the cached id instead.
	 */
	public static void getUserVideos(final String userId, final int pageIndex, final int pageSize, final Handler.Callback callback) {
		new ApiTask("getUserVideoList") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("userid", userId == null ? UserManager.getInstance().getUserId() : userId);
				req.put("pageindex", pageIndex);
				req.put("pagesize", pageSize);

				HashMap<String, Object> res = sendRequest(getUserVideosUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
				dispatchResult(1, result, callback);
			}
		}.start();
	}

	/*
	 * POST /videos/tophot, 获取热门视频
	 */

	private static String getPopularVideosUrl() {
		return apiBaseUrl + "/videos/tophot";
	}

	/**
	 * Sends only the paging fields, without a user id.
	 */
	public static void getPopularVideos(final int pageIndex, final int pageSize, final Handler.Callback callback) {
		new ApiTask("getPopularVideoes") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("pageindex", pageIndex);
				req.put("pagesize", pageSize);

				HashMap<String, Object> res = sendRequest(getPopularVideosUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
				dispatchResult(1, result, callback);
			}
		}.start();
	}

	/*
	 * POST /user/baseinfo, 获取用户信息 (userid为空时查询自己)
	 */

	private static String getProfileUrl() {
		return apiBaseUrl + "/user/baseinfo";
	}

	/**
	 * myid always carries the cached id, and userid falls back to it when null, which requests the
	 * caller's own profile.
	 */
	public static void getProfile(final String userId, final Handler.Callback callback) {
		new ApiTask("getProfile") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				String myId = UserManager.getInstance().getUserId();
				req.put("myid", myId);
				req.put("userid", userId == null ? myId : userId);

				HashMap<String, Object> res = sendRequest(getProfileUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) res.get("result");
				dispatchResult(1, result, callback);
			}
		}.start();
	}

	/*
	 * POST /user/nickname, 更新用户昵称
	 */

	private static String getNicknameUrl() {
		return apiBaseUrl + "/user/nickname";
	}

	/**
	 * Local state changes only after sendRequest returns without throwing, so a rejected update
	 * leaves the cached nickname and user map as they were. The map is read, changed and written
	 * back through setUserInfo.
	 */
	public static void updateNickname(final String nickname, final Handler.Callback callback) {
		new ApiTask("updateNickname") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("userid", UserManager.getInstance().getUserId());
				req.put("nickname", nickname);

				sendRequest(getNicknameUrl(), req, duid, requestToken(), false);
				UserManager.getInstance().setNickname(nickname);
				HashMap<String, Object> user = UserManager.getInstance().getUserInfo();
				user.put("nickname", nickname);
				UserManager.getInstance().setUserInfo(user);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /user/avatar, 更新用户头像
	 */

	private static String getAvatarUrl() {
		return apiBaseUrl + "/user/avatar";
	}

	/**
	 * After the server accepts the change, the given avatar value is written into the cached user
	 * map under avatar.
	 */
	public static void updateAvatar(final String avatar, final Handler.Callback callback) {
		new ApiTask("updateAvatar") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("userid", UserManager.getInstance().getUserId());
				req.put("avatar", avatar);

				sendRequest(getAvatarUrl(), req, duid, requestToken(), false);
				HashMap<String, Object> user = UserManager.getInstance().getUserInfo();
				user.put("avatar", avatar);
				UserManager.getInstance().setUserInfo(user);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /user/changepassword, 修改密码
	 */

	private static String getChangePasswordUrl() {
		return apiBaseUrl + "/user/changepassword";
	}

	/**
	 * The old password goes under password and the new one under newpassword, and encodeRequest
	 * leaves both out of its log line. The cached password is replaced only after the server
	 * accepts the change.
	 */
	public static void changePassword(final String oldPassword, final String newPassword, final Handler.Callback callback) {
		new ApiTask("changePassword") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("userid", UserManager.getInstance().getUserId());
				req.put("password", oldPassword);
				req.put("newpassword", newPassword);

				sendRequest(getChangePasswordUrl(), req, duid, requestToken(), false);
				UserManager.getInstance().setPassword(newPassword);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	private static String getBindPhoneUrl() {
		return apiBaseUrl + "/user/bindphone";
	}

	/**
	 * country is sent, but only phone is copied into the cached user map on success.
	 */
	public static void bindPhone(final String country, final String phone, final Handler.Callback callback) {
		new ApiTask("bindPhone") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("userid", UserManager.getInstance().getUserId());
				req.put("country", country);
				req.put("phone", phone);

				sendRequest(getBindPhoneUrl(), req, duid, requestToken(), false);
				HashMap<String, Object> user = UserManager.getInstance().getUserInfo();
				user.put("phone", phone);
				UserManager.getInstance().setUserInfo(user);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /app/banner, 获取广告界面
	 */

	private static String getBannerUrl() {
		return apiBaseUrl + "/app/banner";
	}

	/**
	 * result is cast to a list of maps. Only the ArrayList class is checked at run time, not the
	 * element type.
	 */
	public static void getSlides(final int position, final Handler.Callback callback) {
		new ApiTask("getSlides") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("position", position);

				HashMap<String, Object> res = sendRequest(getBannerUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) res.get("result");
				dispatchResult(1, result, callback);
			}
		}.start();
	}

	/*
	 * POST /user/checkphone, 判断手机号是否已注册
	 */

	private static String getCheckPhoneUrl() {
		return apiBaseUrl + "/user/checkphone";
	}

	/**
	 * Synchronous and throwing. A reply with status 200 means the number is free and returns
	 * false. A failure whose message contains the exact text "status":422 returns true. That text
	 * comes from either the HTTP status that readResponse records or the JSON status that
	 * parseResponse throws with the whole map. Any other failure is rethrown.
	 */
	public static boolean isPhoneRegistered(String phone) throws Throwable {
		HashMap<String, Object> req = new HashMap<String, Object>();
		String appKey = MobSDK.getAppkey();
		req.put("appkey", appKey);
		String duid = getDuid();
		req.put("duid", duid);
		req.put("phone", phone);

		try {
			sendRequest(getCheckPhoneUrl(), req, duid, requestToken(), false);
		} catch (Throwable t) {
			String msg = t.getMessage();
			if (msg != null && msg.contains("\"status\":422")) {
				return true;
			}
			throw t;
		}
		return false;
	}

	/*
	 * POST /event/slide/view, 广告展示
	 */

	private static String getSlideViewUrl() {
		return apiBaseUrl + "/event/slide/view";
	}

	/**
	 * Ad-slide view event keyed only by slide id. reportSlideClicked below posts the same fields
	 * to the click endpoint. The reply is ignored in both.
	 */
	public static void reportSlideShown(final String slideId, final Handler.Callback callback) {
		new ApiTask("onSlideShown") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appkey = MobSDK.getAppkey();
				req.put("appkey", appkey);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("slideid", slideId);

				sendRequest(getSlideViewUrl(), req, duid, requestToken(), false);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /event/slide/click, 用户点击广告
	 */

	private static String getSlideClickUrl() {
		return apiBaseUrl + "/event/slide/click";
	}

	public static void reportSlideClicked(final String slideId, final Handler.Callback callback) {
		new ApiTask("onSlideClicked") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appkey = MobSDK.getAppkey();
				req.put("appkey", appkey);
				String duid = MilaLiaApi.getDuid();
				req.put("duid", duid);
				req.put("slideid", slideId);

				sendRequest(getSlideClickUrl(), req, duid, requestToken(), false);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /video/delete, 删除视频
	 */

	private static String getDeleteVideoUrl() {
		return apiBaseUrl + "/video/delete";
	}

	/**
	 * Sends the cached user id along with the video id. The reply is ignored.
	 */
	public static void deleteVideo(final String videoId, final Handler.Callback callback) {
		new ApiTask("deleteVidoe") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("userid", UserManager.getInstance().getUserId());
				req.put("videoid", videoId);

				sendRequest(getDeleteVideoUrl(), req, duid, requestToken(), false);
				dispatchResult(1, null, callback);
			}
		}.start();
	}

	/*
	 * POST /video/like/user, 获取视频点赞用户
	 */

	private static String getVideoLikesUrl() {
		return apiBaseUrl + "/video/like/user";
	}

	/**
	 * count goes out as size. The result is a list of maps, cast the same way as in getSlides.
	 */
	public static void getVideoLikes(final String videoId, final int count, final Handler.Callback callback) {
		new ApiTask("getVideoLikes") {
			protected void onError(final Throwable t) {
				dispatchResult(0, t, callback);
			}

			protected void doTask() throws Throwable {
				HashMap<String, Object> req = new HashMap<String, Object>();
				String appKey = MobSDK.getAppkey();
				req.put("appkey", appKey);
				String duid = getDuid();
				req.put("duid", duid);
				req.put("videoid", videoId);
				req.put("size", count);

				HashMap<String, Object> res = sendRequest(getVideoLikesUrl(), req, duid, requestToken(), false);
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) res.get("result");
				dispatchResult(1, result, callback);
			}
		}.start();
	}

	/**
	 * what is 1 for success and 0 for failure, with obj holding the result or the Throwable, and
	 * it becomes msg.arg1 for the callback to test. A failure with no callback is logged in full,
	 * and the message is posted through UIHandler in both cases.
	 */
	private static void dispatchResult(int what, Object obj, Handler.Callback cb) {
		if (what == 0) {
			Throwable t = (Throwable) obj;
			if (cb == null) {
				Logger.getInstance().d("=====================");
				Logger.getInstance().d("throwResult catches error but callback param is null");
				Logger.getInstance().d(t);
				Logger.getInstance().d("=====================");
			}
		}
		Message msg = new Message();
		msg.arg1 = what;
		msg.obj = obj;
		UIHandler.sendMessage(msg, cb);
	}

	/**
	 * Shared path for every encrypted call. It adds plat 1 to the caller's own map, changing that
	 * map, then encodes and posts it. duid is the key material in both directions, and token may
	 * be null or empty, which buildHeaders sends as an empty value.
	 */
	private static HashMap<String, Object> sendRequest(String url, HashMap<String, Object> requestData, String duid, String token, boolean gzip) throws Throwable {
		Logger.getInstance().d("\t\t\turl: " + url);
		requestData.put("plat", 1);
		byte[] data = encodeRequest(requestData, duid, gzip);
		return postEncoded(url, duid, token, data);
	}

	/**
	 * Serialises the map to JSON and AES-128 encrypts it with the raw MD5 of duid as the key.
	 * Gzip, when asked for, wraps the ciphertext rather than the JSON, and every call in this
	 * class passes false.
	 */
	private static byte[] encodeRequest(HashMap<String, Object> requestData, String duid, boolean gzip) throws Throwable {
		Hashon hashon = new Hashon();
		String text = hashon.fromHashMap(requestData);
		// passwords are left out of the log
		HashMap<String, Object> logged = new HashMap<String, Object>(requestData);
		logged.remove("password");
		logged.remove("newpassword");
		Logger.getInstance().d("data before encode: " + hashon.fromHashMap(logged));
		byte[] data = Data.AES128Encode(Data.rawMD5(duid), text);
		if (gzip) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
			BufferedOutputStream bos = new BufferedOutputStream(gzos);
			bos.write(data);
			bos.flush();
			// Closing finishes the gzip trailer, so baos is read only after close.
			bos.close();
			data = baos.toByteArray();
		}
		return data;
	}

	/**
	 * Posts the encrypted bytes as a raw body and turns the reply into a map. If the callback
	 * stored a body, it is decrypted with the duid key and parsed, which throws on a non-200 JSON
	 * status. Otherwise the recorded HTTP status, description and any SDK-REASON text are thrown
	 * as serialised JSON.
	 */
	private static HashMap<String, Object> postEncoded(final String url, final String duid, final String token, final byte[] data) throws Throwable {
		final ByteArrayPart dataPart = new ByteArrayPart();
		dataPart.append(data);

		// Headers are built from the final bytes, so the CRC matches what is posted.
		final ArrayList<KVPair<String>> headers = buildHeaders(data, token);
		final HashMap<String, Object> rawResult = new HashMap<String, Object>();
		final NetworkHelper nh = new NetworkHelper();
		nh.rawPost(url, headers, dataPart, new HttpResponseCallback() {
			// The counter lives in the callback instance, which is passed again for the retry, so
			// the limit holds across both posts.
			private int retryCount = 0;

			public void onResponse(HttpConnection conn) throws Throwable {
				// on 402 the cached token is cleared and the request is retried once with a new token
				if (conn.getResponseCode() == 402) {
					UserManager.getInstance().setToken("");
					// On the first 402, retryCount goes from 0 to 1, a new token is fetched and
					// the same body is reposted with fresh headers and the same CRC. A second 402
					// falls through to readResponse, which clears the token again and records the
					// failure.
					if (retryCount < 1) {
						retryCount++;
						// With the cache just cleared, requestToken asks the server rather than
						// returning the rejected token.
						String token = requestToken();
						ArrayList<KVPair<String>> headers = buildHeaders(data, token);
						nh.rawPost(url, headers, dataPart, this, null);
						return;
					}
				}
				readResponse(conn, rawResult);
			}
		}, null);

		if (rawResult != null && rawResult.size() > 0) {
			byte[] apiResponse = (byte[]) rawResult.get("bResp");
			if (apiResponse != null && apiResponse.length > 0) {
				String json = decodeResponse(apiResponse, duid);
				// Only the length of the decrypted reply is logged, not its text.
				Logger.getInstance().d("resp: " + json.length() + " chars");
				return parseResponse(json);
			} else {
				Hashon hashon = new Hashon();
				throw new Throwable(hashon.fromHashMap(rawResult));
			}
		} else {
			throw new Throwable("Response is empty");
		}
	}

	/**
	 * Headers for encrypted calls. hash is the CRC32 of the exact bytes sent. A null or empty
	 * token is sent as an empty value rather than left out, while authtoken is added only once
	 * sign-in has cached one.
	 */
	private static ArrayList<KVPair<String>> buildHeaders(byte[] data, String token) throws Throwable {
		ArrayList<KVPair<String>> params = new ArrayList<KVPair<String>>();
		String appKey = MobSDK.getAppkey();
		params.add(new KVPair<String>("appkey", appKey));
		if (TextUtils.isEmpty(token)) {
			token = "";
		}
		params.add(new KVPair<String>("token", token));
		String crc32Hash = Data.CRC32(data);
		params.add(new KVPair<String>("hash", crc32Hash));
		params.add(new KVPair<String>("recver", "2.0.3"));
		params.add(new KVPair<String>("recplat", recPlat));

		String authToken = UserManager.getInstance().getAuthToken();
		if (!TextUtils.isEmpty(authToken)) {
			params.add(new KVPair<String>("authtoken", authToken));
		}
		return params;
	}

	/**
	 * Fills rawResult from one response. On 200 it stores the whole body as bResp; otherwise it
	 * stores the first value of an SDK-REASON header as errorMessage. When no non-empty body was
	 * stored, including an empty 200 body, status and its localised description are added, so
	 * rawResult always ends up non-empty. A 402 also clears the cached token, so the next call
	 * fetches a new one.
	 */
	private static void readResponse(HttpConnection conn, HashMap<String, Object> rawResult) throws Throwable {
		int status = conn.getResponseCode();
		if (status != 200) {
			if (status == 402) {
				UserManager.getInstance().setToken("");
			}
			Map<String, List<String>> headers = conn.getHeaderFields();
			for (Map.Entry<String, List<String>> en : headers.entrySet()) {
				// equals compares header names case-sensitively, so only a key spelled exactly
				// SDK-REASON matches, and its first value is kept.
				if ("SDK-REASON".equals(en.getKey())) {
					rawResult.put("errorMessage", en.getValue().get(0));
					break;
				}
			}
		} else {
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[64 * 1024];
			// Reads in 64 KiB chunks, stopping when read returns -1 at the end of the stream.
			int n = is.read(b);
			while (n > 0) {
				baos.write(b, 0, n);
				n = is.read(b);
			}
			baos.flush();
			is.close();
			baos.close();
			rawResult.put("bResp", baos.toByteArray());
		}

		byte[] apiResponse = (byte[]) rawResult.get("bResp");
		if (apiResponse == null || apiResponse.length <= 0) {
			rawResult.put("status", status);
			rawResult.put("description", getErrorDescription(status));
		}
	}

	/**
	 * Reverses the encryption done by encodeRequest, using the same duid-derived key. A body that
	 * decrypts to an empty string is treated as no response.
	 */
	private static String decodeResponse(byte[] apiResponse, String duid) throws Throwable {
		apiResponse = Data.AES128Decode(Data.rawMD5(duid), apiResponse);
		String json = new String(apiResponse, "utf-8");
		if (TextUtils.isEmpty(json)) {
			throw new Throwable("Response is empty");
		}
		return json;
	}

	/**
	 * Accepts only a non-empty JSON object whose status is the Integer 200, and returns the full
	 * map, from which callers take result. Any other status adds the localised description and
	 * throws the whole map as JSON. A missing or non-Integer status throws the raw text.
	 */
	private static HashMap<String, Object> parseResponse(String json) throws Throwable {
		Hashon hashon = new Hashon();
		HashMap<String, Object> res = hashon.fromJson(json);
		if (res != null && res.size() > 0) {
			Object status = res.get("status");
			if (status != null && status instanceof Integer) {
				int statusInt = (Integer) status;
				if (statusInt != 200) {
					res.put("description", getErrorDescription(statusInt));
					throw new Throwable(hashon.fromHashMap(res));
				}
			} else {
				throw new Throwable(json);
			}
		} else {
			throw new Throwable("Response is empty");
		}
		return res;
	}

	/**
	 * Looks up a string resource named after the status, so 404 gives srec_error_desc_404. Returns
	 * null when no such resource exists or the lookup throws; a throw is logged as a warning.
	 */
	private static String getErrorDescription(int status) {
		try {
			String name = "srec_error_desc_" + status;
			int id = ResHelper.getStringRes(MobSDK.getContext(), name);
			return id > 0 ? MobSDK.getContext().getString(id) : null;
		} catch (Throwable t) {
			Logger.getInstance().w(t);
		}
		return null;
	}

	/** A length in seconds as "m:ss", or "h:mm:ss" from an hour on; e.g. 65 gives "1:05". */
	public static String formatDuration(int seconds) {
		// From an hour on, minutes wrap at 60: 3725 seconds gives 1 hour, 62 % 60 = 2 minutes and
		// 5 seconds, so the result is "1:02:05".
		if (seconds >= 3600) {
			return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Builds relative-time text from string resources. units[1] picks the entry in names and
	 * units[0] is the count. Index 0 uses a plain string with no number, and any other index uses
	 * a plural resource formatted with the count, so units {3, 1} gives srec_before_x_minutes with
	 * quantity 3. units[1] must stay within the six names.
	 */
	public static String formatTimeAgo(long timestamp) {
		int[] units = ResHelper.covertTimeInYears(timestamp);
		final String[] names = new String[] { "srec_less_than_1_minute", "srec_before_x_minutes", "srec_before_x_hour", "srec_before_x_days", "srec_before_x_monthes", "srec_before_x_years", };

		int id;
		if (units[1] == 0) {
			id = ResHelper.getStringRes(MobSDK.getContext(), names[units[1]]);
			return MobSDK.getContext().getString(id);
		}

		id = ResHelper.getPluralsRes(MobSDK.getContext(), names[units[1]]);
		return String.format(MobSDK.getContext().getResources().getQuantityString(id, units[0]), units[0]);
	}
}
