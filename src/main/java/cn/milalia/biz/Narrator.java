package cn.milalia.biz;

/**
 * The voice-over of a local video, whose overlay (SrecLocalVideoNarratorLand) shows the loudness
 * the watcher gets. Nothing starts a narration yet, so stopping finds none to end.
 */
public class Narrator {
	private MaxAmplitudeWatcher watcher;

	/** Gets the loudness while a narration runs. */
	public void setMaxAmplitudeWatcher(MaxAmplitudeWatcher watcher) {
		// Replaces any earlier watcher; passing null leaves none.
		this.watcher = watcher;
	}

	/** Ends the narration; none runs until something starts one. */
	public void stop() {
	}

	public interface MaxAmplitudeWatcher {
		/** The loudest sample (0 to 32767) of the latest read. */
		void onMaxAmplitude(int amplitude);
	}
}
