package cn.milalia.gui.activities;

import static cn.milalia.testing.Pages.click;
import static cn.milalia.testing.Pages.find;
import static cn.milalia.testing.Pages.launch;
import static cn.milalia.testing.Pages.type;
import static cn.milalia.testing.Pages.waitFor;
import static cn.milalia.testing.Pages.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import cn.milalia.LocalVideos;
import cn.milalia.biz.MilaLiaApi;
import cn.milalia.gui.layouts.land.SrecMainLand;
import cn.milalia.testing.Api;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class VideoCenterTest {
	@Rule
	public final Api.Server server = new Api.Server();

	/**
	 * Opens the video center and returns its activity. Signed out, a sign-in page opens on top of
	 * it.
	 */
	private static Activity openVideoCenter() {
		LocalVideos.showVideoCenter(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
		return launch();
	}

	private static SrecMainLand mainView(Activity menu) {
		waitFor(() -> ((ViewGroup) menu.findViewById(android.R.id.content)).getChildCount() > 0);
		return (SrecMainLand) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void signedOutItAsksToSignInThenShowsBannersAndVideosInTheSortOrder() throws Exception {
		Activity menu = openVideoCenter();
		// Signed out, the video center starts the sign-in page straight away.
		Activity signin = launch();
		type(signin, "Nickname or phone number", "alice");
		type(signin, "Password", "wrong");
		click(signin, "Sign in");
		// The server's reason follows the failure on a second line.
		waitFor(() -> "Sign-in failed\nWrong nickname or password".equals(ShadowToast.getTextOfLatestToast()));

		click(signin, "No account yet? Sign up");
		type(signin, "Nickname", "dave");
		type(signin, "Password (at least 6 characters)", "dave12");
		type(signin, "The password again", "dave13");
		click(signin, "Sign up");
		// Mismatched passwords are refused on the page, before any request.
		assertEquals("The two passwords differ", ShadowToast.getTextOfLatestToast());
		find(signin.getWindow().getDecorView(), "dave13").setText("dave12");
		Thread.sleep(2100); // the page ignores a sign-up tap within 2 s of the last
		click(signin, "Sign up");
		waitFor(signin::isFinishing);

		SrecMainLand main = mainView(menu);
		// The gallery shows three banners once sign-up has finished.
		waitFor(() -> main.gallery.getChildCount() == 3);
		waitForText(menu, "Sky Runner: level 3 in 41 s");
		assertNotNull(find(main.viewPager, "First boss, no damage"));

		click(menu, "Default");
		click(menu, "Top");
		// Choosing "Top" replaces the sort label's text.
		assertEquals("Top", main.defaultLabel.getText().toString());
		waitForText(menu, "Jump glitch found");
		assertNotNull(find(main.viewPager, "First boss, no damage"));
		// "Final level" only appears on the pager's second screen.
		main.viewPager.scrollToScreen(1);
		waitForText(menu, "Final level");

		click(menu, "Back");
		assertTrue(menu.isFinishing());
	}

	@Test
	public void aStoredSignInShowsTheMainViewAndAnAvatarOpensThatUsersProfile() throws Exception {
		Api.call(cb -> MilaLiaApi.signIn("alice", "alice123", cb));
		Activity menu = openVideoCenter();
		SrecMainLand main = mainView(menu);
		main.viewPager.scrollToScreen(1);
		ViewGroup info = (ViewGroup) waitForText(menu, "Drift race replay").getParent();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()); // no sign-in page
		((ViewGroup) info.getChildAt(1)).getChildAt(0).performClick(); // bob's avatar
		Activity profile = launch();
		waitForText(profile, "bob");
		waitForText(profile, "Videos: 2");
	}
}
