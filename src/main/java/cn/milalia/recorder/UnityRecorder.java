/*
 * Records an Android View into a video by drawing it onto a scaled bitmap and handing the pixels
 * to the Recorder base class, and takes single snapshots of the view for the share, video-center
 * and profile screens. startRecorder reads the bit rate, sets 25 fps, sizes the frame from the
 * view, picks the output path, starts audio sampling and then the base recorder. Frames come
 * either from the caller invoking onTheEndOfTheFrame or from the background loop of
 * startAuotRefreshRate. Both post to the UI handler, whose handleMessage draws the view and offers
 * the frame. The base start, pause, resume and stop are final no-ops here, so the *Recorder
 * methods are the entry points.
 */
package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.biz.VideoInfo;
import cn.milalia.biz.RecordSettings;
import cn.milalia.biz.ShareContext;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Unity引擎录屏
 */
public class UnityRecorder extends Recorder {
	private static UnityRecorder instance;
	private Handler.Callback shareCallback;
	private boolean shareRequested;
	private String videoText;
	private HashMap<String, String> attrData;
	private UnityPlayer unityPlayer;
	private String unityObjectName;
	private ByteBuffer frameBuffer;
	private int frameFbo = -1;
	private int renderFbo = -1;
	private int[] savedFboBinding = new int[1];
	private AudioConfig audioConfig;
	private int channelCount;
	private int sampleRate;
	private int encodeWidth;
	private int encodeHeight;
	private int surfaceWidth;
	private int surfaceHeight;

	public static synchronized UnityRecorder getInstance(String appKey, String unityObjectName) {
		if (instance == null) {
			instance = new UnityRecorder(appKey, unityObjectName);
		}
		return instance;
	}

	private UnityRecorder(String appKey, String unityObjectName) {
		super(UnityPlayer.currentActivity, appKey);

		setOnRecorderStateListener(null);
		try {
			ArrayList<Class<?>> supers = new ArrayList<Class<?>>();
			Class<?> nowClazz = UnityPlayer.currentActivity.getClass();
			supers.add(nowClazz);
			nowClazz = nowClazz.getSuperclass();
			while (nowClazz != null) {
				supers.add(nowClazz);
				nowClazz = nowClazz.getSuperclass();
			}

			unityPlayer = null;
			for (Class<?> clazz : supers) {
				Field[] fields = clazz.getDeclaredFields();
				for (Field f : fields) {
					if (UnityPlayer.class.equals(f.getType())) {
						f.setAccessible(true);
						unityPlayer = (UnityPlayer) f.get(UnityPlayer.currentActivity);
						break;
					}
				}
			}
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
			return;
		}
		this.unityObjectName = unityObjectName;

		surfaceWidth = unityPlayer.getWidth();
		surfaceHeight = unityPlayer.getHeight();
		if (frameFbo == -1) {
			configureFrameSize(surfaceWidth, surfaceHeight);
			frameFbo = MilaLiaNative.prepareFbo(encodeWidth, encodeHeight, 1.0f, 1.0f);
		}
		if (renderFbo == -1) {
			renderFbo = MilaLiaNative.prepareFbo(surfaceWidth, surfaceHeight, 1.0f, 1.0f);
			UnityPlayer.UnitySendMessage(this.unityObjectName, "setUnityRenderEvent", String.valueOf(renderFbo));
		}
	}

	public EncoderConfig getEncoderConfig() {
		MilaLia.initSDK(getContext(), appKey, "u3d");
		DefaultEncoderConfig config = new DefaultEncoderConfig();
		config.setup(this, false);
		return config;
	}

	/** 设置简介，暂不可用 */
	public void setTitle(String title) {
	}

	/** 设置描述文字 */
	public void setText(String text) {
		videoText = text;
	}

	/** 添加自定义参数 */
	public void addAttrData(String key, String value) {
		if (attrData == null) {
			attrData = new HashMap<String, String>();
		}
		attrData.put(key, value);
	}

	/** 录屏视频的存储路径，粉碎以ShareRec SDK作为默认存储位置，所以setPath暂不可用 */
	public final void setPath(String path) {
	}

	/** 设置录屏时的视频码率 */
	public void setBitRate(int bitRate) {
		RecordSettings.get(getContext()).setBitRate(bitRate);
	}

	public void start() {
		if (getState() == STATE_IDLE) {
			if (audioConfig == null) {
				audioConfig = new AudioConfig(3, 24000, 3, 2, 1024, 1);
			}
			audioConfig.configure(this, unityPlayer);
			invert();

			int bitRate = RecordSettings.get(getContext()).getBitRate();
			if (bitRate <= 0) {
				bitRate = RecordSettings.get(getContext()).getDefaultBitRate();
			}
			super.setBitRate(bitRate);

			// 以ShareRec SDK作为默认存储位置
			String defPath = ".mp4";
			String cacheDir = R.getCachePath(getContext(), "videoes");
			defPath = new File(cacheDir, defPath).getAbsolutePath();
			super.setPath(defPath);
			super.setChannelCount(1);
			super.setSampleRate(sampleRate * channelCount);
			super.start();
			ShareContext.setCallback(null);
		}
	}

	long recordStartTime;

	/** 停止录制Unity应用产生的视频 */
	public void stop() {
		// 判断视频时长
		if (System.currentTimeMillis() - recordStartTime < 4000) {
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					int resId = R.getStringRes(getContext(),
							"srec_duration_of_video_must_longger_than_4_secends");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
					return false;
				}
			});
			return;
		}
		super.stop();
	}

	public final void setOnRecorderStateListener(final OnRecorderStateListener listener) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			private boolean paused;
			public void onStateChange(Recorder recorder, int newState) {
				if (newState == STATE_PAUSING) {
					paused = true;
				} else if (newState == STATE_RESUMED) {
					if (!paused) {
						recordStartTime = System.currentTimeMillis();
					}
					paused = false;
				} else if (newState == STATE_STOPING) {
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							int resId = R.getStringRes(getContext(), "srec_muxing");
							Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
						}
					});
				} else if (newState == STATE_STOPPED) {
					File tmp = new File(getPath());
					File dest = new File(VideoInfo.getInstance().getFilePath());
					tmp.renameTo(dest);
				}
				if (listener != null) {
					listener.onStateChange(recorder, newState);
				}
			}
		});
	}

	/** 设置录制状态监听器 */
	public void setOnRecorderStateListener(final String targetName, final String targetMethod) {
		setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder recorder, int newState) {
				UnityPlayer.UnitySendMessage(targetName, targetMethod, String.valueOf(newState));
			}
		});
	}

	/** 显示分享界面 */
	public void showShare() {
		shareCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfo videoInfo = VideoInfo.getLocal();
				if (videoInfo != null) {
					videoInfo.setText(videoText);
					videoInfo.setAttrData(attrData);
					videoInfo.prepare();
					Bitmap frame = flipToBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
					MilaLia.showShare(videoInfo, frame);
				} else {
					int resId = R.getStringRes(getContext(),
							"srec_there_is_no_local_video");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		};
		shareRequested = true;
		captureFrame();
	}

	/** 显示视频中心 */
	public void showVideoCenter() {
		shareCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap frame = flipToBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				MilaLia.showVideoCenter(frame);
				return false;
			}
		};
		shareRequested = true;
		captureFrame();
	}

	/** 显示个人中心 */
	public void showProfile() {
		shareCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap frame = flipToBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				MilaLia.showProfile(frame);
				return false;
			}
		};
		shareRequested = true;
		captureFrame();
	}

	/** 清除录屏缓存 */
	public void clearCache() {
		MilaLia.clearCache();
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/** 将读出的RGBA像素按行上下翻转后生成Bitmap */
	private Bitmap flipToBitmap(int width, int height, ByteBuffer buf) {
		if (buf == null) {
			return null;
		}

		ByteBuffer bb = buf.duplicate();
		int stride = width * 4;
		int half = height / 2;
		int ptr = half * stride;
		int rptr = (height - half) * stride;
		byte[] b1 = new byte[stride];
		byte[] b2 = new byte[stride];
		for (int y = 0; y < half; y++) {
			ptr -= stride;
			buf.position(ptr);
			buf.get(b1);
			bb.position(rptr);
			bb.get(b2);
			buf.position(ptr);
			buf.put(b2);
			bb.position(rptr);
			bb.put(b1);
			rptr += stride;
		}
		buf.position(0);

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buf);
		return bmp;
	}

	public void setDebuggable() {
		ShareContext.setDebuggable();
	}

	public void onPreRender() {
		if (unityPlayer == null) {
			return;
		}

		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFboBinding, 0);
		MilaLiaNative.bineFbo(renderFbo);
	}

	public void onPostRender(int savedFbo) {
		if (savedFbo == 0) {
			savedFbo = savedFboBinding[0];
		}
		MilaLiaNative.setScreenFbo(savedFbo);
		MilaLiaNative.unbineFbo(renderFbo, savedFbo);
		MilaLiaNative.unbineFbo(renderFbo, frameFbo);
		captureFrame();
		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
	}

	private void configureFrameSize(int width, int height) {
		boolean rotated = width < height;
		if (rotated) {
			int temp = width;
			width = height;
			height = temp;
		}
		int[] fsize = {width, height};
		int[] fmaxSize = {1920, 1080};
		if (fsize[0] > fmaxSize[0] || fsize[1] > fmaxSize[1]) {
			fsize = BitmapHelper.fixRect(fsize, fmaxSize);
			width = fsize[0];
			height = fsize[1];
		}
		if (rotated) {
			int temp = width;
			width = height;
			height = temp;
		}
		if (width % 32 > 0) {
			int remainder = width % 32;
			if (remainder > 16) { // 如果剩余部分大于0.5*32，则向上对齐
				width = width - remainder + 32;
			} else {
				width = width - remainder;
			}
		}
		if (height % 16 > 0) { // 不够整板的向上凑整
			height = height - (height % 16) + 16;
		}

		encodeWidth = width;
		encodeHeight = height;
		frameBuffer = ByteBuffer.allocateDirect(width * height * 2);
		setFrameSize(width, height);
	}

	private void captureFrame() {
		if (shareRequested) {
			shareRequested = false;
			int[] savedFbo = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFbo, 0);
			if (savedFbo[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			}
			int w = R.getScreenWidth(UnityPlayer.currentActivity);
			int h = R.getScreenHeight(UnityPlayer.currentActivity);
			ByteBuffer frameBuf = ByteBuffer.allocateDirect(w * h * 4);
			GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameBuf);
			if (savedFbo[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFbo[0]);
			}
			Message msg = new Message();
			msg.arg1 = w;
			msg.arg2 = h;
			msg.obj = frameBuf;
			UIHandler.sendMessage(msg, shareCallback);
		} else if (getState() == STATE_RESUMED && isVideoRecorderAvailable()) {
			MilaLiaNative.captureFrameByfbo(frameFbo, false, frameBuffer);
			frameBuffer = offerFrame(frameBuffer);
		}
	}

}
