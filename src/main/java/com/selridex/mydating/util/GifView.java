/*
 * Plays an animated GIF resource. setResource decodes it into a Movie, onMeasure sizes the view to
 * that movie, and onDraw draws the frame for the elapsed time, then invalidates itself so the next
 * frame follows.
 */
package com.selridex.mydating.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that plays a GIF drawable given by setResource.
 */
public class GifView extends ImageView {

	private Movie movie;
	private long start;

	public GifView(Context context) {
		super(context);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setResource(int id) {
		movie = Movie.decodeStream(getResources().openRawResource(id));
		// A start of 0 makes the next draw restart the clock from the first frame.
		start = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			setMeasuredDimension(movie.width(), movie.height());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (start == 0)
			start = now;
		int duration = movie.duration();
		// Elapsed time modulo the duration makes the animation loop. For example, 2500 ms into a
		// 1000 ms movie shows time 500. A duration of 0 pins the time to 0.
		movie.setTime(duration > 0 ? (int) ((now - start) % duration) : 0);
		movie.draw(canvas, 0, 0);
		invalidate();
	}
}
