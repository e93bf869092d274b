/*
 * Singleton recorder that ties a Cocos2d-x GL surface to the Recorder base class.
 * getCocos2dxGLSurfaceView builds the surface with an EGL config copied from the activity's int[]
 * GL attributes. start records at the saved or default bit rate, 30 fps and mono audio, and stop
 * is refused until the minimum duration has passed. A wrapping state listener tracks the start
 * time, shows toasts and, once stopped, moves the temporary .mp4 to a new record file.
 * setRenderView must be called before setWinScale, setWinSize, the show* methods or the id-based
 * listener, because each of them dereferences renderView.
 */
package cn.milalia.recorder.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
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
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Cocos2DRecorder extends Recorder {
	private static Cocos2DRecorder instance;
	/**
	 * Filled by reflection; index 0 to 5 are the red, green, blue, alpha, depth and stencil sizes,
	 * the order EglConfigChooser reads them in.
	 */
	private static int[] glConfig = null;
	private HashMap<String, String> attributes;

	/**
	 * The path is used only when the first instance is built; later calls return that instance and
	 * ignore the argument.
	 */
	public static synchronized Cocos2DRecorder getInstance(String path) {
		if (instance == null) {
			instance = new Cocos2DRecorder(Cocos2dxActivity.getContext(), path);
		}

		return instance;
	}

	public static Cocos2dxGLSurfaceView getCocos2dxGLSurfaceView(String path) {
		getInstance(path);
		SrecCocos2dxGLSurfaceView surface = new SrecCocos2dxGLSurfaceView(Cocos2dxActivity.getContext());

		try {
			// read the GL context attributes held by the Cocos2dxActivity
			for (Field f : Cocos2dxActivity.class.getDeclaredFields()) {
				// Every int[] field is read, so if the activity declares several, the last one
				// returned by getDeclaredFields wins.
				if (int[].class == f.getType()) {
					f.setAccessible(true);
					glConfig = (int[]) f.get(Cocos2dxActivity.getContext());
				}
			}

			if (glConfig != null) {
				// A nonzero alpha size makes the surface translucent so the alpha channel can show
				// through.
				if (glConfig[3] > 0) {
					surface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
				}
				surface.setEGLConfigChooser(new EglConfigChooser(glConfig));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return surface;
	}

	private Cocos2DRecorder(Context context, String name) {
		super(context, name, "c2d");
		// Passing null still installs the wrapping listener, so timestamp tracking and the file
		// move happen without a caller listener.
		setOnRecorderStateListener(null);
	}

	public void setTitle(String title) {
		// unuseable
	}
	
	/**
	 * Applied to the share parameters in showShare.
	 */
	private String text;
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The map is created lazily; a repeated key overwrites the earlier value.
	 */
	public void addAttrData(String key, String value) {
		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}
		attributes.put(key, value);
	}

	/**
	 * Callers cannot set the output path; start sets it through super.setPath.
	 */
	@Override
	public final void setPath(String path) {
	}

	// ///////// WinRender 操作 ///////////
	CocosRenderBridge renderView;
	final void setRenderView(CocosRenderBridge renderView) {
		this.renderView = renderView;
	}

	public void setWinScale(float xScale, float yScale) {
		renderView.setScale(xScale, yScale);
	}

	public void setWinSize(int width, int height) {
		renderView.setSize(width, height);
	}

	@Override
    public void setBitRate(int bitRate) {
    	// Only persisted here; the value takes effect at the next start.
    	BitRateSettings.getInstance(getContext()).saveBitRate(bitRate);
    }
	
	@Override
	public void start() {
		// Any state other than idle makes start a no-op.
		if (getState() == STATE_IDLE) {
			invert();
			int bitRate = BitRateSettings.getInstance(getContext()).getSavedBitRate();
	        // A zero or negative saved value falls back to the default bit rate.
	        if (bitRate <= 0) {
	        	bitRate = BitRateSettings.getInstance(getContext()).getDefaultBitRate();
	        }
			super.setBitRate(bitRate);
			String videoDir = R.getCachePath(getContext(), "videoes");
			// Every recording writes to the same ".mp4" file in the cache directory; STATE_STOPPED
			// moves it to a new record file.
			super.setPath(new File(videoDir, ".mp4").getAbsolutePath());
			// Channel count and sample rate are set here, before super.start.
			startAudioCapture();
			setFrameRate(30);
			super.start();

			RecordConfig.setCallback(null);
		}
	}
	
	/**
	 * Starts at 0 and is set when recording resumes without a preceding pause.
	 */
	long lastTimestamp;
	@Override
    public void stop() {
    	// For example, with a 4000 ms minimum, a stop 2500 ms after start shows a toast and
    	// returns, and recording goes on.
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
	
	@Override
	public final void setOnRecorderStateListener(final OnRecorderStateListener listener) {
		// The internal handling runs first; the caller's listener, if any, is notified afterwards
		// with the same state.
		super.setOnRecorderStateListener(new OnRecorderStateListener() {
			// Lets a resume after a pause be told apart from the first transition into recording.
			private boolean pausing;

			public void onStateChange(Recorder r, int state) {
				if (state == STATE_PAUSING) { // paused
					pausing = true;
				} else if (state == STATE_RESUMED) { // recording
					// Only a fresh start resets the timestamp, so paused time counts toward the
					// minimum: start at 0, pause at 1000, resume at 5000 leaves lastTimestamp at
					// 0.
					if(!pausing) {
						lastTimestamp = System.currentTimeMillis();
					}
					pausing = false;
				} else if (state == STATE_STOPING) { // muxing
					Cocos2dxActivity a = (Cocos2dxActivity) Cocos2dxActivity.getContext();
					a.runOnUiThread(new Runnable() {
						public void run() {
							int resId = R.getStringRes(getContext(), "srec_muxing");
		                    Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
						}
					});
				} else if (state == STATE_STOPPED) { // finished, move the video to its record file
					final File src = new File(getPath());
					final File dst = new File(newRecordFile().getFilePath());
					src.renameTo(dst);
				}
				
				if (listener != null) {
					listener.onStateChange(r, state);
				}
			};
		});
	}
	
	/**
	 * Each state change is forwarded to the native onStateChange with listenerId, posted through
	 * renderView.
	 */
	public void setOnRecorderStateListener(final int listenerId) {
		setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder r, final int stateVal) {
				renderView.post(new Runnable() {
					public void run() {
						Cocos2DRecorder.this.onStateChange(listenerId, stateVal);
					}
				});
			}
		});
	}
	
	final native void onStateChange(int id, int newState);
	
	// ///////////// UI 操作 ///////////////
	public void showShare() {
		// The capture delivers width in arg1, height in arg2 and the RGBA pixel buffer in obj.
		Handler.Callback cb = new Handler.Callback() {
    		public boolean handleMessage(Message msg) {
    			// A null result means no local recording exists, so a toast is shown instead of
    			// sharing.
    			ShareParams sp = findLatestRecord();
    			if (sp != null) {
    				sp.setText(text);
    				sp.setAttributes(attributes);
    				sp.prepare();

    				Bitmap frame = toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
    				LocalVideos.share(sp.getPath(), frame);
    			} else {
    				int resId = R.getStringRes(getContext(), "srec_there_is_no_local_video");
    				Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    			}
    			return false;
    		}
    	};

    	renderView.onFrameCapture(cb);
	}

	public void showVideoCenter() {
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap frame = toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				LocalVideos.openVideoCenter(frame);
				return false;
			}
		};

		renderView.onFrameCapture(cb);
	}

	public void showProfile() {
		Handler.Callback cb = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bitmap frame = toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj);
				LocalVideos.openProfile(frame);
				return false;
			}
		};

		renderView.onFrameCapture(cb);
	}

	public void clearCache() {
		LocalVideos.clear();
	}

	private void startAudioCapture() {
		AudioCaptureThread audioCapture = new AudioCaptureThread(this);
		setChannelCount(1);
		setSampleRate(audioCapture.getSampleRate());
		audioCapture.start();
	}

	/** Flips the captured GL frame vertically and converts it to a bitmap. */
	private Bitmap toBitmap(int width, int height, ByteBuffer buf) {
		// A missing buffer yields a null bitmap, which the callers pass on as is.
		if (buf == null) {
			return null;
		}
		
		// The duplicate shares content but keeps its own position, so a top row and a bottom row
		// can be read and written independently.
		ByteBuffer bottomBuf = buf.duplicate();
		int pixelSize = 4;
		int scanLineSize = width * pixelSize;
		// With height 5, top starts at row 2 and bottom at row 3; the loop swaps rows 1 and 3,
		// then rows 0 and 4, and the middle row 2 stays put.
		int top = (height / 2) * scanLineSize;
		int bottom = (height - (height / 2)) * scanLineSize;

		byte[] topRow = new byte[scanLineSize];
		byte[] bottomRow = new byte[scanLineSize];
		for (int i = 0; i < (height / 2); i++) {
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

		// copyPixelsFromBuffer reads from the current position, so the buffer is rewound first.
		buf.position(0);
		// The 4-byte pixel size above matches ARGB_8888.
		Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frame.copyPixelsFromBuffer(buf);
		return frame;
	}

	public void setDebuggable() {
		RecordConfig.enableDebug();
	}
	
	public void setMaxFrameSize(int level) {
        // Level 0 maps to 480x360, 1 to 1280x720, 3 to 2048x1152 and 4 to 3840x2160; any other
        // value, including 2, maps to 1920x1080.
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
	
	/**
	 * Chooses an EGL configuration matching the requested red, green, blue,
	 * alpha, depth and stencil sizes, falling back to 565 or 4444 formats.
	 */
	public static class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
		protected int[] attribs;

		public EglConfigChooser(int[] configs) {
			this.attribs = configs;
		}
		
		/**
		 * Returns the first config whose depth and stencil sizes, and then its colour sizes, are
		 * each at least the requested minimum; returns null if none qualifies.
		 */
		public EGLConfig findConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs, int[] configBits) {
			for (EGLConfig config : configs) {
				int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

				if ((d >= configBits[4]) && (s >= configBits[5])) {
					int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
					if ((r >= configBits[0]) && (g >= configBits[1]) 
							&& (b >= configBits[2]) && (a >= configBits[3])) {
						return config;
					}
				}
			}

			return null;
		}

		private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
			int[] value = new int[1];
			// Falls back to defaultValue when the attribute query fails.
			if (egl.eglGetConfigAttrib(display, config, attribute, value)) return value[0];
			return defaultValue;
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// Get the number of available EGL configurations
			int[] num_config = new int[1];
			// The first call with a null array only counts the configs so the array can be sized.
			if (!egl.eglGetConfigs(display, null, 0, num_config)) {
				return null;
			}

			EGLConfig[] configs = new EGLConfig[num_config[0]];

			int[] configSpec = new int[] {
					EGL10.EGL_RED_SIZE, attribs[0],
					EGL10.EGL_GREEN_SIZE, attribs[1], 
					EGL10.EGL_BLUE_SIZE, attribs[2], 
					EGL10.EGL_ALPHA_SIZE, attribs[3],
					EGL10.EGL_DEPTH_SIZE, attribs[4],
					EGL10.EGL_STENCIL_SIZE, attribs[5],
					EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};
			int[] configNum=new int[1];
			egl.eglChooseConfig(display, configSpec, configs, num_config[0], configNum);
			// configNum holds the number of matches; if there are any, the best one is picked
			// against the requested sizes.
			if(configNum[0]>0){
				return findConfig(egl, display, configs, attribs);
			}

			int[] configSpec2 = new int[] {
					EGL10.EGL_RED_SIZE, 5,
					EGL10.EGL_GREEN_SIZE, 6,
					EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_ALPHA_SIZE, 0,
					EGL10.EGL_DEPTH_SIZE, 0,
					EGL10.EGL_STENCIL_SIZE, 0,
					EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};

			int[] configSpec3 = new int[] {
					EGL10.EGL_RED_SIZE, 4,
					EGL10.EGL_GREEN_SIZE, 4,
					EGL10.EGL_BLUE_SIZE, 4,
					EGL10.EGL_ALPHA_SIZE, 4,
					EGL10.EGL_DEPTH_SIZE, 0,
					EGL10.EGL_STENCIL_SIZE, 0,
					EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};

			int[] configBits = null;
			// Without alpha the fallback asks for 565 colour, otherwise 4444; both drop depth and
			// stencil to 0.
			if (attribs[3] == 0) {
				egl.eglChooseConfig(display, configSpec2, configs, num_config[0], configNum);
				configBits = new int[] {5, 6, 5, 0, 0, 0};
			} else {
				egl.eglChooseConfig(display, configSpec3, configs, num_config[0], configNum);
				configBits = new int[] {4, 4, 4, 4, 0, 0};
			}
			
			if(configNum[0]>0){
				return findConfig(egl, display, configs, configBits);
			}

			// Returns null when even the fallback format finds no config.
			return null;
		}
	}
}
