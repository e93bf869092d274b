/*
 * Stand-in for MobTools' NetworkTimeOut, written from this SDK's callers (which pass null): the
 * read and connect timeouts in ms that NetworkHelper uses when one is given.
 */
package com.mob.tools.network;

public class NetworkTimeOut {
	public int readTimout;
	public int connectionTimeout;
}
