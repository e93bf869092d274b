package cn.milalia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mob.tools.MobUIShell;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Drives the SDK's pages: launches the shell Activity a page started, waits, finds views by text. */
public class Pages {

	/** Launches the shell Activity that the last show/showForResult started, as the system would. */
	public static Activity launch() {
		// Peeks first, so waiting does not consume the intent. getNextStartedActivity then removes
		// it, so the next launch sees the next intent.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(MobUIShell.class, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	public static void waitFor(BooleanSupplier condition) {
		// Gives up after about 10 s. The looper is idled before each check, so posted UI work is
		// applied first.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** The shown TextView (or EditText, by its hint) with the text, or null. */
	public static TextView find(View view, String text) {
		return find(view, text, false);
	}

	private static TextView find(View view, String text, boolean clickable) {
		// Views that are not VISIBLE are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The clickable filter applies only to the match itself; children of a non-clickable view
		// are still searched.
		if (view instanceof TextView && (!clickable || view.isClickable())) {
			TextView tv = (TextView) view;
			// A hint matches only while the field's text is empty.
			if (text.equals(tv.getText().toString()) || (tv.getText().length() == 0 && tv.getHint() != null
					&& text.equals(tv.getHint().toString()))) {
				return tv;
			}
		}
		// Searches depth-first and returns the first match in child order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text, clickable);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static TextView waitForText(Activity activity, String text) {
		// Searches again because waitFor returns no value.
		waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
		return find(activity.getWindow().getDecorView(), text);
	}

	/** Clicks the shown clickable TextView or Button with the text. */
	public static void click(Activity activity, String text) {
		View root = activity.getWindow().getDecorView();
		waitFor(() -> find(root, text, true) != null);
		// performClick runs the listener directly. Anything it posts to the main looper runs only
		// at the next idle.
		find(root, text, true).performClick();
	}

	/** Types into the empty field with the hint. */
	public static void type(Activity activity, String hint, String text) {
		waitForText(activity, hint).setText(text);
	}
}
