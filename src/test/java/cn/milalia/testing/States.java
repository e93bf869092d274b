package cn.milalia.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A recorder's listener that keeps the states it is told, and waits for them. */
public class States implements OnRecorderStateListener {
	/**
	 * Synchronized because the recorder reports states from its own threads while the test reads
	 * the list.
	 */
	private final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());

	public void onStateChange(Recorder recorder, int newState) {
		states.add(newState);
	}

	/** Waits until the last state told is the state (the recorder's own work on it is done). */
	public void await(int state) throws InterruptedException {
		// Waits at most about 5 s (500 rounds of 10 ms). Only the last state counts, so passing
		// through the state earlier is not enough.
		for (int i = 0; i < 500 && (states.isEmpty() || states.get(states.size() - 1) != state); i++) {
			Thread.sleep(10);
		}
		assertEquals(state, (int) states.get(states.size() - 1));
	}

	public String toString() {
		return states.toString();
	}

	/** Asserts that the recorder's stop was refused: it stays in the state, with a toast saying why. */
	public static void assertRefused(Recorder recorder, int state) {
		// Idles the main looper first, so the toast posted there and any state change are applied
		// before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(state, recorder.getState());
		assertEquals("A video must be longer than 4 seconds", ShadowToast.getTextOfLatestToast());
	}

	/** Waits until the last of the messages (a game's, say) is the one given. */
	public static void awaitLast(List<String> messages, String last) throws InterruptedException {
		// Waits at most about 5 s, comparing only the newest message.
		for (int i = 0; i < 500 && (messages.isEmpty() || !messages.get(messages.size() - 1).equals(last)); i++) {
			Thread.sleep(10);
		}
		assertEquals(last, messages.get(messages.size() - 1));
	}
}
