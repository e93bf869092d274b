package cn.milalia.gui.components.land;

import android.content.Context;

/** A user's videos on ProfileVideosLand: the list of VideoListAdapter. */
public class ProfileVideoAdapter extends VideoListAdapter {

	/**
	 * openProfile stays empty and the videos listed are those of the user given to setUserId.
	 */
	public ProfileVideoAdapter(Context context) {
		super(context);
	}
}
