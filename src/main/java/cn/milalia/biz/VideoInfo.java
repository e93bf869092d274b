/*
 * Wraps a local video's stored share parameters and drives its upload to the server. A static
 * cache keyed by id holds instances whose upload is in progress, and getAll and getById hand back
 * the cached object instead of a fresh copy, so callers see live progress and listeners. The
 * resumable path runs in order: save caches and notifies, checkNetworkAndUpload checks the network
 * and asks before using mobile data, then doUpload moves the file and calls UploadService.resume.
 * Its callback reports progress, marks success, or routes errors through handleUploadError.
 * Failure and cancel paths end in notifyUpdate, which drops the cache entry before telling the
 * listener. upload is a separate path: it calls UploadService.upload to fill mp4Url and the other
 * returned fields, then runs its completion task.
 */
package cn.milalia.biz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.gui.utils.SrecUiUtils;
import cn.milalia.recorder.ErrorLogger;

import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** 可分享的视频的信息 */
public class VideoInfo extends ShareParams {
	/**
	 * Instances with an upload under way, keyed by getId(). Entries are added only in save, and
	 * removed by delete, notifyUpdate and the resume success callback.
	 */
	private static final HashMap<Long, VideoInfo> cache = new HashMap<Long, VideoInfo>();
	private OnUpdateListener updateListener;
	/**
	 * Set only by the resume success callback; once true, save returns immediately.
	 */
	private boolean uploaded;
	/**
	 * Set by cancel and cleared by the next onProgress, which turns it into the "stop" option.
	 */
	private boolean stopRequested;
	
	/** 获取本地所有可分享视频的信息 */
	public static ArrayList<VideoInfo> getAll() {
		// Each stored record is copied into a new VideoInfo, but a cached instance with the same
		// id is returned in its place so in-progress state is kept.
		ArrayList<ShareParams> dbVideoInfos = loadAll();
		ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
		for (ShareParams dbSp : dbVideoInfos) {
			VideoInfo sp = new VideoInfo();
			dbSp.copyTo(sp);
			if (cache.containsKey(sp.getId())) {
				videos.add(cache.get(sp.getId()));
			} else {
				videos.add(sp);
			}
		}
		return videos;
	}
	
	/** 获取指定id的可分享视频的信息 */
	public static VideoInfo getById(long id) {
		ArrayList<ShareParams> dbVideoInfos = loadAll();
		// The cache wins over stored records; otherwise the result is a linear search, and null
		// when no id matches.
		if (cache.containsKey(id)) {
			return cache.get(id);
		} else {
			for (ShareParams dbSp : dbVideoInfos) {
				if (dbSp.getId() == id) {
					VideoInfo sp = new VideoInfo();
					dbSp.copyTo(sp);
					return sp;
				}
			}
		}
		return null;
	}
	
	public static VideoInfo getLatest() {
		ArrayList<VideoInfo> all = getAll();
		// Returns null on an empty list. Because the comparison is strict, ties keep the earlier
		// entry: createdAt values 5, 9, 9 give the first 9.
		if (all.size() <= 0) {
			return null;
		}
		VideoInfo latestVideo = all.get(0);
		for (VideoInfo video : all) {
			if (video.getCreatedAt() > latestVideo.getCreatedAt()) {
				latestVideo = video;
			}
		}
		return latestVideo;
	}
	
	/** 设置可分享视频参数更新的监听器 */
	public void setOnUpdateListener(OnUpdateListener l) {
		updateListener = l;
	}
	
	/** 从本地磁盘和数据库将该视频删除 */
	@Override
	public void delete() {
		super.delete();
		// Removed from the cache after super.delete, so getAll no longer returns this instance.
		cache.remove(getId());
		if (updateListener != null) {
			updateListener.onRemove(this);
		}
	}
	
	/** 查询当前可分享的视频参数是否被缓存 */
	public boolean isCached() {
		return cache.containsKey(getId());
	}
	
	/** 是否已上传到服务器 */
	public boolean isUploaded() {
		return uploaded;
	}
	
	/** 获取视频的转码的访问地址 */
	public String getMp4Url() {
		return mp4Url;
	}
	
	/** 上传视频动作 */
	public void upload(Context context, String shareText, final Runnable onComplete) {
		// When a transcoded address already exists, nothing is uploaded and onComplete runs at
		// once.
		if (TextUtils.isEmpty(mp4Url)) {
			final String s = resolveShareText(shareText);
			// Empty only when every fallback in resolveShareText is blank; the toast is shown and
			// onComplete is not run.
			if (TextUtils.isEmpty(s)) {
		   		int resId = R.getStringRes(context, "srec_share_a_video_clip");
		   		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		   		return;
			}
			
			Dialog dialog = SrecUiUtils.createProgressDialog(context);
			dialog.show();
			
			UploadCallback callback = new UploadCallback(context) {
				@Override
				public void onSuccess(Object res) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> result = (HashMap<String, String>) res;
					// Fields are filled from the result map's keys before persist(), so the stored
					// record holds the new addresses.
					mp4Url = result.get("mp4Url");
					videoId = result.get("videoid");
					uploadUrl = result.get("uploadUrl");
					vid = result.get("vid");
					setShareText(s);
					persist();
					
					if (onComplete != null) {
						onComplete.run();
					}
				}
				
				@Override
				public void onCancel() {
					// A cancelled upload only refreshes listeners; onComplete is not run.
					notifyUpdate();
				}
			};
			
			callback.attachDialog(dialog);
			UploadService.upload(getLocalPath(), s, getTitle(), callback);
		} else {
			if (onComplete != null) {
				onComplete.run();
			}
		}
	}
	
	/**
	 * Fallback chain: the trimmed argument, then getShareText(), then getDescription(), then the
	 * string resource, then "". Only the argument is returned trimmed; the fallbacks are just
	 * tested trimmed. An argument of "  hi " gives "hi", while "   " with a share text of " x"
	 * gives " x".
	 */
	public String resolveShareText(String shareText) {
		String s = shareText == null ? null : shareText.trim();
		if (TextUtils.isEmpty(s)) {
			s = getShareText();
			if (s == null || TextUtils.isEmpty(s.trim())) {
				s = getDescription();
				if (s == null || TextUtils.isEmpty(s.trim())) {
		   			int resId = R.getStringRes(context, "srec_share_a_video_clip");
		   			s = context.getString(resId);
		   			if (s == null || TextUtils.isEmpty(s.trim())) {
		   				s = "";
		   			}
				}
			}
		}
		return s;
	}
	
	final void notifyUpdate() {
		// The cache entry is removed before onUpdate, so the listener sees isCached() false.
		cache.remove(getId());
		if (updateListener != null) {
			updateListener.onUpdate(this);
		}
	}
	
	/**
	 * 加入缓存并开始上传
	 * 
	 * @param deleteAfterSuccessful 上传成功后是否删除
	 */
	public void save(boolean deleteAfterSuccessful) {
		if (uploaded) {
			return;
		}
		
		// Cached before the listener is called, so onUpdate sees isCached() true.
		cache.put(getId(), this);
		
		if (updateListener != null) {
			updateListener.onUpdate(this);
		}
		
		checkNetworkAndUpload(deleteAfterSuccessful);
	}
	
	private void checkNetworkAndUpload(final boolean deleteAfterSuccessful) {
		DeviceHelper dh = DeviceHelper.getInstance(context);
		String nt = dh.getNetworkType();
		// A null type or "none" counts as offline: a toast is shown and notifyUpdate clears the
		// cache entry.
		if (nt == null || "none".equals(nt)) {
			int resId = R.getStringRes(context, "srec_network_disconnected");
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			notifyUpdate();
		} else {
			// Mobile networks are recognised by the "4G", "3G" or "2G" prefixes. Confirming sets
			// the allowance through UploadService, so later uploads skip this dialog. The other
			// button ends with notifyUpdate.
			if (!UploadService.isAllowedOnMobile() && (nt.startsWith("4G") || nt.startsWith("3G") || nt.startsWith("2G"))) {
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == Dialog.BUTTON_POSITIVE) {
							UploadService.setAllowedOnMobile(true);
							doUpload(deleteAfterSuccessful);
						} else {
							notifyUpdate();
						}
					}
				};
				
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				int resId = R.getStringRes(context, "srec_you_are_not_in_wifi_envi");
				b.setMessage(resId);
				resId = R.getStringRes(context, "srec_yes");
				b.setPositiveButton(resId, ocl);
				resId = R.getStringRes(context, "srec_cancel");
				b.setNegativeButton(resId, ocl);
				b.show();
			} else {
				doUpload(deleteAfterSuccessful);
			}
		}
	}
	
	private void doUpload(final boolean deleteAfterSuccessful) {
		// 将待上传的文件移动到缓存目录，并重命名为$videoId.mp4
		File src = new File(getLocalPath());
		String dir = R.getCachePath(context, "uploadings");
		// The cached file is named after videoId, so a resumed upload finds the same file again;
		// when the path already matches, or the move fails, the path is kept and not persisted.
		File dest = new File(dir, videoId + ".mp4");
		if (!dest.getAbsolutePath().equals(getLocalPath()) && src.renameTo(dest)) {
			setLocalPath(dest.getAbsolutePath());
			persist();
		}
		
		// This map is shared with the callback below; onProgress writes "stop" into the same map
		// passed to UploadService.resume.
		final HashMap<String, Object> options = new HashMap<String, Object>();
		UploadCallback callback = new UploadCallback(context) {
			@Override
			public void onSuccess(Object res) {
				// Success either deletes the video or only uncaches it; uploaded is then set so
				// save will not start again.
				if (deleteAfterSuccessful) {
					delete();
				} else {
					cache.remove(getId());
				}
				
				uploaded = true;
				
				int resId = R.getStringRes(context, "srec_video_uploaded");
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
				if (updateListener != null) {
					updateListener.onUpdate(VideoInfo.this);
				}
			}
			
			@Override
			public void onProgress(int percent) {
				// Progress only moves forward and is persisted and reported only when it rises.
				// With a stored value of 40, callbacks of 30 and then 45 persist only 45.
				if (uploadProgress < percent) {
					uploadProgress = percent;
					persist();
					if (updateListener != null) {
						updateListener.onUpdate(VideoInfo.this);
					}
				}
				
				// A stop request takes effect only at a progress callback.
				if (stopRequested) {
					stopRequested = false;
					options.put("stop", true);
				}
			}
			
			@Override
			public void onError(Throwable t) {
				ErrorLogger.getInstance().w(t);
				handleUploadError(t, deleteAfterSuccessful);
			}
		};
		// Resumes against uploadUrl, the value filled in by upload's success callback.
		UploadService.resume(getLocalPath(), uploadUrl, options, callback);
	}
	
	private void handleUploadError(Throwable t, final boolean deleteAfterSuccessful) {
		// A missing resume offset opens a dialog through UIHandler. The dialog cannot be
		// cancelled, so one of its two buttons always runs. Yes restarts from
		// checkNetworkAndUpload, which checks the network again, and the entry stays cached until
		// then.
		if (t instanceof UploadOffsetNotFoundException) {
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// 没有可续传的断点，提示用户是否重新上传本地文件
					DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == Dialog.BUTTON_POSITIVE) {
								checkNetworkAndUpload(deleteAfterSuccessful);
							} else {
								notifyUpdate();
							}
						}
					};
					AlertDialog.Builder b = new AlertDialog.Builder(context);
					int resId = R.getStringRes(context, "srec_need_to_reupload");
					b.setMessage(resId);
					resId = R.getStringRes(context, "srec_yes");
					b.setPositiveButton(resId, ocl);
					resId = R.getStringRes(context, "srec_cancel");
					b.setNegativeButton(resId, ocl);
					b.setCancelable(false);
					b.show();
					return false;
				}
			});
		} else if (!"network is stopped".equals(t.getMessage())) {
			int resId = R.getStringRes(context, "srec_upload_failed");
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			notifyUpdate();
		}
	}
	
	public void cancel() {
		// Listeners are refreshed at once. The running upload sees the flag only at its next
		// onProgress.
		notifyUpdate();
		stopRequested = true;
	}
	
	/** 可分享的参数更新的事件监听器 */
	public interface OnUpdateListener {
		/** 视频参数更新时回调 */
		void onUpdate(VideoInfo video);
		/** 视频被删除时回调 */
		void onRemove(VideoInfo video);
	}
    
}
