/*
 * Part of the API server stand-in (see ApiServer): the files served at http://media.api.example/media/
 * (solid-colour PNGs made on first request, each in its own colour; uploaded files; and one
 * test-pattern MP4 made once with the ffmpeg CLI).
 */
package stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

final class Media {
	private static File mp4;
	private static boolean mp4Tried;

	private final Map<String, int[]> pngs = new HashMap<String, int[]>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private int colours;

	/** Names a PNG of the size in the next colour; returns its URL. */
	synchronized String png(String stem, int width, int height) {
		float hue = (colours++ * 0.618034f) % 1f;
		pngs.put(stem + ".png", new int[] {width, height, Color.HSBtoRGB(hue, 0.7f, 0.9f)});
		return url(stem + ".png");
	}

	synchronized String put(String name, byte[] data) {
		files.put(name, data);
		return url(name);
	}

	static String url(String name) {
		return "http://" + ApiServer.MEDIA_HOST + "/media/" + name;
	}

	/** The file's bytes, or null. */
	synchronized byte[] get(String name) throws Exception {
		byte[] data = files.get(name);
		int[] png = pngs.get(name);
		if (data == null && png != null) {
			BufferedImage image = new BufferedImage(png[0], png[1], BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < png[1]; y++) {
				for (int x = 0; x < png[0]; x++) {
					image.setRGB(x, y, png[2]);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			data = out.toByteArray();
			files.put(name, data);
		}
		return data;
	}

	/** The test-pattern MP4 (3 s, 320x180, 15 fps, H.264), made on first use; null if ffmpeg failed. */
	static synchronized File mp4() {
		if (!mp4Tried) {
			mp4Tried = true;
			try {
				File dir = Files.createTempDirectory("apiserver-").toFile();
				dir.deleteOnExit();
				File file = new File(dir, "testsrc.mp4");
				file.deleteOnExit();
				Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi",
						"-i", "testsrc=duration=3:size=320x180:rate=15", "-c:v", "libx264", "-pix_fmt", "yuv420p",
						file.getPath()).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
				if (p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0 && file.length() > 0) {
					mp4 = file;
				} else {
					p.destroy();
				}
			} catch (Exception e) {
				System.err.println("ApiServer: no test MP4 (" + e + ")");
			}
		}
		return mp4;
	}
}
