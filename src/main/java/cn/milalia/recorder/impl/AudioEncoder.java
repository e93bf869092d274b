package cn.milalia.recorder.impl;

import android.media.AudioTrack;

import cn.milalia.recorder.Recorder;

import com.unity3d.player.UnityPlayer;

/**
 * The game's audio output when the Unity recorder does not record the microphone (FMOD mode): an
 * AudioTrack, made with AudioTrack's arguments, that the game's audio is written to. What is
 * written is played and, once attached, offered to the recorder too.
 */
public class AudioEncoder extends AudioTrack {
	private Recorder recorder;

	public AudioEncoder(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode) {
		super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
	}

	/**
	 * Offers the player's audio to the recorder from now on, and tells it the track's rate and
	 * channels (the Unity recorder declares them to the muxer as one channel at rate * channels).
	 */
	public void attach(Recorder recorder, UnityPlayer player) {
		// The format is set before the recorder field, so write offers nothing until the rate and
		// channels are in place.
		recorder.setSampleRate(getSampleRate());
		recorder.setChannelCount(getChannelCount());
		this.recorder = recorder;
		play();
	}

	@Override
	public int write(byte[] data, int offset, int size) {
		int written = super.write(data, offset, size);
		// Only bytes actually written are offered; a zero or negative error result is not offered.
		if (recorder != null && written > 0) {
			recorder.offerSample(data, offset, written);
		}
		return written;
	}
}
