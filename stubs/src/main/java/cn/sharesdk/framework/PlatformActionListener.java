/*
 * Stand-in for ShareSDK's PlatformActionListener, written from this SDK's wrapper: how a platform
 * answers an action (such as Platform.ACTION_SHARE), on the platform's own thread.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
