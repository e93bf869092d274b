/*
 * Plays one recorded local video in landscape and lets the user retitle, trim, delete or upload
 * and share it. initUi creates the Handler and then setupPlayer, which builds the layout, fills in
 * the user's avatar and nickname, and calls loadThumbnails; that grabs frames on a worker thread
 * and then starts playback on the UI thread. Message 1 is a 3-second timer that hides the
 * controls, and most clicks restart it. The uploading flag gates title editing. The deleteOnFinish
 * flag, together with isUploaded, decides both the finish result and whether the upload item is
 * released. trimVideo swaps the trimmed file in under a static lock and rebuilds the whole player.
 */
package cn.milalia.gui.activities.land;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.biz.CustomPlatform;
import cn.milalia.core.biz.Logger;
import cn.milalia.core.biz.UserManager;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.activities.BaseActivity;
import cn.milalia.gui.activities.BaseVideoActivity;
import cn.milalia.gui.layouts.land.SrecLocalVideoNarratorLand;
import cn.milalia.gui.layouts.land.SrecLocalVideoPlayerLand;
import cn.milalia.recorder.media.MP4;
import cn.milalia.recorder.media.MediaEditor;
import cn.milalia.uploader.biz.ResultCallback;
import cn.milalia.uploader.biz.ShareSDKWrapper;
import cn.milalia.uploader.biz.UploadItem;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class LocalVideoEditActivity extends BaseVideoActivity implements
		Handler.Callback, View.OnClickListener, SrecLocalVideoNarratorLand.OnNarratorStopListener {
	
	/**
	 * True once the bound item is busy or has any progress, or after an upload is started from a
	 * platform view; while set, the edit button is hidden and title editing only shows a toast.
	 */
	private boolean uploading;
	private SrecLocalVideoPlayerLand playerLayout;
	/**
	 * Set only by the delete option, just before finish, so that finishWithResult and
	 * releasePlayer both see it.
	 */
	private boolean deleteOnFinish;
	/**
	 * Created in initUi and used only for message 1, the auto-hide timer for the control bar.
	 */
	private Handler handler;
	
	/**
	 * Static, so trims started from any instance of this activity in the process run one at a time
	 * on the same file.
	 */
	private static Object fileLock = new Object();
	
	@Override
	public void onUploadBound(UploadItem uploadItem) {
		super.onUploadBound(uploadItem);
		
		// A progress above zero counts as uploading even when the item is not busy now, so a
		// partly uploaded video keeps its title locked.
		this.uploading = uploadItem.isBusy() || uploadItem.getProgress() > 0;
	}

	@Override
	public void initUi() {
		// Must exist before setupPlayer, because loadThumbnails posts message 1 through it.
		handler = new Handler(this);
		setupPlayer();
	}
	
	private void setupPlayer() {
		// 播放器
		playerLayout = new SrecLocalVideoPlayerLand(
				((BaseActivity) activity).getContext());
		playerLayout.setActivity(activity);
		setContentLayout(playerLayout);
		uploadItem.bindController(playerLayout.controller);
		
		// 设置控制条
		playerLayout.controller.setOnClickListener(this);
		playerLayout.controlsCover.setOnClickListener(this);
		playerLayout.controller.titleEdit.setText(uploadItem.getTitle());
		playerLayout.controller.backButton.setOnClickListener(this);
		// 播放/暂停
		playerLayout.controller.playButton.setOnClickListener(this);
		// Starts with the pause icon, because playback begins on its own once the thumbnails are
		// loaded.
		int playRes = ResHelper.getBitmapRes(((BaseActivity) activity).getContext(), "srec_pause_video_icon_base");
		playerLayout.controller.playButton.setBackgroundResource(playRes);
		if (uploading) {
			playerLayout.controller.editButton.setVisibility(View.INVISIBLE);	
		} else {
			playerLayout.controller.editButton.setVisibility(View.VISIBLE);
			playerLayout.controller.editButton.setOnClickListener(this);
		}
		playerLayout.controller.moreButton.setOnClickListener(this);
		playerLayout.controller.deleteButton.setOnClickListener(this);
		
		// 用户名
		HashMap<String, Object> userInfo = UserManager.getInstance().getUserInfo();
		int resId = ResHelper.getBitmapRes(((BaseActivity) activity).getContext(), "srec_default_user_icon");
		// With no cached avatar, fetches the profile behind a loading dialog. The callback stores
		// phone, following, followers, video count and avatar in the saved user info, renaming
		// followingnum, followernum and videonum, and then loads the fetched avatar.
		if (TextUtils.isEmpty((String) userInfo.get("avatar"))) {
			Dialog dlg = DensityUtils.createLoadingDialog(((BaseActivity) activity).getContext());
			dlg.show();
			ResultCallback cb = new ResultCallback() {
				public void onResult(Object data) {
					HashMap<String, Object> userInfo = UserManager.getInstance().getUserInfo();
					@SuppressWarnings("unchecked")
					HashMap<String, Object> profile = (HashMap<String, Object>) data;
					userInfo.put("phone", profile.get("phone"));
					userInfo.put("following", profile.get("followingnum"));
					userInfo.put("followers", profile.get("followernum"));
					userInfo.put("videos", profile.get("videonum"));
					String avatar = (String) profile.get("avatar");
					userInfo.put("avatar", profile.get("avatar"));
					UserManager.getInstance().saveUserInfo(userInfo);
					
					int resId = ResHelper.getBitmapRes(
							((BaseActivity) LocalVideoEditActivity.this.activity).getContext(),
							"srec_default_user_icon");
					LocalVideoEditActivity.this.playerLayout.controller.avatarView.execute(avatar, resId);
				}
			};
			cb.setLoadingDialog(dlg);
			MilaLiaApi.getProfile(null, cb);
		}
		// Runs right away, before any fetch returns, with the cached avatar (possibly empty) and
		// the default icon resource id; the callback calls it again with the fetched avatar.
		playerLayout.controller.avatarView.execute((String) userInfo.get("avatar"), resId);
		int byRes = ResHelper.getStringRes(((BaseActivity) activity).getContext(), "srec_by_x");
		// The nickname is formatted into the srec_by_x string resource.
		playerLayout.controller.nicknameView.
				setText(((BaseActivity) activity).getContext().getString(byRes, userInfo.get("nickname")));
		
		// 加载缩略图并开始播放
		loadThumbnails(new Bitmap[15], uploadItem);
	}
	
	/**
	 * Shows a loading dialog and extracts the frames on a new thread. Then, on the UI thread, it
	 * sets the video URI, starts playback, shows the controls, arms the hide timer and dismisses
	 * the dialog.
	 */
	private void loadThumbnails(final Bitmap[] thumbnails, final UploadItem item) {
		final Dialog dlg = DensityUtils.createLoadingDialog(((BaseActivity) activity).getContext());
		dlg.show();
		new Thread() {
			public void run() {
				for (int i = 0; i < thumbnails.length; i++) {
					try {
						// Spacing is (i + 1) / (n + 1). With 15 slots this gives 1/16 through
						// 15/16, so the frames are evenly spaced and skip the very start and end.
						float progress = (i + 1.0f) / (thumbnails.length + 1);
						Bitmap bmp = item.getThumbnail(progress);
						// A null or recycled frame leaves its slot null, and an exception on one
						// frame is logged without stopping the loop.
						if (bmp != null && !bmp.isRecycled()) {
							// The scaled height is one eighth of the frame width; a
							// 1280-pixel-wide frame becomes 160 pixels high.
							thumbnails[i] = BitmapHelper.scaleBitmapByHeight(
									bmp, bmp.getWidth() / 8);
						}
					} catch (Throwable t) {
						Logger.getInstance().warn(t);
					}
				}
				
				// The strip receives the array with any null slots still in it.
				playerLayout.controller.thumbnailStrip.setThumbnails(thumbnails);
				((BaseActivity) activity).runOnUIThread(new Runnable() {
					public void run() {
						playerLayout.videoView.setVideoUri(Uri.parse(item.getFilePath()));
						try {
							playerLayout.videoView.start();
						} catch (Throwable t) {
							Logger.getInstance().warn(t);
						}
						playerLayout.controller.setVisibility(View.VISIBLE);
						playerLayout.controlsCover.setVisibility(View.INVISIBLE);
						// Starts the 3-second countdown that hides the controls through
						// handleMessage.
						handler.sendEmptyMessageDelayed(1, 3000);
						
						if (dlg != null && dlg.isShowing()) {
							dlg.dismiss();
						}
					}
				});
			}
		}.start();
	}
	
	@Override
	public void pausePlayback() {
		// Does nothing unless playing. Otherwise it pauses and switches the icon to play, so the
		// next tap on the play button resumes.
		if (playerLayout.videoView.isPlaying()) {
			try {
				playerLayout.videoView.pause();
				int playRes = ResHelper.getBitmapRes(((BaseActivity) activity).getContext(), "srec_play_video_icon_base");
				playerLayout.controller.playButton.setBackgroundResource(playRes);
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
		}
	}
	
	@Override
	public boolean finishWithResult() {
		// The result is an empty map unless the user chose delete or the item is already uploaded;
		// in those cases deleteOnFinish is true.
		HashMap<String, Object> data = new HashMap<String, Object>();
		if (uploadItem != null && (deleteOnFinish || uploadItem.isUploaded())) {
			data.put("deleteOnFinish", true);
		}
		((BaseActivity) activity).setResult(data);
		return false;
	}

	@Override
	public void releasePlayer() {
		DeviceHelper dh = DeviceHelper.getInstance(((BaseActivity) activity).getContext());
		// Closes the keyboard in case the title was being edited.
		dh.hideSoftInput(playerLayout.controller.titleEdit);
		
		// 释放播放器
		try {
			// Pauses before stop and release. Any throw is logged, so the upload item below is
			// still handled.
			if (playerLayout.videoView.isPlaying()) {
				playerLayout.videoView.pause();
			}
			playerLayout.videoView.stop();
			playerLayout.videoView.release();
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		
		// 释放上传实体
		if (uploadItem != null &&
				(deleteOnFinish || uploadItem.isUploaded())) {
			uploadItem.release();
		}
	}
	
	/**
	 * Matches the clicked view first by identity against known views, then by the srec_trim or
	 * srec_delete tag, and last against the platform views.
	 */
	public void onClick(View v) {
		if (v.equals(playerLayout.controlsCover)) {
			// 点击视频，弹出控制条
			playerLayout.controller.setVisibility(View.VISIBLE);
			playerLayout.controlsCover.setVisibility(View.INVISIBLE);
			// Removing before sending keeps only one timer pending and restarts the full 3
			// seconds.
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if (v.equals(playerLayout.controller)) { 
			// 点击控制条，收起控制条
			playerLayout.controller.setVisibility(View.INVISIBLE);
			playerLayout.controlsCover.setVisibility(View.VISIBLE);
		} else if (v.equals(playerLayout.controller.backButton)) {
			// 返回
			((BaseActivity) activity).finish();
		} else if (v.equals(playerLayout.controller.playButton)) {
			// 播放/暂停
			if (playerLayout.videoView.isPlaying()) {
				try {
					playerLayout.videoView.pause();
				} catch (Throwable t) {
					Logger.getInstance().warn(t);
				}
				int playRes = ResHelper.getBitmapRes(((BaseActivity) activity).getContext(), "srec_play_video_icon_base");
				playerLayout.controller.playButton.setBackgroundResource(playRes);
			} else {
				// After playback has reached the end, seeks back to the strip's trim start before
				// resuming, then clears the flag.
				if (playerLayout.finished) {
					try {
						playerLayout.videoView.seekTo(
								playerLayout.controller.thumbnailStrip.getStartTime());
						playerLayout.finished = false;
					} catch (Throwable t) {
						Logger.getInstance().warn(t);
					}
				}
				// The icon switches to pause even if resume throws.
				int pauseRes = ResHelper.getBitmapRes(((BaseActivity) activity).getContext(), "srec_pause_video_icon_base");
				playerLayout.controller.playButton.setBackgroundResource(pauseRes);
				try {
					playerLayout.videoView.resume();
				} catch (Throwable t) {
					Logger.getInstance().warn(t);
				}
			}
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if (v.equals(playerLayout.controller.editButton)) {
			// 编辑视频标题
			if (uploading) {
				int resId = ResHelper.getStringRes(((BaseActivity) activity).getContext(),
						"srec_content_can_not_be_changed_on_uploading");
				Toast.makeText(((BaseActivity) activity).getContext(), resId, Toast.LENGTH_SHORT).show();
			} else {
				// TYPE_NULL means read-only. The first tap makes the title multi-line text,
				// focuses it, shows the keyboard and puts the cursor at the end; later taps do
				// nothing. handleMessage treats any other input type as editing.
				if (playerLayout.controller.titleEdit.getInputType()
									== InputType.TYPE_NULL) {
					playerLayout.controller.titleEdit.setInputType(
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					playerLayout.controller.titleEdit.requestFocus();
					DeviceHelper dh = DeviceHelper.getInstance(((BaseActivity) activity).getContext());
					dh.showSoftInput(playerLayout.controller.titleEdit);
					playerLayout.controller.titleEdit.setSelection(
							playerLayout.controller.titleEdit.length());
				}
			}
		} else if (v.equals(playerLayout.controller.moreButton)) {
			// These three buttons only restart the hide timer.
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if (v.equals(playerLayout.controller.optionsView)) {
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if (v.equals(playerLayout.controller.deleteButton)) {
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if ("srec_trim".equals(v.getTag())) {
			// 裁剪完成
			int startTime = playerLayout.controller.thumbnailStrip.getStartTime();
			int endTime = playerLayout.controller.thumbnailStrip.getEndTime();
			int duration = playerLayout.controller.thumbnailStrip.getDuration();
			// Compares whole seconds. With start 0, end 30500 and duration 30900, 30 - 0 equals
			// 30, so the error toast shows and no trim runs; with start 1200, 29 differs from 30
			// and the trim runs.
			if (endTime / 1000 - startTime / 1000 == duration / 1000) {
				int resId = ResHelper.getStringRes(((BaseActivity) activity).getContext(),
						"srec_trim_range_error");
				Toast.makeText(((BaseActivity) activity).getContext(), resId, Toast.LENGTH_SHORT).show();
			} else {
				trimVideo(startTime, endTime);
			}
			// The panel closes whether the trim ran or was refused.
			playerLayout.controller.hidePanel();
			
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if ("srec_delete".equals(v.getTag())) {
			// 删除
			deleteOnFinish = true;
			((BaseActivity) activity).finish();
			playerLayout.controller.hidePanel();
			
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		} else if (playerLayout.controller.platformViews != null) {
			// 点击上传到
			for (int i = 0; i < playerLayout.controller.platformViews.length; i++) {
				if (v.equals(playerLayout.controller.platformViews[i])) {
					// For a share platform, the upload starts with the current title. Its
					// completion runnable finishes the upload and then shares, and the edit button
					// is hidden at once.
					if (v.getTag() instanceof ShareSDKWrapper.PlatformWrapper) {
						final ShareSDKWrapper.PlatformWrapper wrapper = (ShareSDKWrapper.PlatformWrapper) v.getTag();
						final String title = playerLayout.controller.titleEdit.
								getText().toString();
						uploadItem.startUpload(v.getContext(), title, new Runnable() {
							public void run() {
								uploadItem.finishUpload(v.getContext(), false);
								shareToPlatform(wrapper, title);
							}
						});
						uploading = true;
						playerLayout.controller.editButton.setVisibility(View.INVISIBLE);
					} else {
						// Any other tag is taken as a key-to-CustomPlatform entry. An MP4 wrapping
						// the item is built by reflection; if that fails, null is passed to
						// onPlatformSelected.
						@SuppressWarnings("unchecked")
						Map.Entry<String, CustomPlatform> ent = (Map.Entry<String, CustomPlatform>) v.getTag();
						if (ent.getValue() != null) {
							MP4 mp4 = null;
							try {
								ReflectHelper.importClass("MP4", MP4.class.getName());
								mp4 = (MP4) ReflectHelper.newInstance(
										"MP4", new Object[]{uploadItem});
							} catch(Throwable t) {
								Logger.getInstance().warn(t);
							}
							ent.getValue().onPlatformSelected(ent.getKey(), mp4);
						}
					}
					playerLayout.controller.hidePanel();
					
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 3000);
					break;
				}
			}
		} 		
	}
	
	/**
	 * Shares with type 6. The title comes from a resource, the text is the title plus a space and
	 * the share URL, every URL field holds that URL, and the image is the item's picture sized for
	 * 168 dp.
	 */
	private void shareToPlatform(ShareSDKWrapper.PlatformWrapper platform,
			final String title) {
		try {
			ShareSDKWrapper.ShareParamsWrapper shareParams = new ShareSDKWrapper.ShareParamsWrapper();
			shareParams.setShareType(6);
			
			int srResId = ResHelper.getStringRes(
					((BaseActivity) activity).getContext(), "srec_share_a_video_clip");
			shareParams.setTitle(((BaseActivity) activity).getContext().getString(srResId));
			final String url = uploadItem.getShareUrl();
			shareParams.setText(title + " " + url);
			shareParams.setTitleUrl(url);
			shareParams.setUrl(url);
			shareParams.setSiteUrl(url);
			int imgSize = DensityUtils.dpToPx(168);
			final String imgPath = uploadItem.getImagePath(imgSize);
			shareParams.setImagePath(imgPath);

			platform.setPlatformActionListener(
					new ShareSDKWrapper.PlatformActionListenerWrapper() {
				@Override
				public void onError(ShareSDKWrapper.PlatformWrapper platform, int action, Throwable t) {
					super.onError(platform, action, t);
					Logger.getInstance().warn(t);
					int resId = ResHelper.getStringRes(((BaseActivity) activity).getContext(), "srec_share_failed");
					Toast.makeText(((BaseActivity) activity).getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				
				// Shows the success toast and then reports the share with the same parameters
				// rebuilt, the platform's user id and the platform's numeric id. Errors here are
				// only logged.
				public void onComplete(final ShareSDKWrapper.PlatformWrapper platform, 
						int action, HashMap<String, Object> res) {
					// 分享完成
					int resId = ResHelper.getStringRes(((BaseActivity) activity).getContext(), "srec_share_success");
					Toast.makeText(((BaseActivity) activity).getContext(), resId, Toast.LENGTH_SHORT).show();
					try {
						String videoId = null;
						// The video id is the text after the last slash, so a/b/xyz gives xyz. An
						// empty URL or one with no slash leaves it null.
						int slash = TextUtils.isEmpty(url) ? -1 : url.lastIndexOf('/');
						if (slash > -1) {
							videoId = url.substring(slash + 1);
						}
						String userId = platform.getDb().getUserId();
						ShareSDKWrapper.ShareParamsWrapper shareParams = new ShareSDKWrapper.ShareParamsWrapper();
						shareParams.setShareType(6);
						int srResId = ResHelper.getStringRes(
								((BaseActivity) activity).getContext(), "srec_share_a_video_clip");
						shareParams.setTitle(((BaseActivity) activity).getContext().getString(srResId));
						shareParams.setText(title + " " + url);
						shareParams.setTitleUrl(url);
						shareParams.setUrl(url);
						shareParams.setSiteUrl(url);
						shareParams.setImagePath(imgPath);
						String data = shareParams.toString();
						MilaLiaApi.reportShare(videoId, userId,
								new ShareSDKWrapper().platformNameToId(
										platform.getName()), data, null);
					} catch (Throwable t) {
						Logger.getInstance().warn(t);
					}
				}

				public void onCancel(ShareSDKWrapper.PlatformWrapper platform, int action) {
					int resId = ResHelper.getStringRes(((BaseActivity) activity).getContext(), "srec_share_cancel");
					Toast.makeText(((BaseActivity) activity).getContext(), resId, Toast.LENGTH_SHORT).show();
				}

			});
			
			// 执行分享
			platform.share(shareParams);
		} catch(Throwable t) {
			Logger.getInstance().warn(t);
			int resId = ResHelper.getStringRes(((BaseActivity) activity).getContext(), "srec_share_failed");
			Toast.makeText(((BaseActivity) activity).getContext(), resId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles only message 1. It hides the controls unless a trim is in progress, the title is
	 * being edited or the platform row is showing; in those cases it checks again after another 3
	 * seconds. Returns false.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			// 控制条已经显示一段时间，隐藏控制条
			boolean notEditing = playerLayout.controller.titleEdit.getInputType()
						== InputType.TYPE_NULL;
			boolean share = playerLayout.controller.platformRow.
						getVisibility() == View.VISIBLE;
			if (!playerLayout.trimming && notEditing && !share) {
				playerLayout.controller.setVisibility(View.INVISIBLE);
				playerLayout.controlsCover.setVisibility(View.VISIBLE);
			} else {
				handler.sendEmptyMessageDelayed(1, 3000);
			}
		} break;
		}
		return false;
	}

	@Override
	public void showControls() {
		// Shows the controls and restarts the countdown, the same way a tap on the cover does.
		playerLayout.controller.setVisibility(View.VISIBLE);
		playerLayout.controlsCover.setVisibility(View.INVISIBLE);
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 3000);
	}
	
	/**
	 * Runs on a worker thread under fileLock. It writes the trimmed range to the file path plus
	 * .tmp, deleting any old temporary file first. Only if that output exists is the original
	 * deleted and replaced by a rename. A missing source throws FileNotFoundException, which leads
	 * to the failure toast.
	 */
	private void trimVideo(final int startTime, final int endTime) {
		final Dialog dlg = DensityUtils.createLoadingDialog(((BaseActivity) activity).getContext());
		dlg.show();
		new Thread() {
			public void run() {
				synchronized (fileLock) {
					try {
						File src = new File(uploadItem.getFilePath());
						if (src.exists()) {
							File dst = new File(uploadItem.getFilePath() + ".tmp");
							if (dst.exists()) {
								dst.delete();
							}
							MediaEditor ve = new MediaEditor();
							ve.trimVideo(src.getAbsolutePath(), dst.getAbsolutePath(), startTime, endTime);
							if (dst.exists()) {
								src.delete();
								dst.renameTo(src);
							}
							
							((BaseActivity) activity).runOnUIThread(new Runnable() {
								public void run() {
									if (dlg != null && dlg.isShowing()) {
										dlg.dismiss();
									}
									// Releases the old player and rebuilds the whole player so
									// the trimmed file, its thumbnails and the title are loaded
									// again.
									playerLayout.videoView.release();
									setupPlayer();
								}
							});
						} else {
							throw new FileNotFoundException(src.getPath());
						}
					} catch (Throwable t) {
						Logger.getInstance().warn(t);
						((BaseActivity) activity).runOnUIThread(new Runnable() {
							public void run() {
								if (dlg != null && dlg.isShowing()) {
									dlg.dismiss();
								}
								int resId = ResHelper.getStringRes(((BaseActivity) activity).getContext(), "srec_operation_failed");
								Toast.makeText(((BaseActivity) activity).getContext(), resId, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}.start();
	}

	@Override
	public void onNarratorStop() {
		String videoPath = ResHelper.getCachePath(((BaseActivity) activity).getContext(), "videoes");
		File narratorFile = new File(videoPath, uploadItem.getFileName() + ".n");
		if (narratorFile.exists()) {
			playerLayout.controller.optionsView.setVisibility(View.GONE);
		}
	}

}
