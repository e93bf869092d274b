package cn.milalia;

import static cn.milalia.testing.Api.call;
import static cn.milalia.testing.Pages.click;
import static cn.milalia.testing.Pages.find;
import static cn.milalia.testing.Pages.launch;
import static cn.milalia.testing.Pages.waitFor;
import static cn.milalia.testing.Pages.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.ShareParams;
import cn.milalia.core.biz.BizManager;
import cn.milalia.gui.activities.ConfigHost;
import cn.milalia.gui.layouts.land.SrecLocalVideoPlayerLand;
import cn.milalia.recorder.media.User;
import cn.milalia.testing.Api;
import cn.milalia.testing.Media;
import cn.milalia.testing.Recordings;
import cn.milalia.uploader.biz.UploadItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MilaLiaTest {
	@Rule
	public final Api.Server server = new Api.Server();

	@Before
	public void setUp() throws Exception {
		Recordings.player();
	}

	/** The local video player of the page launched next, once it plays. */
	private static SrecLocalVideoPlayerLand playing() {
		ViewGroup content = (ViewGroup) launch().findViewById(android.R.id.content);
		// Waits for the player to replace the content, then for playback, so the controller's
		// views exist.
		waitFor(() -> content.getChildAt(0) instanceof SrecLocalVideoPlayerLand);
		SrecLocalVideoPlayerLand player = (SrecLocalVideoPlayerLand) content.getChildAt(0);
		waitFor(() -> player.videoView.isPlaying());
		return player;
	}

	@Test
	public void sharingTheLatestRecordingUploadsItUnderAFilledTitleAndReportsTheShare() throws Exception {
		call(cb -> MilaLiaApi.signIn("alice", "alice123", cb));
		MilaLia.addPlatform("My club", (platform, video) -> { });
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("level", "3");
		attrs.put("score", "1200");
		ShareParams video = Recordings.record("Run", attrs);
		// The item cached here must still show the title given afterwards.
		UploadItem.getLocalItems(); // a screen listed it before the title was given
		LocalVideos.showShare(video, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
		Activity menu = launch();
		// The first launch is the menu; this second one opens the page showShare started.
		launch(); // the share page
		SrecLocalVideoPlayerLand player = playing();
		// Removing the platform after the page is built checks that the page kept its own list.
		MilaLia.getPlatforms().remove("My club");
		String title = player.controller.titleEdit.getText().toString();
		// The title is one of three templates filled with the level and score attributes.
		assertTrue(title, List.of("I reached level 3 with 1200 points!", "1200 points on level 3: can you beat it?",
				"Watch my run on level 3").contains(title));
		View[] platforms = player.controller.platformViews;
		// A platform the app added comes last.
		assertEquals("My club", find(platforms[platforms.length - 1], "My club").getText().toString());

		platforms[0].performClick(); // the panel is open
		waitFor(() -> server.get().getEvents().contains("/event/snsshare"));
		// The only record now has a share URL; its last path segment is the video id.
		String url = ShareParams.listAll().get(0).getShareUrl();
		@SuppressWarnings("unchecked")
		HashMap<String, Object> shared = (HashMap<String, Object>) call(cb -> MilaLiaApi.getVideoDetails(url.substring(url.lastIndexOf('/') + 1), cb));
		assertEquals(title, shared.get("title"));
		player.controller.backButton.performClick();
		waitFor(() -> menu.isFinishing());
		// Going back after the share takes the uploaded video off the local videos.
		assertTrue(ShareParams.listAll().isEmpty());
	}

	@Test
	public void theEditorTrimsTheLatestRecordingWithinTheLongestPartThePreviewOnlyPlaysAndEachRunsTheRunnable() throws Exception {
		final int[] done = new int[1];
		MilaLia.openEditor(null, () -> done[0]++);
		// With no recording, a toast shows and the runnable still runs once.
		assertEquals("There is no recorded video yet", ShadowToast.getTextOfLatestToast());
		assertEquals(1, done[0]);

		ShareParams older = Recordings.record("Older", null);
		ShareParams latest = Recordings.record("Latest", null);
		long size = new File(latest.getFilePath()).length();
		MilaLia.openPreview(null, () -> done[0]++);
		SrecLocalVideoPlayerLand player = playing();
		// The preview hides the trim bar and leaves the file unchanged on Done.
		assertEquals(View.INVISIBLE, player.controller.trimBar.getVisibility());
		click((Activity) player.getContext(), "Done");
		assertEquals(2, done[0]);
		assertEquals(size, new File(latest.getFilePath()).length());

		MilaLia.openEditor(5000, null, () -> done[0]++);
		SrecLocalVideoPlayerLand editor = playing();
		// the latest part that long is chosen, and moving one end moves the other
		assertEquals(3000, editor.controller.trimBar.getStart());
		assertEquals(8000, editor.controller.trimBar.getEnd());
		// Moving the start 2000 ms earlier pulls the end from 8000 to 6000, so the part stays 5000
		// ms.
		editor.controller.trimBar.setRange(1000, 8000);
		assertEquals(6000, editor.controller.trimBar.getEnd());
		click((Activity) editor.getContext(), "Done");
		waitFor(() -> done[0] == 3);
		// Trimmed to about 5 s; the older recording keeps its 8 s, within 0.3 s.
		assertEquals(5.0, Media.probe(latest.getFilePath()).get("h264")[0], 0.3);
		assertEquals(8.0, Media.probe(older.getFilePath()).get("h264")[0], 0.3);
	}

	@Test
	public void updatingTheUserFromTheAppChangesTheNicknameAndAvatarOnTheServerAndUid0ChangesNothing() throws Exception {
		call(cb -> MilaLiaApi.signIn("bob", "bob123", cb));
		// Uid "0" leaves the signed-in user and nickname as they were.
		MilaLia.updateUserByApp(new User("0", "Nobody", "http://images.example/nobody.png"));
		assertEquals("1002", BizManager.getInstance().getUserId());
		assertEquals("bob", BizManager.getInstance().getNickName());

		// The URL is kept exactly as given, upper-case scheme included.
		MilaLia.updateUserByApp(new User("1002", "Bobby", "HTTP://images.example/bobby.png"));
		waitFor(() -> "Bobby".equals(BizManager.getInstance().getNickName())
				&& "HTTP://images.example/bobby.png".equals(BizManager.getInstance().getUserInfo().get("avatar")));
		@SuppressWarnings("unchecked")
		HashMap<String, Object> bob = (HashMap<String, Object>) call(cb -> MilaLiaApi.getProfile("1002", cb));
		assertEquals("Bobby", bob.get("nickname"));
		assertEquals("HTTP://images.example/bobby.png", bob.get("avatar"));

		File png = File.createTempFile("avatar", ".png");
		try (FileOutputStream os = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		// A local file as avatar is uploaded and replaced by an http URL.
		MilaLia.updateUserByApp(new User("1002", "Bobby", png.getPath()));
		waitFor(() -> !"HTTP://images.example/bobby.png".equals(BizManager.getInstance().getUserInfo().get("avatar")));
		@SuppressWarnings("unchecked")
		HashMap<String, Object> uploaded = (HashMap<String, Object>) call(cb -> MilaLiaApi.getProfile("1002", cb));
		assertTrue(String.valueOf(uploaded.get("avatar")), String.valueOf(uploaded.get("avatar")).startsWith("http://"));
	}

	@Test
	public void theSettingsLeaveOutThePhoneAndThePlatformsTheAppHides() throws Exception {
		call(cb -> MilaLiaApi.signIn("alice", "alice123", cb));
		MilaLia.setShowBindPhone(false);
		MilaLia.setWontBeBindPlatforms("QZone", "Wechat");
		new ConfigHost().show(RuntimeEnvironment.getApplication(), null);
		Activity config = launch();
		// Waiting for a platform to show means the list is built before absences are checked.
		waitForText(config, "Weibo");
		assertNull(find(config.getWindow().getDecorView(), "Phone"));
		assertNull(find(config.getWindow().getDecorView(), "WeChat"));

		MilaLia.setShowBindPhone(true);
		new ConfigHost().show(RuntimeEnvironment.getApplication(), null);
		// Turning the option back on shows the phone on a new settings page.
		waitForText(launch(), "Phone");
	}
}
