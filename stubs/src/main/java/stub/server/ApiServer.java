/*
 * Stand-in for the SDK's servers (api.service.example, avatar.api.example, upload.api.example for
 * the video upload, and media.api.example for the images and videos they name), written from
 * MilaLiaApi and UploadItem: a small HTTP server on 127.0.0.1
 * that the SDK reaches as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so
 * requests arrive with the absolute URL and are routed by host and path (origin-form paths are
 * routed by path). The API speaks the client's protocol: AES-128 bodies keyed by the MD5 of the
 * duid (of "<TOKEN_REQUEST_KEY>" for /token), a CRC32 "hash" header, HTTP 402 for an unknown token.
 * State lives in Community; files in Media.
 */
package stub.server;

import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
	static final String API_HOST = "api.service.example";
	static final String AVATAR_HOST = "avatar.api.example";
	static final String MEDIA_HOST = "media.api.example";
	static final String UPLOAD_HOST = "upload.api.example";
	private static final String TOKEN_KEY = "<TOKEN_REQUEST_KEY>";
	private static final Pattern VIDEO_FILE = Pattern.compile("video-(\\d+)(_\\d)?\\.mp4");

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final List<String> events = new ArrayList<String>();
	private final Media media = new Media();
	private final Community community = new Community(media);
	private int uploads;
	private final Map<String, VideoUpload> videoUploads = new HashMap<String, VideoUpload>();

	/** A video upload under way: what its start announced, and the bytes received so far. */
	private static final class VideoUpload {
		String userId, title, checksum;
		long size;
		final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
		HashMap<String, Object> video;
	}

	static {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
	}

	private ApiServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ApiServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts a server on the port (0: a free one). */
	public static ApiServer start(int port) throws IOException {
		ApiServer server = new ApiServer(port);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Forgets every issued token: the next API call gets HTTP 402. */
	public synchronized void dropTokens() {
		tokens.clear();
	}

	/** The paths of the /event/* calls received so far, oldest first (e.g. "/event/play"). */
	public synchronized List<String> getEvents() {
		return new ArrayList<String>(events);
	}

	public static void main(String[] args) throws Exception {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("ApiServer on 127.0.0.1:" + server.getPort()
				+ " (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort() + ")");
		new CountDownLatch(1).await();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			String path = uri.getPath() == null ? "/" : uri.getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/media/") && (host == null || host.equals(MEDIA_HOST))) {
				serveFile(ex, path.substring("/media/".length()));
			} else if (path.equals("/upload") && (host == null || host.equals(AVATAR_HOST))) {
				upload(ex, body);
			} else if (UPLOAD_HOST.equals(host) && path.startsWith("/video")) {
				videoUpload(ex, path, body);
			} else if (host == null || host.equals(API_HOST)) {
				api(ex, path, body);
			} else {
				send(ex, 404, null, null);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			send(ex, 500, null, null);
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String path, byte[] body) throws Throwable {
		String keySeed = TOKEN_KEY;
		if (!path.equals("/token")) {
			synchronized (this) {
				keySeed = tokens.get(ex.getRequestHeaders().getFirst("token"));
			}
			if (keySeed == null) {
				send(ex, 402, null, null);
				return;
			}
		}
		byte[] key = Data.rawMD5(keySeed);
		Hashon hashon = new Hashon();
		HashMap<String, Object> answer = new HashMap<String, Object>();
		answer.put("status", 400);
		HashMap<String, Object> req = null;
		if (Data.CRC32(body).equals(ex.getRequestHeaders().getFirst("hash"))) {
			try {
				req = hashon.fromJson(new String(Data.AES128Decode(key, body), StandardCharsets.UTF_8));
			} catch (Throwable t) {
				req = null;
			}
		}
		if (req != null) {
			try {
				Object result;
				if (path.equals("/token")) {
					String duid = Community.need(req, "duid");
					Community.need(req, "appkey");
					String token = UUID.randomUUID().toString().replace("-", "");
					synchronized (this) {
						tokens.put(token, duid);
					}
					result = Community.map("token", token);
				} else {
					if (path.startsWith("/event/")) {
						synchronized (this) {
							events.add(path);
						}
					}
					result = community.call(path, req, keySeed, ex.getRequestHeaders().getFirst("authtoken"));
				}
				answer.put("status", 200);
				answer.put("result", result);
			} catch (Community.Status s) {
				answer.put("status", s.code);
			}
		}
		send(ex, 200, "application/octet-stream", Data.AES128Encode(key, hashon.fromHashMap(answer)));
	}

	/** The avatar upload: multipart fields checksum (hex MD5 of the file), appkey, duid and file; plain JSON back. */
	private void upload(HttpExchange ex, byte[] body) throws Throwable {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (m != null && m.find()) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split(Pattern.quote("--" + m.group(1)))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (head < 0 || !part.startsWith("\r\n") || !name.find() || name.start() > head) {
					continue;
				}
				Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
				byte[] data = part.substring(head + 4, Math.max(head + 4, part.length() - 2))
						.getBytes(StandardCharsets.ISO_8859_1);
				if (file.find()) {
					fields.put("filename", file.group(1));
					fields.put(name.group(1), data);
				} else {
					fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
		}
		HashMap<String, Object> answer = new HashMap<String, Object>();
		Object data = fields.get("file");
		if (!(data instanceof byte[]) || Community.str(fields, "appkey") == null || Community.str(fields, "duid") == null
				|| !hex(MessageDigest.getInstance("MD5").digest((byte[]) data)).equals(fields.get("checksum"))) {
			answer.put("status", 400);
		} else {
			String filename = String.valueOf(fields.get("filename"));
			int dot = filename.lastIndexOf('.');
			String ext = dot < 0 ? "" : filename.substring(dot).toLowerCase().replaceAll("[^.a-z0-9]", "");
			String name;
			synchronized (this) {
				name = "upload-" + (++uploads) + ext;
			}
			answer.put("status", 200);
			answer.put("result", Community.map("url", media.put(name, (byte[]) data)));
		}
		send(ex, 200, "application/json; charset=utf-8", new Hashon().fromHashMap(answer).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The video upload, plain JSON both ways: POST /video (appkey, duid, userid, title, size and
	 * checksum, the hex MD5 of the file) answers the "uploadurl"; the file's pieces are POSTed there,
	 * each with an "offset" header (a piece at another offset than the bytes received is dropped),
	 * answered with the bytes "received"; the last piece makes the user's video, whose "videoid" and
	 * "shareurl" come with that answer and later ones.
	 */
	private void videoUpload(HttpExchange ex, String path, byte[] body) throws Throwable {
		HashMap<String, Object> answer = new HashMap<String, Object>();
		answer.put("status", 400);
		try {
			HashMap<String, Object> result;
			if (path.equals("/video")) {
				HashMap<String, Object> req = new Hashon().fromJson(new String(body, StandardCharsets.UTF_8));
				Community.need(req, "appkey");
				Community.need(req, "duid");
				VideoUpload up = new VideoUpload();
				up.userId = Community.need(req, "userid");
				up.title = Community.str(req, "title");
				up.size = Long.parseLong(Community.need(req, "size"));
				up.checksum = Community.need(req, "checksum");
				if (!community.hasUser(up.userId)) {
					throw new Community.Status(404);
				}
				String id;
				synchronized (this) {
					id = String.valueOf(++uploads);
					videoUploads.put(id, up);
				}
				result = Community.map("uploadurl", "http://" + UPLOAD_HOST + "/video/" + id);
			} else {
				VideoUpload up;
				synchronized (this) {
					up = videoUploads.get(path.substring("/video/".length()));
				}
				if (up == null) {
					throw new Community.Status(404);
				}
				synchronized (up) {
					if (Long.parseLong(ex.getRequestHeaders().getFirst("offset")) == up.data.size() && up.video == null) {
						up.data.write(body);
					}
					byte[] data = up.data.toByteArray();
					if (data.length > up.size) {
						throw new Community.Status(400);
					} else if (data.length == up.size && up.video == null) {
						if (!hex(MessageDigest.getInstance("MD5").digest(data)).equals(up.checksum)) {
							throw new Community.Status(400);
						}
						up.video = community.addUpload(up.userId, up.title);
						media.put("video-" + up.video.get("videoid") + ".mp4", data);
					}
					result = Community.map("received", data.length);
					if (up.video != null) {
						result.putAll(up.video);
					}
				}
			}
			answer.put("status", 200);
			answer.put("result", result);
		} catch (Community.Status s) {
			answer.put("status", s.code);
		} catch (NumberFormatException | NullPointerException e) {
			answer.put("status", 400);
		}
		send(ex, 200, "application/json; charset=utf-8", new Hashon().fromHashMap(answer).getBytes(StandardCharsets.UTF_8));
	}

	private void serveFile(HttpExchange ex, String name) throws Throwable {
		byte[] data = null;
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
		Matcher video = VIDEO_FILE.matcher(name);
		if (video.matches()) {
			type = "video/mp4";
			data = media.get("video-" + video.group(1) + ".mp4");
			if (data == null && community.hasVideo(video.group(1)) && Media.mp4() != null) {
				data = Files.readAllBytes(Media.mp4().toPath());
			}
		} else {
			data = media.get(name);
		}
		send(ex, data == null ? 404 : 200, data == null ? null : type, data);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		if (body == null || "HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
