package cn.milalia.recorder.media;

/**
 * The host app's user, whom MilaLia.updateUserByApp makes the SDK's user: the app's user id, the
 * nickname, and the avatar as a URL or as the path of an image file.
 */
public class User {
	private final String uid;
	private final String nickName;
	private final String avatarPath;

	/**
	 * The three values are stored as given, with no check for null or empty strings.
	 */
	public User(String uid, String nickName, String avatarPath) {
		this.uid = uid;
		this.nickName = nickName;
		this.avatarPath = avatarPath;
	}

	public String getUid() {
		return uid;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAvatarPath() {
		return avatarPath;
	}
}
