package cn.milalia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.milalia.LocalVideos;
import cn.milalia.testing.Api;
import cn.milalia.testing.Media;
import cn.milalia.testing.Microphone;
import cn.milalia.testing.Recordings;
import cn.milalia.testing.Videos;

import com.mob.tools.MobUIShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.server.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Starts the API server stand-in and the example app under Robolectric, and clicks through the session that the system
 * property example.steps gives, comma-separated: the text of what to click (a button, a label, or a
 * field's hint, which focuses the field), "type:text" into the focused field, and "wait:seconds".
 * The SDK's pages that a step opens are launched as the system would, on top. After each step it
 * prints what the step led to and saves a PNG of the screen on top under target/example/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ExampleRun {
	private ExampleActivity activity;
	/** The screens shown, the one on top last. */
	private final ArrayList<Activity> screens = new ArrayList<Activity>();
	/** The field a step focused, which "type:" fills. */
	private EditText field;

	/**
	 * With no example.steps property the session records for 5 seconds, stops, and waits 2 seconds
	 * for the save.
	 */
	@Test
	public void run() throws Exception {
		ApiServer server = Api.startServer();
		Microphone.install();
		Recordings.player();
		// setupActivity creates, starts and resumes the activity, so its views exist before the
		// first step.
		activity = Robolectric.setupActivity(ExampleActivity.class);
		screens.add(activity);
		// the device is on Wi-Fi, and its player plays the server's videos
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The SDK sees a connected Wi-Fi network, as a device would report it.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Videos.register();
		String steps = System.getProperty("example.steps", "");
		if (steps.isEmpty()) {
			steps = "Record,wait:5,Stop,wait:2";
		}
		File out = new File("target/example");
		out.mkdirs();
		int n = 0;
		// Steps are split on commas, so no step can itself contain a comma.
		for (String step : steps.split(",")) {
			if (step.startsWith("wait:")) {
				// Seconds may be fractional; "wait:1.5" runs for 1500 ms.
				runFor((long) (Double.parseDouble(step.substring(5)) * 1000));
			} else if (step.startsWith("type:")) {
				// An earlier step must have clicked a field; with none, field is null and this
				// throws.
				field.setText(step.substring(5));
				runFor(100);
			} else {
				click(step);
				runFor(100);
			}
			// The toast is cleared after reading, so each step reports only a toast it caused.
			String toast = ShadowToast.getTextOfLatestToast();
			ShadowToast.reset();
			System.out.println("step " + (++n) + " " + step + ": " + activity.getStatus() + ", on top: "
					+ top().getClass().getSimpleName() + (toast == null ? "" : " (toast: " + toast + ")"));
			// Characters other than letters and digits become "-"; step 3 "wait:2" is saved as
			// "03-wait-2.png".
			screenshot(new File(out, String.format("%02d-%s.png", n, step.replaceAll("[^A-Za-z0-9]", "-"))));
		}
		// Each local recording is copied next to the screenshots, replacing a copy from an earlier
		// run.
		for (long id : LocalVideos.listVideos()) {
			String path = LocalVideos.getVideoPath(id);
			File copy = new File(out, new File(path).getName());
			Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			HashMap<String, double[]> streams = Media.probe(path);
			System.out.println("video " + path + ": " + new File(path).length() + " bytes, copied to " + copy);
			for (String codec : streams.keySet()) {
				// The first number for each stream is its length in seconds.
				System.out.println("  " + codec + " " + streams.get(codec)[0] + " s");
			}
		}
		server.stop();
	}

	private void click(String text) {
		// Only the screen on top is searched, so a step cannot click a view on a covered screen.
		View target = findClickable(top().getWindow().getDecorView(), text);
		if (target == null) {
			throw new IllegalArgumentException("nothing to click named " + text);
		}
		// A field is focused instead of clicked, and remembered so that a later "type:" step fills
		// it.
		if (target instanceof EditText) {
			field = (EditText) target;
			field.requestFocus();
		} else {
			target.performClick();
		}
	}

	/** The shown view with the text (or, empty, the hint) that takes clicks, or its nearest parent that does. */
	private static View findClickable(View v, String text) {
		// A hidden or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// The hint is matched only when the field shows no text and has a hint.
			CharSequence shown = tv.getText().length() > 0 || tv.getHint() == null ? tv.getText() : tv.getHint();
			// Walks up from the matching view to the first clickable ancestor, stopping at the
			// window root, whose parent is not a View.
			for (View c = shown.toString().equals(text) ? v : null; c != null; c = (View) c.getParent()) {
				if (c.isClickable()) {
					return c;
				}
				if (!(c.getParent() instanceof View)) {
					break;
				}
			}
		}
		// Depth first in child order; the first match wins.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findClickable(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The screen on top; a page that a step started is launched first, as the system would. */
	private Activity top() {
		// Drains every activity start the app asked for. Only the SDK's MobUIShell pages are built
		// and shown; other starts are just printed.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (MobUIShell.class.getName().equals(i.getComponent().getClassName())) {
				screens.add(Robolectric.buildActivity(MobUIShell.class, i).setup().get());
			} else {
				System.out.println("  started " + i);
			}
		}
		// Finished pages are dropped from the top, but the example activity at the bottom is
		// always kept.
		while (screens.size() > 1 && screens.get(screens.size() - 1).isFinishing()) {
			screens.remove(screens.size() - 1);
		}
		return screens.get(screens.size() - 1);
	}

	/** Runs the app's main thread in step with real time, as a device's would. */
	private void runFor(long ms) throws InterruptedException {
		// Each 10 ms of real time advances the main looper by 10 ms, so timed posts fire as on a
		// device. Calling top() each turn picks up pages as they open.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			top();
		}
	}

	private void screenshot(File file) throws Exception {
		View root = top().getWindow().getDecorView();
		// The decor view must have been laid out; createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
