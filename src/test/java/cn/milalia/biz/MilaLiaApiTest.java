package cn.milalia.biz;

import static cn.milalia.testing.Api.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import cn.milalia.core.biz.UserManager;
import cn.milalia.testing.Api;
import cn.milalia.uploader.biz.ResultCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class MilaLiaApiTest {
	@Rule
	public final Api.Server server = new Api.Server();

	@Test
	public void signUpThenSignIn() throws Exception {
		HashMap<String, Object> user = (HashMap<String, Object>) call(cb -> MilaLiaApi.signUp("dave", "dave123", cb));
		assertEquals(user.get("id"), UserManager.getInstance().getUserId());
		// Signing up the same nickname again fails with 409.
		assertError(409, call(cb -> MilaLiaApi.signUp("dave", "other", cb)));

		Dialog dialog = new Dialog(RuntimeEnvironment.getApplication());
		dialog.show();
		// With a dialog attached, a failed sign-in closes it and toasts the error message, then
		// the server's reason on a new line.
		assertError(403, call(cb -> {
			((ResultCallback) cb).attachDialog(dialog);
			((ResultCallback) cb).setErrorMessage("srec_signin_failed");
			MilaLiaApi.signIn("dave", "wrong", cb);
		}));
		assertFalse(dialog.isShowing());
		assertEquals("Sign-in failed\nWrong nickname or password", ShadowToast.getTextOfLatestToast());

		user = (HashMap<String, Object>) call(cb -> MilaLiaApi.signIn("dave", "dave123", cb));
		assertEquals("dave", user.get("nickname"));
		assertEquals("dave", UserManager.getInstance().getNickname());
		assertFalse(UserManager.getInstance().getAuthToken().isEmpty());
	}

	@Test
	public void aTokenTheServerDroppedIsRenewedOnce() throws Exception {
		signIn("alice", "alice123");
		String token = UserManager.getInstance().getToken();
		// The call succeeds even after the server forgot the token, and a new token is kept.
		server.get().dropTokens();
		HashMap<String, Object> profile = (HashMap<String, Object>) call(cb -> MilaLiaApi.getProfile(null, cb));
		assertEquals("alice", profile.get("nickname"));
		assertNotEquals(token, UserManager.getInstance().getToken());
	}

	@Test
	public void videoDetailsCommentsAndLikes() throws Exception {
		signIn("alice", "alice123");
		String videoId = firstVideo("1002");
		HashMap<String, Object> details = (HashMap<String, Object>) call(cb -> MilaLiaApi.getVideoDetails(videoId, cb));
		assertFalse(((ArrayList<?>) details.get("playurls")).isEmpty());
		int likes = (Integer) details.get("likes");

		HashMap<String, Object> comment = (HashMap<String, Object>) call(cb -> MilaLiaApi.commentVideo(videoId, "nice", cb));
		assertEquals("nice", comment.get("content"));
		HashMap<String, Object> page = (HashMap<String, Object>) call(cb -> MilaLiaApi.getVideoComments(videoId, 0, 20, cb));
		assertEquals(0, page.get("pageindex"));
		HashMap<String, Object> first = ((ArrayList<HashMap<String, Object>>) page.get("list")).get(0);
		assertEquals("nice", first.get("content"));
		assertEquals("alice", first.get("nickname"));

		call(cb -> MilaLiaApi.likeVideo(videoId, cb));
		// A second like by the same user adds nothing.
		call(cb -> MilaLiaApi.likeVideo(videoId, cb));
		details = (HashMap<String, Object>) call(cb -> MilaLiaApi.getVideoDetails(videoId, cb));
		assertEquals(likes + 1, details.get("likes"));
		ArrayList<HashMap<String, Object>> likers = (ArrayList<HashMap<String, Object>>) call(cb -> MilaLiaApi.getVideoLikes(videoId, 10, cb));
		// The signed-in user appears in the list as 1001.
		assertEquals("1001", likers.get(0).get("userid"));
		// A report answers with a null result.
		assertEquals(null, call(cb -> MilaLiaApi.reportVideoWarning(videoId, cb)));
	}

	@Test
	public void videoListsPage() throws Exception {
		// The arguments are the page index, then the page size of 2; with a total of 8, page 1
		// holds the third and fourth videos.
		HashMap<String, Object> page0 = (HashMap<String, Object>) call(cb -> MilaLiaApi.getAppVideos(null, 0, 2, 1, cb));
		HashMap<String, Object> page1 = (HashMap<String, Object>) call(cb -> MilaLiaApi.getAppVideos(null, 1, 2, 1, cb));
		assertEquals(1, page1.get("pageindex"));
		assertEquals(8, page0.get("total"));
		ArrayList<HashMap<String, Object>> list0 = (ArrayList<HashMap<String, Object>>) page0.get("list");
		ArrayList<HashMap<String, Object>> list1 = (ArrayList<HashMap<String, Object>>) page1.get("list");
		assertEquals(2, list1.size());
		// Order is by creation time, newest first, across pages.
		assertTrue((Long) list0.get(1).get("createat") >= (Long) list1.get(0).get("createat"));

		HashMap<String, Object> popular = (HashMap<String, Object>) call(cb -> MilaLiaApi.getPopularVideos(0, 10, cb));
		assertEquals(8, ((ArrayList<?>) popular.get("list")).size());
		HashMap<String, Object> bobs = (HashMap<String, Object>) call(cb -> MilaLiaApi.getUserVideos("1002", 0, 10, cb));
		assertEquals(2, bobs.get("total"));
	}

	@Test
	public void deletingAVideoTakesItOffTheUsersList() throws Exception {
		signIn("alice", "alice123");
		String own = firstVideo(null);
		assertEquals(null, call(cb -> MilaLiaApi.deleteVideo(own, cb)));
		HashMap<String, Object> mine = (HashMap<String, Object>) call(cb -> MilaLiaApi.getUserVideos(null, 0, 10, cb));
		// One of the user's videos is gone, leaving 2. Another user's video gives 404.
		assertEquals(2, mine.get("total"));
		String others = firstVideo("1002");
		assertError(404, call(cb -> MilaLiaApi.deleteVideo(others, cb)));
	}

	@Test
	public void profileNicknameAvatarPasswordAndPhone() throws Throwable {
		signIn("alice", "alice123");
		call(cb -> MilaLiaApi.updateNickname("alicia", cb));
		call(cb -> MilaLiaApi.updateAvatar("http://media.api.example/media/a.png", cb));
		File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.png");
		try (FileOutputStream os = new FileOutputStream(picture)) {
			// Only the first four bytes of a PNG header; the upload keeps the .png ending.
			os.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		}
		HashMap<String, Object> uploaded = (HashMap<String, Object>) call(cb -> MilaLiaApi.uploadAvatar(picture.getPath(), cb));
		assertTrue(((String) uploaded.get("url")).endsWith(".png"));
		call(cb -> MilaLiaApi.bindPhone("86", "13900000009", cb));
		HashMap<String, Object> profile = (HashMap<String, Object>) call(cb -> MilaLiaApi.getProfile(null, cb));
		assertEquals("alicia", profile.get("nickname"));
		assertEquals("http://media.api.example/media/a.png", profile.get("avatar"));
		assertEquals("13900000009", profile.get("phone"));
		assertEquals("13900000009", UserManager.getInstance().getPhone());
		// isPhoneRegistered answers directly rather than through a callback.
		assertTrue(MilaLiaApi.isPhoneRegistered("13900000009"));
		assertFalse(MilaLiaApi.isPhoneRegistered("13911111111"));

		assertError(403, call(cb -> MilaLiaApi.changePassword("wrong", "secret", cb)));
		call(cb -> MilaLiaApi.changePassword("alice123", "secret", cb));
		assertEquals("secret", UserManager.getInstance().getPassword());
		// After the change, the old password fails for the new nickname.
		assertError(403, call(cb -> MilaLiaApi.signIn("alicia", "alice123", cb)));
		signIn("alicia", "secret");

		// Port 1 makes connections fail. This comes last, since later calls in this JVM would fail
		// too.
		System.setProperty("http.proxyPort", "1"); // the network fails
		Throwable failure = null;
		try {
			MilaLiaApi.isPhoneRegistered("13900000009");
		} catch (Throwable t) {
			failure = t;
		}
		assertNotNull(failure);
	}

	@Test
	public void bannersAppInfoAndEvents() throws Exception {
		ArrayList<HashMap<String, Object>> banners = (ArrayList<HashMap<String, Object>>) call(cb -> MilaLiaApi.getSlides(2, cb));
		String bannerId = (String) banners.get(0).get("bannerid");
		HashMap<String, Object> info = (HashMap<String, Object>) call(cb -> MilaLiaApi.getAppInfo(null, cb));
		assertFalse(((ArrayList<?>) info.get("titles")).isEmpty());

		String videoId = firstVideo("1002");
		int views = (Integer) ((HashMap<String, Object>) call(cb -> MilaLiaApi.getVideoDetails(videoId, cb))).get("views");
		call(cb -> MilaLiaApi.reportSlideShown(bannerId, cb));
		call(cb -> MilaLiaApi.reportSlideClicked(bannerId, cb));
		call(cb -> MilaLiaApi.reportVideoPlaying(videoId, cb));
		call(cb -> MilaLiaApi.reportShare(videoId, "sns-1", 1, "a video", cb));
		call(cb -> MilaLiaApi.reportAppDownload("com.example.game", "http://www.example/game.apk", cb));
		call(cb -> MilaLiaApi.reportAppInstalled("com.example.game", "1.0", cb));
		// Events are recorded in the order they were called.
		assertEquals("[/event/slide/view, /event/slide/click, /event/play, /event/snsshare, /event/downloadapp, /event/install]",
				server.get().getEvents().toString());
		// Only reportVideoPlaying counts a view; reading the details adds none.
		assertEquals(views + 1, ((HashMap<String, Object>) call(cb -> MilaLiaApi.getVideoDetails(videoId, cb))).get("views"));
	}

	@Test
	public void formatsTheTimeAgoInItsLargestUnit() {
		long now = System.currentTimeMillis();
		// 30 s gives "Just now", and 90 s floors to 1 minute. 150 min gives 2 hours, and 3 x 366
		// days stays above 3 years.
		assertEquals("Just now", MilaLiaApi.formatTimeAgo(now - 30 * 1000));
		assertEquals("1 minute ago", MilaLiaApi.formatTimeAgo(now - 90 * 1000));
		assertEquals("2 hours ago", MilaLiaApi.formatTimeAgo(now - 150 * 60 * 1000));
		assertEquals("3 years ago", MilaLiaApi.formatTimeAgo(now - 3 * 366L * 24 * 3600 * 1000));
	}

	private static void signIn(String nickname, String password) throws Exception {
		// A successful sign-in answers with the user as a HashMap.
		assertTrue(call(cb -> MilaLiaApi.signIn(nickname, password, cb)) instanceof HashMap);
	}

	private static String firstVideo(String userId) throws Exception {
		HashMap<String, Object> page = (HashMap<String, Object>) call(cb -> MilaLiaApi.getUserVideos(userId, 0, 10, cb));
		return (String) ((ArrayList<HashMap<String, Object>>) page.get("list")).get(0).get("id");
	}

	private static void assertError(int status, Object answer) {
		// An error comes back as a Throwable whose message holds the server's JSON, for example
		// "status":409.
		assertTrue(answer.toString(), answer instanceof Throwable
				&& ((Throwable) answer).getMessage().contains("\"status\":" + status));
	}
}
