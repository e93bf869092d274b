/*
 * Stand-in for MobTools' AsyncImageView, written from this SDK's callers: an ImageView that shows
 * a placeholder resource, loads the image URL on a background thread (over HttpURLConnection),
 * keeps the images it loaded in a memory cache, and can round its corners.
 */
package com.mob.tools.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncImageView extends ImageView {
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
	private String url;
	private float[] radii;

	public AsyncImageView(Context context) {
		super(context);
	}

	public void setScaleToCropCenter(boolean crop) {
		setScaleType(crop ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
	}

	/** Rounds all four corners by the radius in pixels. */
	public void setRound(int radius) {
		radii = new float[8];
		java.util.Arrays.fill(radii, radius);
		invalidate();
	}

	/** Shows the placeholder resource (if not 0), then the image at the URL once it is loaded. */
	public void execute(final String url, int placeholder) {
		this.url = url;
		Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}
		if (placeholder != 0) {
			setImageResource(placeholder);
		} else {
			setImageDrawable(null);
		}
		if (url == null || url.isEmpty()) {
			return;
		}
		new Thread("AsyncImageView") {
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap != null) {
					cache.put(url, bitmap);
					post(new Runnable() {
						public void run() {
							if (url.equals(AsyncImageView.this.url)) {
								setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		}.start();
	}

	private static Bitmap load(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n = is.read(buf); n > 0; n = is.read(buf)) {
					bytes.write(buf, 0, n);
				}
				byte[] data = bytes.toByteArray();
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			} finally {
				conn.disconnect();
			}
		} catch (Throwable t) {
			return null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (radii != null) {
			Path clip = new Path();
			clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
			canvas.clipPath(clip);
		}
		super.onDraw(canvas);
	}
}
