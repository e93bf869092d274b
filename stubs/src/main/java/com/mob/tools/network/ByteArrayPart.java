/*
 * Stand-in for MobTools' ByteArrayPart, written from this SDK's callers: the bytes of a raw POST
 * body, appended in pieces.
 */
package com.mob.tools.network;

import java.io.ByteArrayOutputStream;

public class ByteArrayPart {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ByteArrayPart append(byte[] data) {
		buffer.write(data, 0, data.length);
		return this;
	}

	byte[] toByteArray() {
		return buffer.toByteArray();
	}
}
