package cn.milalia.gui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.layouts.SrecOnTrimListener;
import cn.milalia.gui.layouts.land.SrecLocalVideoControllerLand;
import cn.milalia.gui.layouts.land.SrecLocalVideoPlayerLand;
import cn.milalia.recorder.media.MediaEditor;
import cn.milalia.uploader.biz.UploadItem;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The trim editor the app opens (MilaLia): the latest recording not uploaded yet, in the local
 * videos' player with its trim bar, beside the app's logo. "Done" keeps the chosen part, at most
 * the maximum duration long if one is given; the preview only plays the recording. The Runnable
 * runs as the page closes.
 */
public class TrimEditPage extends BaseActivity {
	/**
	 * Static, so every instance shares it. The default 0 (ORIENTATION_UNDEFINED) is not portrait,
	 * so it gives landscape.
	 */
	private static int orientation;
	private Drawable logo;
	private long maxDuration;
	private boolean preview;

	public TrimEditPage() {
		// The recording is chosen when the page is constructed, not when it is shown.
		super(latest());
	}

	private static UploadItem latest() {
		ArrayList<UploadItem> pending = UploadItem.getPendingUploads();
		// The last pending item counts as the latest. An empty list gives null, which open()
		// checks for.
		return pending.isEmpty() ? null : pending.get(pending.size() - 1);
	}

	/** The orientation (Configuration.ORIENTATION_*) the page shows in. */
	public static void setOrientation(int orientation) {
		TrimEditPage.orientation = orientation;
	}

	public void setLogo(Drawable logo) {
		this.logo = logo;
	}

	public void show(Context context, Runnable afterTrim) {
		// A limit of 0 means the kept part may be any length.
		show(0, context, afterTrim);
	}

	/** The part kept is at most milliSeconds long (0: any). */
	public void show(long milliSeconds, Context context, Runnable afterTrim) {
		maxDuration = milliSeconds;
		open(context, afterTrim);
	}

	public void showPreview(Context context, Runnable afterClose) {
		// preview is never reset, so later show calls on this instance also preview.
		preview = true;
		open(context, afterClose);
	}

	/** onDone runs as the page closes; without a recording, a message shows and it runs at once. */
	private void open(Context context, final Runnable onDone) {
		FakeActivity whenClosed = new FakeActivity() {
			// onDone runs whatever the result data is, including null.
			public void onResult(HashMap<String, Object> data) {
				if (onDone != null) {
					onDone.run();
				}
			}
		};
		if (getUploadItem() == null) {
			Toast.makeText(context, ResHelper.getStringRes(context, "srec_there_is_no_local_video"), Toast.LENGTH_SHORT).show();
			// Called directly so the caller's callback still runs when nothing opens.
			whenClosed.onResult(null);
		} else {
			showForResult(context, null, whenClosed);
		}
	}

	@Override
	public void onCreate() {
		// The orientation is requested before super.onCreate builds the content.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			requestPortraitOrientation();
		} else {
			requestLandscapeOrientation();
		}
		super.onCreate();
	}

	@Override
	protected ContentPage createContent() {
		return new Editor();
	}

	/** The page's screen: the edit screen's player and trim bar, the top bar holding back, the logo and "Done". */
	private static class Editor extends BaseVideoActivity implements SrecOnTrimListener, View.OnClickListener {
		private SrecLocalVideoPlayerLand player;
		private View doneButton;
		private int lastStart;
		private boolean limiting;

		@Override
		public void initUi() {
			TrimEditPage page = (TrimEditPage) activity;
			Context context = page.getContext();
			player = new SrecLocalVideoPlayerLand(context);
			player.setActivity(page);
			setContentLayout(player);
			SrecLocalVideoControllerLand controller = player.controller;
			// The back button's parent is the top bar. Every child but back is hidden, so only
			// back, the logo and Done show.
			ViewGroup bar = (ViewGroup) controller.backButton.getParent();
			for (int i = 0; i < bar.getChildCount(); i++) {
				bar.getChildAt(i).setVisibility(bar.getChildAt(i) == controller.backButton ? View.VISIBLE : View.GONE);
			}
			ImageView logoView = new ImageView(context);
			logoView.setImageDrawable(page.logo);
			// Width 0 with weight 1 gives the logo the spare width and pushes Done to the bar's
			// end.
			bar.addView(logoView, new LinearLayout.LayoutParams(0, DensityUtils.dipToPx(32), 1));
			TextView done = new TextView(context);
			done.setText(ResHelper.getStringRes(context, "srec_done"));
			done.setTextColor(0xffffffff);
			done.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			done.setBackgroundColor(0xff00897b);
			int pad = DensityUtils.dipToPx(8);
			// The vertical padding is half the horizontal: 8dp at the sides, 4dp at top and
			// bottom.
			done.setPadding(pad, pad / 2, pad, pad / 2);
			bar.addView(done);
			doneButton = done;
			doneButton.setOnClickListener(this);
			// This page takes over the back and play clicks; onClick decides what each does.
			controller.backButton.setOnClickListener(this);
			controller.playButton.setOnClickListener(this);
			controller.trimBar.setOnTrimListener(this);
			if (page.preview) {
				// INVISIBLE rather than GONE, so the trim controls still take up their space in
				// the layout.
				controller.trimBar.setVisibility(View.INVISIBLE);
				controller.trimStartText.setVisibility(View.INVISIBLE);
				controller.trimEndText.setVisibility(View.INVISIBLE);
			}
			loadAndPlay();
		}

		/** The trim bar's frames first, then playback. */
		private void loadAndPlay() {
			new Thread() {
				public void run() {
					Bitmap[] frames = new Bitmap[15];
					for (int i = 0; i < frames.length; i++) {
						// Frames are taken at (i+1)/16 of the video, from 1/16 to 15/16, so never
						// at the very start or end.
						Bitmap frame = uploadItem.getThumbnail((i + 1f) / (frames.length + 1));
						// The height is the width over 8: a 1280-wide frame becomes 160 high. A
						// missing frame stays null.
						frames[i] = frame == null ? null : BitmapHelper.scaleBitmapByHeight(frame, frame.getWidth() / 8);
					}
					player.controller.trimBar.setThumbnails(frames);
					// The video is started on the UI thread, only after all 15 frames are set.
					activity.runOnUIThread(new Runnable() {
						public void run() {
							player.videoView.setVideoUri(Uri.parse(uploadItem.getFilePath()));
							try {
								player.videoView.start();
							} catch (Throwable t) {
								Logger.getInstance().warn(t);
							}
							// The icon shows "playing" even if start threw.
							setPlayIcon(true);
						}
					});
				}
			}.start();
		}

		private void setPlayIcon(boolean playing) {
			String name = playing ? "srec_pause_video_icon_base" : "srec_play_video_icon_base";
			player.controller.playButton.setBackgroundResource(ResHelper.getBitmapRes(player.getContext(), name));
		}

		public void onClick(View v) {
			SrecLocalVideoControllerLand controller = player.controller;
			// start and end are read once here and used by both the play branch and the Done
			// branch.
			int start = controller.trimBar.getStart();
			int end = controller.trimBar.getEnd();
			if (v == controller.playButton) {
				boolean play = !player.videoView.isPlaying();
				try {
					if (play && player.finished) {
						// after the end of the part, playing starts again at its start
						player.videoView.seekTo(start);
						player.finished = false;
					}
					if (play) {
						player.videoView.resume();
					} else {
						player.videoView.pause();
					}
				} catch (Throwable t) {
					Logger.getInstance().warn(t);
				}
				// The icon follows the requested state even if the player call threw.
				setPlayIcon(play);
			} else if (v == doneButton && !((TrimEditPage) activity).preview && (start > 0 || end < controller.trimBar.getMax())) {
				trim(start, end);
			} else {
				activity.finish();
			}
		}

		/** Keeps the part from start to end (ms) in the video's file, then closes the page. */
		private void trim(final int start, final int end) {
			// Playback is paused before the file under the player is rewritten.
			pausePlayback();
			final Dialog dlg = DensityUtils.createLoadingDialog(activity.getContext());
			dlg.show();
			new Thread() {
				public void run() {
					// Locking on the class means trims from every instance run one at a time, so
					// they never share a ".tmp" file at once.
					synchronized (TrimEditPage.class) {
						File src = new File(uploadItem.getFilePath());
						File dst = new File(src.getPath() + ".tmp");
						// The stale temp file is removed first, so dst existing afterwards means
						// this trim wrote it.
						dst.delete();
						new MediaEditor().trimVideo(src.getPath(), dst.getPath(), start, end);
						// With no output file, the source is kept unchanged, yet the page still
						// closes.
						if (dst.exists()) {
							src.delete();
							dst.renameTo(src);
						}
					}
					activity.runOnUIThread(new Runnable() {
						public void run() {
							dlg.dismiss();
							activity.finish();
						}
					});
				}
			}.start();
		}

		public void onStartTrim() {
			player.onStartTrim();
		}

		public void onStopTrim() {
			player.onStopTrim();
		}

		/** Past the maximum duration, the end that did not move follows the one that did. */
		public void onTrim(int start, int end) {
			long max = ((TrimEditPage) activity).maxDuration;
			// limiting lets any onTrim call made from inside setRange pass through without being
			// clamped again.
			if (max > 0 && end - start > max && !limiting) {
				limiting = true;
				// Example with max 10000 ms: start moves from 2000 to 1000 while end is 15000, so
				// the range becomes 1000 to 11000. If end moves to 20000 while start stays 2000,
				// the range becomes 10000 to 20000.
				if (start != lastStart) {
					player.controller.trimBar.setRange(start, (int) (start + max));
				} else {
					player.controller.trimBar.setRange((int) (end - max), end);
				}
				limiting = false;
				// A clamped call does not update lastStart and does not reach the player.
				return;
			}
			// lastStart is how the next call tells which end moved.
			lastStart = start;
			player.onTrim(start, end);
		}

		@Override
		public void pausePlayback() {
			// Pausing only while playing keeps the icon in step with the player.
			if (player.videoView.isPlaying()) {
				player.videoView.pause();
				setPlayIcon(false);
			}
		}

		@Override
		public boolean finishWithResult() {
			// Always false, so the host's finish closes the page.
			return false;
		}

		@Override
		public void releasePlayer() {
			try {
				// A throwing stop is only logged, and release still runs.
				player.videoView.stop();
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
			player.videoView.release();
			uploadItem.release();
		}

		/** The controls stay shown. */
		@Override
		public void showControls() {
		}
	}
}
