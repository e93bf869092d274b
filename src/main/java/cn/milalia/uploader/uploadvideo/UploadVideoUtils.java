package cn.milalia.uploader.uploadvideo;

import android.view.ViewGroup;

import cn.milalia.gui.activities.BaseActivity;
import cn.milalia.gui.layouts.land.SrecLocalVideoPlayerLand;
import cn.milalia.uploader.biz.UploadItem;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;

import java.util.HashMap;

/** Sharing a local video for the share page (ShareVideoActivity). */
public class UploadVideoUtils {

	/**
	 * Opens the local video whose file is at the path in the local videos' editor, on its "upload
	 * and share to" panel: the platform chosen there gets the video once it is uploaded. onFinish
	 * runs when the editor has closed (at once if there is no such video); an uploaded video then
	 * leaves the local videos, as it does from their list.
	 */
	public static void shareVideo(String path, final Runnable onFinish) {
		// The path must match exactly as a string; the first match wins.
		for (final UploadItem item : UploadItem.getLocalItems()) {
			if (item.getFilePath().equals(path)) {
				new BaseActivity(item) {
					public void onCreate() {
						super.onCreate();
						// This relies on the player being the first child of the activity's
						// content view.
						ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
						((SrecLocalVideoPlayerLand) root.getChildAt(0)).controller.moreButton.performClick();
					}
				}.showForResult(MobSDK.getContext(), null, new FakeActivity() {
					public void onResult(HashMap<String, Object> data) {
						// Only an explicit true deletes. Null data or any other value keeps the
						// video.
						if (data != null && Boolean.TRUE.equals(data.get("deleteOnFinish"))) {
							item.delete();
						}
						onFinish.run();
					}
				});
				return;
			}
		}
		// With no video at that path, onFinish runs at once on the calling thread.
		onFinish.run();
	}
}
