package cn.milalia.recorder;

/**
 * Switches of the native recording side: the names of its files under the app's files folder and
 * the GL version the capture uses.
 */
public class RecordSwitches {
	private static boolean useES3;

	/** The encoder's data file (its log), under the app's files folder. */
	public static String getDataFileName() {
		return "milalia_encoder.log";
	}

	public static void setUseES3(boolean set) {
		useES3 = set;
	}
}
