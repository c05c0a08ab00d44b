/*
 * Draws a circular progress ring: a full track circle and, over it, an arc from the top whose
 * sweep is the last angle passed to refresh. refresh stores the angle and invalidates, so the next
 * onDraw repaints with it; the ring's bounds are fixed once in the constructor from the screen
 * size.
 */
package com.ralnelia.bluetoothdiscovery.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.ralnelia.bluetoothdiscovery.R;

@SuppressLint("DrawAllocation") public class ProgressView extends View {

	final RectF rect = new RectF();

	/**
	 * Sweep in degrees for the progress arc; 360 covers the whole track.
	 */
	float angle = 0.0f;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundColor(Color.TRANSPARENT);

		// For example, a screen of an unlisted pixel size at density 3 gets a square from 45 to
		// 495 pixels.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// Bounds are set for these exact pixel screen sizes. Any other size takes the bounds most
		// of them share at density 2, 15 to 165 dp, scaled by its own density.
		if (metrics.widthPixels == 480 && metrics.heightPixels == 800)
			rect.set(15, 15, 250, 250);
		else if (metrics.widthPixels == 768 && metrics.heightPixels == 1280)
			rect.set(30, 30, 330, 330);
		else if (metrics.widthPixels == 1200 && metrics.heightPixels == 1920)
			rect.set(30, 30, 330, 330);
		else if (metrics.widthPixels == 1440 && metrics.heightPixels == 2560)
			rect.set(68, 68, 560, 560);
		else if (metrics.widthPixels == 800 && metrics.heightPixels == 1280)
			rect.set(10, 10, 230, 230);
		else if (metrics.widthPixels == 720 && metrics.heightPixels == 1280)
			rect.set(30, 30, 330, 330);
		else if (metrics.widthPixels == 1080 && metrics.heightPixels == 1920)
			rect.set(60, 60, 475, 475);
		else if (metrics.widthPixels == 720 && metrics.heightPixels == 1184)
			rect.set(30, 30, 330, 330);
		else
			rect.set(15 * metrics.density, 15 * metrics.density, 165 * metrics.density,
					165 * metrics.density);

	}

	public void refresh(float angle) {
		this.angle = angle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// New Paints are made on every draw, which the class-level DrawAllocation suppression
		// allows; the stroke width of 20 is in pixels, not scaled by density.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(20);
		paint.setColor(this.getResources().getColor(R.color.ring_color));

		// A start angle of -90 puts the arc's origin at the top; a 360 sweep draws the full track.
		canvas.drawArc(rect, -90, 360, false, paint);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(20);

		paint.setColor(this.getResources().getColor(R.color.ring_progress_color));

		// The progress arc sweeps clockwise from the top, so 90 ends at the right-hand side.
		canvas.drawArc(rect, -90, angle, false, paint);

	}

}
