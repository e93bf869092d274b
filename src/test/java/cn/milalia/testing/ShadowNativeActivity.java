package cn.milalia.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A NativeActivity without the game's native library: NativeActivity.onCreate looks the library
 * up through a BaseDexClassLoader, which Robolectric hasn't, so only Activity.onCreate runs.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@RealObject
	private NativeActivity nativeActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		// @Direct runs the method of the @ForType class, here Activity.onCreate, instead of going
		// back through NativeActivity's override and this shadow.
		reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
	}

	/**
	 * Targets Activity, not NativeActivity, so the direct call skips NativeActivity.onCreate.
	 */
	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
