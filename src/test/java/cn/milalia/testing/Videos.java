package cn.milalia.testing;

import cn.milalia.biz.MilaLiaApi;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets Robolectric's MediaPlayer play the server stand-in's videos: every URL of each video's
 * details plays as 3 s of 320x180 video. The SDK must be started and the server running.
 */
public class Videos {

	@SuppressWarnings("unchecked")
	public static void register() throws InterruptedException {
		// Setting this replaces any create listener set before, such as the one in
		// Recordings.player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 320);
			ReflectionHelpers.setField(shadow, "videoHeight", 180);
		});
		// Only the videos on the one page returned here are registered.
		HashMap<String, Object> page = (HashMap<String, Object>) Api.call(cb -> MilaLiaApi.getAppVideos(null, 0, 100, 4, cb));
		for (Object video : (ArrayList<Object>) page.get("list")) {
			String id = (String) ((HashMap<String, Object>) video).get("id");
			HashMap<String, Object> details = (HashMap<String, Object>) Api.call(cb -> MilaLiaApi.getVideoDetails(id, cb));
			add(details.get("mp4"));
			// Both the mp4 URL and every play URL are registered, so whichever one the player
			// picks is known.
			for (Object source : (ArrayList<Object>) details.get("playurls")) {
				add(((HashMap<String, Object>) source).get("url"));
			}
		}
	}

	private static void add(Object url) {
		// Each URL plays for 3000 ms. A URL registered twice is simply given the same info again.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) url), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}
}
