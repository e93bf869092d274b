package cn.milalia.gui.activities;

import static cn.milalia.testing.Pages.click;
import static cn.milalia.testing.Pages.find;
import static cn.milalia.testing.Pages.launch;
import static cn.milalia.testing.Pages.type;
import static cn.milalia.testing.Pages.waitFor;
import static cn.milalia.testing.Pages.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.ShareParams;
import cn.milalia.core.biz.BizManager;
import cn.milalia.core.biz.UserManager;
import cn.milalia.testing.Api;

import com.mob.wrappers.ShareSDKWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SettingsTest {
	@Rule
	public final Api.Server server = new Api.Server();

	/**
	 * Signs in first, then opens settings directly, without the video center.
	 */
	private static Activity openSettings(String user, String password) throws Exception {
		Api.call(cb -> MilaLiaApi.signIn(user, password, cb));
		new ConfigHost().show(RuntimeEnvironment.getApplication(), null);
		return launch();
	}

	/**
	 * Opens settings through the video center's Settings tile. Tests that use this path also see
	 * the video center react when the session ends.
	 */
	private static Activity openFromVideoCenter() {
		new ShareMenu().show(RuntimeEnvironment.getApplication(), null);
		((View) waitForText(launch(), "Settings").getParent().getParent()).performClick(); // the tile
		return launch();
	}

	@Test
	public void clearingTheCacheEmptiesItAndShowsZero() throws Exception {
		ShareParams video = new ShareParams();
		// initFile gives the record a file path, and save makes it a local video that the cache
		// size counts.
		video.initFile();
		video.save();
		try (FileOutputStream os = new FileOutputStream(video.getFilePath())) {
			// 1500 bytes shows as "1.5 KB", so the page divides by 1000.
			os.write(new byte[1500]);
		}
		Activity config = openSettings("alice", "alice123");
		click(config, "General");
		waitForText(config, "Cache: 1.5 KB (1 local video)");
		click(config, "Clear cache");
		waitForText(config, "Cache: 0 B (0 local videos)");
		assertEquals("The cache is cleared", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(video.getFilePath()).exists());
	}

	@Test
	public void aWrongOldPasswordFailsAndARightOneChangesItThenTheVideoCenterAsksForSignIn() throws Exception {
		Api.call(cb -> MilaLiaApi.signIn("alice", "alice123", cb));
		Activity config = openFromVideoCenter();
		click(config, "General");
		click(config, "Change");
		Activity password = launch();
		waitForText(password, "Account: alice");
		type(password, "Old password", "wrong1");
		type(password, "Password (at least 6 characters)", "alice456");
		type(password, "The password again", "alice456");
		click(password, "Change password");
		// A wrong old password closes the progress dialog but leaves the password page open.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(password.isFinishing());

		// The old-password field is found by its current text, "wrong1".
		find(password.getWindow().getDecorView(), "wrong1").setText("alice123");
		click(password, "Change password");
		waitFor(password::isFinishing);
		// A changed password closes both the password page and settings, and the sign-in page
		// opens.
		assertTrue(config.isFinishing());
		assertNotNull(waitForText(launch(), "Nickname or phone number")); // the sign-in page
		// Only the new password signs in now.
		assertTrue(Api.call(cb -> MilaLiaApi.signIn("alice", "alice456", cb)) instanceof java.util.HashMap);
	}

	@Test
	public void signOutNeedsAPasswordThenClearsTheSessionAndPlatformsAndTheVideoCenterAsksForSignIn() throws Exception {
		Api.call(cb -> MilaLiaApi.signIn("alice", "alice123", cb));
		ShareSDKWrapper.login("Wechat", new ShareSDKWrapper.CallbackWrapper());
		waitFor(() -> ShareSDKWrapper.isLogin("Wechat"));
		// With no stored password, sign-out goes first to a password page that has no old-password
		// field, and the session is kept.
		UserManager.getInstance().setPassword(null);
		Activity config = openFromVideoCenter();
		click(config, "General");
		click(config, "Sign out");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity password = launch();
		assertNull(find(password.getWindow().getDecorView(), "Old password"));
		assertEquals("1001", UserManager.getInstance().getUserId());

		// With the password stored, sign-out ends the session and logs out of bound platforms.
		UserManager.getInstance().setPassword("alice123");
		click(config, "Sign out");
		assertTrue(config.isFinishing());
		assertNotNull(waitForText(launch(), "Nickname or phone number"));
		assertNull(UserManager.getInstance().getUserId());
		assertFalse(ShareSDKWrapper.isLogin("Wechat"));
	}

	@Test
	public void bindingAPhoneShowsItUnlessTheServerRefusesIt() throws Exception {
		Activity config = openSettings("bob", "bob123");
		click(config, "Bind a phone number");
		Activity sms = launch();
		// The server refuses a number already bound to another account, so the row keeps offering
		// to bind.
		type(sms, "Phone number", "13800000001"); // alice's
		click(sms, "Verify");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(find(config.getWindow().getDecorView(), "Bind a phone number"));

		click(config, "Bind a phone number");
		sms = launch();
		type(sms, "Phone number", "13900000002");
		click(sms, "Verify");
		waitForText(config, "Phone: 13900000002");
		assertEquals("13900000002", UserManager.getInstance().getPhone());
	}

	@Test
	public void bindingAndUnbindingAPlatformChangesItsRowAndTheAppsDisabledPlatformsAreLeftOut() throws Exception {
		// Every platform is logged out so that each row starts unbound.
		for (String platform : ShareSDKWrapper.getPlatformList()) {
			ShareSDKWrapper.logout(platform);
		}
		// A platform listed here must not appear among the social accounts.
		BizManager.getInstance().setWontBeBindPlatforms("QZone");
		Activity config = openSettings("alice", "alice123");
		click(config, "Social accounts");
		waitForText(config, "WeChat");
		assertNull(find(config.getWindow().getDecorView(), "Qzone"));
		((View) find(config.getWindow().getDecorView(), "Weibo").getParent()).performClick();
		waitForText(config, "SinaWeibo user");
		((View) find(config.getWindow().getDecorView(), "Weibo").getParent()).performClick();
		waitFor(() -> find(config.getWindow().getDecorView(), "SinaWeibo user") == null);
		assertFalse(ShareSDKWrapper.isLogin("SinaWeibo"));
	}
}
