/*
 * Draws a circular progress ring: a blue sector from twelve o'clock sweeping progress/max of a
 * turn, covered by a white centre that leaves a ring borderWidth wide. Each setter clamps its
 * value and posts a redraw only on change. onDraw repaints everything into a buffer bitmap,
 * reallocated when the view size changes, then copies it to the canvas.
 */
package cn.milalia.gui.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

/** 圆型的进度指示图 */
public class SrecCircleProgressBar extends View {
	private int max;	 	// 最大进度值
	private int progress; 	// 当前进度值
	private Bitmap ringBuffer;	// 圆环内容的缓冲
	private int borderWidth;	// 圆形边框的宽度
	
	public SrecCircleProgressBar(Context context, AttributeSet attrs) {
	   super(context, attrs);
	}
	
	public SrecCircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
	   super(context, attrs, defStyle);
	}
	
	public SrecCircleProgressBar(Context context) {
		super(context);
	}
	
	/** 设置最大进度 */
	public synchronized void setMax(int max) {
	   // A negative max becomes 0, and progress is lowered so it never exceeds the new max.
	   if (max < 0) {
	      max = 0;
	   }
	   if (max != this.max) {
	      this.max = max;
	      if (this.progress > max) {
	         this.progress = max;
	      }
	      postInvalidate();
	   }
	}
	
	/** 设置当前进度，该参数取值范围为0~max*/
	public synchronized void setProgress(int progress) {
	   // Clamped to 0..max, so with max 0 every value becomes 0.
	   if (progress < 0) {
	      progress = 0;
	   }
	   if (progress > max) {
	      progress = max;
	   }
	   if (progress != this.progress) {
	      this.progress = progress;
	      postInvalidate();
	   }
	}
	
	/** 设置边框的宽度 */
	public synchronized void setBorderWidth(int w) {
		if (w <= 0) {
			w = 0;
		}
		if (borderWidth != w) {
			borderWidth = w;
			postInvalidate();
		}
	}
	
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
	    int height = getHeight();
		if (ringBuffer == null || ringBuffer.getWidth() != width || ringBuffer.getHeight() != height) {
		      ringBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		
		Canvas c = new Canvas(ringBuffer);
	    drawRing(width, height, c);
	    canvas.drawBitmap(ringBuffer, 0, 0, new Paint());
	}
	
	private void drawRing(int width, int height, Canvas canvas) {
		// 圆环的底图
	    Paint p = new Paint();
	    p.setAntiAlias(true);
	    
	    // 白色底圈
	    p.setColor(0xFFFFFFFF);
	    canvas.drawArc(new RectF(0, 0, width, height), 0, 360, true, p);

		// 扣除中心，形成圆环
	    Xfermode xfmod = p.getXfermode();
	    // SRC_OUT with a transparent colour clears the disc inset by 1 pixel, leaving only a thin
	    // white outline.
	    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
	    p.setColor(0x00000000);
	    canvas.drawArc(new RectF(1, 1, width - 1, height - 1), 0, 360, true, p);
	    p.setXfermode(xfmod);
	    
	    // 完成进度部分
	    int sweep = max == 0 ? 0 : 360 * progress / max;
	    p.setColor(0xFF047CFF);
	    canvas.drawArc(new RectF(0, 0, width, height), 270, sweep, true, p);

	    // 白色中心，只留出边框宽度的进度圆环
		p.setColor(0xFFFFFFFF);
	    int bw = borderWidth;
	    // The white centre inset is at least 1 pixel and at most half the smaller side.
	    if (bw == 0) {
	    	bw = 1;
	    }
	    if (bw > width / 2 || bw > height / 2) {
	    	bw = Math.min(width / 2, height / 2);
	    }
	    canvas.drawArc(new RectF(bw, bw, width - bw, height - bw), 0, 360, true, p);
	}
	
}
