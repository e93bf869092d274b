package cn.milalia.core.biz;

import cn.milalia.recorder.media.MP4;

/** A platform of the app's own that the edit screen offers beside ShareSDK's platforms. */
public interface CustomPlatform {

	/** The user chose the platform (by the name it was added under) for the video. */
	void onPlatformSelected(String platform, MP4 video);
}
