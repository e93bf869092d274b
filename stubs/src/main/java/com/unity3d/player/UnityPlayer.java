/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer in Unity's classes.jar), written
 * from this SDK's callers: the View that hosts a Unity game, the Activity it runs in, and the
 * messages sent to the game's scripts (kept by stub.game.Game). The engine itself is not here: it
 * renders nothing, plays nothing and takes no input.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.widget.FrameLayout;

import stub.game.Game;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;
	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context) {
		super(context);
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
		}
	}

	/** Calls the method of the game object's scripts with the message. */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Game.receive(gameObject + "." + method, message);
	}

	/** The player's settings from the game's build (none here). */
	public Bundle getSettings() {
		return settings;
	}

	/**
	 * Empty in this stub, unlike Unity, whose quit shuts the player down.
	 */
	public void quit() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public boolean injectEvent(InputEvent event) {
		return true;
	}
}
