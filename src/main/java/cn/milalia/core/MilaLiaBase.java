package cn.milalia.core;

import android.graphics.Bitmap;

import cn.milalia.core.biz.BizService;
import cn.milalia.core.biz.CustomPlatform;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;

/**
 * The base of the SDK facade MilaLia: it makes the one MilaLia, and offers the app what MilaLia
 * does: the trim editor on the latest recording (with or without a longest part to keep), its
 * preview, platforms of the app's own that the local videos' edit screen offers, and the service
 * that updates the user's profile.
 */
public abstract class MilaLiaBase {
	private static MilaLiaBase instance;

	/** The one MilaLia, made on first use (its constructor is its own). */
	public static synchronized MilaLiaBase getInstance() {
		// The method is synchronized, so concurrent first calls make only one instance.
		if (instance == null) {
			try {
				// The class is looked up by name, so this package holds no compile-time reference
				// to cn.milalia.MilaLia. setAccessible lets a non-public constructor be used.
				Constructor<?> ctor = Class.forName("cn.milalia.MilaLia").getDeclaredConstructor();
				ctor.setAccessible(true);
				instance = (MilaLiaBase) ctor.newInstance();
			} catch (Throwable t) {
				// Any failure here becomes an IllegalStateException, including a missing class or
				// one that is not a MilaLiaBase. instance stays null, so the next call tries
				// again.
				throw new IllegalStateException(t);
			}
		}
		return instance;
	}

	/** Opens the trim editor on the latest recording, under the logo; afterTrim runs when the user is done. */
	public static void openEditor(Bitmap logo, Runnable afterTrim) {
		getInstance().showEditor(logo, afterTrim);
	}

	/** The same, where the part kept is at most milliSeconds long. */
	public static void openEditor(long milliSeconds, Bitmap logo, Runnable afterTrim) {
		// milliSeconds caps the length of the part kept, while the other overload sets no cap.
		getInstance().showEditorWithDuration(milliSeconds, logo, afterTrim);
	}

	/** Plays the latest recording, under the logo; afterClose runs when the user is done. */
	public static void openPreview(Bitmap logo, Runnable afterClose) {
		getInstance().showPreview(logo, afterClose);
	}

	/** A platform of the app's own, which the edit screen offers under the name. */
	public static void addPlatform(String name, CustomPlatform platform) {
		getInstance().addCustomPlatform(name, platform);
	}

	/** The app's own platforms, in the order they were first added. */
	public static LinkedHashMap<String, CustomPlatform> getPlatforms() {
		return getInstance().getCustomPlatforms();
	}

	/** The service that updates the user's profile on the server. */
	public abstract BizService createBiz();

	protected abstract void showEditorWithDuration(long milliSeconds, Bitmap logo, Runnable afterTrim);

	protected abstract void showEditor(Bitmap logo, Runnable afterTrim);

	protected abstract void showPreview(Bitmap logo, Runnable afterClose);

	protected abstract void addCustomPlatform(String platform, CustomPlatform custom);

	protected abstract LinkedHashMap<String, CustomPlatform> getCustomPlatforms();
}
