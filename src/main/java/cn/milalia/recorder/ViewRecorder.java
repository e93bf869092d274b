package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.biz.VideoInfo;
import cn.milalia.biz.RecordSettings;
import cn.milalia.biz.ShareContext;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * 视图录屏
 */
public class ViewRecorder extends Recorder implements Handler.Callback {
	private String text;
	/**
	 * frameBitmap, frameCanvas and frameBuffer are null until setFrameSize runs. Frames can only
	 * be drawn after startRecorder or an explicit setFrameSize call.
	 */
	private Bitmap frameBitmap;
	private Canvas frameCanvas;
	private ByteBuffer frameBuffer;
	private View targetView;
	private HashMap<String, String> attrData;
	/**
	 * refreshHandler is non-null only while an auto-refresh loop is running, and stopAuotRefresh
	 * sets it back to null.
	 */
	private Handler refreshHandler;
	long recordStartTime;

	public ViewRecorder(View targetView, String appKey) {
		super(targetView.getContext(), appKey);
		this.targetView = targetView;
		// Passing null still installs the wrapping state listener, so the start time and file
		// rename work even when no user listener is set.
		setOnRecorderStateListener(null);
	}

	public EncoderConfig getEncoderConfig() {
		MilaLia.initSDK(getContext(), appKey, "view");
		DefaultEncoderConfig config = new DefaultEncoderConfig();
		config.setup(this, false);
		// The config is set up for this recorder and then prepared before it is returned.
		config.prepare();
		return config;
	}

	/** 设置简介，暂不可用 */
	public void setTitle(String title) {
	}

	/** 设置描述文字 */
	public void setText(String text) {
		this.text = text;
	}

	/** 添加自定义参数 */
	public void addCustomAttr(String key, String attr) {
		if (attrData == null) {
			attrData = new HashMap<String, String>();
		}
		attrData.put(key, attr);
	}

	/** 录屏视频的存储路径，粉碎以ShareRec SDK作为默认存储位置，所以setPath暂不可用 */
	public final void setPath(String path) {
	}

	private void startFrameLoop() {
		// A new AudioSampler is made on each start. Its sample rate becomes the base sample rate
		// with a single channel, and this must happen before super.start.
		AudioSampler as = new AudioSampler(this);
		setChannelCount(1);
		setSampleRate(as.getSampleRate());
		as.start();
	}

	/** 设置视频的帧大小 */
	public void setFrameSize(int rawWidth, int rawHeight) {
		// The width is rounded to the nearest multiple of 32, with ties going down, and the height
		// is rounded up to a multiple of 16. For example, a 720x1520 view is treated as 1520x720,
		// stays under the 1920x1080 cap, and swaps back. The width remainder is 16, so it rounds
		// down to 704; 1520 is already a multiple of 16, giving 704x1520.
		int width = rawWidth;
		int height = rawHeight;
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

		// RGB_565 uses 2 bytes per pixel, which matches the width*height*2 buffer, so
		// copyPixelsToBuffer fills it exactly.
		frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		frameCanvas = new Canvas(frameBitmap);
		// The scale maps the raw view size onto the rounded frame. For 720x1520 to 704x1520 it is
		// about 0.978 horizontally and 1.0 vertically.
		frameCanvas.scale((float) width / rawWidth, (float) height / rawHeight);

		frameBuffer = ByteBuffer.allocateDirect(width * height * 2);
		super.setFrameSize(width, height);
	}

	/** 开启自动刷新模式 */
	public void startAuotRefreshRate(final int fps) {
		// Restarting ends the old loop and its thread before a new one is created.
		if (refreshHandler != null) {
			stopAuotRefresh();
		}
		// Each loop gets its own thread, whose looper stopAuotRefresh quits.
		final HandlerThread ht = new HandlerThread("AuotRefresher");
		ht.start();

		refreshHandler = new Handler(ht.getLooper(), new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (getState() == STATE_RESUMED) {
					onTheEndOfTheFrame();
				}
				// Reposts itself every 1000/fps ms through its own handler, so a stop or restart
				// ends it. fps must be positive, and above 1000 the delay is 0. Frames are sent
				// only in state 2, but the loop keeps running in every state.
				msg.getTarget().sendEmptyMessageDelayed(1, 1000 / fps);
				return false;
			}
		});
		// This first message starts the self-reposting loop.
		refreshHandler.sendEmptyMessage(1);
	}

	/** 关闭自动刷新模式 */
	public void stopAuotRefresh() {
		// This must only be called while a loop runs, because refreshHandler is used without a
		// null check.
		refreshHandler.removeMessages(1);
		refreshHandler.getLooper().quit();
		refreshHandler = null;
	}

	/** 每一帧渲染完毕，都应主动执行此方法来回调一次录屏器，以保证录制的是最新的画面 */
	public void onTheEndOfTheFrame() {
		// This posts to the UI thread with this recorder as the callback, so handleMessage draws
		// the view there.
		UIHandler.sendEmptyMessage(0, this);
	}

	public boolean handleMessage(Message msg) {
		targetView.draw(frameCanvas);
		// copyPixelsToBuffer advances the buffer position, so it is reset to 0 before the buffer
		// is offered. The buffer offerFrame returns is used for the next frame.
		frameBitmap.copyPixelsToBuffer(frameBuffer);
		frameBuffer.position(0);

		frameBuffer = offerFrame(frameBuffer);
		return false;
	}

	/** 捕获视图的当前帧 */
	public void onFrameCapture(Handler.Callback cb) {
		Message msg = new Message();

		// The snapshot uses the view's own size, not the rounded frame size. The callback runs
		// synchronously on the calling thread.
		int w = targetView.getWidth();
		int h = targetView.getHeight();

		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmp);
		targetView.draw(canvas);
		msg.obj = bmp;
		cb.handleMessage(msg);
	}

	/** 录屏状态监听 */
	public void setOnRecorderStateListener(final OnRecorderStateListener listener) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder recorder, int newState) {
				// The start time is set at state 1, so a resume does not reset it.
				if (newState == STATE_STARTING) {
					recordStartTime = System.currentTimeMillis();
				} else if (newState == STATE_STOPING) {
					UIHandler.sendEmptyMessage(1, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							int resId = R.getStringRes(getContext(), "srec_muxing");
							Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
							return false;
						}
					});
				} else if (newState == STATE_STOPPED) {
					// When recording stops, the cache file is moved to the path held by VideoInfo.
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

	/** 显示分享界面 */
	public void showShare() {
		onFrameCapture(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				VideoInfo videoInfo = VideoInfo.getLocal();
				if (videoInfo != null) {
					videoInfo.setText(text);
					videoInfo.setAttrData(attrData);
					videoInfo.prepare();
					Bitmap frame = (Bitmap) msg.obj;
					MilaLia.showShare(videoInfo, frame);
				} else {
					int resId = R.getStringRes(getContext(),
							"srec_there_is_no_local_video");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
	}

	/** 显示视频中心 */
	public void showVideoCenter() {
		onFrameCapture(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap frame = (Bitmap) msg.obj;
				MilaLia.showVideoCenter(frame);
				return false;
			}
		});
	}

	/** 显示个人中心 */
	public void showProfile() {
		onFrameCapture(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap frame = (Bitmap) msg.obj;
				MilaLia.showProfile(frame);
				return false;
			}
		});
	}

	/** 清除录屏缓存 */
	public void clearCache() {
		MilaLia.clearCache();
	}

	public void setDebuggable() {
		ShareContext.setDebuggable();
	}

	/** 设置录屏时的视频码率 */
	public void setBitRate(int bitRate) {
		RecordSettings.get(getContext()).setBitRate(bitRate);
	}

	/** 不可用，请调用startRecorder */
	public final void start() {

	}

	public void startRecorder() {
		int bitRate = RecordSettings.get(getContext()).getBitRate();
		// A stored rate of zero or less falls back to the default rate.
		if (bitRate <= 0) {
			bitRate = RecordSettings.get(getContext()).getDefaultBitRate();
		}
		super.setBitRate(bitRate);
		setFrameRate(25);
		// The view must already be laid out, since a width or height of 0 makes
		// Bitmap.createBitmap throw.
		setFrameSize(targetView.getWidth(), targetView.getHeight());

		// The output file is named ".mp4" in the "videoes" cache directory. The STATE_STOPPED
		// handler later renames it.
		String defPath = ".mp4";
		String cacheDir = R.getCachePath(getContext(), "videoes");
		defPath = new File(cacheDir, defPath).getAbsolutePath();
		super.setPath(defPath);
		startFrameLoop();

		super.start();
		ShareContext.setCallback(null);
	}

	/** 不可用，请调用pauseRecorder */
	public final void pause() {

	}

	public void pauseRecorder() {
		super.pause();
	}

	/** 不可用，请调用resumeRecorder */
	public final void resume() {

	}

	public void resumeRecorder() {
		super.resume();
	}

	/** 不可用，请调用stopRecorder */
	public final void stop() {

	}

	/** 停止录制view视频 */
	public void stopRecorder() {
		// 判断视频时长
		if (System.currentTimeMillis() - recordStartTime < 4000) {
			// If less than 4000 ms have passed since STATE_STARTING, a toast is shown and
			// recording goes on. If the recorder never started, recordStartTime is 0, so the check
			// passes and super.stop runs.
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

}
