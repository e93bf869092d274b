/*
 * A pill-shaped range selector over a timeline of totalLength units, with handles at startPosition
 * and endPosition. A unit maps to x = pos * (width - height) / totalLength + height / 2, so the
 * track runs between the centres of the two end caps: width 500, height 50 and totalLength 100 put
 * position 20 at x = 115. The first draw renders the base and thumbnails into backgroundBitmap
 * once. Each later draw overlays dimmed areas outside the range, both handles and the border.
 * Touch-down picks a region with hitTest, moves convert pixel shifts to units in applyDrag, and
 * every change goes through setRange, which clamps, keeps minSpan and notifies trimListener.
 */
package cn.milalia.gui.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.milalia.gui.utils.SrecUiUtils;

import com.mob.tools.utils.R;

public class SrecAmphisbaena extends View implements SrecSeekable {
	private int startPosition;					// 当前选择的起点位置
	private int endPosition; 					// 当前选择的终点位置
	private int totalLength; 					// 可选择范围的总长度
	private int minSpan;	 					// 选择的最小范围
	private boolean trimming;					// 正在触屏拖动的标志
	/**
	 * Set only on ACTION_DOWN and kept for the whole drag.
	 */
	private int touchRegion;	 				// 触屏位置，-1表示选择栏前部，0表示中部，1表示后部
	private float lastTouchX;	 				// 上一次触屏X坐标
	private Bitmap backgroundBitmap;	 		// 背景图片缓冲
	private Bitmap handleBitmap;	 			// 拖动图标的缓冲
	private Bitmap[] thumbnails; 				// 截图缓冲
	private SrecOnTrimListener trimListener;	// 裁剪范围时的事件侦听器
	
	public SrecAmphisbaena(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SrecAmphisbaena(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 设置剪切范围，参数在0~max范围内 */
	public synchronized void setRange(int start, int end) {
		if (start < 0) {
			start = 0;
		}
		if (end > totalLength) {
			end = totalLength;
		}
		
		if (start + minSpan > end) {
			if (start == startPosition) {
				if (end == totalLength) {
					start = end - minSpan;
				} else {
					end = start + minSpan;
				}
			} else if (end == endPosition) {
				if (start == 0) {
					end = start + minSpan;
				} else {
					start = end - minSpan;
				}
			}
		}
		
		// An unchanged range returns before the listener and the redraw.
		if (start == startPosition && end == endPosition) {
			return;
		}
		
		startPosition = start;
		endPosition = end;
		if (trimListener != null) {
			trimListener.onTrim(startPosition, endPosition);
		}
		// postInvalidate lets this synchronized setter run off the UI thread.
		postInvalidate();
	}
	
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int full_height = getHeight();
		Paint p = new Paint();
		p.setAntiAlias(true);
		
		// Created once at the size of the first draw; drawSelectionBar consumes the thumbnails
		// into it.
		if (backgroundBitmap == null) {
			backgroundBitmap = Bitmap.createBitmap(width, full_height, Bitmap.Config.ARGB_8888);
			drawSelectionBar(width, full_height, p);
		}
		canvas.drawBitmap(backgroundBitmap, 0, 0, p);
		// Skipped while totalLength is 0, because the unit mapping divides by it.
		if (totalLength > 0) {
			drawSelection(canvas, width, full_height, p);
		}
		
		// 绘制选择栏边框
		Paint.Style ps = p.getStyle();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(SrecUiUtils.dp(1));
		p.setColor(0xFF4A4A4A);
		RectF oval1 = new RectF(0, 0, full_height, full_height);
		RectF oval2 = new RectF(width - full_height, 0, width, full_height);
		canvas.drawArc(oval1, 90, 180, false, p);
		canvas.drawArc(oval2, -90, 180, false, p);
		canvas.drawLine(full_height / 2, 0, width - full_height / 2, 0, p);
		canvas.drawLine(full_height / 2, full_height, width - full_height / 2, full_height, p);
		p.setStyle(ps);
	}

	/** 绘制选择栏 */
	private void drawSelectionBar(int width, int full_height, Paint p) {
		Canvas c = new Canvas(backgroundBitmap);
		
		// 绘制底图
		p.setColor(0xFFFFFFFF);
		c.drawArc(new RectF(0, 0, full_height, full_height), 90, 180, true, p);
		c.drawArc(new RectF(width - full_height, 0, width, full_height), -90, 180, true, p);
		c.drawRect(full_height / 2, 0, width - full_height / 2, full_height, p);
		
		// Thumbnails are laid side by side, scaled by the view width over their combined width.
		if (thumbnails != null && thumbnails.length > 0) {
			// 总长度
			float total = 0;
			for (Bitmap bmp : thumbnails) {
				if (bmp != null && !bmp.isRecycled()) {
					total += bmp.getWidth();
				}
			}
			float ratio = width / total;
			
			float fromX = 0;
			Rect src = new Rect();
			RectF dst = new RectF();
			Xfermode xfmod = p.getXfermode();
			// SRC_IN keeps thumbnail pixels only where the white pill base is opaque, clipping
			// them to the rounded shape.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			for (Bitmap b : thumbnails) {
				if (b != null && !b.isRecycled()) {
					src.left = 0;
					src.right = b.getWidth();
					src.top = 0;
					src.bottom = b.getHeight();
					
					dst.left = fromX;
					
					// 计算截图在选择栏上的绘制区域
					dst.top = (full_height - b.getHeight() * ratio) / 2F;
					dst.top = dst.top > 0 ? 0 : dst.top;
					dst.right = fromX + b.getWidth() * ratio;
					dst.bottom = (b.getHeight() * ratio + full_height) / 2f;
					dst.bottom = dst.bottom < full_height ? full_height : dst.bottom;
					
					c.drawBitmap(b, src, dst, p);
					
					fromX = dst.right;
					// Each thumbnail is recycled after drawing and the array is then cleared, so
					// this drawing happens only once.
					b.recycle();
				}
			}
			p.setXfermode(xfmod);
			thumbnails = null;
		}
	}

	/** 绘制当前选择范围 */
	private void drawSelection(Canvas canvas, int width, int full_height, Paint p) {
		float delta = 1f * (width - full_height) / totalLength;
		float selectStart = startPosition * delta + full_height / 2;
		float selectEnd = endPosition * delta + full_height / 2;
		
		// 左侧半透明层
		p.setColor(0xAF4A4A4A);
		canvas.save();
		// Both end caps are always dimmed; only the track between selectStart and selectEnd stays
		// clear.
		canvas.clipRect(0, 0, full_height / 2, full_height);
		canvas.drawArc(new RectF(0, 0, full_height, full_height), 90, 180, true, p);
		canvas.restore();
		
		// 中部半透明层
		canvas.drawRect(full_height / 2, 0, selectStart, full_height, p);
		
		// 右侧半透明层
		canvas.drawRect(selectEnd, 0, width - full_height / 2, full_height, p);
		RectF oval3 = new RectF(width - full_height, 0, width, full_height);
		canvas.save();
		canvas.clipRect(width - full_height / 2, 0, width, full_height);
		canvas.drawArc(oval3, -90, 180, true, p);
		canvas.restore();
		
		// 绘制把手
		if (handleBitmap == null) {
			int resId = R.getBitmapRes(getContext(), "srec_commentate_bound");
			handleBitmap = BitmapFactory.decodeResource(getResources(), resId);
		}
		// The handle is scaled to the view height, keeping its aspect ratio, and centred on each
		// selection edge.
		float hScale = (float) full_height / handleBitmap.getHeight();
		Rect hSrc = new Rect(0, 0, handleBitmap.getWidth(), handleBitmap.getHeight());
		RectF hDst = new RectF();
		hDst.left = selectStart - handleBitmap.getWidth() * hScale / 2f;
		hDst.top = 0;
		hDst.right = selectStart + handleBitmap.getWidth() * hScale / 2f;
		hDst.bottom = full_height;
		canvas.drawBitmap(handleBitmap, hSrc, hDst, p);
		hDst.left = selectEnd - handleBitmap.getWidth() * hScale / 2f;
		hDst.top = 0;
		hDst.right = selectEnd + handleBitmap.getWidth() * hScale / 2f;
		hDst.bottom = full_height;
		canvas.drawBitmap(handleBitmap, hSrc, hDst, p);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastTouchX = event.getX();
			touchRegion = hitTest(lastTouchX);
			// Returning true on down keeps the move and up events coming to this view.
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			// onStartTrim is called on the first move event of a drag.
			if (!trimming) {
				trimming = true;
				if (trimListener != null) {
					trimListener.onStartTrim();
				}
			}
			applyDrag(event.getX());
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (trimming) {
				trimming = false;
				if (trimListener != null) {
					trimListener.onStopTrim();
				}
			}
			break;
		}
		}
		
		return super.onTouchEvent(event);
	}

	/** 判断触屏点的位置 */
	private int hitTest(float x) {
		float delta = 1f * (getWidth() - getHeight()) / totalLength;
		float startPosX = startPosition * delta + getHeight() / 2;
		float endPosX = endPosition * delta + getHeight() / 2;
		// Points exactly on a handle fall in the middle region, so a drag there moves the whole
		// range.
		if (x < startPosX) {
			// 选择栏前部
			return -1;
		} else if (x > endPosX) {
			// 选择栏后部
			return 1;
		} else {
			// 选择栏中部，允许拖动整体
			return 0;
		}
	}
	
	/** 将触屏位置的变化应用到剪切范围上 */
	private void applyDrag(float x) {
		int oldStart = startPosition;
		int oldEnd = endPosition;
		float dx;
		float delta;
		int s;
		int e; 
		switch (touchRegion) {
		case -1: {
			// 拖动起点
			dx = x - lastTouchX;
			delta = getWidth() - getHeight();
			// Pixel shift to units: totalLength * dx / (width - height), rounded by adding 0.5
			// before the int cast. With totalLength 100, a track of 450 and dx 9, start moves by
			// 2.
			s = (int) (totalLength * dx / delta + startPosition + .5f);
			e = endPosition;
			setRange(s, e);
			break;
		}
		case 0: {
			// 拖动整体
			dx = x - lastTouchX;
			delta = getWidth() - getHeight();
			float shift = totalLength * dx / delta;
			s = (int) (shift + startPosition + .5f);
			e = (int) (shift + endPosition + .5f);
			// A whole-range drag that would leave 0..totalLength is dropped rather than clamped,
			// so the range stops at the edges with its span unchanged.
			if (s >= 0 && e <= totalLength) {
				setRange(s, e);
			}
			break;
		}
		case 1: {
			// 拖动终点
			s = startPosition;
			dx = x - lastTouchX;
			delta = getWidth() - getHeight();
			e = (int) (totalLength * dx / delta + endPosition + .5f);
			setRange(s, e);
			break;
		}
		}
		// Kept until a move changes the range, so slow moves add up to whole units.
		if (startPosition != oldStart || endPosition != oldEnd) {
			lastTouchX = x;
		}
	}
	
}
