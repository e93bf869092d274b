package cn.milalia.testing;

import static org.junit.Assert.assertEquals;

import cn.milalia.biz.ShareParams;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/** Local videos as the recorders leave them, and a player that plays them under Robolectric. */
public class Recordings {
	private static File clip;

	/** Robolectric's player plays a video file for its real length (anything else for 8 s), as 320x180. */
	public static void player() {
		// The provider is asked for each data source. It reads Robolectric's DataSource through
		// reflection on its dataSource field.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			int ms = 8000;
			try {
				// Converts seconds to ms, e.g. 8.0 s gives 8000. A source that is not a file with
				// an h264 stream throws here and keeps 8000.
				ms = (int) (Media.probe(ReflectionHelpers.getField(source, "dataSource")).get("h264")[0] * 1000);
			} catch (Exception notAVideoFile) {
				// plays for the 8 s
			}
			return new ShadowMediaPlayer.MediaInfo(ms, 0);
		});
		// Setting this replaces any create listener set before, such as the one in
		// Videos.register.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 320);
			ReflectionHelpers.setField(shadow, "videoHeight", 180);
		});
	}

	/** A new local video: 8 s of H.264 with a key frame each second, and AAC. */
	public static ShareParams record(String text, HashMap<String, String> attrs) throws Exception {
		// The lock makes the clip only once per JVM even when records run concurrently. The copies
		// below run outside the lock.
		synchronized (Recordings.class) {
			if (clip == null) {
				clip = File.createTempFile("clip", ".mp4");
				clip.deleteOnExit();
				Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
						"testsrc=duration=8:size=320x180:rate=15", "-f", "lavfi", "-i", "sine=frequency=440:duration=8",
						"-c:v", "libx264", "-g", "15", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", clip.getPath()).inheritIO().start();
				assertEquals(0, p.waitFor());
			}
		}
		ShareParams sp = new ShareParams();
		sp.initFile();
		// Copies onto the path that initFile gave, before save; REPLACE_EXISTING lets any file
		// already there be replaced.
		Files.copy(clip.toPath(), new File(sp.getFilePath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		sp.setText(text);
		sp.setCustomAttrs(attrs);
		sp.save();
		return sp;
	}
}
