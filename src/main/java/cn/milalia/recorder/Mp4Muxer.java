/*
 * Drives the native encoder and MP4 muxer for one Recorder. Setters only store settings, which are
 * handed to native code when startMuxer runs. Start, stop, pause and resume each run on a new
 * thread and then call back the matching Recorder method, which changes its state. Video frames
 * pass through swapFrame into the queue of a HandlerThread, which pushes each one natively and
 * returns its buffer to a free list of two. Audio goes to native code directly on the caller's
 * thread. setFrameSize and setOutputPath must run before startMuxer.
 */
package cn.milalia.recorder;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Mp4Muxer implements Handler.Callback {
	static {
		System.loadLibrary("milalia");
	}

	private Recorder recorder;
	private ArrayList<ByteBuffer> freeBuffers;
	private ArrayList<ByteBuffer> pooledBuffers;
	private Handler handler;
	private boolean invert;
	private int width;
	private int height;
	private File outputFile;
	private int bitRate;
	private int frameRate;
	private int sampleRate;
	private int channelCount;

	public Mp4Muxer(Recorder recorder) {
		this.recorder = recorder;
		String name = RecordSwitches.getDataFileName();
		name = recorder.getContext().getFilesDir().getPath() + File.separator + name;
		// The native side is initialized at once, with a path in the app's private files directory
		// built from RecordSwitches' data file name.
		init(name);
	}

	public native int init(String path);

	public void setOutputPath(String path) {
		outputFile = new File(path);
		// An existing file at the path is deleted and missing parent directories are created.
		// outputFile is set only here, so getPath and startMuxer need this call first.
		if (outputFile.exists()) {
			outputFile.delete();
		}
		File parent = outputFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	public String getPath() {
		return outputFile.getAbsolutePath();
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public void setFrameRate(int frameRate) {
		// Clamped to the range 1 to 30: a value of 0 becomes 1, and 60 becomes 30.
		if (frameRate < 1) {
			frameRate = 1;
		} else if (frameRate > 30) {
			frameRate = 30;
		}
		this.frameRate = frameRate;
	}

	/**
	 * set frame size of encoding
	 * @param w width of frame
	 * @param h height of frame
	 */
	public void setFrameSize(int w, int h) {
		this.width = w;
		this.height = h;

		if (freeBuffers != null) {
			for (ByteBuffer buf : freeBuffers) {
				buf.clear();
			}
		}
		freeBuffers = new ArrayList<ByteBuffer>(2);
		// Each buffer holds 2 bytes per pixel, so a 1280 by 720 frame gives 1,843,200 bytes.
		// pooledBuffers keeps the two originals so that startMuxer can rebuild the free list from
		// them.
		freeBuffers.add(ByteBuffer.allocateDirect(w * h * 2));
		freeBuffers.add(ByteBuffer.allocateDirect(w * h * 2));
		pooledBuffers = new ArrayList<ByteBuffer>(2);
		pooledBuffers.add(freeBuffers.get(0));
		pooledBuffers.add(freeBuffers.get(1));
	}

	public void invert() {
		this.invert = true;
	}

	public void setChannelCount(int cnt) {
		this.channelCount = cnt;
	}

	public void setSampleRate(int rate) {
		this.sampleRate = rate;
	}

	/************************ encoder and muxer api ************************/
	public native boolean isAvailable();

	public void startMuxer() {
		new Thread() {
			public void run () {
				/************ real start **********/
				if (Mp4Muxer.this.bitRate == 0) {
					// An unset bit rate defaults to 3 * 512 * 1024 = 1,572,864.
					Mp4Muxer.this.bitRate = 3 * 512 * 1024;
				}
				setVideoParameter(width, height, frameRate, Mp4Muxer.this.bitRate, 1, invert ? 1 : 0);
				if (recorder.getIsRecordAudio()) {
					setAudioParameter(sampleRate, channelCount, 64000);
				}
				Mp4Muxer.this.start(getPath());

				// freeBuffers is refilled before the new handler exists and the state changes, so
				// no buffer already handed to a caller is put back.
				synchronized (freeBuffers) {
					freeBuffers.clear();
					freeBuffers.add(pooledBuffers.get(0));
					freeBuffers.add(pooledBuffers.get(1));
				}

				HandlerThread t = new HandlerThread("VideoBuffer");
				t.start();
				// handler is assigned only after the native start, so until then swapFrame hands
				// each frame back without queueing it.
				handler = new Handler(t.getLooper(), Mp4Muxer.this);
				recorder.onMuxerStart();
			}
		}.start();
	}

	private native void start(String path);

	public void stopMuxer () {
		new Thread() {
			public void run () {
				/************ real stop **********/
				// The frames still queued are pushed before the looper quits and the encoder
				// stops. handler stays null if stop runs before startMuxer's thread has created it.
				if (handler != null) {
					final Looper looper = handler.getLooper();
					handler.post(new Runnable() {
						public void run() {
							looper.quit();
						}
					});
					try {
						// Joining waits until the looper thread has exited, so the native stop
						// never runs while pushVideo is still working on a frame.
						looper.getThread().join();
					} catch (InterruptedException e) {}
				}
				System.out.println("------------------- before stop");
				Mp4Muxer.this.stop();
				System.err.println("------------------- after stop");
				recorder.onMuxerStop();
			}
		}.start();
	}

	public void pauseMuxer() {
		new Thread() {
			public void run () {
				/************ real pause **********/
				pause(1);
				recorder.onMuxerPause();
			}
		}.start();
	}

	public void resumeMuxer() {
		new Thread() {
			public void run () {
				/************ real resume **********/
				pause(0);
				recorder.onMuxerResume();
			}
		}.start();
	}

	private native void pause(int pause);

	private native void stop();

	private native void setVideoParameter(int w, int h, int fps, int rate, int mode, int transpose);

	private native void setAudioParameter(int samplerate, int channels, int rate);

	public ByteBuffer swapFrame(ByteBuffer frame) {
		if (freeBuffers == null) {
			return frame;
		} else {
			synchronized(freeBuffers) {
				// With no free buffer, or no handler, the caller gets its own frame back and that
				// frame is not encoded. Example: the caller passes A and gets P0, then passes P0
				// and gets P1; if it passes P1 while A and P0 are still queued, P1 comes back and
				// that frame is dropped.
				if (freeBuffers.size() <= 0){
					return frame;
				} else if (handler == null) {
					return frame;
				}

				ByteBuffer buf = freeBuffers.remove(0);
				Message msg = handler.obtainMessage();
				msg.obj = frame;
				handler.sendMessage(msg);
				return buf;
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the VideoBuffer thread: the whole frame, from 0 to its limit, is pushed, and
		// only then is the buffer put back where swapFrame can hand it out again.
		ByteBuffer frame = (ByteBuffer) msg.obj;
		pushVideo(frame, 0, frame.limit());
		synchronized (freeBuffers) {
			freeBuffers.add(frame);
		}
		return false;
	}

	/** 不直接调用，而是使用收割队列 */
	private native void pushVideo(Buffer frame, int position, int remaining);

	/**
	 * Called on the caller's thread; Recorder.offerSample calls it only while audio recording is
	 * on and the state is resumed.
	 */
	public native void pushAudio(byte[] rawSample, int offsetInBytes, int sizeInBytes);

}
