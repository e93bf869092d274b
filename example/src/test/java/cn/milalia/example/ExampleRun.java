package cn.milalia.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.milalia.LocalVideos;
import cn.milalia.testing.Api;
import cn.milalia.testing.Media;
import cn.milalia.testing.Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;

/**
 * Starts the API server stand-in and the example app under Robolectric, and clicks through the session that the system
 * property example.steps gives: button texts and "wait:seconds", comma-separated. After each step
 * it prints what the step led to and saves a PNG of the screen under target/example/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ExampleRun {
	private ExampleActivity activity;

	@Test
	public void run() throws Exception {
		ApiServer server = Api.startServer();
		Microphone.install();
		activity = Robolectric.setupActivity(ExampleActivity.class);
		String steps = System.getProperty("example.steps", "");
		if (steps.isEmpty()) {
			steps = "Record,wait:5,Stop,wait:2";
		}
		File out = new File("target/example");
		out.mkdirs();
		int n = 0;
		for (String step : steps.split(",")) {
			if (step.startsWith("wait:")) {
				runFor((long) (Double.parseDouble(step.substring(5)) * 1000));
			} else {
				click(step);
				runFor(100);
			}
			String toast = ShadowToast.getTextOfLatestToast();
			ShadowToast.reset();
			System.out.println("step " + (++n) + " " + step + ": " + activity.getStatus()
					+ (toast == null ? "" : " (toast: " + toast + ")"));
			screenshot(new File(out, String.format("%02d-%s.png", n, step.replace(':', '-'))));
		}
		for (long id : LocalVideos.listVideos()) {
			String path = LocalVideos.getVideoPath(id);
			File copy = new File(out, new File(path).getName());
			Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			HashMap<String, double[]> streams = Media.probe(path);
			System.out.println("video " + path + ": " + new File(path).length() + " bytes, copied to " + copy);
			for (String codec : streams.keySet()) {
				System.out.println("  " + codec + " " + streams.get(codec)[0] + " s");
			}
		}
		server.stop();
	}

	private void click(String text) {
		View button = findButton(activity.getWindow().getDecorView(), text);
		if (button == null) {
			throw new IllegalArgumentException("no button " + text);
		}
		button.performClick();
	}

	private static View findButton(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findButton(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the app's main thread in step with real time, as a device's would. */
	private void runFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private void screenshot(File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
