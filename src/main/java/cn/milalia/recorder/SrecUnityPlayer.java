package cn.milalia.recorder;

import com.unity3d.player.UnityPlayer;

/** The Unity player that SrecUnityPlayerActivity hosts. */
public class SrecUnityPlayer extends UnityPlayer {

	/**
	 * The constructor takes this activity type, so only SrecUnityPlayerActivity can host this
	 * player.
	 */
	public SrecUnityPlayer(SrecUnityPlayerActivity activity) {
		super(activity);
	}
}
