package cn.milalia.gui.components.land;

import android.content.Context;
import android.os.Handler;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.gui.activities.ProfileActivity;
import cn.milalia.gui.activities.ShareMenu;

/**
 * The video center's pager: the app's videos in the sort order, as pages of VideoListAdapter; a
 * tap on an avatar opens that user's profile.
 */
public class MainVideoAdapter extends VideoListAdapter {
	/** 4 default, 2 hot, 1 by time, 3 by likes. */
	private int sortOrder = 4;

	public MainVideoAdapter(Context context) {
		super(context);
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	protected void requestPage(int page, Handler.Callback callback) {
		// A null user id asks for the app's videos rather than one user's. A changed sort order
		// applies only to pages requested afterwards, so loaded pages keep the old order until
		// refresh.
		MilaLiaApi.getAppVideos(null, page, PAGE_SIZE, sortOrder, callback);
	}

	@Override
	protected void openProfile(String userId) {
		ProfileActivity profile = new ProfileActivity();
		// The activity must be a ShareMenu, or this cast throws.
		profile.setBackground(((ShareMenu) activity).getBackground());
		profile.setUserId(userId);
		profile.show(context, null);
	}
}
