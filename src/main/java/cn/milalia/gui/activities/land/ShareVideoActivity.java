/*
 * Shares a recorded video in landscape. It fetches the app info behind a progress dialog, stores a
 * randomly chosen title on the share content, then starts the video share and closes the host when
 * the share utility runs its finish callback.
 */
package cn.milalia.gui.activities.land;

import android.app.Dialog;
import android.text.TextUtils;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.activities.BaseShareActivity;
import cn.milalia.uploader.biz.ResultCallback;
import cn.milalia.uploader.uploadvideo.UploadVideoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** 视频分享页面类 */
public class ShareVideoActivity extends BaseShareActivity {

	@Override
	public void initContent() {
		Dialog pDialog = DensityUtils.createProgressDialog(host.getContext());
		pDialog.show();
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object result) {
				// The title is applied before sharing starts, so the saved share content already
				// has the chosen title.
				applyRandomTitle((HashMap<String, Object>) result);
				shareAndFinish();
			}
		};
		callback.setDialog(pDialog);
		MilaLiaApi.getAppInfo(null, callback);
	}

	/** 随机应用一个默认的视频创建标题 */
	@SuppressWarnings("unchecked")
	private void applyRandomTitle(HashMap<String, Object> appInfo) {
		try {
			ArrayList<HashMap<String, Object>> titles = (ArrayList<HashMap<String, Object>>) appInfo
					.get("titles");
			// The title stays null unless both the share content and its extra params exist, in
			// which case nothing is set or saved.
			String title = null;
			if (titles != null && titles.size() > 0) {
				// Seeded with the current time. The index is in the range 0 to size−1, so any
				// title in the list can be picked.
				Random r = new Random(System.currentTimeMillis());
				int index = r.nextInt(titles.size());
				HashMap<String, Object> t = titles.get(index);
				String rawTitle = (String) t.get("title");
				if (shareContent != null && shareContent.getExtraParams() != null) {
					title = rawTitle;
					for (Map.Entry<?, ?> e : shareContent.getExtraParams().entrySet()) {
						// Each extra param replaces its "{key}" placeholder. For example, "Watch
						// {name}" with name="Lia" becomes "Watch Lia".
						String key = "{" + (String) e.getKey() + "}";
						title = title.replace(key, (CharSequence) e.getValue());
					}
				}
			}

			if (!TextUtils.isEmpty(title)) {
				shareContent.setTitle(title);
				shareContent.save();
			}
		} catch (Throwable t) {
			// Any failure while picking the title, such as a value of the wrong type, is only
			// logged, and sharing still goes ahead.
			cn.milalia.core.biz.Logger.getInstance().w(t);
		}
	}

	/** 开始分享并关闭分享页面 */
	private void shareAndFinish() {
		String osPath = shareContent.getVideoPath();
		Runnable onFinish = new Runnable() {
			public void run() {
				host.finish();
			}
		};
		UploadVideoUtils.shareVideo(osPath, onFinish);
	}

}
