package cn.milalia.example;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.LocalVideos;
import cn.milalia.MilaLia;
import cn.milalia.recorder.OnRecorderStateListener;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.impl.ViewRecorder;

/** A host app's screen: a moving picture that the SDK records, and buttons for the SDK's entries. */
public class ExampleActivity extends Activity {
	/**
	 * Used both as the recorder's app key and, through ViewRecorder, for the SDK's own pages.
	 */
	public static final String APP_KEY = "example-appkey";
	private ViewRecorder recorder;
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout buttons = new LinearLayout(this);
		root.addView(buttons);
		status = new TextView(this);
		status.setText("Idle");
		root.addView(status);
		MovingView stage = new MovingView(this);
		root.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// The recorder captures the stage view only, so the buttons and status line never appear
		// in recordings.
		recorder = new ViewRecorder(stage, APP_KEY);
		// the game's state, which fills the share page's title templates
		recorder.addCustomAttr("level", "2");
		recorder.addCustomAttr("score", "1500");
		recorder.setOnRecorderStateListener(new OnRecorderStateListener() {
			public void onStateChange(Recorder r, final int state) {
				// showState changes views, so each state change is posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						showState(state);
					}
				});
			}
		});
		addButton(buttons, "Record", new View.OnClickListener() {
			public void onClick(View v) {
				recorder.startRecorder();
				// The automatic redraw started here is stopped in showState once the recorder is
				// idle again.
				recorder.startAuotRefreshRate(30);
			}
		});
		addButton(buttons, "Stop", new View.OnClickListener() {
			public void onClick(View v) {
				recorder.stopRecorder();
			}
		});
		addButton(buttons, "Share", new View.OnClickListener() {
			public void onClick(View v) {
				recorder.showShare();
			}
		});
		addButton(buttons, "Editor", new View.OnClickListener() {
			public void onClick(View v) {
				// The status text changes only when the editor runs the Runnable it was given.
				MilaLia.openEditor(4000, logo(), new Runnable() {
					public void run() {
						status.setText("Edited");
					}
				});
			}
		});
		addButton(buttons, "Preview", new View.OnClickListener() {
			public void onClick(View v) {
				MilaLia.openPreview(logo(), new Runnable() {
					public void run() {
						status.setText("Previewed");
					}
				});
			}
		});
		addButton(buttons, "Video center", new View.OnClickListener() {
			public void onClick(View v) {
				recorder.showVideoCenter();
			}
		});
		addButton(buttons, "Profile", new View.OnClickListener() {
			public void onClick(View v) {
				recorder.showProfile();
			}
		});
	}

	/** The app's logo, which the editor shows: its name on a blue ground. */
	private Bitmap logo() {
		// A 160 by 48 ARGB bitmap; the text baseline at y 34 keeps the 28-pixel text inside it.
		Bitmap logo = Bitmap.createBitmap(160, 48, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(logo);
		canvas.drawColor(Color.rgb(30, 60, 160));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(28);
		canvas.drawText("Example", 16, 34, paint);
		return logo;
	}

	private void addButton(LinearLayout bar, String text, View.OnClickListener l) {
		Button b = new Button(this);
		b.setText(text);
		b.setOnClickListener(l);
		bar.addView(b);
	}

	private void showState(int state) {
		if (state == Recorder.STATE_STARTED) {
			status.setText("Recording");
		} else if (state == Recorder.STATE_STOPING) {
			status.setText("Saving");
		} else if (state == Recorder.STATE_IDLE) {
			// Stops the redraw that Record started, so the stage stops redrawing between
			// recordings.
			recorder.stopAuotRefresh();
			// listVideos is oldest first, so the last id is the recording just saved. With no
			// videos the index is -1 and this throws.
			long[] videos = LocalVideos.listVideos();
			status.setText("Saved " + LocalVideos.getVideoPath(videos[videos.length - 1]));
		}
	}

	/**
	 * Read by the test run to print what each step led to.
	 */
	public String getStatus() {
		return status.getText().toString();
	}

	/** A ball that crosses the view and a background whose colour turns with time. */
	private static class MovingView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MovingView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// A phase from 0 to 1 that repeats every 4 seconds; for example 1000 ms into a cycle
			// gives 0.25, a hue of 90 degrees.
			float t = (System.currentTimeMillis() % 4000) / 4000f;
			canvas.drawColor(Color.HSVToColor(new float[] {t * 360, 0.4f, 0.9f}));
			paint.setColor(Color.rgb(30, 60, 160));
			// The radius is a sixth of the shorter side, so the ball fits the height.
			float r = Math.min(getWidth(), getHeight()) / 6f;
			// The centre moves from r to width - r, so the ball never leaves the view; for a 600
			// by 300 view, r is 50 and x runs 50 to 550.
			canvas.drawCircle(r + (getWidth() - 2 * r) * t, getHeight() / 2f, r, paint);
		}
	}
}
