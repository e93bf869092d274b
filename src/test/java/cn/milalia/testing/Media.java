package cn.milalia.testing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.milalia.LocalVideos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/** Reads a media file's streams back with ffprobe: codec name to {duration in s, frame count}. */
public class Media {

	/**
	 * Streams are keyed by codec name, so two streams with the same codec leave only the last one
	 * read.
	 */
	public static HashMap<String, double[]> probe(String path) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
				"stream=codec_name,duration,nb_read_packets", "-of", "csv=p=0", path).redirectErrorStream(true).start();
		HashMap<String, double[]> streams = new HashMap<String, double[]>();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Errors are merged into the output, so an error line (or a duration of N/A) fails in
		// parseDouble or on a missing field.
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			String[] f = line.split(",");
			streams.put(f[0], new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])});
		}
		p.waitFor();
		return streams;
	}

	/** The video's {width, height}. */
	public static int[] size(String path) throws Exception {
		String[] wh = run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "stream=width,height",
				"-of", "csv=p=0", path).trim().split(",");
		return new int[] {Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
	}

	/**
	 * Asserts the one local video's size, and that it has more than half of the frames offered (the
	 * muxer drops those offered while its two buffers are both still being encoded); returns its path.
	 */
	public static String assertVideo(int width, int height, int offered) throws Exception {
		String video = LocalVideos.getVideoPath(LocalVideos.listVideos()[0]);
		assertArrayEquals(new int[] {width, height}, size(video));
		// This is null when the file has no h264 stream. The frame count is the packet count from
		// -count_packets.
		double frames = probe(video).get("h264")[1];
		// The lower bound uses integer division: with 15 offered, 8 to 15 frames pass.
		assertTrue(frames + " frames of " + offered, frames > offered / 2 && frames <= offered);
		return video;
	}

	/** Asserts the colour {r, g, b} at x, y of the video's first frame, give or take a little. */
	public static void assertPixel(String path, int x, int y, int... rgb) throws Exception {
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "rawvideo",
				"-pix_fmt", "rgb24", "-").start();
		byte[] frame = p.getInputStream().readAllBytes();
		p.waitFor();
		// rgb24 has 3 bytes per pixel and unpadded rows of the video's width. For x=160, y=30 in a
		// 320-wide frame, the offset is (30*320+160)*3 = 29280.
		int at = (y * size(path)[0] + x) * 3;
		for (int i = 0; i < 3; i++) {
			// Bytes are signed in Java, hence & 0xff. The tolerance of 24 absorbs H.264 and
			// YUV-to-RGB loss.
			assertEquals(rgb[i], frame[at + i] & 0xff, 24);
		}
	}

	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
}
