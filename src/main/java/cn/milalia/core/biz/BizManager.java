package cn.milalia.core.biz;

/**
 * The session (UserManager) under the name the SDK facade (MilaLia) uses for the app's settings,
 * with the one setting only the facade makes: whether the settings offer binding a phone.
 */
public class BizManager extends UserManager {
	/**
	 * This instance is created eagerly and is separate from UserManager's. Both read and write the
	 * same "milalia_user" preferences.
	 */
	private static final BizManager instance = new BizManager();

	public static BizManager getInstance() {
		return instance;
	}

	public String getNickName() {
		return getNickname();
	}

	/** "hide" leaves the phone binding out of the settings; "show" (or none set) offers it. */
	public void setShowBindPhone(String show) {
		// The key is not among those clearSession removes, so the setting survives sign-out.
		put("showbindphone", show);
	}

	public String getShowBindPhone() {
		return get("showbindphone");
	}
}
