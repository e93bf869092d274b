package cn.milalia.recorder.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.milalia.LocalVideos;
import cn.milalia.biz.RecordConfig;
import cn.milalia.recorder.RecordSwitches;
import cn.milalia.recorder.Recorder;
import cn.milalia.testing.Media;
import cn.milalia.testing.States;

import com.mob.tools.utils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The rooted recorder through the stand-ins of the device's su and capture binary
 * (stubs/src/main/root), which speak its line protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class RootRecorderTest {
	private final States states = new States();
	private RootRecorder recorder;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		RecordConfig.setMinDuration(0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the capture binary where the app installs it
		File muxer = new File(activity.getFilesDir(), RecordSwitches.getMuxerFileName());
		// COPY_ATTRIBUTES keeps the file's executable bit, which running it needs.
		Files.copy(new File("stubs/src/main/root/milalia_muxer").toPath(), muxer.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		recorder = new RootRecorder(activity, "test-appkey");
		recorder.setOnRecorderStateListener(states);
		// isAvailable is false without the rooted shell, and every test below needs it.
		assertTrue("a rooted device's /system/bin/sh (.ci/run makes it)", recorder.isAvailable());
	}

	@Test
	public void recordsTheScreenWithoutItsPauses() throws Exception {
		recorder.start();
		states.await(Recorder.STATE_STARTED);
		// 1 s recorded, 0.5 s paused, 1 s recorded: a 2 s video, checked below within 0.3 s.
		Thread.sleep(1000);
		recorder.pause();
		states.await(Recorder.STATE_PAUSED);
		Thread.sleep(500);
		recorder.resume();
		states.await(Recorder.STATE_RESUMED);
		Thread.sleep(1000);
		recorder.stop();
		states.await(Recorder.STATE_IDLE);

		assertEquals("[1, 2, 3, 4, 5, 2, 7, 0]", states.toString());
		String video = LocalVideos.getVideoPath(LocalVideos.listVideos()[0]);
		// The rooted recorder captures the whole screen at its own size, not aligned to 16.
		assertArrayEquals(R.getScreenSize(activity), Media.size(video));
		assertEquals(2.0, Media.probe(video).get("h264")[0], 0.3);
		// SELinux, switched off for the muxer, is enforcing again
		assertEquals("1", new String(Files.readAllBytes(new File(System.getenv("SELINUX_MODE")).toPath())).trim());
	}

	@Test
	public void aStopBeforeTheMinimumDurationIsRefused() throws Exception {
		// 4000 ms cannot pass before the immediate stop, so it is refused and recording goes on.
		RecordConfig.setMinDuration(4000);
		recorder.start();
		states.await(Recorder.STATE_STARTED);
		recorder.stop();
		States.assertRefused(recorder, Recorder.STATE_STARTED);

		// Lowered to 0 so the second stop ends the same recording.
		RecordConfig.setMinDuration(0);
		recorder.stop();
		states.await(Recorder.STATE_IDLE);
	}
}
