/*
 * Presents recording as a state machine over Mp4Muxer. start, pause, resume and stop each check
 * the current state, move to a transitional state and ask the muxer to act. The muxer later calls
 * the matching onMuxer method from its own worker thread, which sets the settled state, so
 * listeners run on that thread. Frames and audio samples are forwarded only in the resumed state.
 * Settings pass straight through to the muxer, RecordConfig or RecordSwitches, and the frame size
 * and output path must be set before start.
 */
package cn.milalia.recorder;

import android.content.Context;

import cn.milalia.LocalVideos;
import cn.milalia.biz.RecordConfig;
import cn.milalia.biz.ShareParams;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Recorder {
	public static final int STATE_IDLE = 0;
	public static final int STATE_STARTING = 1;
	public static final int STATE_STARTED = 2;
	public static final int STATE_PAUSING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_RESUMING = 5;
	/**
	 * STATE_RESUMED shares the value 2 with STATE_STARTED, and STATE_STOPPED shares 0 with
	 * STATE_IDLE, so a stopped recorder counts as idle and start works again; listeners cannot
	 * tell the two values of a pair apart.
	 */
	public static final int STATE_RESUMED = 2;
	public static final int STATE_STOPING = 7;
	public static final int STATE_STOPPED = 0;

	private Context context;
	private Mp4Muxer muxer;
	private int state;
	private int maxWidth = 1920;
	private int maxHeight = 1080;
	private OnRecorderStateListener stateListener;
	protected boolean available;
	protected String appKey;
	private boolean recordAudio = true;

	public Recorder(Context context, String appKey, String appSecret) {
		// init
		this.context = context.getApplicationContext();
		// LocalVideos is initialized before the muxer is created, and the first changeState only
		// logs, because no listener can have been set while the constructor is running.
		this.appKey = appKey;

		// init local videos
		LocalVideos.init(this.context, appKey, appSecret);

		// init muxer
		initMuxer();

		// set default state
		changeState(STATE_IDLE);
	}

	protected void initMuxer() {
		muxer = new Mp4Muxer(this);
		// The native check is read once here, and isAvailable returns this stored value.
		available = muxer.isAvailable();
	}

	public void setBitRate(int bitRate) {
		muxer.setBitRate(bitRate);
	}

	public void setFrameRate(int frameRate) {
		muxer.setFrameRate(frameRate);
	}

	public void setFrameSize(int w, int h) {
		muxer.setFrameSize(w, h);
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void invert() {
		muxer.invert();
	}

	public void setChannelCount(int cnt) {
		muxer.setChannelCount(cnt);
	}

	public void setSampleRate(int rate) {
		muxer.setSampleRate(rate);
	}

	public Context getContext() {
		return context;
	}

	public boolean isAvailable() {
		return available;
	}

	/************************ file management stuffs ******************************/
	public void setPath(String path) {
		muxer.setOutputPath(path);
	}

	public String getPath() {
		return muxer.getPath();
	}

	public void setMinDuration(long duration){
		RecordConfig.setMinDuration(duration);
	}

	public long getMinDuration() {
		return RecordConfig.getMinDuration();
	}

	public boolean getIsRecordAudio() {
		return recordAudio;
	}
	public void setRecordAudio(boolean recordAudio) {
		this.recordAudio = recordAudio;
	}

	public static enum LevelMaxFrameSize {
		LEVEL_480_360,
		LEVEL_1280_720,
		LEVEL_1920_1080,
		LEVEL_2048_1152,
		LEVEL_3840_2160
	}

	public void setMaxFrameSize(LevelMaxFrameSize size) {
		// Levels without a case of their own, LEVEL_2048_1152 and LEVEL_3840_2160, take the
		// default branch and get 1920 by 1080.
		switch(size) {
			case LEVEL_480_360: {
				maxWidth = 480;
				maxHeight = 360;
				break;
			}

			case LEVEL_1280_720: {
				maxWidth = 1280;
				maxHeight = 720;
				break;
			}

			case LEVEL_1920_1080:
			default: {
				maxWidth = 1920;
				maxHeight = 1080;
				break;
			}
		}
	}

	public void setUseES3(boolean set) {
		RecordSwitches.setUseES3(set);
	}

	/************************ recorder state stuffs ************************/
	public void setOnRecorderStateListener(OnRecorderStateListener stateListener) {
		this.stateListener = stateListener;
	}

	private void changeState(int newState) {
		ErrorLogger.getInstance().i(">>>>>>>>>>>>>>>>>>> changeState=" + newState);
		this.state = newState;
		if (stateListener != null) {
			stateListener.onStateChange(this, newState);
		}
	}

	public int getState() {
		return state;
	}

	public void start() {
		// start runs only from state 0, which also means stopped; a call in any other state is
		// ignored.
		if (state == STATE_IDLE) {
			ErrorLogger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.start");
			changeState(STATE_STARTING);
			startMuxer();
		}
	}

	protected void startMuxer() {
		muxer.startMuxer();
	}

	protected final void onMuxerStart() {
		ErrorLogger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerStart");
		// Sets 2, which is also STATE_STARTED, so pause and stop accept a recorder that has just
		// started.
		changeState(STATE_RESUMED);
	}

	public void pause() {
		if (state == STATE_RESUMED) {
			ErrorLogger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.pause");
			changeState(STATE_PAUSING);
			pauseMuxer();
		}
	}

	protected void pauseMuxer() {
		muxer.pauseMuxer();
	}

	protected final void onMuxerPause() {
		ErrorLogger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerPause");
		changeState(STATE_PAUSED);
	}

	public void resume() {
		if (state == STATE_PAUSED) {
			ErrorLogger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.resume");
			changeState(STATE_RESUMING);
			resumeMuxer();
		}
	}

	protected void resumeMuxer() {
		muxer.resumeMuxer();
	}

	protected final void onMuxerResume() {
		ErrorLogger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerResume");
		changeState(STATE_RESUMED);
	}

	public void stop() {
		// A recorder that is still starting, pausing or resuming ignores stop.
		if (state == STATE_RESUMED || state == STATE_PAUSED) {
			ErrorLogger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.stop");
			changeState(STATE_STOPING);
			stopMuxer();
		}
	}

	protected void stopMuxer() {
		muxer.stopMuxer();
	}

	protected final void onMuxerStop() {
		ErrorLogger.getInstance().i(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerStop");
		changeState(STATE_STOPPED);
	}

	/************************ data receiver stuff ************************/
	public ByteBuffer offerFrame(ByteBuffer frame) {
		// Outside the resumed state the same buffer comes back, so the caller keeps writing into
		// it and nothing is encoded.
		if (state == STATE_RESUMED) {
			return muxer.swapFrame(frame);
		}
		return frame;
	}

	public void offerSample(byte[] rawSample, int offsetInBytes, int sizeInBytes) {
		// Samples are dropped when audio recording is off or the recorder is not resumed.
		if (getIsRecordAudio() && state == STATE_RESUMED) {
			muxer.pushAudio(rawSample, offsetInBytes, sizeInBytes);
		}
	}

	public ShareParams newRecordFile() {
		ShareParams st = new ShareParams();
		st.initFile();
		st.save();
		return st;
	}

	/**
	 * 获取最新录制的视频文件
	 */
	public ShareParams findLatestRecord() {
		ArrayList<ShareParams> list = ShareParams.listAll();
		// With no records at all, or none that qualify below, the result is null.
		if (list.size() <= 0) {
			return null;
		}
		ArrayList<ShareParams> pending = new ArrayList<ShareParams>();
		for (ShareParams st : list) {
			// Only records with an upload state of 0 or less count. Among them the one with the
			// greatest create time wins, and on equal times the one earlier in the list is kept.
			if (st.getUploadState() <= 0) {
				pending.add(st);
			}
		}

		if (pending.size() > 0) {
			ShareParams st = pending.get(0);
			for (ShareParams t : pending) {
				if (t.getCreateTime() > st.getCreateTime()) {
					st = t;
				}
			}
			return st;
		}
		return null;
	}
}
