package cn.milalia.recorder;

/**
 * Switches of the native recording side: the names of its files under the app's files folder and
 * the GL version the capture uses.
 */
public class RecordSwitches {
	private static boolean useES3;

	/** The encoder's data file (its log), under the app's files folder. */
	public static String getDataFileName() {
		// Mp4Muxer joins this name to getFilesDir() and passes the full path to native init.
		return "milalia_encoder.log";
	}

	public static void setUseES3(boolean set) {
		useES3 = set;
	}

	/** The screen encoder that the rooted recorder's muxer runs, under the app's files folder. */
	public static String getEncoderFileName() {
		return "milalia_encoder";
	}

	/** The muxer that the rooted recorder runs as root, under the app's files folder. */
	public static String getMuxerFileName() {
		return "milalia_muxer";
	}

	/** Whether the Unity recorder captures through FBOs (the one capture the native side has). */
	public static boolean isFboEnabled() {
		return true;
	}

	/** Whether to read the encode FBO back before each Unity frame, a workaround no device here needs. */
	public static boolean shouldReadPixels() {
		return false;
	}

	/**
	 * The rows order of captured frames: false keeps GL's bottom-up rows, which the recorders
	 * that call invert() expect; true turns them top-down.
	 */
	public static boolean getCaptureMode() {
		return false;
	}
}
