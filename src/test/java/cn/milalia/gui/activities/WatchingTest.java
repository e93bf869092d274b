package cn.milalia.gui.activities;

import static cn.milalia.testing.Api.call;
import static cn.milalia.testing.Pages.find;
import static cn.milalia.testing.Pages.launch;
import static cn.milalia.testing.Pages.waitFor;
import static cn.milalia.testing.Pages.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import cn.milalia.LocalVideos;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.gui.layouts.SrecVideoView;
import cn.milalia.gui.activities.land.OnlineVideoActivity;
import cn.milalia.gui.activities.port.VideoDetailsActivity;
import cn.milalia.gui.components.land.CommentListAdapter;
import cn.milalia.gui.layouts.land.SrecOnlineVideoControllerLand;
import cn.milalia.gui.layouts.land.SrecOnlineVideoPlayerLand;
import cn.milalia.gui.layouts.port.SrecVideoDetailsPort;
import cn.milalia.testing.Api;
import cn.milalia.testing.Videos;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class WatchingTest {
	@Rule
	public final Api.Server server = new Api.Server();

	@Before
	public void setUp() throws Exception {
		Videos.register();
		// Accepting the mobile-network question turns debug mode on, and later players then skip
		// the question. Each test starts with it off.
		MilaLiaApi.setDebugMode(false);
		// Every test starts on Wi-Fi unless it sets another network.
		network(ConnectivityManager.TYPE_WIFI, 0);
	}

	/** The device's network (null type: none). */
	private static void network(Integer type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null type leaves the device with no active network.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	@SuppressWarnings("unchecked")
	private static String videoId(String title) throws Exception {
		// Looks the title up among the first 100 app videos and fails, naming the title, if it is
		// not there.
		HashMap<String, Object> page = (HashMap<String, Object>) call(cb -> MilaLiaApi.getAppVideos(null, 0, 100, 4, cb));
		for (Object video : (ArrayList<Object>) page.get("list")) {
			if (title.equals(((HashMap<String, Object>) video).get("title"))) {
				return (String) ((HashMap<String, Object>) video).get("id");
			}
		}
		throw new AssertionError(title);
	}

	/** Opens the page as the system would, and returns its view once the video's details are in. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T open(FakeActivity page, Class<T> type) {
		page.show(RuntimeEnvironment.getApplication(), null);
		Activity activity = launch();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Waits until the page has put a view of the wanted type in its content frame.
		waitFor(() -> type.isInstance(content.getChildAt(0)));
		return (T) content.getChildAt(0);
	}

	private static SrecOnlineVideoPlayerLand openPlayer(String id) {
		OnlineVideoActivity page = new OnlineVideoActivity();
		page.setVideoId(id);
		return open(page, SrecOnlineVideoPlayerLand.class);
	}

	/** The URL that the view's playing player plays, or null. */
	private static String playing(View view) {
		// The view keeps its players in a "players" array. The playing one's shadow holds the URL
		// it was given.
		for (MediaPlayer mp : (MediaPlayer[]) ReflectionHelpers.getField(view, "players")) {
			if (mp.isPlaying()) {
				return ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource");
			}
		}
		return null;
	}

	private static String text(View v) {
		return ((android.widget.TextView) v).getText().toString();
	}

	@Test
	public void aVideoTappedInTheVideoCenterPlaysItsHdSourceOnWifiAndSwitchesQuality() throws Exception {
		call(cb -> MilaLiaApi.signIn("alice", "alice123", cb));
		LocalVideos.showVideoCenter(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
		Activity menu = launch();
		View cell = (View) waitForText(menu, "Sky Runner: level 3 in 41 s").getParent().getParent();
		((ViewGroup) cell).getChildAt(0).performClick(); // the poster
		Activity page = launch();
		waitFor(() -> ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0) instanceof SrecOnlineVideoPlayerLand);
		SrecOnlineVideoPlayerLand player = (SrecOnlineVideoPlayerLand) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		SrecVideoView video = (SrecVideoView) player.getChildAt(0);
		SrecOnlineVideoControllerLand controls = (SrecOnlineVideoControllerLand) player.getChildAt(1);

		waitFor(player::isPlaying);
		// On Wi-Fi the player picks the type 3 source and labels it "HD".
		assertTrue(playing(video), playing(video).endsWith("_3.mp4")); // type 3: HD
		assertEquals("HD", text(controls.qualityButton));
		assertEquals("Sky Runner: level 3 in 41 s", text(controls.titleText));
		assertEquals("0:03", text(controls.durationText));
		// Playback is reported to the server as a play event.
		waitFor(() -> server.get().getEvents().contains("/event/play"));

		controls.qualityButton.performClick();
		// qualityItems[1] switches to the type 2 source, labelled "SD".
		controls.qualityItems[1].performClick();
		waitFor(() -> playing(video) != null && playing(video).endsWith("_2.mp4"));
		assertEquals("SD", text(controls.qualityButton));
		controls.playButton.performClick();
		assertFalse(player.isPlaying());
	}

	@Test
	public void onAMobileNetworkThePlayerAsksFirstAndPlaysTheFluentSource() throws Exception {
		String id = videoId("Drift race replay");
		network(null, 0);
		openPlayer(id);
		// With no network the player only shows a toast.
		waitFor(() -> "There is no network connection".equals(ShadowToast.getTextOfLatestToast()));

		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		SrecOnlineVideoPlayerLand player = openPlayer(id);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You are not on Wi-Fi: play the video over the mobile network?", shadowOf(ask).getMessage().toString());
		// Declining the question leaves the player stopped and reports no play event.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !ask.isShowing());
		assertFalse(player.isPlaying());
		assertFalse(server.get().getEvents().contains("/event/play"));

		SrecOnlineVideoPlayerLand second = openPlayer(id);
		// This waits for a dialog other than the declined one, so a stale dialog is not clicked.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(second::isPlaying);
		assertTrue(playing(second.getChildAt(0)).endsWith("_1.mp4")); // type 1: fluent
		assertEquals("Fluent", text(((SrecOnlineVideoControllerLand) second.getChildAt(1)).qualityButton));
		assertTrue(MilaLiaApi.getDebugMode()); // later players do not ask
	}

	@Test
	public void aStreamWithNoVideoTrackPlaysToo() throws Exception {
		String id = videoId("Drift race replay");
		ShadowMediaPlayer.setCreateListener((player, shadow) -> { }); // no video width
		SrecOnlineVideoPlayerLand player = openPlayer(id);
		waitFor(player::isPlaying);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theVideoViewTakesANextVideoAfterAPauseAndHoldsBackOneStartOnly() throws Exception {
		HashMap<String, Object> d = details(videoId("Drift race replay"));
		Uri plain = Uri.parse((String) d.get("mp4"));
		Uri fluent = Uri.parse((String) ((ArrayList<HashMap<String, Object>>) d.get("playurls")).get(0).get("url"));
		SrecVideoView view = new SrecVideoView(RuntimeEnvironment.getApplication());
		for (MediaPlayer mp : (MediaPlayer[]) ReflectionHelpers.getField(view, "players")) {
			shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's
		}
		boolean[] prepared = new boolean[1];
		view.setOnPreparedListener(mp -> prepared[0] = true);
		view.setVideoUri(plain);
		view.start();
		waitFor(view::isPlaying);
		view.pause();

		// One start is held back. The fluent source prepares without playing, and the next start
		// plays again.
		view.suppressAutoStart();
		prepared[0] = false;
		view.setVideoUri(fluent);
		view.start();
		waitFor(() -> prepared[0]);
		assertFalse(view.isPlaying());
		view.setVideoUri(plain);
		view.start();
		waitFor(view::isPlaying);
		assertEquals(plain.toString(), playing(view));
	}

	@Test
	public void theCommentsShowAPageOfTwentyAndTheNextOnATap() throws Exception {
		call(cb -> MilaLiaApi.signIn("bob", "bob123", cb));
		// The video already has 2 comments, and 21 more are added, 23 in all.
		String id = videoId("Sky Runner: level 3 in 41 s"); // two comments already
		for (int i = 1; i <= 21; i++) {
			String text = "Comment " + i;
			call(cb -> MilaLiaApi.commentVideo(id, text, cb));
		}
		SrecOnlineVideoPlayerLand player = openPlayer(id);
		SrecOnlineVideoControllerLand controls = (SrecOnlineVideoControllerLand) player.getChildAt(1);
		waitFor(() -> controls.commentsButton.getVisibility() == View.VISIBLE);
		controls.commentsButton.performClick();
		ViewGroup comments = (ViewGroup) player.getChildAt(2);
		assertEquals(View.VISIBLE, comments.getVisibility());
		ListView list = (ListView) ((ViewGroup) comments.getChildAt(0)).getChildAt(1);
		// The first page shows 20 comments plus a "More comments" footer, 21 rows.
		waitFor(() -> list.getAdapter().getCount() == 21); // 20 and the footer
		assertNotNull(find(list, "Comment 21"));
		assertEquals("More comments", text(list.getAdapter().getView(20, null, list)));

		list.getAdapter().getView(20, null, list).performClick();
		// The tap loads the last 3 comments: 23 rows with no footer, since no more are left.
		waitFor(() -> list.getAdapter().getCount() == 23);
		comments.performClick(); // beside the panel: closes it
		assertEquals(View.GONE, comments.getVisibility());

		// another video's comments, asked for while the first one's still wait
		CommentListAdapter adapter = new CommentListAdapter(RuntimeEnvironment.getApplication());
		String other = videoId("My longest combo"); // two comments
		adapter.setVideoId(videoId("First boss, no damage")); // none
		// Waits up to about 5 s until the first request has posted back to the main looper. The
		// second setVideoId therefore comes while the first reply is pending.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		adapter.setVideoId(other);
		// Only the later video's 2 comments must show, not the first video's empty result.
		waitFor(() -> adapter.getCount() == 2);
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> details(String id) throws Exception {
		return (HashMap<String, Object>) call(cb -> MilaLiaApi.getVideoDetails(id, cb));
	}

	private static SrecVideoDetailsPort openDetails(String id) {
		VideoDetailsActivity page = new VideoDetailsActivity();
		page.setVideoId(id);
		SrecVideoDetailsPort view = open(page, SrecVideoDetailsPort.class);
		waitFor(view.videoView::isPlaying);
		return view;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void onTheDetailsPageLikeCommentAndShareReachTheServer() throws Exception {
		call(cb -> MilaLiaApi.signIn("carol", "carol123", cb));
		String id = videoId("My longest combo"); // no likes yet
		assertFalse((Boolean) details(id).get("liked"));
		SrecVideoDetailsPort page = openDetails(id);
		assertNotNull(find(page.infoView, "My longest combo"));

		page.actionBar.likeButton.performClick();
		// The view count comes from the server data, and the like count goes from 0 to 1.
		waitFor(() -> find(page.infoView, "Viewed 21 times · 1 like") != null);
		assertTrue((Boolean) details(id).get("liked"));

		page.actionBar.commentInput.setText("Neat glitch");
		page.actionBar.commentInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> find(page.infoView, "Neat glitch") != null);
		// A sent comment clears the input.
		assertEquals("", text(page.actionBar.commentInput));
		HashMap<String, Object> comments = (HashMap<String, Object>) call(cb -> MilaLiaApi.getVideoComments(id, 0, 20, cb));
		assertEquals("Neat glitch", ((HashMap<String, Object>) ((ArrayList<Object>) comments.get("list")).get(0)).get("content"));
		page.actionBar.commentInput.setText("Again");
		page.actionBar.commentInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// A second comment within 5 s is refused on the page.
		assertEquals("Wait 5 seconds between comments", ShadowToast.getTextOfLatestToast());

		page.actionBar.shareButton.performClick();
		AlertDialog platforms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Weibo", shadowOf(platforms).getItems()[0].toString());
		shadowOf(platforms).clickOnItem(0);
		waitFor(() -> "Shared".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> server.get().getEvents().contains("/event/snsshare"));
		ArrayList<Platform.ShareParams> shares = ShareSDK.getPlatformList()[0].getShares();
		// The shared JSON may escape slashes as "\/", so they are unescaped before matching the
		// URL.
		assertTrue(shares.get(shares.size() - 1).toString().replace("\\/", "/").contains("http://share.api.example/v/" + id));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theDetailsPagePlaysThePlainMp4WhenThereAreNoPlayUrls() throws Exception {
		String id = videoId("Jump glitch found");
		network(null, 0);
		VideoDetailsActivity page = new VideoDetailsActivity();
		page.setVideoId(id);
		SrecVideoDetailsPort view = open(page, SrecVideoDetailsPort.class);
		waitFor(() -> "There is no network connection".equals(ShadowToast.getTextOfLatestToast()));
		// The details were loaded even though playback failed for lack of a network.
		HashMap<String, Object> info = ReflectionHelpers.getField(page, "videoInfo");
		// Without "playurls", playVideo falls back to the plain "mp4" URL.
		info.remove("playurls");
		network(ConnectivityManager.TYPE_WIFI, 0);
		ReflectionHelpers.callInstanceMethod(page, "playVideo");
		waitFor(view.videoView::isPlaying);
		assertEquals(info.get("mp4"), playing(view.videoView.getChildAt(0)));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port")
	public void theDetailsPlayerGoesFullScreenBackLeavesItAndAnErrorOffersAnotherPlayer() throws Exception {
		String id = videoId("Secret room");
		SrecVideoDetailsPort page = openDetails(id);
		Activity activity = (Activity) page.getContext();
		activity.findViewById(ResHelper.getIdRes(activity, "ivFullScr")).performClick();
		waitFor(() -> page.infoView.getVisibility() == View.GONE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation()); // a landscape video
		// The video spans the turned screen: 640 px across in landscape.
		assertEquals(640, page.videoView.getChildAt(0).getLayoutParams().width); // across the turned screen
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// In full screen, Back only leaves full screen and keeps the activity open.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> page.infoView.getVisibility() == View.VISIBLE);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertFalse(activity.isFinishing());

		MediaPlayer mp = null;
		for (MediaPlayer p : (MediaPlayer[]) ReflectionHelpers.getField(page.videoView.getChildAt(0), "players")) {
			mp = p.isPlaying() ? p : mp;
		}
		// With no other app able to play the video, the error only says it cannot be played.
		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("This video cannot be played", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(page.videoView.getVideoUri(), "video/mp4");
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.example.player";
		player.activityInfo.name = "Player";
		// Registers an app for ACTION_VIEW of this video, so the next error offers to open it
		// there.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, player);
		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This video cannot be played here. Open it in another player?", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(page.videoView.getVideoUri(), shadowOf(activity).getNextStartedActivity().getData());

		// Outside full screen, Back finishes the page.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(activity::isFinishing);
	}
}
