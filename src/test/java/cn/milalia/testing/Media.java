package cn.milalia.testing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

/** Reads a media file's streams back with ffprobe: codec name to {duration in s, frame count}. */
public class Media {

	public static HashMap<String, double[]> probe(String path) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
				"stream=codec_name,duration,nb_read_packets", "-of", "csv=p=0", path).redirectErrorStream(true).start();
		HashMap<String, double[]> streams = new HashMap<String, double[]>();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			String[] f = line.split(",");
			streams.put(f[0], new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])});
		}
		p.waitFor();
		return streams;
	}
}
