package cn.milalia.recorder.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.milalia.recorder.ErrorLogger;
import cn.milalia.recorder.Recorder;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Records the microphone as 16-bit mono PCM and offers it to the recorder. It is started just
 * before the recorder starts, and ends when the recorder is idle again or when the recorder's next
 * recording has its own capture thread, so that it never offers to a recording it wasn't started for.
 */
public class AudioCaptureThread extends Thread {
	private static final int SAMPLE_RATE = 44100;
	/**
	 * Keys are weak, so a discarded recorder does not stay mapped. Creating a new thread for a
	 * recorder replaces the old entry, which makes the old loop exit.
	 */
	private static final Map<Recorder, AudioCaptureThread> CURRENT =
			Collections.synchronizedMap(new WeakHashMap<Recorder, AudioCaptureThread>());
	private Recorder recorder;

	public AudioCaptureThread(Recorder recorder) {
		super("AudioCapture");
		this.recorder = recorder;
		CURRENT.put(recorder, this);
	}

	public int getSampleRate() {
		return SAMPLE_RATE;
	}

	public void run() {
		// Each read is at least 4096 bytes, and the AudioRecord buffer is twice the read size.
		int size = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				// If initialization fails, the method returns without reading, and finally still
				// unmaps this thread and releases the record.
				return;
			}
			record.startRecording();
			byte[] buffer = new byte[size];
			boolean started = false;
			while (CURRENT.get(recorder) == this) {
				if (recorder.getState() != Recorder.STATE_IDLE) {
					started = true;
				} else if (started) {
					break;
				}
				int read = record.read(buffer, 0, buffer.length);
				// Checked again after the blocking read, because a newer thread may have replaced
				// this one while the read was waiting.
				if (read > 0 && CURRENT.get(recorder) == this) {
					recorder.offerSample(buffer, 0, read);
				}
			}
		} catch (Throwable t) {
			ErrorLogger.getInstance().w(t);
		} finally {
			// The lookup and the removal happen under the map's own lock, so the entry of a newer
			// thread is never removed.
			synchronized (CURRENT) {
				if (CURRENT.get(recorder) == this) {
					CURRENT.remove(recorder);
				}
			}
			if (record != null) {
				record.release();
			}
		}
	}
}
