/*
 * Touch events extend a single Path that onDraw strokes with the shared Paint. Every handled event
 * invalidates the view so the newest segment appears, and clear empties the path.
 */
package com.dorrerex.axon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the strokes of the finger on a white background. The drawing cache is on, so
 * getDrawingCache() gives the signature as a bitmap.
 */
public class SignatureView extends View {

	private final Path path = new Path();
	private final Paint paint = new Paint();

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5f);
		setBackgroundColor(Color.WHITE);
		setDrawingCacheEnabled(true);
	}

	public void clear() {
		// Resetting drops every stroke at once; invalidate then shows the bare background.
		path.reset();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down starts a new subpath, so separate strokes stay unjoined, and returning true for it
		// is what brings the following move and up events. Other actions return false without
		// drawing.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			path.lineTo(event.getX(), event.getY());
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}
}
