package cn.milalia.recorder.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import cn.milalia.LocalVideos;
import cn.milalia.biz.RecordConfig;
import cn.milalia.recorder.Recorder;
import cn.milalia.testing.Media;
import cn.milalia.testing.Microphone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewRecorderTest {
	private ViewRecorder recorder;
	/**
	 * Synchronized because the listener appends from the recorder's threads while the test thread
	 * reads.
	 */
	private final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());

	@Before
	public void setUp() {
		Microphone.install();
		Context context = RuntimeEnvironment.getApplication();
		View view = new View(context);
		view.layout(0, 0, 320, 240);
		recorder = new ViewRecorder(view, "test-appkey");
		recorder.setOnRecorderStateListener((r, state) -> states.add(state));
		RecordConfig.setMinDuration(0);
	}

	/**
	 * 45 frames at 33 ms is about 1.5 s of video.
	 */
	@Test
	public void recordsTheViewIntoAnMp4AsLongAsTheFramesOffered() throws Exception {
		recorder.startRecorder();
		awaitState(Recorder.STATE_STARTED);
		long started = System.currentTimeMillis();
		offerFrames(45);
		long recorded = System.currentTimeMillis() - started;
		recorder.stopRecorder();
		awaitState(Recorder.STATE_IDLE);

		long[] ids = LocalVideos.listVideos();
		assertEquals(1, ids.length);
		HashMap<String, double[]> streams = Media.probe(LocalVideos.getVideoPath(ids[0]));
		// the muxer drops a frame that comes while both its buffers are busy
		assertTrue(streams.get("h264")[1] >= 36 && streams.get("h264")[1] <= 45);
		// The video lasts as long as the frames were offered, measured by wall clock, within 0.2
		// s; audio is allowed 0.4 s.
		assertEquals(recorded / 1000.0, streams.get("h264")[0], 0.2);
		assertEquals(recorded / 1000.0, streams.get("aac")[0], 0.4);
	}

	@Test
	public void aRecordingStartedAsTheLastIsSavedHasOnlyItsOwnAudio() throws Exception {
		// The second recording starts from the first IDLE only, so the second IDLE ends the test.
		recorder.setOnRecorderStateListener((r, state) -> {
			states.add(state);
			if (state == Recorder.STATE_IDLE && Collections.frequency(states, state) == 1) {
				recorder.startRecorder();
			}
		});
		assertEquals(0, LocalVideos.listVideos().length);
		recorder.startRecorder();
		awaitState(Recorder.STATE_STARTED);
		offerFrames(15);
		recorder.stopRecorder();
		// STARTED again, from the restart in the listener.
		awaitState(Recorder.STATE_STARTED);
		offerFrames(60);
		recorder.stopRecorder();
		awaitState(Recorder.STATE_IDLE);

		HashMap<String, double[]> streams = Media.probe(recorder.findLatestRecord().getFilePath());
		// Audio no longer than the video shows none carried over from the first recording.
		assertEquals(streams.get("h264")[0], streams.get("aac")[0], 0.4);
	}

	@Test
	public void framesOfferedWhilePausedAreLeftOut() throws Exception {
		recorder.startRecorder();
		awaitState(Recorder.STATE_STARTED);
		offerFrames(20);
		recorder.pauseRecorder();
		awaitState(Recorder.STATE_PAUSED);
		offerFrames(20);
		recorder.resumeRecorder();
		awaitState(Recorder.STATE_RESUMED);
		offerFrames(20);
		recorder.stopRecorder();
		awaitState(Recorder.STATE_IDLE);

		double[] video = Media.probe(LocalVideos.getVideoPath(LocalVideos.listVideos()[0])).get("h264");
		// Only the 40 frames offered outside the pause count; down to 32 for frames the muxer
		// drops.
		assertTrue(video[1] >= 32 && video[1] <= 40);
		// 40 / 30 is about 1.33 s, so the paused time is left out.
		assertEquals(40 / 30.0, video[0], 0.3);
	}

	@Test
	public void aStopBeforeTheMinimumDurationIsRefused() throws Exception {
		RecordConfig.setMinDuration(4000);
		recorder.startRecorder();
		awaitState(Recorder.STATE_STARTED);
		recorder.stopRecorder();
		// Runs the main looper so the posted toast is shown before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Recorder.STATE_STARTED, recorder.getState());
		// 4000 ms is reported in seconds.
		assertEquals("A video must be longer than 4 seconds", ShadowToast.getTextOfLatestToast());

		RecordConfig.setMinDuration(0);
		recorder.stopRecorder();
		awaitState(Recorder.STATE_IDLE);
		assertEquals(1, LocalVideos.listVideos().length);
	}

	@Test
	public void eachControlWorksOnlyFromItsState() throws Exception {
		// With nothing started, pause, resume and stop do nothing and report no state.
		recorder.pauseRecorder();
		recorder.resumeRecorder();
		recorder.stopRecorder();
		assertEquals(0, states.size());

		recorder.startRecorder();
		awaitState(Recorder.STATE_STARTED);
		// A second start and a resume while started are ignored, as is a second pause while
		// paused.
		recorder.startRecorder();
		recorder.resumeRecorder();
		recorder.pauseRecorder();
		awaitState(Recorder.STATE_PAUSED);
		recorder.pauseRecorder();
		recorder.resumeRecorder();
		awaitState(Recorder.STATE_RESUMED);
		recorder.stopRecorder();
		awaitState(Recorder.STATE_IDLE);
		assertEquals("[1, 2, 3, 4, 5, 2, 7, 0]", states.toString());
	}

	/** Offers frames at 30 fps, drawing each on the main thread as the app's UI would. */
	private void offerFrames(int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			recorder.onTheEndOfTheFrame();
			// Runs the draw the recorder posted to the main looper before the next frame.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1000 / 30);
		}
	}

	/** Waits until the listener has seen the state, which it sees after the recorder's own work. */
	private void awaitState(int state) throws InterruptedException {
		// Up to 500 × 10 ms, 5 s, before the assertion below reports the last state seen.
		for (int i = 0; i < 500 && (states.isEmpty() || states.get(states.size() - 1) != state); i++) {
			Thread.sleep(10);
		}
		assertEquals(state, (int) states.get(states.size() - 1));
	}
}
