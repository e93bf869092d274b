package cn.milalia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import cn.milalia.LocalVideos;
import cn.milalia.uploader.biz.ResultCallback;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stub.server.ApiServer;

import java.util.function.Consumer;

/** Starts the server stand-in as the JVM's HTTP proxy, and waits for the SDK's answers. */
public class Api {

	public static ApiServer startServer() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** A rule: the server stand-in runs for each test, with the SDK started under a test app key. */
	public static class Server extends ExternalResource {
		private ApiServer server;

		protected void before() throws Exception {
			server = startServer();
			LocalVideos.init(RuntimeEnvironment.getApplication(), "test-appkey", "view");
		}

		protected void after() {
			server.stop();
		}

		public ApiServer get() {
			return server;
		}
	}

	/** Makes the request with a ResultCallback and returns its result, or the Throwable of a failure. */
	public static Object call(Consumer<Handler.Callback> request) throws InterruptedException {
		// These are one-element arrays because the anonymous callback can only capture effectively
		// final locals.
		final Object[] answer = new Object[1];
		final boolean[] done = new boolean[1];
		request.accept(new ResultCallback() {
			public void onSuccess(Object result) {
				answer[0] = result;
				done[0] = true;
			}

			public void onFailure(Throwable t) {
				answer[0] = t;
				done[0] = true;
			}
		});
		// Gives up after about 10 s (1000 rounds of 10 ms). The main looper is idled each round so
		// that callbacks posted there get delivered.
		for (int i = 0; i < 1000 && !done[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!done[0]) {
			throw new AssertionError("no answer");
		}
		return answer[0];
	}
}
