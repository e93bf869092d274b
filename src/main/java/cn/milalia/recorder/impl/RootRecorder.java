package cn.milalia.recorder.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.milalia.LocalVideos;
import cn.milalia.biz.ShareParams;
import cn.milalia.recorder.ErrorLogger;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.RecordSwitches;
import cn.milalia.recorder.Recorder;

import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({"deprecation", "unused"})
public class RootRecorder extends Recorder {
	/** sh进程 */
	private Process process;
	/** 向sh写入控制指令的线程 */
	private final ExecutorService commands = Executors.newSingleThreadExecutor();
	/** 导出的文件 */
	private File videoFile;
	/** 视频大小 宽 */
	private int frameWidth;
	/** 视频大小 高 */
	private int frameHeight;
	/** 比特率 */
	private int bitRate;
	/** 帧率 */
	private int frameRate;
	/** 声道 */
	private int channelCount;
	/** 取样率 */
	private int sampleRate;
	private HashMap<String, String> customAttrs;
	private Activity activity;
	long startTime;
	// 文本类型水印
	private String text;
	/** sdcard地址 */
	private String sdCardPath;


	// The context is cast to Activity, so passing any other Context throws ClassCastException.
	// initMuxer runs before the cast, so it must not touch the activity field.
	public RootRecorder(Context context, String appKey) {
		super(context, appKey, "root");
		initMuxer();
		// Installs the wrapping listener even with no user listener, so the state handling below
		// (start time, muxing toast, file move) always runs.
		setOnRecorderStateListener(null);
		activity = (Activity)context;
	}

	/** 设置文本类型水印 */
	public void setText(String text) {
		this.text = text;
	}

	/** 添加自定义属性 */
	public void addCustomAttr(String key, String value) {
		if (customAttrs == null) {
			customAttrs = new HashMap<String, String>();
		}
		customAttrs.put(key, value);
	}

	@Override
	protected void initMuxer() {
		// Availability depends only on /system/bin/sh existing. Whether su is granted is only
		// found out later, when startSuShell or the muxer thread fails and calls markUnavailable.
		File file = new File("/system/bin", "sh");
		// 判断/system/bin/sh是否存在 如果存在可视为Root应该同意授权了
		if(file.exists()) {
			available = true;
			// 获取手机屏幕大小
			int[] sizes = R.getScreenSize(getContext());
			frameWidth = sizes[0];
			frameHeight = sizes[1];
			sdCardPath = getSDCardPaths();
		} else {
			available = false;
		}
	}

	/** 用java 程序启动su程序 */
	private void startSuShell() {
		try {
			// Only one su process is kept. A second start destroys the first, and any muxer thread
			// still reading its output then ends.
			if (process != null) {
				// 如果已经启动销毁后重新启动
				process.destroy();
				process = null;
			}
			// 向安桌发送系统命令 此处是su 返回后取得一个Process
			process = Runtime.getRuntime().exec("su");
			// On API 23 and above the first line written to the shell is "setenforce 0", before
			// the muxer command line; "setenforce 1" follows when the muxer has finished.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				OutputStream os = process.getOutputStream();
				// 关闭SELinux强制模式
				os.write("setenforce 0\n".getBytes("ASCII"));
				os.flush();
			}
		} catch (Exception e) {
			markUnavailable();
			ErrorLogger.getInstance().w(e);
		}
	}

	private void markUnavailable() {
		available = false;
		ErrorLogger.getInstance().i(" error no available-------------");
	}

	@Override
	public void start() {
		if (!available) {
			return;
		}
		super.start();
	}

	private static final String MOUNT_MOUNTS = "cat /proc/mounts";
	/**
	 * 获取sdcard路径
	 */
	public String getSDCardPaths() {
		List<String> list = new ArrayList<String>();
		String cmd = MOUNT_MOUNTS;
		Runtime run = Runtime.getRuntime();
		Process p = null;
		try {
			p = run.exec(cmd);
			BufferedInputStream in = new BufferedInputStream(p.getInputStream());
			BufferedReader inBr = new BufferedReader(new InputStreamReader(in));

			String lineStr;
			// Each /proc/mounts line is split on spaces, and field 1 is the mount point. Only
			// mount points that are readable and writable directories are kept.
			while ((lineStr = inBr.readLine()) != null) {
				String[] fields = TextUtils.split(lineStr, " ");
				String mountPoint = fields[1];
				File file = new File(mountPoint);
				if (file.isDirectory()&&file.canRead()&&file.canWrite()) {
					list.add(mountPoint);
				}
				// This waitFor blocks inside the loop until cat exits. The condition has an empty
				// body, so it only waits.
				if (p.waitFor() != 0 && p.exitValue() == 1) {
				}
			}
			inBr.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// destroying the process also closes its streams
			if (p != null) {
				p.destroy();
			}
		}

		removeNestedPaths(list);

		// If no mount point qualifies, the external storage directory is used. The result is
		// therefore never empty, and only the first entry is returned.
		if (list.size() <= 0) {
			list.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}


		return list.get(0);
	}

	/**
	 * 此处用于当检测到存在一个子目录 另一个目录包含该子目录的情况 优化检测结果
	 * @param list
	 */
	private void removeNestedPaths(List<String> list) {
		if (list.size() == 0) {
			return;
		}

		// Forward pass: any later entry that contains an earlier one as a substring is dropped.
		// For example, with [/a, /a/b], /a/b is removed. The index steps back after a removal so
		// the shifted entry is checked too.
		for (int i = 0; i < list.size() - 1; i++) {
			String pre = list.get(i);
			for (int cur = i + 1; cur < list.size(); ++cur) {
				String next = list.get(cur);

				if (next.contains(pre)) {
					list.remove(cur);
					--cur;
				}
			}
		}

		// Backward pass: earlier entries that contain the last entry are dropped. This covers a
		// shorter path that appears after a longer one.
		String last = list.get(list.size() - 1);
		for(int j = list.size() - 2; j >= 0; --j) {
			String pre = list.get(j);
			if (pre.contains(last)) {
				list.remove(j);
			}
		}
	}

	@Override
	protected void startMuxer() {
		this.startSuShell();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 如果没有设置比特率和帧率使用默认帧率和比特率
				if (bitRate == 0) {
					bitRate = 2500000;
				}

				if (frameRate == 0) {
					frameRate = 30;
				}

				try {
					// 获取当前翻转角度
					int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
					// 获取当前安卓版本号
					int sdkVersion = Build.VERSION.SDK_INT;
					// 获取当前包名
					String packageName = getContext().getPackageName();
					// 视频编码原文件的绝对路径
					String videoMediaPath = getContext().getFilesDir().getPath() + File.separator + RecordSwitches.getEncoderFileName();
					// 混音器原文件的绝对路径
					String muxerMediaPath = getContext().getFilesDir().getPath() + File.separator + RecordSwitches.getMuxerFileName();
					// 获取缓存文件夹位置
					String cachePath = R.getCachePath(getContext(), "videoes");
					String path = new File(cachePath, ".mp4").getAbsolutePath();
					// 设置视频文件地址 会自动创建文件夹 若文件存在则删除文件
					setPath(path);
					// The muxer gets a path under the SD card root found above. If the cache
					// directory is not on the device helper's sdcard path, the cache file's own
					// path is passed instead.
					String sdRoot = sdCardPath + "/Mob/" + DeviceHelper.getInstance(getContext()).getPackageName() + "/cache/videoes/.mp4";
					if (!cachePath.startsWith(DeviceHelper.getInstance(getContext()).getSdcardPath())) {
						sdRoot = path;
					}

					// 此处启动混音程序 所有参数用空格分开
					OutputStream commandOut = process.getOutputStream();
					// One space-separated line, so no argument may contain a space. The order is:
					// muxer binary, SDK level, package, encoder binary, rotation, output path,
					// width, height, fps, bitrate, a fixed 1, sample rate, channels, pid.
					commandOut.write((muxerMediaPath + " " + sdkVersion + " " +
							packageName + " " + videoMediaPath + " " + orientation + " " + sdRoot + " "
							+ frameWidth + " " + frameHeight + " " + frameRate + " " + bitRate + " " +
							1 + " " +
							sampleRate + " " + channelCount + " " + android.os.Process.myPid() +  "\n")
							.getBytes("ASCII"));
					commandOut.flush();

					// 向sh发送开始指令
					OutputStream startOut = process.getOutputStream();
					startOut.write(("s\n").getBytes("ASCII"));
					startOut.flush();

					// 接收sh的提示
					InputStream is = process.getInputStream();
					InputStreamReader reader = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(reader);
					String line = "";
					// 循环读取sh返回的消息
					while ((line = br.readLine()) != null) {
						ErrorLogger.getInstance().i("start line--------" + line);
						if (line.equals("s")) {
							// 通知上层录制开始
							onMuxerStart();
						} else if (line.equals("t")) {
							available = true;
						} else if (line.equals("f")) {
							// 无法录屏
							markUnavailable();
						} else if (line.equals("p")) {
							onMuxerPause();
						} else if(line.equals("r")) {
							onMuxerResume();
						} else if (line.equals("8")) {
							// SELinux is enforcing again, and the shell ends by itself
							if (process != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								OutputStream os = process.getOutputStream();
								os.write("setenforce 1\nexit\n".getBytes("ASCII"));
								os.flush();
								process.waitFor();
							}
							// 通知上层录制结束
							onMuxerStop();
							br.close();
							reader.close();
							is.close();

							// 销毁sh进程
							if (process != null) {
								process.destroy();
								process = null;
							}
							break;
						}
					}
					ErrorLogger.getInstance().i("exit success--------");
				} catch (Exception e) {
					markUnavailable();
					ErrorLogger.getInstance().w(e);
				}
			}
		}).start();
	}

	@Override
	public void stop() {
	   if (!available) {
	       return;
        }

			// Stops shorter than getMinDuration after state 1 are refused with a toast, and
			// recording continues.
			if (System.currentTimeMillis() - startTime < getMinDuration()) {
				UIHandler.sendEmptyMessage(1, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						int resId = R.getStringRes(getContext(), "srec_duration_of_video_must_longger_than_4_secends");
						Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
						return false;
					}
				});
				return;
			}
		super.stop();
	}

	@Override
	protected void stopMuxer() {
		commands.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// stopMuxer, pauseMuxer and resumeMuxer each write one command letter (o, p,
					// r) on the one command thread, in the order they are given. A null process
					// shows up only as a logged exception.
					OutputStream os = process.getOutputStream();
					os.write(("o\n").getBytes("ASCII"));
					os.flush();
				} catch (Exception e) {
					ErrorLogger.getInstance().w(e);
				}
			}
		});
	}

	@Override
	protected void pauseMuxer() {
		commands.execute(new Runnable() {
			@Override
			public void run() {
				try {
					OutputStream os = process.getOutputStream();
					os.write(("p\n").getBytes("ASCII"));
					os.flush();
				} catch (Exception e) {
					ErrorLogger.getInstance().w(e);
				}
			}
		});
	}

	@Override
	protected void resumeMuxer() {
		commands.execute(new Runnable() {
			@Override
			public void run() {
				try {
					OutputStream os = process.getOutputStream();
					os.write(("r\n").getBytes("ASCII"));
					os.flush();
				} catch (Exception e) {
					ErrorLogger.getInstance().w(e);
				}
			}
		});
	}

	public Bitmap readLastSdcardFile(String path) {
		FileInputStream fis = null;
		try {
			File file = new File(path);
			if(file.exists()) {
				fis = new FileInputStream(path);
			} else {
				return null;
			}
			// Header of 12 bytes: three 4-byte fields of ASCII digits with zero padding, read as
			// width, height and a third factor. For example, "720\0" gives 720.
			ByteBuffer buffer = ByteBuffer.allocateDirect(12);
			fis.read(buffer.array(), 0, 12);
			int[] params = new int[3];
			byte[] b = buffer.array();
			for (int i = 0;i < 10;i+=4) {
				String digits = "";
				for (int j = 0;j < 4; ++j) {
					if (b[i+j] != 0) {
						// Each nonzero byte minus '0' is appended as a decimal digit. A field with
						// no digits makes Integer.valueOf fail, and the method returns null.
						digits += (b[i+j]-48);
					}
				}
				params[i/4] = Integer.valueOf(digits);
			}

			// The product is computed in long so it cannot overflow. It must be positive, fit in
			// the file after the header, and fit in an int.
			long dataSize = (long) params[0] * params[1] * params[2];
			if (params[0] <= 0 || params[1] <= 0 || params[2] <= 0
					|| dataSize > file.length() - 12 || dataSize > Integer.MAX_VALUE) {
				fis.close();
				return null;
			}

			ByteBuffer data = ByteBuffer.allocateDirect((int) dataSize);
			fis.read(data.array());
			// 关闭文件
			fis.close();
			// 创建bitmap
			Bitmap bitmap = Bitmap.createBitmap(params[0], params[1], Bitmap.Config.RGB_565);
			bitmap.copyPixelsFromBuffer(data);
			data.clear();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e1) {}
			}
		}
		return null;
	}

	/**
	 * 获取当前activity界面视图 展示预览 此处为Android应用内部截屏
	 */
	private Bitmap captureDecorView(Activity activity) {
		View decorView = activity.getWindow().getDecorView();
		decorView.setDrawingCacheEnabled(true);
		decorView.buildDrawingCache();
		Bitmap source = decorView.getDrawingCache();
		// The bitmap is copied out because the drawing cache is destroyed right after.
		Bitmap b = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight());
		decorView.destroyDrawingCache();
		return b;
	}

	private void dispatchPreview(Handler.Callback callback) {
		// The frame dumped by the root process is preferred. The app's own window is used only if
		// that file is missing or its header is invalid.
		Bitmap b = readLastSdcardFile("/sdcard/roottmp.txt");
		if (b == null) {
			b = captureDecorView(activity);
		}
		Message msg = new Message();
		msg.arg1 = frameWidth;
		msg.arg2 = frameHeight;
		msg.obj = b;
		callback.handleMessage(msg);
	}

	@Override
	public void setOnRecorderStateListener(final OnRecorderStateListener l) {
			super.setOnRecorderStateListener(new OnRecorderStateListener() {
                @Override
                public void onStateChange(Recorder sender, int newState) {
                    // State 1 records the start time used by the minimum-duration check in stop(),
                    // so a resume does not restart it.
                    if (newState == STATE_STARTING) {
                    	startTime = System.currentTimeMillis();
                    } else if (newState == STATE_STOPING) {
						UIHandler.sendEmptyMessage(1, new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								int resId = R.getStringRes(getContext(), "srec_muxing");
								Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
								return false;
							}
						});
					} else if (newState == STATE_STOPPED) {
                    	// 录屏完成 保存视频文件到正式路径
						String path = getPath();
                    	File src = new File(path);
                    	File target = new File(newRecordFile().getVideoPath());
						src.renameTo(target);
                    }
                    if (l != null) {
                    	// The caller's listener is called after the internal handling, with the
                    	// same state.
                    	l.onStateChange(sender, newState);
                    }
                }
            });
	}

	/** 启动视频列表 */
	public void showVideoCenter() {
		dispatchPreview(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bitmap thumb = (Bitmap) msg.obj;
				LocalVideos.showVideoCenter(thumb);
				return false;
			}
		});
	}

	/** 启动视频分享编辑页面 */
	public void showShare() {
		dispatchPreview(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				ShareParams p = findLatestRecord();
				if (p != null) {
					p.setText(text);
					p.setCustomAttrs(customAttrs);
					p.save();
					Bitmap thumb = (Bitmap) msg.obj;
					LocalVideos.showShare(p.getVideoInfo(), thumb);
				} else {
					int resId = R.getStringRes(getContext(), "srec_there_is_no_local_video");
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
	}

	/** 启动视频发布页面 */
	public void showProfile() {
		dispatchPreview(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				final Bitmap thumb = (Bitmap) msg.obj;
				LocalVideos.showProfile(thumb);
				return false;
			}
		});
	}

	@Override
	public final void setPath(String path) {
		videoFile = new File(path);
		// Any existing file at the path is deleted, and parent directories are created, so the
		// muxer always starts with an empty target.
		if (videoFile.exists()) {
			videoFile.delete();
		}
		File file = videoFile.getParentFile();
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	@Override
	public String getPath() {
		return videoFile.getAbsolutePath();
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	@Override
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	@Override
	public void setFrameSize(int width, int height) {
		this.frameWidth = width;
		this.frameHeight = height;
	}

	@Override
	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	@Override
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

}
