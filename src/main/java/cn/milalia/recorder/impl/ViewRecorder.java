/*
 * Records an Android View into a video file. When startAuotRefreshRate is running, a background
 * thread ticks every 1000/rate ms and, while the recorder is resumed, posts to the UI thread.
 * There the view is drawn into an RGB_565 bitmap sized by setFrameSize, and its pixels are handed
 * to offerFrame. The inherited start, pause, resume, stop and setPath are final no-ops, so callers
 * use the *Recorder methods, and startRecorder configures bit rate, 30 fps, frame size, path and
 * audio before starting. A wrapping state listener stamps the start time, shows a muxing toast and
 * renames the file once stopped.
 */
package cn.milalia.recorder.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.milalia.LocalVideos;
import cn.milalia.biz.BitRateSettings;
import cn.milalia.biz.RecordConfig;
import cn.milalia.biz.ShareParams;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class ViewRecorder extends Recorder implements Callback {
	private View view;
	private Handler refreshHandler;
	private ByteBuffer frameBuffer;
	private Bitmap frameBitmap;
	private Canvas frameCanvas;
	/**
	 * Set on STATE_STARTING and compared by stopRecorder. Zero until the first start, so a stop
	 * before any start is never blocked.
	 */
	long recordStartTime;
	private String text;
	private HashMap<String, String> customAttrs;

	public ViewRecorder(View view, String path) {
		
		super(view.getContext(), path, "view");
		
		this.view = view;
		// Installs the wrapping listener even if the caller never registers one, so start-time
		// stamping and the final rename always happen.
		setOnRecorderStateListener(null);

	}

	public void setTitle(String t) {
		
	}

	public void setText(String text) {
		this.text = text;
	}

	public void addCustomAttr(String key, String value) {
		if (customAttrs == null) {
			customAttrs = new HashMap<String, String>();
		}
		
		customAttrs.put(key, value);
	}

	public final void setPath(String path) {
		
	}
	
	/**
	 * Mono output and the sample rate are set on the recorder before the capture thread starts.
	 */
	private void setupAudio() {
		AudioCaptureThread ac = new AudioCaptureThread(this);
		setChannelCount(1);
		setSampleRate(ac.getSampleRate());
		ac.start();
	}
	
	public void setFrameSize(int width, int height) {
		int w = width;
		int h = height;
		int t = 0;
		// Swaps so w is the long side for comparison with getMaxWidth. t remembers the swap so it
		// can be undone after fitting.
		if (w < h) {
			int n = w;
			w = h;
			h = n;
			t = 1;
		}
		
		
		int[] size = new int[]{w, h};
		int[] max = new int[]{getMaxWidth(), getMaxHeight()};
		if (size[0] > max[0] || size[1] > max[1]) {
			int[] fixed = BitmapHelper.fixRect(size, max);
			w = fixed[0];
			h = fixed[1];
		}
		
		if (t != 0) {
			int n = w;
			w = h;
			h = n;
		}
		
		// 宽度取整到32的倍数（四舍五入），高度向上取整到16的倍数
		if (w % 32 > 0) {
			// For example, 721 has remainder 17, which is above 16, so it becomes 736, while 710
			// becomes 704. A remainder of exactly 16 rounds down.
			int remain = w % 32;
			final int align = 32;
			w = remain > align/2 ? w - remain + align : w - remain;
		}
		if (h % 16 > 0) {
			// For example, 1000 becomes 1008.
			h = h - h % 16 + 16;
		}
		
		frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		frameCanvas = new Canvas(frameBitmap);
		// Scales drawing so the view's original size fills the fitted and aligned bitmap.
		frameCanvas.scale(w / ((float) width), h / ((float) height));
		// RGB_565 uses 2 bytes per pixel, so the buffer holds exactly one copyPixelsToBuffer
		// frame.
		frameBuffer = ByteBuffer.allocateDirect(w * h * 2);
		
		super.setFrameSize(w, h);
	}
	
	public void startAuotRefreshRate(final int rate) {
		// Each call spawns a new HandlerThread, so any running refresher is stopped first.
		if (refreshHandler != null) {
			stopAuotRefresh();
		}
		
		HandlerThread refresherThread = new HandlerThread("AuotRefresher");
		refresherThread.start();
		refreshHandler = new Handler(refresherThread.getLooper(), new Callback() {
			
			public boolean handleMessage(Message msg) {
				if (getState() == STATE_RESUMED) {
					onTheEndOfTheFrame();
				}
				
				// rate must be nonzero; above 1000 the delay is zero and frames are sent back to
				// back. The message's own handler carries on, so a stop or restart ends this loop.
				msg.getTarget().sendEmptyMessageDelayed(1, 1000 / rate);
				return false;
			}
		});
		// Sends the first tick immediately; each tick schedules the next.
		refreshHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Requires a running refresher, since refreshHandler is used without a null check.
	 */
	public void stopAuotRefresh() {
		refreshHandler.removeMessages(1);
		refreshHandler.getLooper().quit();
		refreshHandler = null;
	}
	
	public void onTheEndOfTheFrame() {
		// Moves drawing onto the UI thread, where handleMessage below does the capture.
		UIHandler.sendEmptyMessage(0, this);
	}

	public boolean handleMessage(Message msg) {
		// 向编码器发送数据帧
		view.draw(frameCanvas);
		frameBitmap.copyPixelsToBuffer(frameBuffer);
		// Rewinds the buffer so the encoder reads from the start. The buffer returned by
		// offerFrame is kept and reused for the next frame.
		frameBuffer.position(0);
		frameBuffer = offerFrame(frameBuffer);
		return false;
	}
	
	public void onFrameCapture(Callback cb) {
		// The message is never sent. The callback runs synchronously with a screenshot at the
		// view's own size, without scaling or alignment.
		Message msg = new Message();
		
		// 截屏
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		msg.obj = bitmap;
		
		cb.handleMessage(msg);
	}
	
	public void setOnRecorderStateListener(final OnRecorderStateListener l) {
		
		// Internal handling runs first, then the caller's listener for every state.
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder recorder, int state) {
				if (state == STATE_STARTING) {
					// Read by stopRecorder to enforce the minimum duration; a resume does not
					// restart it.
					recordStartTime = System.currentTimeMillis();
				}else if (state == STATE_STOPING) {
					// 混缩时显示提示
					UIHandler.sendEmptyMessage(1, new Callback() {
						public boolean handleMessage(Message msg) {
							int res = R.getStringRes(getContext(), "srec_muxing");
							Toast.makeText(getContext(), res, Toast.LENGTH_SHORT).show();
							return false;
						}
					});
				}else if (state == STATE_STOPPED) {
					// 停止后将录制文件移动到新路径
					new File(getPath()).renameTo(new File(newRecordFile().getFilePath()));
				}
				
				if (l != null) {
					l.onStateChange(recorder, state);
				}
			}
		});
	}
	
	public void showShare() {
		onFrameCapture(new Callback() {
			
			public boolean handleMessage(Message msg) {
				ShareParams sp = findLatestRecord();
				// With no recording found, a toast is shown instead of the share screen.
				if (sp != null) {
					sp.setText(text);
					sp.setCustomAttrs(customAttrs);
					sp.prepare();
					LocalVideos.showShare(sp.getShareData(), (Bitmap) msg.obj);
				}else {
					int res = R.getStringRes(getContext(), "srec_there_is_no_local_video");
					Toast.makeText(getContext(), res, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
	}
	
	public void showVideoCenter() {
		onFrameCapture(new Callback() {
			
			public boolean handleMessage(Message msg) {
				LocalVideos.showVideoCenter((Bitmap) msg.obj);
				return false;
			}
		});
	}
	
	public void showProfile() {
		onFrameCapture(new Callback() {
			
			public boolean handleMessage(Message msg) {
				LocalVideos.showProfile((Bitmap) msg.obj);
				return false;
			}
		});
	}
	
	public void clearCache() {
		LocalVideos.clearCache();
	}
	
	public long[] listLocalVideos() {
		return LocalVideos.listVideos();
	}
	
	public String getLocalVideoPath(long vid) {
		return LocalVideos.getVideoPath(vid);
	}
	
	public void deleteLocalVideo(long vid) {
		LocalVideos.deleteVideo(vid);
	}
	
	public void setDebuggable() {
		RecordConfig.enableDebug();
	}
	
	public void setBitRate(int bitRate) {
		BitRateSettings.getInstance(getContext()).setBitRate(bitRate);
	}
	
	public final void start() {
		
	}
	
	public void startRecorder() {
		int bitsRate = BitRateSettings.getInstance(getContext()).getBitRate();
		// A non-positive stored bit rate falls back to the default.
		if (bitsRate <= 0) {
			bitsRate = BitRateSettings.getInstance(getContext()).getDefaultBitRate();
		}
		
		super.setBitRate(bitsRate);
		super.setFrameRate(30);
		
		setFrameSize(view.getWidth(), view.getHeight());
		String videoCache = R.getCachePath(getContext(), "videoes");
		// Records into a fixed ".mp4" name in the cache directory. The STATE_STOPPED handler later
		// renames it to a new record path.
		super.setPath(new File(videoCache, ".mp4").getAbsolutePath());
		setupAudio();
		super.start();
		RecordConfig.notifyRecordStart(null);
	}
	
	public final void pause() {
		
	}
	
	public void pauseRecorder() {
		super.pause();
	}
	
	public final void resume() {
		
	}
	
	public void resumeRecorder() {
		super.resume();
	}
	
	public final void stop() {
		
	}
	
	public void stopRecorder() {
		// Stopping is refused while less than getMinDuration milliseconds have passed since
		// STATE_STARTING.
		if (System.currentTimeMillis() - recordStartTime < getMinDuration()) {
			// 录制时间过短，不允许停止
			UIHandler.sendEmptyMessage(1, new Callback() {
				public boolean handleMessage(Message msg) {
					int res = R.getStringRes(getContext(), "srec_duration_of_video_must_longger_than_4_secends");
					Toast.makeText(getContext(), res, Toast.LENGTH_SHORT).show();
					return false;
				}
			});
			return;
		}
		
		super.stop();
	}
	
}
