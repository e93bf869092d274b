/*
 * Stand-in for MobTools' Data (hashes and ciphers), written from this SDK's callers: MD5, AES-128
 * and CRC32 through the JDK. AES is AES/ECB/PKCS5Padding with the 16 key bytes as given.
 */
package com.mob.tools.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Data {

	/** Lowercase hex MD5 of the file's bytes. */
	public static String MD5(File file) throws Throwable {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[64 * 1024];
			for (int n = in.read(buf); n != -1; n = in.read(buf)) {
				md.update(buf, 0, n);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** The 16 raw MD5 bytes of the text's UTF-8 bytes. */
	public static byte[] rawMD5(String text) throws Throwable {
		return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] AES128Encode(byte[] key, String text) throws Throwable {
		return aes(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] AES128Decode(byte[] key, byte[] data) throws Throwable {
		return aes(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws Throwable {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	/** Lowercase hex of the CRC32 of the bytes (no leading zeros). */
	public static String CRC32(byte[] data) {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(data);
		return Long.toHexString(crc.getValue());
	}
}
