/*
 * Bridges a Unity game to the base Recorder: it records the game's frames through OpenGL
 * framebuffers and feeds audio from the microphone or from an AudioEncoder, and it forwards state
 * changes and UI results back to Unity with UnitySendMessage. Frame sizes and FBOs are set up by
 * setMaxFrameSize, which must run before the render hooks (onPreRender, onPostRender,
 * OnRenderImage) do anything. Each render hook ends in captureFrame, which either offers a frame
 * to the encoder or, when a share or video screen was requested, reads one RGBA snapshot and posts
 * it to the UI handler. Recording goes to a fixed cache file that is renamed to a new record file
 * once the recorder reports it stopped.
 */
package cn.milalia.recorder.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.LocalVideos;
import cn.milalia.biz.BitRateSettings;
import cn.milalia.biz.RecordConfig;
import cn.milalia.biz.ShareParams;
import cn.milalia.recorder.ErrorLogger;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.RecordSwitches;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.MilaLiaNative;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UnityRecorder extends Recorder {
	/**
	 * Created once by getInstance and shared by every caller.
	 */
	private static UnityRecorder instance;

	private UnityPlayer unityPlayer;
	String gameObject;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Holds -1 until setMaxFrameSize creates the FBO; this FBO is sized to the encoded frame, not
	 * to the screen.
	 */
	private int screenFbo;

	/**
	 * Also -1 until created; every render hook returns early while it is -1, so nothing is
	 * captured before setMaxFrameSize.
	 */
	private int captureFbo;
	private int frameWidth;
	private int frameHeight;
	private ByteBuffer frameBuffer;
	/**
	 * One-element array because glGetIntegerv writes into an array; holds the framebuffer that was
	 * bound before Unity rendered into captureFbo.
	 */
	private int[] savedFbo;
	private boolean pendingShare;

	String text;
	HashMap<String,String> attrData;
	private Handler.Callback shareCallback;
	private boolean recordAudioFromMic;
	private AudioEncoder audioEncoder;
	private int sampleRate;
	private int channelCount;
	/**
	 * Set only on a fresh start, not on resume after a pause, and compared against getMinDuration
	 * in stop.
	 */
	long lastStartTime;

	/**
	 * The processName is used only on the first call; later calls return the existing instance
	 * whatever they pass.
	 */
	public synchronized static UnityRecorder getInstance(String processName) {
		if (instance == null) {
			instance = new UnityRecorder(processName);
		}

		return instance;
	}

	private UnityRecorder(String processName) {
		super(UnityPlayer.currentActivity, processName, "u3d");
		screenFbo = -1;
		captureFbo = -1;
		// Passing null still installs the wrapping listener, so lastStartTime tracking and the
		// file rename work even if no caller listener is ever set.
		setOnRecorderStateListener((OnRecorderStateListener) null);

		try {
			ArrayList<Class<?>> refs = new ArrayList<Class<?>>();
			Class<?> cls = UnityPlayer.currentActivity.getClass();
			refs.add(cls);
			cls = cls.getSuperclass();
			while (cls != null) {
				refs.add(cls);
				cls = cls.getSuperclass();
			}

			unityPlayer = null;
			// The break leaves only the inner loop, so if several classes in the hierarchy declare
			// a UnityPlayer field, the one found in the most distant superclass is kept.
			for (Class<?> activity : refs) {
				Field[] fields = activity.getDeclaredFields();
				for (Field field : fields) {
					Class<?> type = field.getType();
					if (UnityPlayer.class.equals(type)) {
						field.setAccessible(true);
						unityPlayer = (UnityPlayer) field.get(UnityPlayer.currentActivity);
						break;
					}
				}
			}
		} catch (Throwable t) {
			ErrorLogger.getInstance().w(t);
			// Construction stops here, leaving the screen size at zero and savedFbo unset.
			return;
		}

		screenWidth = unityPlayer.getWidth();
		screenHeight = unityPlayer.getHeight();
		savedFbo = new int[1];
	}

	public void setGameObject(String gameObject) {
		this.gameObject = gameObject;
	}

	public void setTitle(String title) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void addAttrData(String key, String val) {
		if (attrData == null) {
			attrData = new HashMap<String, String>();
		}
		attrData.put(key, val);
	}

	@Override
	public final void setPath(String path) {}

	@Override
	public void setBitRate(int br) {
		BitRateSettings.getInstance(getContext()).setBitRate(br);
	}

	public void setRecordAudioFromMic(boolean recordAudioFromMic) {
		this.recordAudioFromMic = recordAudioFromMic;
	}

	public void setMaxFrameSize(int level, final String callback) {
		// Level 2, like any unlisted value, falls through to 1920x1080.
		if (level == 0) {
			setMaxFrameSize(LevelMaxFrameSize.LEVEL_480_360);
		} else if (level == 1) {
			setMaxFrameSize(LevelMaxFrameSize.LEVEL_1280_720);
		} else if (level == 3) {
			setMaxFrameSize(LevelMaxFrameSize.LEVEL_2048_1152);
		} else if (level == 4) {
			setMaxFrameSize(LevelMaxFrameSize.LEVEL_3840_2160);
		} else {
			setMaxFrameSize(LevelMaxFrameSize.LEVEL_1920_1080);
		}

		// Each FBO is created at most once; a later call with another level changes the max size
		// but keeps the existing FBOs and their sizes.
		if (RecordSwitches.isFboEnabled()) {
			if (screenFbo == -1) {
				setupFrameSize(screenWidth, screenHeight);
				screenFbo = MilaLiaNative.prepareFbo(frameWidth, frameHeight, 1f, 1f);
			}
			if (captureFbo == -1) {
				captureFbo = MilaLiaNative.prepareFbo(screenWidth, screenHeight, 1f, 1f);
				// Unity receives the capture FBO id as a string so it can render into it.
				UnityPlayer.UnitySendMessage(gameObject, callback, String.valueOf(captureFbo));
			}
		}
	}

	@Override
	public void start() {
		if (getState() == STATE_IDLE) {
			invert();

			int br = BitRateSettings.getInstance(getContext()).getBitRate();
			if (br <= 0) {
				br = BitRateSettings.getInstance(getContext()).getDefaultBitRate();
			}
			super.setBitRate(br);

			// The file is literally named ".mp4" in the cache folder; the STOPPED branch of the
			// state listener renames it to a new record file.
			File videoFile = new File(R.getCachePath(getContext(), "videoes"), ".mp4");
			super.setPath(videoFile.getAbsolutePath());

			if (recordAudioFromMic) {
				AudioCaptureThread audioCapture = new AudioCaptureThread(this);
				super.setChannelCount(1);
				super.setSampleRate(audioCapture.getSampleRate());
				audioCapture.start();
			} else {
				if (audioEncoder == null) {
					// Created once and reused across recordings; only attach is repeated.
					audioEncoder = new AudioEncoder(AudioManager.STREAM_MUSIC, 24000, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM);
				}
				audioEncoder.attach(this, unityPlayer);

				super.setChannelCount(1);
				// The overrides below only store channelCount and sampleRate, so interleaved
				// samples are declared to the base recorder as mono at rate times channels, e.g. 2
				// channels at 24000 give 1 channel at 48000.
				super.setSampleRate(sampleRate * channelCount);
			}

			super.start();
			RecordConfig.setCallback(null);
		}
	}

	@Override
	public void stop() {
		// Too short a recording is not stopped: a toast is posted to the UI thread and recording
		// continues.
		if ((System.currentTimeMillis() - lastStartTime) < getMinDuration()) {
			UIHandler.sendEmptyMessage(1, new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					int resId = R.getStringRes(getContext(), "srec_duration_of_video_must_longger_than_4_secends");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
					return false;
				}
			});
			return;
		}

		super.stop();
	}

	@Override
	public final void setOnRecorderStateListener(final OnRecorderStateListener l) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			private boolean pausing;

			public void onStateChange(Recorder recorder, int state) {
				if (state == STATE_PAUSING) {
					pausing = true;
				} else if (state == STATE_RESUMED) {
					// A RESUMED that follows PAUSING is a resume, so lastStartTime keeps the
					// original start; any other RESUMED is a new start.
					if (!pausing) {
						lastStartTime = System.currentTimeMillis();
					}
					pausing = false;
				} else if (state == STATE_STOPING) {
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							int resId = R.getStringRes(getContext(), "srec_muxing");
							Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
						}
					});
				} else if (state == STATE_STOPPED) {
					File videoFile = new File(getPath());
					File newFile = new File(newRecordFile().getFilePath());
					videoFile.renameTo(newFile);
				}

				if (l != null) {
					l.onStateChange(recorder, state);
				}
			}
		});
	}

	public void setOnRecorderStateListener(final String callback) {
		setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder recorder, int state) {
				// Unity gets the raw state integer as a string.
				UnityPlayer.UnitySendMessage(gameObject, callback, String.valueOf(state));
			}
		});
	}

	public void showShare(final String callback) {
		// The callback runs on the UI handler with arg1, arg2 and obj filled by captureFrame as
		// width, height and RGBA pixels.
		shareCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				ShareParams params = findLatestRecord();
				if (params != null) {
					params.setText(text);
					params.setAttrData(attrData);
					params.prepare();
					Bitmap pic = toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
					LocalVideos.showShare(params.getId(), pic, new Runnable() {
						public void run() {
							// -100 tells Unity the share screen closed; showVideoCenter and
							// showProfile use -101 and -102.
							UnityPlayer.UnitySendMessage(gameObject, callback, "-100");
						}
					});
				} else {
					int resId = R.getStringRes(getContext(), "srec_there_is_no_local_video");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		};
		pendingShare = true;
		// Calling captureFrame here reads pixels on the current thread, which therefore needs the
		// GL context; otherwise the flag is consumed by the next render hook.
		captureFrame();
	}

	public void showVideoCenter(final String callback) {
		shareCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap pic = toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				LocalVideos.showVideoCenter(pic, new Runnable() {
					public void run() {
						UnityPlayer.UnitySendMessage(gameObject, callback, "-101");
					}
				});
				return false;
			}
		};
		pendingShare = true;
		captureFrame();
	}

	public void showProfile(final String callback) {
		shareCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap pic = toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				LocalVideos.showProfile(pic, new Runnable() {
					public void run() {
						UnityPlayer.UnitySendMessage(gameObject, callback, "-102");
					}
				});
				return false;
			}
		};
		pendingShare = true;
		captureFrame();
	}
	
	public void clearCache() {
		LocalVideos.clearCache();
	}
	
	public long[] listLocalVideos() {
		return LocalVideos.listVideos();
	}
	
	public String getLocalVideoPath(long timestamp) {
		return LocalVideos.getVideoPath(timestamp);
	}
	
	public void deleteLocalVideo(long timestamp) {
		LocalVideos.deleteVideo(timestamp);
	}

	@Override
	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	@Override
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * glReadPixels returns rows bottom-up, so rows are swapped to flip the image vertically before
	 * copying into an ARGB_8888 bitmap.
	 */
	final Bitmap toBitmap(int width, int height, ByteBuffer data) {
		if (data == null) {
			return null;
		}

		// duplicate shares the same bytes but keeps its own position, letting one view read the
		// top half while the other reads the bottom.
		ByteBuffer mirrorBuf = data.duplicate();
		int rowBytes = width * 4;
		int startIndex = (height / 2) * rowBytes;
		int mirror = (height - height / 2) * rowBytes;
		byte[] topRow = new byte[rowBytes];
		byte[] bottomRow = new byte[rowBytes];
		// For height 5 the indices start at rows 2 and 3, swapping row 1 with 3 and then 0 with 4;
		// the middle row stays in place.
		for (int i = 0; i < height / 2; i++) {
			startIndex -= rowBytes;
			data.position(startIndex);
			data.get(topRow);

			mirrorBuf.position(mirror);
			mirrorBuf.get(bottomRow);

			data.position(startIndex);
			data.put(bottomRow);

			mirrorBuf.position(mirror);
			mirrorBuf.put(topRow);
			mirror += rowBytes;
		}
		data.position(0);

		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bm.copyPixelsFromBuffer(data);
		return bm;
	}

	public void setDebuggable() {
		RecordConfig.setDebuggable();
	}

	public void onPreRender(int eye) {
		if (unityPlayer == null || captureFbo == -1) {
			return;
		}

		if (RecordSwitches.shouldReadPixels()) {
			MilaLiaNative.readPixels(frameWidth, frameHeight, screenFbo);
		}

		// Only eye 0 saves the current binding and redirects rendering into captureFbo.
		if (eye == 0) {
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFbo, 0);
			MilaLiaNative.bineFbo(captureFbo);
		}
	}

	public void onPostRender(int eye) {
		if (captureFbo == -1) {
			return;
		}

		if (eye == 0) {
			// For eye 0 the saved framebuffer becomes the target; any other eye value is itself
			// used as the target framebuffer id.
			eye = savedFbo[0];
		}
		MilaLiaNative.setScreenFbo(eye);
		MilaLiaNative.unbineFbo(captureFbo, eye);
		MilaLiaNative.unbineFbo(captureFbo, screenFbo);
		captureFrame();
		// The viewport is reset to the full screen after the native calls.
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
	}

	public void OnRenderImage(int texture) {
		if (captureFbo == -1) {
			return;
		}

		// The framebuffer bound now is recorded as the screen target before the texture is drawn
		// into screenFbo.
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFbo, 0);
		MilaLiaNative.setScreenFbo(savedFbo[0]);
		MilaLiaNative.drawTexture(screenFbo, texture);
		captureFrame();
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
	}

	private void setupFrameSize(int screenWidth, int screenHeight) {
		boolean reverse = false;
		if (screenWidth < screenHeight) {
			// Swaps the two values: the right side evaluates to old height plus old width minus
			// old width, while assigning the old width to screenHeight.
			screenWidth = screenHeight + (screenHeight = screenWidth) - screenWidth;
			reverse = true;
		}

		int[] size = { screenWidth, screenHeight };
		int maxWidth = getMaxWidth();
		int maxHeight = getMaxHeight();
		// Only a size larger than the maximum is scaled with BitmapHelper.fixRect; smaller screens
		// keep their size.
		if (size[0] > maxWidth || size[1] > maxHeight) {
			size = BitmapHelper.fixRect(size, new int[]{ maxWidth, maxHeight });
		}

		if (reverse) {
			screenWidth = size[1];
			screenHeight = size[0];
		} else {
			screenWidth = size[0];
			screenHeight = size[1];
		}

		// round the width to the nearest multiple of 32 and the height up to a multiple of 16
		if (screenWidth % 32 > 0) {
			int remain = screenWidth % 32;
			if (remain > 16) {
				screenWidth = (screenWidth - remain) + 32;
			} else {
				screenWidth = screenWidth - remain;
			}
		}

		// Example: a 1080x1920 screen becomes 1920x1080, fits a 1920x1080 max and is swapped back;
		// 1080 has remainder 24 so the width becomes 1088, and 1920 is already a multiple of 16.
		if (screenHeight % 16 > 0) {
			screenHeight = (screenHeight - screenHeight % 16) + 16;
		}

		frameWidth = screenWidth;
		frameHeight = screenHeight;
		// The buffer holds two bytes per pixel of the final frame size and is replaced by the
		// buffer offerFrame returns.
		frameBuffer = ByteBuffer.allocateDirect(screenWidth * screenHeight * 2);
		setFrameSize(screenWidth, screenHeight);
	}

	private static String[] glFinishModels = {
			"mi 3",
	};

	/**
	 * Matches Build.MODEL in lower case exactly against the list.
	 */
	public static boolean isUseglFinishList() {
		int n = glFinishModels.length;
		String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < n; i++) {
			if (model.equals(glFinishModels[i])) {
				return true;
			}
		}
		return false;
	}

	private void captureFrame() {
		if (pendingShare) {
			pendingShare = false;
			int[] bindBeforeReadPixels = new int[1];
			// The snapshot is read from the default framebuffer, so any other binding is switched
			// to 0 and then restored.
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bindBeforeReadPixels, 0);
			if (bindBeforeReadPixels[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			}

			// A fresh buffer per snapshot, four bytes per pixel for RGBA, since it is handed to
			// another thread.
			ByteBuffer frameBuf = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4);
			GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameBuf);

			if (bindBeforeReadPixels[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bindBeforeReadPixels[0]);
			}
			Message shareMsg = new Message();
			shareMsg.arg1 = frameWidth;
			shareMsg.arg2 = frameHeight;
			shareMsg.obj = frameBuf;
			UIHandler.sendMessage(shareMsg, shareCallback);
		} else {
			// Frames are offered only while the recorder is available and actively recording.
			if (isAvailable() && getState() == STATE_RESUMED) {
				if (isUseglFinishList()) {
					// Listed models finish all GL commands before the native capture.
					GLES20.glFinish();
				}
				MilaLiaNative.captureFrameByfbo(screenFbo, RecordSwitches.getCaptureMode(), frameBuffer);
				// recycle frame buffer
				frameBuffer = offerFrame(frameBuffer);
			}
		}
	}

}
