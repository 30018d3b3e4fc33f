/*
 * Builds a dialog whose only content is a fixed 200-pixel square view: a hue ring drawn as a sweep
 * gradient around a disc filled with the colour in hand. A touch outside the disc recolours it
 * through colorAtAngle. Lifting the finger inside the disc passes the disc's colour to the
 * listener and dismisses the dialog.
 */
package com.prisalor.myroom.pro;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Brush colour picker for finger painting: a ring of hues around a disc that shows the colour
 * in hand. Touching the ring picks a hue; tapping the disc confirms it and calls colorChanged.
 */
public class ColorPickerDialog extends Dialog
{
	public interface OnColorChangedListener
	{
		void colorChanged(int color);
	}

	private OnColorChangedListener m_listener;
	private int m_initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor)
	{
		super(context);
		m_listener = listener;
		m_initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(new ColorPickerView(getContext(), m_initialColor));
	}

	/**
	 * Seven stops make six equal arcs, and red at both ends closes the ring without a seam; the
	 * same array feeds the drawn gradient and colorAtAngle.
	 */
	private static final int[] HUES = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

	/** The colour at angle (radians) on the ring, blended between its two nearest hues. */
	static int colorAtAngle(double angle)
	{
		// unit is the fraction of a turn, wrapped into [0, 1); p picks the arc and t the blend
		// within it. Example: -π/2 gives unit 0.75 and p 4.5, so arc 4 at t 0.5, halfway from
		// green to yellow: red 128, green 255, blue 0.
		float unit = (float) (angle / (2 * Math.PI));
		if(unit < 0)
			unit += 1;
		float p = unit * (HUES.length - 1);
		// A tiny negative angle can wrap to exactly 1.0f, making p 6; the clamp keeps i + 1 inside
		// the array, and t 1 then yields the final red.
		int i = Math.min((int) p, HUES.length - 2);
		float t = p - i;
		int c0 = HUES[i], c1 = HUES[i + 1];
		return Color.argb(255,
				Math.round(Color.red(c0) + t * (Color.red(c1) - Color.red(c0))),
				Math.round(Color.green(c0) + t * (Color.green(c1) - Color.green(c0))),
				Math.round(Color.blue(c0) + t * (Color.blue(c1) - Color.blue(c0))));
	}

	private class ColorPickerView extends View
	{
		private static final int CENTER = 100;
		private static final int CENTER_RADIUS = 32;
		private Paint m_ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint m_centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ColorPickerView(Context context, int color)
		{
			super(context);
			m_ringPaint.setShader(new SweepGradient(0, 0, HUES, null));
			m_ringPaint.setStyle(Paint.Style.STROKE);
			m_ringPaint.setStrokeWidth(32);
			m_centerPaint.setColor(color);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			setMeasuredDimension(CENTER * 2, CENTER * 2);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// A radius of 84 with a 32-pixel stroke puts the band between 68 and 100 pixels from
			// the centre, inside the view.
			float r = CENTER - m_ringPaint.getStrokeWidth() / 2;
			canvas.translate(CENTER, CENTER);
			canvas.drawCircle(0, 0, r, m_ringPaint);
			canvas.drawCircle(0, 0, CENTER_RADIUS, m_centerPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX() - CENTER;
			float y = event.getY() - CENTER;
			// Anything farther than 32 pixels from the centre counts as the ring, including the
			// corners of the square.
			boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS;
			if(inCenter)
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					m_listener.colorChanged(m_centerPaint.getColor());
					dismiss();
				}
			}
			else
			{
				m_centerPaint.setColor(colorAtAngle(Math.atan2(y, x)));
				invalidate();
			}
			// Claiming every event keeps the move and up events of the same gesture coming here.
			return true;
		}
	}
}
