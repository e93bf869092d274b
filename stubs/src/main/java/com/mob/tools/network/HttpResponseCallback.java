/*
 * Stand-in for MobTools' HttpResponseCallback, written from this SDK's callers: NetworkHelper
 * calls it with the open connection once the request is sent.
 */
package com.mob.tools.network;

public interface HttpResponseCallback {
	void onResponse(HttpConnection conn) throws Throwable;
}
