package cn.milalia.testing;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The device's microphone for Robolectric's AudioRecord: a 440 Hz tone that arrives in real time,
 * as a real microphone's reads block until the samples are there.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
	private static final int SAMPLE_RATE = 44100;
	private long samples;

	public static void install() {
		ShadowAudioRecord.setSourceProvider(record -> new Microphone());
	}

	@Override
	public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
		// Samples are 16-bit, 2 bytes each, so an odd size leaves its last byte unwritten.
		int count = size / 2;
		try {
			// Sleeps for as long as the samples last: 4410 samples sleep 100 ms.
			Thread.sleep(count * 1000L / SAMPLE_RATE);
		} catch (InterruptedException e) {
			return 0;
		}
		// The sample counter carries across reads, so the tone's phase stays continuous. Each
		// sample is written little-endian.
		for (int i = 0; i < count; i++, samples++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / SAMPLE_RATE));
			data[offset + 2 * i] = (byte) v;
			data[offset + 2 * i + 1] = (byte) (v >> 8);
		}
		return count * 2;
	}
}
