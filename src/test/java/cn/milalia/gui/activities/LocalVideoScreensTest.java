package cn.milalia.gui.activities;

import static cn.milalia.testing.Api.call;
import static cn.milalia.testing.Pages.find;
import static cn.milalia.testing.Pages.launch;
import static cn.milalia.testing.Pages.waitFor;
import static cn.milalia.testing.Pages.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.ShareParams;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.gui.layouts.land.SrecLocalVideoControllerLand;
import cn.milalia.gui.layouts.land.SrecLocalVideoNarratorLand;
import cn.milalia.gui.layouts.land.SrecLocalVideoPlayerLand;
import cn.milalia.recorder.media.MP4;
import cn.milalia.testing.Api;
import cn.milalia.testing.Media;
import cn.milalia.testing.Recordings;
import cn.milalia.uploader.biz.UploadItem;

import cn.sharesdk.framework.ShareSDK;

import com.mob.tools.FakeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LocalVideoScreensTest {
	@Rule
	public final Api.Server server = new Api.Server();

	/** Robolectric's player plays the recordings, 8 s each. */
	@Before
	public void setUp() throws Exception {
		Recordings.player();
	}

	/**
	 * Records a video and returns the local upload item whose id matches the new recording; fails
	 * if the recording is not among the local items.
	 */
	private static UploadItem record(String text) throws Exception {
		ShareParams sp = Recordings.record(text, null);
		for (UploadItem item : UploadItem.getLocalItems()) {
			if (item.getId() == sp.getId()) {
				return item;
			}
		}
		throw new AssertionError();
	}

	/** Opens the row's video in the editor, and waits for it to play. */
	private static SrecLocalVideoPlayerLand openEditor(Activity list, String title) {
		((View) waitForText(list, title).getParent()).performClick();
		Activity editor = launch();
		// The editor sets its content after launch, so this waits until the player layout is the
		// content frame's first child.
		waitFor(() -> ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0) instanceof SrecLocalVideoPlayerLand);
		SrecLocalVideoPlayerLand player = (SrecLocalVideoPlayerLand) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
		// Waiting for playback makes sure the editor has finished setting up before the test
		// drives its controller.
		waitFor(() -> player.videoView.isPlaying());
		return player;
	}

	@Test
	public void theListShowsTheRecordingsAndTheEditorKeepsATitleGivesTheVideoToACustomPlatformAndDeletes() throws Exception {
		record("Level 1 run");
		UploadItem boss = record("Boss fight");
		final HashMap<String, Object> listResult = new HashMap<String, Object>();
		new LocalVideoHost().showForResult(RuntimeEnvironment.getApplication(), null, new FakeActivity() {
			public void onResult(HashMap<String, Object> data) {
				listResult.putAll(data);
			}
		});
		Activity list = launch();
		waitForText(list, "Level 1 run");
		waitForText(list, "Not uploaded");
		SrecLocalVideoControllerLand controller = openEditor(list, "Boss fight").controller;

		controller.editButton.performClick();
		controller.titleEdit.setText("Boss fight, no damage");
		// The title is saved as it is typed, with no confirm step. Index 1 is "Boss fight",
		// recorded second after "Level 1 run".
		assertEquals("Boss fight, no damage", ShareParams.listAll().get(1).getTitle());

		final MP4[] given = new MP4[1];
		HashMap<String, CustomPlatform> custom = new HashMap<String, CustomPlatform>();
		// The platform keeps the MP4 it is handed, so the test can check both the file and the
		// edited title.
		custom.put("My club", (platform, video) -> given[0] = video);
		controller.setCustomPlatforms(custom);
		controller.moreButton.performClick();
		// The custom platform's view is the last entry of platformViews, after the built-in ones.
		controller.platformViews[controller.platformViews.length - 1].performClick();
		assertEquals(boss.getFilePath(), given[0].getFilePath());
		assertEquals("Boss fight, no damage", given[0].getTitle());

		controller.deleteButton.performClick();
		// Delete needs a confirmation, and the view tagged "srec_delete" gives it.
		controller.findViewWithTag("srec_delete").performClick();
		// The row leaves the list asynchronously, so this waits rather than checking at once.
		waitFor(() -> find(list.getWindow().getDecorView(), "Boss fight, no damage") == null);
		assertFalse(new File(boss.getFilePath()).exists());
		assertEquals(1, ShareParams.listAll().size());
		((View) waitForText(list, "Local videos").getParent()).performClick();
		// After a delete, leaving the list reports refresh=true to the showForResult caller.
		assertEquals(true, listResult.get("refresh"));
	}

	@Test
	public void trimmingKeepsTheChosenPartAsAShorterPlayableFile() throws Exception {
		UploadItem item = record("Speedrun");
		new LocalVideoHost().show(RuntimeEnvironment.getApplication(), null);
		Activity list = launch();
		SrecLocalVideoPlayerLand player = openEditor(list, "Speedrun");
		waitForText((Activity) player.getContext(), "0:08");
		File file = new File(item.getFilePath());
		long length = file.length();

		// the whole video is no trim
		player.controller.moreButton.performClick();
		player.controller.findViewWithTag("srec_trim").performClick();
		// With the range still the whole video, trim only shows a toast and leaves the file
		// byte-for-byte the same size.
		assertEquals("Choose a shorter part to trim to", ShadowToast.getTextOfLatestToast());
		assertEquals(length, file.length());

		// an end moved too near the start is pushed back, and the start stays
		player.controller.trimBar.setRange(1000, 8000);
		// A 2 s range (1000–3000) is widened by moving the end, not the start: 1000 + 4000 gives
		// an end of 5000.
		player.controller.trimBar.setRange(1000, 3000);
		assertEquals(1000, player.controller.trimBar.getStart());
		assertEquals(5000, player.controller.trimBar.getEnd());
		player.controller.trimBar.setRange(2000, 6000);
		player.controller.moreButton.performClick();
		player.controller.findViewWithTag("srec_trim").performClick();
		// Trim writes a ".tmp" file beside the video before replacing it. The trim is done only
		// once the size has changed and the temp file is gone.
		waitFor(() -> file.length() != length && !new File(file.getPath() + ".tmp").exists());
		HashMap<String, double[]> streams = Media.probe(file.getPath());
		// The 2000–6000 range keeps 4 s, so the video and audio streams must each last about 4 s,
		// within 0.3 s.
		assertEquals(4.0, streams.get("h264")[0], 0.3);
		assertEquals(61, streams.get("h264")[1], 3);
		assertEquals(4.0, streams.get("aac")[0], 0.3);

		// the trimmed file plays in a new player, and the old one is released
		ViewGroup content = ((Activity) player.getContext()).findViewById(android.R.id.content);
		// A finished trim swaps in a new player view for the trimmed file. The old view must no
		// longer be the content's first child.
		waitFor(() -> content.getChildAt(0) != player && ((SrecLocalVideoPlayerLand) content.getChildAt(0)).videoView.isPlaying());
		// Every MediaPlayer of the replaced view has to be released, which leaves each shadow in
		// state END.
		for (MediaPlayer mp : (MediaPlayer[]) ReflectionHelpers.getField(player.videoView, "players")) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		}

		// a trim of a file that is gone fails, and says so
		SrecLocalVideoControllerLand controller = ((SrecLocalVideoPlayerLand) content.getChildAt(0)).controller;
		// The file is deleted so that the next trim has nothing to read and takes its failure
		// path.
		assertTrue(file.delete());
		controller.trimBar.setRange(1000, 3000);
		controller.moreButton.performClick();
		controller.findViewWithTag("srec_trim").performClick();
		waitFor(() -> "The operation failed".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, the latest dialog must not be left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aFileWithNoVideoPlaysInTheEditor() throws Exception {
		record("Voice only");
		// With the create listener replaced, the shadow player reports no video size. openEditor
		// still has to see the video playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> { }); // no video width
		new LocalVideoHost().show(RuntimeEnvironment.getApplication(), null);
		openEditor(launch(), "Voice only");
	}

	@Test
	public void theNarratorsPreviewFollowsADragAndItsStopDotTellsTheListener() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		SrecLocalVideoNarratorLand narrator = new SrecLocalVideoNarratorLand(activity, null);
		activity.setContentView(narrator);
		View frame = narrator.findViewById(11);
		frame.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		int right = lp.rightMargin;
		// The frame's left and top are only valid after a layout pass, and the touch point is
		// computed from them.
		narrator.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
		narrator.layout(0, 0, 640, 360);
		float x = frame.getLeft() + 100, y = frame.getTop() + 100;
		narrator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// There are three moves of 20 px to the left. After each one a layout pass applies the
		// frame's new margins.
		for (int i = 1; i <= 3; i++) {
			narrator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 20 * i, y, 0));
			narrator.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
			narrator.layout(0, 0, 640, 360);
		}
		// The frame follows the finger: 3 × 20 px to the left adds 60 to the right margin.
		assertEquals(right + 60, lp.rightMargin);

		boolean[] stopped = new boolean[1];
		narrator.setOnNarratorStopListener(() -> stopped[0] = true);
		narrator.findViewById(3).performClick();
		assertTrue(stopped[0]);
	}

	@Test
	public void anUploadReachesTheServerWithProgressAndSharingToAPlatformReportsTheShare() throws Exception {
		UploadItem item = record("Final level");
		new LocalVideoHost().show(RuntimeEnvironment.getApplication(), null);
		Activity list = launch();
		SrecLocalVideoControllerLand controller = openEditor(list, "Final level").controller;
		// Records every text the upload state shows, so passing states such as "Uploading 55%" are
		// kept for the check below.
		final List<String> states = Collections.synchronizedList(new ArrayList<String>());
		controller.uploadStateText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				states.add(s.toString());
			}
		});

		// signed out, the server takes no upload
		controller.moreButton.performClick();
		// platformViews[0] uploads to the app's server. Signed out, the upload fails, the item is
		// no longer busy, and it gets no share URL.
		controller.platformViews[0].performClick();
		waitFor(() -> "The upload failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(item.isBusy());
		assertNull(item.getShareUrl());

		call(cb -> MilaLiaApi.signIn("alice", "alice123", cb));
		controller.moreButton.performClick();
		controller.platformViews[0].performClick();
		waitFor(() -> server.get().getEvents().contains("/event/snsshare"));
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());
		// The recorded states are passed as the message so that a failure shows what was actually
		// seen.
		assertTrue(states.toString(), states.containsAll(List.of("Uploading 0%", "Uploading 55%", "Uploaded")));
		String url = item.getShareUrl();
		List<?> shares = ShareSDK.getPlatformList()[0].getShares();
		String shared = shares.get(shares.size() - 1).toString();
		// The shared text is the title, a space, then the share URL.
		assertEquals("Final level " + url, new JSONObject(shared).getString("text"));
		@SuppressWarnings("unchecked")
		HashMap<String, Object> video = (HashMap<String, Object>) call(cb -> MilaLiaApi.getVideoDetails(url.substring(url.lastIndexOf('/') + 1), cb));
		assertEquals("Final level", video.get("title"));
		assertEquals("alice", video.get("nickname"));

		// the uploaded video leaves the local videos with the editor
		controller.backButton.performClick();
		// Leaving the editor after an upload removes the local record and deletes its file.
		waitFor(() -> ShareParams.listAll().isEmpty());
		assertFalse(new File(item.getFilePath()).exists());
	}
}
