package cn.milalia.gui.activities;

import java.util.HashMap;

/** The change-password page (HostActivity) as the settings open it, for the user of the profile given. */
public class PasswordVerifyPage extends HostActivity {
	private HashMap<String, Object> data;

	/**
	 * Keeps the reference it is given, not a copy.
	 */
	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}
}
