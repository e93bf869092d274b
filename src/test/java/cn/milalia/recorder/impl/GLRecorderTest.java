package cn.milalia.recorder.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import cn.milalia.biz.RecordConfig;
import cn.milalia.recorder.Recorder;
import cn.milalia.testing.Gpu;
import cn.milalia.testing.Media;
import cn.milalia.testing.Microphone;
import cn.milalia.testing.States;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The GL recorder on an app's SrecGLSurfaceView, whose GL thread gets a GPU from Gpu. */
@RunWith(RobolectricTestRunner.class)
public class GLRecorderTest {
	private SrecGLSurfaceView view;
	private GLRecorder recorder;
	private GLSurfaceView.Renderer renderer;
	private final States states = new States();

	@Before
	public void setUp() throws Exception {
		Microphone.install();
		RecordConfig.setMinDuration(0);
		// The appkey comes from getMilaLiaAppkey, so the subclass supplies it.
		view = new SrecGLSurfaceView(RuntimeEnvironment.getApplication()) {
			protected String getMilaLiaAppkey() {
				return "test-appkey";
			}
		};
		view.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
			public void onSurfaceChanged(GL10 gl, int width, int height) {}
			public void onDrawFrame(GL10 gl) {
				Gpu.drawScene();
			}
		});
		// Same 1000×600 as the GPU surface and onSurfaceChanged below.
		view.layout(0, 0, 1000, 600);
		recorder = view.getRecorder();
		recorder.setOnRecorderStateListener(states);

		// what GLSurfaceView's GL thread does once it has a surface, which Robolectric never gives it
		Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		renderer = (GLSurfaceView.Renderer) f.get(view);
		onGlThread(() -> {
			// The context must be current on this thread before the callbacks, which make GL
			// calls.
			assertTrue(Gpu.makeCurrent(1000, 600));
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, 1000, 600);
		});
	}

	@Test
	public void recordsTheAppsPictureUprightAtTheAlignedSize() throws Exception {
		recorder.startRecorder();
		states.await(Recorder.STATE_STARTED);
		drawFrames(30);
		recorder.stopRecorder();
		states.await(Recorder.STATE_IDLE);

		// 1000×600 is aligned to 992×608, multiples of 16; assertScene checks the drawn scene is
		// upright at that size.
		Gpu.assertScene(Media.assertVideo(992, 608, 30), 992, 608);
	}

	@Test
	public void theMinimumDurationCountsFromTheStartNotTheLastResume() throws Exception {
		recorder.startRecorder();
		states.await(Recorder.STATE_STARTED);
		Thread.sleep(400);
		recorder.pauseRecorder();
		states.await(Recorder.STATE_PAUSED);
		recorder.resumeRecorder();
		states.await(Recorder.STATE_RESUMED);
		// Set after the resume: 400 ms have passed since the start but almost none since the
		// resume, so the stop succeeds only if the minimum counts from the start.
		RecordConfig.setMinDuration(300);
		recorder.stopRecorder();
		states.await(Recorder.STATE_IDLE);
		assertEquals("[1, 2, 3, 4, 5, 2, 7, 0]", states.toString());
	}

	/** Draws frames on the GL thread at 30 fps, as GLSurfaceView would. */
	private void drawFrames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			onGlThread(() -> renderer.onDrawFrame(null));
			Thread.sleep(1000 / 30);
		}
	}

	private void onGlThread(Runnable task) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(() -> {
			task.run();
			done.countDown();
		});
		// Fails after 5 s instead of hanging when the GL thread never runs the task.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}
}
