package cn.milalia.recorder.impl;

import static org.junit.Assert.assertEquals;

import cn.milalia.biz.RecordConfig;
import cn.milalia.recorder.Recorder;
import cn.milalia.testing.Media;
import cn.milalia.testing.Microphone;
import cn.milalia.testing.States;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.game.Game;

import java.util.concurrent.CountDownLatch;

/** The Cocos2d-x recorder driven as a game's C++ drives it, on a GL thread without a GPU. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2DRecorderTest {
	private Cocos2DRecorder recorder;

	/** A Cocos2d-x game's Activity, whose surface is the recorder's. */
	public static class GameActivity extends Cocos2dxActivity {
		@Override
		public Cocos2dxGLSurfaceView onCreateView() {
			return Cocos2DRecorder.getCocos2dxGLSurfaceView("test-appkey");
		}
	}

	@Before
	public void setUp() throws Exception {
		Microphone.install();
		RecordConfig.setMinDuration(0);
		Game.received().clear();
		java.lang.reflect.Field instance = Cocos2DRecorder.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Robolectric builds GameActivity below, and its onCreateView is where
		// getCocos2dxGLSurfaceView runs with the appkey, so the activity must be set up before
		// getInstance.
		instance.set(null, null); // one recorder per process, and each test is a new one
		Robolectric.buildActivity(GameActivity.class).setup();

		recorder = Cocos2DRecorder.getInstance(null);
		// 500×300 at scale 2 gives the 1000×600 surface of the line below; the video comes out
		// 992×608, the nearest multiples of 16.
		recorder.setWinSize(500, 300);
		recorder.setWinScale(2f, 2f);
		recorder.setOnRecorderStateListener(7);
		// Posted to renderView so the size change runs on its GL thread, where the engine would
		// call it.
		recorder.renderView.post(() -> recorder.renderView.onSurfaceChanged(null, 1000, 600));
	}

	@Test
	public void recordsTheGamesWindowAtTheAlignedSize() throws Exception {
		recorder.start();
		awaitState(Recorder.STATE_STARTED);
		for (int i = 0; i < 20; i++) {
			CountDownLatch drawn = new CountDownLatch(1);
			recorder.renderView.post(() -> {
				recorder.renderView.onDrawFrame(null);
				drawn.countDown();
			});
			drawn.await();
			// 1000 / 30 is 33 ms, so the frames come at about 30 fps.
			Thread.sleep(1000 / 30);
		}
		recorder.stop();
		awaitState(Recorder.STATE_IDLE);

		Media.assertVideo(992, 608, 20);
	}

	@Test
	public void theGameHearsEachStateAndPausedTimeCountsForTheMinimum() throws Exception {
		RecordConfig.setMinDuration(300);
		recorder.start();
		awaitState(Recorder.STATE_STARTED);
		recorder.stop();
		// 300 ms have not passed, so the stop is refused and the state stays STARTED.
		States.assertRefused(recorder, Recorder.STATE_STARTED);

		// Once 400 ms have passed since the start, the later stop is past the 300 ms minimum,
		// however long the pause.
		Thread.sleep(400);
		recorder.pause();
		awaitState(Recorder.STATE_PAUSED);
		recorder.resume();
		awaitState(Recorder.STATE_RESUMED);
		recorder.stop();
		awaitState(Recorder.STATE_IDLE);
		// Each state comes to the game prefixed by the listener id 7 given in setUp; the refused
		// stop adds no entry.
		assertEquals("[listener 7:1, listener 7:2, listener 7:3, listener 7:4, listener 7:5, listener 7:2,"
				+ " listener 7:7, listener 7:0]", Game.received().toString());
	}

	private void awaitState(int state) throws InterruptedException {
		States.awaitLast(Game.received(), "listener 7:" + state);
	}
}
