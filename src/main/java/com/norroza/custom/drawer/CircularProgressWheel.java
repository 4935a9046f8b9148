/*
 * A spinner that animates itself: each draw paints a 270° arc whose start angle comes from the
 * uptime clock, then asks for another frame. It keeps turning for as long as the view is drawn,
 * with no animator and no state kept between frames.
 */
package com.norroza.custom.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress indicator shown while pictures or audio load: an arc that turns while visible.
 */
public class CircularProgressWheel extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public CircularProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		// A 4 dp stroke converted to pixels, for example 8 px at density 2.
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint.setColor(getResources().getColor(com.norroza.R.color.colorPrimary));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The oval is inset by the stroke width on each side, so the stroke stays inside the view.
		float inset = paint.getStrokeWidth();
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		// Uptime divided by 3, modulo 360, gives one full turn every 1080 ms. For example, at 1500
		// ms the arc starts at 500 % 360 = 140°.
		canvas.drawArc(bounds, (SystemClock.uptimeMillis() / 3) % 360, 270, false, paint);
		postInvalidateOnAnimation();
	}
}
