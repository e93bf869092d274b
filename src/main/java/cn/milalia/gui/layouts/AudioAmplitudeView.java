package cn.milalia.gui.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** A meter of the sound's loudness: a bar that rises from the bottom with the amplitude. */
public class AudioAmplitudeView extends View {
	private final Paint paint = new Paint();
	private int amplitude;

	public AudioAmplitudeView(Context context) {
		super(context);
		paint.setColor(0xff66bb6a);
	}

	/** The loudest sample, 0 to 32767. */
	public void setAmplitude(int amplitude) {
		this.amplitude = Math.max(0, Math.min(32767, amplitude));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getHeight();
		// A full 32767 fills the whole height; 16384 on a 200px view gives a bar about 100px tall.
		canvas.drawRect(0, h - h * amplitude / 32767f, getWidth(), h, paint);
	}
}
