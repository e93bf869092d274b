package cn.milalia.gui.activities;

import static cn.milalia.testing.Api.call;
import static cn.milalia.testing.Pages.click;
import static cn.milalia.testing.Pages.find;
import static cn.milalia.testing.Pages.launch;
import static cn.milalia.testing.Pages.waitFor;
import static cn.milalia.testing.Pages.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import cn.milalia.LocalVideos;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.gui.layouts.land.SrecMyProfileLand;
import cn.milalia.testing.Api;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ProfilesTest {
	@Rule
	public final Api.Server server = new Api.Server();

	/**
	 * The title text sits two levels below the cell, and the poster is the cell's first child.
	 */
	private static void tapPoster(Activity page, String title) {
		ViewGroup cell = (ViewGroup) waitForText(page, title).getParent().getParent();
		cell.getChildAt(0).performClick();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void myProfileShowsMyDataAndDeletesTheSelectedVideos() throws Exception {
		call(cb -> MilaLiaApi.signIn("alice", "alice123", cb));
		LocalVideos.showProfile(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
		Activity profile = launch();
		waitForText(profile, "alice");
		waitForText(profile, "Videos: 3");
		// alice has videos on the server but no local recordings.
		waitForText(profile, "There is no recorded video yet");

		click(profile, "Edit");
		// In Edit mode a tap on a poster selects the video instead of opening it.
		tapPoster(profile, "Sky Runner: level 3 in 41 s");
		tapPoster(profile, "First boss, no damage");
		click(profile, "Delete selected");
		waitForText(profile, "Videos: 1");
		waitForText(profile, "My longest combo");
		// The server must agree with the page: 3 videos less the 2 deleted leaves 1.
		HashMap<String, Object> left = (HashMap<String, Object>) call(cb -> MilaLiaApi.getUserVideos(null, 0, 20, cb));
		assertEquals(1, left.get("total"));
	}

	@Test
	public void anotherUsersProfileShowsThatUsersVideosPaged() {
		ProfileActivity host = new ProfileActivity();
		host.setUserId("1003");
		host.show(RuntimeEnvironment.getApplication(), null);
		Activity profile = launch();
		waitForText(profile, "carol");
		waitForText(profile, "Videos: 3");
		waitForText(profile, "Speedrun attempt #7");
		waitForText(profile, "Secret room");
		// "Final level" is on the list's second screen, so it is absent until the scroll below.
		assertNull(find(profile.getWindow().getDecorView(), "Final level"));
		waitFor(() -> ((ViewGroup) profile.findViewById(android.R.id.content)).getChildCount() > 0);
		((SrecMyProfileLand) ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0)).videoList.scrollToScreen(1);
		waitForText(profile, "Final level");

		// ProfileVideosLand, the same page in another form, counts the user's videos too
		new ProfileVideosHost() {
			// userId is set on the page before it is returned, so the page loads that user's
			// videos.
			protected ContentPage createContent() {
				BaseProfileVideosPage page = (BaseProfileVideosPage) super.createContent();
				page.userId = "1002";
				return page;
			}
		}.show(RuntimeEnvironment.getApplication(), null);
		Activity videos = launch();
		waitForText(videos, "Videos: 2");
		waitForText(videos, "Drift race replay");
		// The empty-list text must not appear when the user has videos.
		assertNull(find(videos.getWindow().getDecorView(), "There is no recorded video yet"));
	}
}
