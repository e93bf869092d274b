package cn.milalia.biz;

import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.BizService;
import cn.milalia.uploader.biz.ResultCallback;

import java.util.HashMap;

/** The signed-in user's nickname and avatar on the server, through MilaLiaApi; callbacks may be null. */
public class UserProfileUpdater implements BizService {

	/**
	 * The callback is handed over as is; no wrapping or null check happens on this path.
	 */
	public static void updateNickName(String nickName, Handler.Callback callback) {
		MilaLiaApi.updateNickname(nickName, callback);
	}

	public static void updateAvatarUrl(String url, Handler.Callback callback) {
		MilaLiaApi.updateAvatar(url, callback);
	}

	/** Uploads the image file and makes its address the avatar; the callback gets the last answer. */
	public static void uploadAvatar(String path, final Handler.Callback callback) {
		MilaLiaApi.uploadAvatar(path, new ResultCallback() {
			@SuppressWarnings("unchecked")
			public void onSuccess(Object result) {
				// The upload answer is read as a map, and its "url" entry is passed on as the
				// avatar address. A missing entry passes null.
				updateAvatarUrl((String) ((HashMap<String, Object>) result).get("url"), callback);
			}

			public void onFailure(Throwable t) {
				if (callback != null) {
					// A failure reaches the callback as the Throwable in msg.obj. The what and arg
					// fields are left at zero.
					Message msg = new Message();
					msg.obj = t;
					callback.handleMessage(msg);
				}
			}
		});
	}
}
