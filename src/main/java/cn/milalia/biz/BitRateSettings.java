package cn.milalia.biz;

import android.content.Context;
import android.content.SharedPreferences;

/** The video bit rate (bits per second) that the app set, kept across starts. */
public class BitRateSettings {
	/**
	 * 3 * 512 * 1024 = 1,572,864 bits per second.
	 */
	private static final int DEFAULT_BIT_RATE = 3 * 512 * 1024;
	private SharedPreferences prefs;

	private BitRateSettings(Context context) {
		prefs = context.getSharedPreferences("milalia_record", Context.MODE_PRIVATE);
	}

	public static BitRateSettings getInstance(Context context) {
		// A new object each call, but all of them use the same "milalia_record" preferences, so
		// they share values.
		return new BitRateSettings(context);
	}

	public void setBitRate(int bitRate) {
		// apply writes to disk later, but getBitRate sees the new value at once.
		prefs.edit().putInt("bitrate", bitRate).apply();
	}

	/** The bit rate set, or 0 if none was. */
	public int getBitRate() {
		// 0 means none was set; a caller then needs getDefaultBitRate.
		return prefs.getInt("bitrate", 0);
	}

	public int getDefaultBitRate() {
		return DEFAULT_BIT_RATE;
	}

	/** The name the GL and Cocos2d-x recorders use for {@link #setBitRate(int)}. */
	public void saveBitRate(int bitRate) {
		setBitRate(bitRate);
	}

	/** The name the GL and Cocos2d-x recorders use for {@link #getBitRate()}. */
	public int getSavedBitRate() {
		return getBitRate();
	}
}
