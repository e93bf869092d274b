package cn.milalia.core.biz;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.tools.utils.Hashon;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The signed-in user and the server session: the API token, the auth token of the sign-in, the
 * user's id, nickname and password, and the user's cached profile map. Kept in SharedPreferences,
 * so a restart keeps the session.
 */
public class UserManager {
	/**
	 * Each subclass has its own instance, but all share one preferences file, so a value set
	 * through one is seen by all.
	 */
	private static final UserManager instance = new UserManager();

	public static UserManager getInstance() {
		return instance;
	}

	private SharedPreferences prefs() {
		// The preferences are fetched on every call, which needs MobSDK's context to be set before
		// any use.
		return MobSDK.getContext().getSharedPreferences("milalia_user", Context.MODE_PRIVATE);
	}

	protected String get(String key) {
		return prefs().getString(key, null);
	}

	protected void put(String key, String value) {
		// apply writes to disk in the background. A get in the same process right after still sees
		// the new value.
		prefs().edit().putString(key, value).apply();
	}

	public String getToken() {
		return get("token");
	}

	public void setToken(String token) {
		put("token", token);
	}

	public String getAuthToken() {
		return get("authtoken");
	}

	public void setAuthToken(String authToken) {
		put("authtoken", authToken);
	}

	public String getUserId() {
		return get("userid");
	}

	public void setUserId(String userId) {
		put("userid", userId);
	}

	public String getNickname() {
		return get("nickname");
	}

	public void setNickname(String nickname) {
		put("nickname", nickname);
	}

	public String getPassword() {
		return get("password");
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public String getPhone() {
		// This is null when the cached map has no "phone" entry.
		return (String) getUserInfo().get("phone");
	}

	/** The cached user map, empty if there is none. */
	public HashMap<String, Object> getUserInfo() {
		String json = get("userinfo");
		// A missing or unparsed entry gives a new empty map, so callers never get null.
		HashMap<String, Object> user = json == null ? null : new Hashon().fromJson(json);
		return user == null ? new HashMap<String, Object>() : user;
	}

	public void setUserInfo(HashMap<String, Object> user) {
		put("userinfo", new Hashon().fromHashMap(user));
	}

	public void saveUserInfo(HashMap<String, Object> user) {
		setUserInfo(user);
	}

	/** The shortest length in ms a trim may keep; 0 when none was set. */
	public long getMinTrimDuration() {
		// This is read with getLong; a value stored under this key as another type would fail
		// here.
		return prefs().getLong("mintrimduration", 0);
	}

	/** The cached user map under the name the profile page uses. */
	public HashMap<String, Object> getProfileMap() {
		return getUserInfo();
	}

	public void saveProfile(HashMap<String, Object> profile) {
		setUserInfo(profile);
	}

	/** The accounts the user can sign in with again: the user, once a password is kept. */
	public ArrayList<String> getAccounts() {
		ArrayList<String> accounts = new ArrayList<String>();
		// A null or empty password gives an empty list. Otherwise the list holds only the current
		// user id.
		if (!TextUtils.isEmpty(getPassword())) {
			accounts.add(getUserId());
		}
		return accounts;
	}

	/** Signs out: drops the tokens, the user and the user's data. */
	public void clearSession() {
		// The app-level keys stay: wontbebindplatforms, showbindphone and mintrimduration.
		prefs().edit().remove("token").remove("authtoken").remove("userid").remove("nickname")
				.remove("password").remove("userinfo").apply();
	}

	/** The platforms the app lets no user bind (MilaLia.setWontBeBindPlatforms), "="-separated. */
	public String getDisabledPlatforms() {
		return get("wontbebindplatforms");
	}

	public void setWontBeBindPlatforms(String platforms) {
		put("wontbebindplatforms", platforms);
	}
}
