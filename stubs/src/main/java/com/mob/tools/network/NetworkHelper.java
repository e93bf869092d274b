/*
 * Stand-in for MobTools' NetworkHelper, written from this SDK's callers: raw and multipart POSTs
 * over HttpURLConnection. The callback gets the connection synchronously, which is disconnected
 * afterwards. No proxy is set here: the JVM's http.proxyHost/http.proxyPort decide the route.
 */
package com.mob.tools.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class NetworkHelper {

	/** POSTs the bytes of data as the body, with the headers given. */
	public void rawPost(String url, ArrayList<KVPair<String>> headers, ByteArrayPart data,
			HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
		HttpURLConnection conn = open(url, headers, timeout);
		try {
			byte[] body = data == null ? new byte[0] : data.toByteArray();
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			respond(conn, callback);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * POSTs multipart/form-data: each value is a text field, each file a file part named by the
	 * pair's name whose value is the file's path.
	 */
	public void httpPost(String url, ArrayList<KVPair<String>> values, ArrayList<KVPair<String>> files,
			ArrayList<KVPair<String>> headers, HttpResponseCallback callback, NetworkTimeOut timeout) throws Throwable {
		String boundary = "----MobBoundary" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = open(url, headers, timeout);
		try {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setChunkedStreamingMode(64 * 1024);
			try (OutputStream out = conn.getOutputStream()) {
				if (values != null) {
					for (KVPair<String> kv : values) {
						write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + quote(kv.name)
								+ "\"\r\n\r\n" + (kv.value == null ? "" : kv.value) + "\r\n");
					}
				}
				if (files != null) {
					for (KVPair<String> kv : files) {
						File file = new File(kv.value);
						String type = URLConnection.guessContentTypeFromName(file.getName());
						write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + quote(kv.name)
								+ "\"; filename=\"" + quote(file.getName()) + "\"\r\nContent-Type: "
								+ (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
						try (InputStream in = new FileInputStream(file)) {
							byte[] buf = new byte[64 * 1024];
							for (int n = in.read(buf); n != -1; n = in.read(buf)) {
								out.write(buf, 0, n);
							}
						}
						write(out, "\r\n");
					}
				}
				write(out, "--" + boundary + "--\r\n");
			}
			respond(conn, callback);
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url, ArrayList<KVPair<String>> headers, NetworkTimeOut timeout)
			throws Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		if (timeout != null) {
			conn.setConnectTimeout(timeout.connectionTimeout);
			conn.setReadTimeout(timeout.readTimout);
		}
		if (headers != null) {
			for (KVPair<String> kv : headers) {
				conn.setRequestProperty(kv.name, kv.value == null ? "" : kv.value);
			}
		}
		return conn;
	}

	private static void respond(HttpURLConnection conn, HttpResponseCallback callback) throws Throwable {
		if (callback != null) {
			callback.onResponse(new HttpConnection(conn));
		} else {
			conn.getResponseCode();
		}
	}

	private static void write(OutputStream out, String text) throws Throwable {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String text) {
		return text.replace("\"", "%22").replace("\r", "").replace("\n", "");
	}
}
