package cn.milalia.biz;

import cn.milalia.core.biz.UserManager;

/** The API client (MilaLiaApi) under the name part of the SDK uses. */
public class AccountManager extends MilaLiaApi {

	/** false signs the user out of the server: the sign-in's auth token is dropped. */
	public static void setLoggedIn(boolean loggedIn) {
		// true does nothing; only signIn stores an auth token.
		if (!loggedIn) {
			UserManager.getInstance().setAuthToken(null);
		}
	}
}
