/*
 * Stand-in for a game's own code that the SDK calls back: the message receivers of a Unity game's
 * scripts (through UnityPlayer.UnitySendMessage) and the recorder-state listeners of a Cocos2d-x
 * game's C++ (through Cocos2DRecorder.onStateChange, in stubs/src/main/jni). It keeps what they
 * received, in order, as "receiver:message".
 */
package stub.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Game {
	private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public static void receive(String receiver, String message) {
		received.add(receiver + ":" + message);
	}

	/** What the game has received so far (clear it to start again). */
	public static List<String> received() {
		return received;
	}
}
