package cn.milalia.core.biz;

/** The base of the API client: it holds the recording platform that the SDK was started for. */
public class AppInstallReporter {
	/** The recorder's engine tag ("view", "gl", "c2d", "u3d", "root"), sent with every request. */
	protected static String recPlat;

	public static void setRecPlat(String plat) {
		// The field is static, so the last value set applies to every later request.
		recPlat = plat;
	}
}
