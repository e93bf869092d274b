package cn.milalia.recorder.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import cn.milalia.biz.RecordConfig;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.SrecUnityPlayerActivity;
import cn.milalia.testing.Gpu;
import cn.milalia.testing.Media;
import cn.milalia.testing.Pages;
import cn.milalia.testing.States;

import com.mob.tools.MobUIShell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.game.Game;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The Unity recorder driven as a game's C# script drives it, with Unity's render thread on a GPU from Gpu. */
@RunWith(RobolectricTestRunner.class)
public class UnityRecorderTest {
	/**
	 * One thread, so every task runs where setUp made the GPU context current.
	 */
	private final ExecutorService renderThread = Executors.newSingleThreadExecutor();
	private UnityRecorder recorder;

	@Before
	public void setUp() throws Exception {
		RecordConfig.setMinDuration(0);
		Game.received().clear();
		java.lang.reflect.Field instance = UnityRecorder.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// getInstance returns the stored recorder, so it is cleared for this test to get a new
		// one.
		instance.set(null, null); // one recorder per process, and each test is a new one
		// The activity must exist before getInstance; its content view is laid out at 1000×600,
		// the size of the GPU surface.
		SrecUnityPlayerActivity game = Robolectric.buildActivity(SrecUnityPlayerActivity.class).setup().get();
		((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).layout(0, 0, 1000, 600);

		recorder = UnityRecorder.getInstance("test-appkey");
		recorder.setGameObject("Recorder");
		// Messages reach the game as Recorder.<method>:<value>, so states arrive as
		// Recorder.onStateChange:N.
		recorder.setOnRecorderStateListener("onStateChange");
		onRenderThread(() -> {
			assertTrue(Gpu.makeCurrent(1000, 600));
			// The game's first message in every test is its reply, Recorder.setUnityRenderEvent
			// with a number.
			recorder.setMaxFrameSize(0, "setUnityRenderEvent");
			return null;
		});
	}

	@After
	public void tearDown() {
		// Ends the executor's thread so it does not outlive the test.
		renderThread.shutdown();
	}

	@Test
	public void recordsTheCameraUprightAtTheAlignedSizeOfItsLevel() throws Exception {
		recorder.start();
		awaitState(Recorder.STATE_STARTED);
		for (int i = 0; i < 30; i++) {
			onRenderThread(() -> {
				// Only the scene drawn between onPreRender and onPostRender is recorded.
				recorder.onPreRender(0);
				Gpu.drawScene();
				recorder.onPostRender(0);
				return null;
			});
			Thread.sleep(1000 / 30);
		}
		recorder.stop();
		awaitState(Recorder.STATE_IDLE);

		// 480×288 keeps the 5:3 of the 1000×600 surface, both sides multiples of 16.
		Gpu.assertScene(Media.assertVideo(480, 288, 30), 480, 288);
	}

	@Test
	public void theScriptHearsTheFboAndEachStateAndPausedTimeCountsForTheMinimum() throws Exception {
		recorder.start();
		awaitState(Recorder.STATE_STARTED);
		Thread.sleep(400);
		recorder.pause();
		awaitState(Recorder.STATE_PAUSED);
		recorder.resume();
		awaitState(Recorder.STATE_RESUMED);
		RecordConfig.setMinDuration(300);
		recorder.stop();
		awaitState(Recorder.STATE_IDLE);

		String states = "";
		for (int s : new int[] {1, 2, 3, 4, 5, 2, 7, 0}) {
			states += ", Recorder.onStateChange:" + s;
		}
		// The render event's number may be any digits; after it come the eight states in order.
		assertTrue(Game.received().toString().matches("\\[Recorder\\.setUnityRenderEvent:\\d+" + states + "]"));
	}

	@Test
	public void theScriptHearsWhenThePageItOpenedCloses() throws Exception {
		recorder.showVideoCenter("onPageClosed");
		Pages.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<MobUIShell> shell = Robolectric.buildActivity(MobUIShell.class, page).setup();
		// The number is taken from the first message, so this checks that opening the page sent
		// the game nothing more.
		assertEquals("[Recorder.setUnityRenderEvent:" + Game.received().get(0).split(":")[1] + "]", Game.received().toString());

		// Destroying the page sends the method named to showVideoCenter, with -101.
		shell.pause().stop().destroy();
		assertEquals("Recorder.onPageClosed:-101", Game.received().get(1));
	}

	private void onRenderThread(Callable<Void> task) throws Exception {
		// get() waits for the task and rethrows its failure, an assertion included, inside an
		// ExecutionException.
		renderThread.submit(task).get();
	}

	private void awaitState(int state) throws InterruptedException {
		States.awaitLast(Game.received(), "Recorder.onStateChange:" + state);
	}
}
