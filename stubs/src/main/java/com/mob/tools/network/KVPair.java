/*
 * Stand-in for MobTools' KVPair, written from this SDK's callers: a name with a value (a header,
 * a form field, or a file part whose value is the file's path).
 */
package com.mob.tools.network;

public class KVPair<T> {
	public final String name;
	public final T value;

	public KVPair(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public String toString() {
		return name + " = " + value;
	}
}
