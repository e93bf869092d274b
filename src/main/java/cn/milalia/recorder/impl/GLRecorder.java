package cn.milalia.recorder.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.LocalVideos;
import cn.milalia.biz.BitRateSettings;
import cn.milalia.biz.RecordConfig;
import cn.milalia.biz.ShareParams;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;

import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Recorder for plain GL apps. The base start, pause, resume and stop are disabled, and the
 * *Recorder methods are the public entry points.
 */
public class GLRecorder extends Recorder {
	private GLRendererDelegate surface;
	private HashMap<String, String> attributes;

	public GLRecorder(Context context, String name) {
		super(context, name, "gl");
		// Installs the internal wrapper even with no user listener, because it records the start
		// time and moves the finished file.
		setOnRecorderStateListener(null);
	}

	/**
	 * Must be called before the show* methods or toBitmap; they dereference surface.
	 */
	final void setSurface(GLRendererDelegate delegate) {
		surface = delegate;
	}

	public void setTitle(String title) {
		// unuseable
	}
	
	private String text;
	public void setText(String text) {
		this.text = text;
	}

	public void addCustomAttr(String key, String value) {
		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}
		attributes.put(key, value);
	}

	@Override
	public final void setPath(String path) {
	}

	long lastTimestamp;
	@Override
	public void setOnRecorderStateListener(final OnRecorderStateListener listener) {
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder r, int state) {
				if (state == STATE_STARTING) { // starting
					// As in the Cocos2d-x recorder, resuming does not reset this, so the minimum
					// duration counts from the start.
					lastTimestamp = System.currentTimeMillis();
				} else if (state == STATE_STOPING) { // muxing
					UIHandler.sendEmptyMessage(1, new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							int resId = R.getStringRes(getContext(), "srec_muxing");
							Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
							return false;
						}
					});
				} else if (state == STATE_STOPPED) { // finished, move the video to its record file
					final File src = new File(getPath());
					final File dst = new File(newRecordFile().getFilePath());
					// The result of renameTo is ignored; on failure the file stays at the
					// temporary path.
					src.renameTo(dst);
				}
				
				if (listener != null) {
					listener.onStateChange(r, state);
				}
			};
		});
	}
	
	// ///////////// UI 操作 ///////////////
	public void showShare() {
		Handler.Callback cb = new Handler.Callback() {
    		public boolean handleMessage(Message msg) {
    			ShareParams sp = findLatestRecord();
    			if (sp != null) {
    				sp.setText(text);
    				sp.setAttributes(attributes);
    				sp.prepare();

    				Bitmap frame = toBitmap((ByteBuffer) msg.obj);
    				LocalVideos.share(sp.getPath(), frame);
    			} else {
    				int resId = R.getStringRes(getContext(), "srec_there_is_no_local_video");
    				Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    			}
    			return false;
    		}
    	};

		surface.onFrameCapture(cb);
	}
	
	public void showVideoCenter() {
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap frame = toBitmap((ByteBuffer) msg.obj);
				LocalVideos.openVideoCenter(frame);
				return false;
			}
		};

		surface.onFrameCapture(cb);
	}

	public void showProfile() {
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap frame = toBitmap((ByteBuffer) msg.obj);
				LocalVideos.openProfile(frame);
				return false;
			}
		};

		surface.onFrameCapture(cb);
	}
	
	public void clearCache() {
		LocalVideos.clear();
	}
	
	/** Flips the captured GL frame vertically and converts it to a bitmap. */
	private Bitmap toBitmap(ByteBuffer buf) {
		if (buf == null) {
			return null;
		}
		
		ByteBuffer bottomBuf = buf.duplicate();
		int pixelSize = 4;
		int scanLineSize = surface.getWidth() * pixelSize;
		int top = (surface.getHeight() / 2) * scanLineSize;
		int bottom = (surface.getHeight() - (surface.getHeight() / 2)) * scanLineSize;

		byte[] topRow = new byte[scanLineSize];
		byte[] bottomRow = new byte[scanLineSize];
		for (int i = 0; i < (surface.getHeight() / 2); i++) {
			top -= scanLineSize;

			buf.position(top);
			buf.get(topRow);
			bottomBuf.position(bottom);
			bottomBuf.get(bottomRow);

			buf.position(top);
			buf.put(bottomRow);
			bottomBuf.position(bottom);
			bottomBuf.put(topRow);
			bottom += scanLineSize;
		}

		buf.position(0);
		Bitmap frame = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
		frame.copyPixelsFromBuffer(buf);
		return frame;
	}
	
	private void startAudioCapture() {
		AudioCaptureThread audioCapture = new AudioCaptureThread(this);
		setChannelCount(1);
		setSampleRate(audioCapture.getSampleRate());
		audioCapture.start();
	}

	public void setDebuggable() {
		RecordConfig.enableDebug();
	}

	@Override
    public void setBitRate(int bitRate) {
    	BitRateSettings.getInstance(getContext()).saveBitRate(bitRate);
    }
	
	@Override
	public final void start() {
	}

	public void startRecorder() {
		// Only starts from state 0; repeated calls are ignored.
		if (getState() == STATE_IDLE) {
			invert();
			int bitRate = BitRateSettings.getInstance(getContext()).getSavedBitRate();
	        if (bitRate <= 0) {
	        	bitRate = BitRateSettings.getInstance(getContext()).getDefaultBitRate();
	        }
			super.setBitRate(bitRate);
			setFrameRate(30);
			String videoDir = R.getCachePath(getContext(), "videoes");
			// The fixed temporary name ".mp4" is renamed to a new record file on finish.
			super.setPath(new File(videoDir, ".mp4").getAbsolutePath());
			startAudioCapture();
			super.start();
			RecordConfig.setCallback(null);
		}
	}

	@Override
	public final void pause() {
	}
	
	public void pauseRecorder() {
		super.pause();
	}

	@Override
	public final void resume() {
	}
	
	public void resumeRecorder() {
		super.resume();
	}

	@Override
	public final void stop() {
	}
	
	public void stopRecorder() {
		// Recording shorter than the minimum keeps running; only a toast is shown.
		if (System.currentTimeMillis() - lastTimestamp < getMinDuration()) {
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

	/** list local videos */
	public long[] listLocalVideos() {
		return LocalVideos.list();
	}

	public String getLocalVideoPath(long id) {
		return LocalVideos.getPath(id);
	}

	public void deleteLocalVideo(long id) {
		LocalVideos.delete(id);
	}

}
