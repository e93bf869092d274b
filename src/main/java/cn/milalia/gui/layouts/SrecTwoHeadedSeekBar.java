package cn.milalia.gui.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.milalia.core.gui.GuiUtils;

import com.mob.tools.utils.ResHelper;

/**
 * A seek bar with two handles that chooses a range from startPosition to endPosition inside
 * 0..maxValue, keeping at least minGap between them. The track spans w - h pixels, since a half
 * circle of height h caps each end.
 */
public class SrecTwoHeadedSeekBar extends View implements SrecSeekable {
	private Bitmap handleBitmap;
	private SrecOnTrimListener trimListener;
	private Bitmap[] frames;
	private Bitmap cachedBackground;
	private int startPosition;
	private int endPosition;
	private int maxValue;
	private int minGap;
	private float lastTouchX;
	private int touchZone;
	private boolean dragging;
	
	public SrecTwoHeadedSeekBar(Context context) {
		super(context);
	}

	public SrecTwoHeadedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SrecTwoHeadedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The frames are used only by a draw that runs while cachedBackground is null; once a strip is
	 * rendered, later calls have no visible effect. No redraw is requested here.
	 */
	public void setThumbnails(Bitmap[] frames) {
		this.frames = frames;
	}

	/**
	 * Only a lower bound is enforced, so 0 is accepted while endPosition is 0.
	 */
	public synchronized void setMax(int maxValue) {
		// maxValue is never set below endPosition, so the current range stays valid.
		if (maxValue < endPosition) {
			maxValue = endPosition;
		}
		
		if (maxValue != this.maxValue) {
			// The listener is not called; the positions keep their values, so the handles move on
			// screen.
			this.maxValue = maxValue;
			postInvalidate();
		}
	}

	public int getMax() {
		return maxValue;
	}

	public synchronized void setMinLength(int minGap) {
		if (minGap < 0) {
			minGap = 0;
		}
		
		if (minGap != this.minGap) {
			this.minGap = minGap;
			
			// The range is applied again so the current positions obey the new gap.
			setRange(startPosition, endPosition);
		}
	}
	
	public synchronized void setRange(int startPosition, int endPosition) {
		// Only the lower bound of start and the upper bound of end are clamped here; with maxValue
		// 0, end becomes 0.
		if (startPosition < 0) {
			startPosition = 0;
		}
		
		if (endPosition > maxValue) {
			endPosition = maxValue;
		}
		
		// When the gap is too small, the end that did not move is held and the moved end is pushed
		// back. At the limits, 0 or maxValue, the other end gives way instead. Example: minGap
		// 1000, max 5000, range 0..3000, a call with end 500 gives 0..1000.
		if (startPosition + minGap > endPosition) {
			// If both ends differ from the stored ones, as in a whole-selection drag, neither
			// branch applies and the gap is left as given.
			if (startPosition == this.startPosition) {
				if (endPosition == maxValue) {
					startPosition = endPosition - minGap;
				} else {
					endPosition = startPosition + minGap;
				}
			} else if (endPosition == this.endPosition) {
				if (startPosition == 0) {
					endPosition = startPosition + minGap;
				} else {
					// Example: minGap 1000, range 2000..5000, start moved to 4500 gives
					// 4000..5000.
					startPosition = endPosition - minGap;
				}
			}
		}
		
		if (startPosition != this.startPosition || endPosition != this.endPosition) {
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			
			// The listener is told only when a value has really changed.
			if (trimListener != null) {
				// Called while this object's lock is held.
				trimListener.onTrim(startPosition, endPosition);
			}
			
			postInvalidate();
		}
	}

	public int getStart() {
		return startPosition;
	}
	
	public int getEnd() {
		return endPosition;
	}

	public void setOnTrimListener(SrecOnTrimListener listener) {
		trimListener = listener;
	}

	/** The range and the maximum under the names the edit screen uses for the thumbnail strip. */
	public int getStartTime() {
		return getStart();
	}

	public int getEndTime() {
		return getEnd();
	}

	public int getDuration() {
		return getMax();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		Paint p = new Paint();
		p.setAntiAlias(true);
		
		// The frame strip is rendered once into cachedBackground and reused. Without frames, a
		// plain white capsule is drawn on every pass.
		if (cachedBackground == null) {
			// On this path cachedBackground stays null, so frames set later are still rendered on
			// a following pass.
			if (frames != null) {
				renderFrames(w, h, p);
			} else {
				p.setColor(Color.WHITE);
				canvas.drawArc(new RectF(0, 0, h, h), 90, 180, true, p);
				canvas.drawArc(new RectF(w - h, 0, w, h), -90, 180, true, p);
				canvas.drawRect(h / 2, 0, w - h / 2, h, p);
			}
		}
		
		if (cachedBackground != null) {
			canvas.drawBitmap(cachedBackground, 0, 0, p);
		}
		
		// Skipped at maxValue 0, where the scale would divide by zero.
		if (maxValue > 0) {
			drawSelection(canvas, w, h, p);
		}
		
		Paint.Style style = p.getStyle();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(GuiUtils.dipToPx(1));
		p.setColor(0xff4A4A4A);
		canvas.drawArc(new RectF(0, 0, h, h), 90, 180, false, p);
		canvas.drawArc(new RectF(w - h, 0, w, h), -90, 180, false, p);
		canvas.drawLine(h / 2, 0, w - h / 2, 0, p);
		canvas.drawLine(h / 2, h, w - h / 2, h, p);
		p.setStyle(style);
	}
	
	private void renderFrames(int w, int h, Paint p) {
		// 准备背景Bitmap
		cachedBackground = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(cachedBackground);
		
		// 画出背景形状
		p.setColor(Color.WHITE);
		c.drawArc(new RectF(0, 0, h, h), 90, 180, true, p);
		c.drawArc(new RectF(w - h, 0, w, h), -90, 180, true, p);
		c.drawRect(h / 2, 0, w - h / 2, h, p);
		
		// An empty array still leaves the white capsule cached, so the plain path in onDraw is
		// never taken again.
		if (frames == null || frames.length <= 0) {
			return;
		}
		
		// 计算适配
		float bitmapsLen = 0f;
		for (Bitmap bmp : frames) {
			if (bmp != null && !bmp.isRecycled()) {
				bitmapsLen += bmp.getWidth();
			}
		}
		
		// Frames are scaled to fill the width together. Example: 10 frames 100px wide on a 500px
		// view give a scale of 0.5.
		float scale = w / bitmapsLen;
		// If every frame is null or recycled, bitmapsLen is 0 and scale is infinite, but the loop
		// then draws nothing.
		float left = 0;
		Rect src = new Rect();
		RectF dst = new RectF();
		Xfermode old = p.getXfermode();
		// SRC_IN limits the frames to the white capsule just drawn, which rounds their ends.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		for (Bitmap bmp : frames) {
			if (bmp == null || bmp.isRecycled()) {
				continue;
			}
			
			src.left = 0;
			src.right = bmp.getWidth();
			src.top = 0;
			src.bottom = bmp.getHeight();
			dst.left = left;
			// Each frame is centered vertically. top is never above 0 and bottom never below h, so
			// short frames are stretched to fill the height.
			dst.top = (h - bmp.getHeight() * scale) / 2f;
			dst.top = dst.top > 0 ? 0 : dst.top;
			dst.right = left + bmp.getWidth() * scale;
			dst.bottom = (bmp.getHeight() * scale + h) / 2f;
			dst.bottom = dst.bottom < h ? h : dst.bottom;
			c.drawBitmap(bmp, src, dst, p);
			left = dst.right;
			// Input bitmaps are recycled once drawn and frames is cleared, so callers must not
			// reuse the array they passed in.
			bmp.recycle();
		}
		// Restored because onDraw reuses this Paint for the selection and the border.
		p.setXfermode(old);
		
		frames = null;
	}
	
	private void drawSelection(Canvas canvas, int w, int h, Paint p) {
		// A value maps to x = value * (w - h) / maxValue + h / 2, so 0 and maxValue sit at the
		// centers of the two end caps.
		float scale = (float) (w - h) / maxValue;
		// h / 2 is integer division, so an odd height shifts every position half a pixel left.
		float start = scale * startPosition + h / 2;
		float end = scale * endPosition + h / 2;
		
		p.setColor(0xAF4A4A4A);
		// Both caps lie outside the 0..maxValue track, so they are always shaded.
		canvas.save();
		canvas.clipRect(0, 0, h / 2, h);
		canvas.drawArc(new RectF(0, 0, h, h), 90, 180, true, p);
		canvas.restore();
		canvas.drawRect(h / 2, 0, start, h, p);
		canvas.drawRect(end, 0, w - h / 2, h, p);
		RectF rect = new RectF(w - h, 0, w, h);
		canvas.save();
		canvas.clipRect(w - h / 2, 0, w, h);
		canvas.drawArc(rect, -90, 180, true, p);
		canvas.restore();
		
		if (this.handleBitmap == null) {
			// Looked up by resource name and decoded once, then kept for the view's life.
			int id = ResHelper.getBitmapRes(getContext(), "srec_commentate_bound");
			this.handleBitmap = BitmapFactory.decodeResource(getResources(), id);
		}
		
		float scaleHandler = (float) h / handleBitmap.getHeight();
		Rect src = new Rect(0, 0, handleBitmap.getWidth(), handleBitmap.getHeight());
		RectF dst = new RectF();
		// Each handle is scaled to the view height and centered on its position.
		dst.left = start - handleBitmap.getWidth() * scaleHandler / 2f;
		dst.top = 0;
		dst.right = start + handleBitmap.getWidth() * scaleHandler / 2f;
		dst.bottom = h;
		canvas.drawBitmap(handleBitmap, src, dst, p);
		dst.left = end - handleBitmap.getWidth() * scaleHandler / 2f;
		dst.top = 0;
		dst.right = end + handleBitmap.getWidth() * scaleHandler / 2f;
		dst.bottom = h;
		canvas.drawBitmap(handleBitmap, src, dst, p);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = event.getX();
				// The zone is fixed on touch down, so the whole drag moves the same handle or the
				// whole selection.
				touchZone = hitTestZone(lastTouchX);
				// Returning true on DOWN makes the view receive the following MOVE and UP events.
				return true;
			
			case MotionEvent.ACTION_MOVE:
				if (!dragging) {
					dragging = true;
					
					if (trimListener != null) {
						trimListener.onStartTrim();
					}
				}
				
				handleDrag(event.getX());
				
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// onStopTrim pairs with onStartTrim, so a tap without movement sends neither.
				if (dragging) {
					dragging = false;
					
					if (trimListener != null) {
						trimListener.onStopTrim();
					}
				}
				
				break;
		}
		
		return super.onTouchEvent(event);
	}
	
	// -1: left handle, 1: right handle, 0: the selection between them
	private int hitTestZone(float touchX) {
		float scale = (float) (getWidth() - getHeight()) / maxValue;
		// The left zone reaches a full h past the start position, while the right zone begins h /
		// 2 before the end, making both handles easier to grab.
		float start = scale * startPosition + getHeight();
		float end = scale * endPosition - getHeight() / 2;
		// Example: w 400, h 40, maxValue 90 and range 10..80 give scale 4, so x below 80 is the
		// left zone and x above 300 the right zone.
		int zone = 0;
		// The left zone is tested first, so where the two zones overlap on a narrow selection the
		// left handle wins.
		if (touchX < start) {
			zone = -1;
		} else if (touchX > end) {
			zone = 1;
		}
		return zone;
	}

	private void handleDrag(float touchX) {
		int offset;
		float offsetPixs;
		float selPixs;
		switch (touchZone) {
		case -1: {
			offsetPixs = touchX - lastTouchX;
			selPixs = getWidth() - getHeight();
			// Pixels become units through the track length. Example: w 400, h 40, maxValue 90 and
			// a 10px move give 2.5 units, rounded to 3.
			offset = (int) ((maxValue * offsetPixs / selPixs) + startPosition + 0.5f);
			// A handle can narrow the selection only while the gap is below endPosition rounded
			// down to whole thousands; moving outward is always allowed.
			if (startPosition + minGap < (endPosition / 1000) * 1000 || offsetPixs < 0) {
				setRange(offset, endPosition);
			}
		} break;
		case 0: {
			offsetPixs = touchX - lastTouchX;
			selPixs = getWidth() - getHeight();
			float shift = maxValue * offsetPixs / selPixs;
			int newStart = (int) (shift + startPosition + 0.5f);
			int newEnd = (int) (shift + endPosition + 0.5f);
			// A shift that would push either edge out of bounds is dropped rather than clamped, so
			// the width of the selection is kept.
			if (newStart >= 0 && newEnd <= maxValue) {
				setRange(newStart, newEnd);
			}
		} break;
		case 1: {
			offsetPixs = touchX - lastTouchX;
			selPixs = getWidth() - getHeight();
			offset = (int) ((maxValue * offsetPixs / selPixs) + endPosition + 0.5f);
			// Same rule as the left handle, except that outward here means moving right. Example:
			// minGap 1000 and endPosition 4500 give a limit of 4000, so start 2900 may narrow the
			// range and start 3100 may not.
			if (startPosition + minGap < (endPosition / 1000) * 1000 || offsetPixs > 0) {
				setRange(startPosition, offset);
			}
		} break;
		}
		
		// Offsets are measured from the previous event, so every move adds a small step.
		lastTouchX = touchX;
	}
	
}
