/*
 * A photo view with its own zoom. The scale detector handles pinches, and the gesture detector
 * handles double taps and drags. Pinches and double taps change scale through zoomBy, while drags
 * move zoomMatrix. apply then lays zoomMatrix over a hand-made fit-to-view base. scale and
 * zoomMatrix are the shared state: at scale 1 the matrix is reset and the view falls back to
 * FIT_CENTER.
 */
package com.selridex.mydating.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.selridex.mydating.checks.Zoomed;

/**
 * The full-size photo: pinch and double-tap zoom, a drag pans while zoomed. isZoomed() is true
 * while the photo is zoomed, so the viewers don't page on a pan.
 */
public class Zoom extends ImageView implements Zoomed {

	private static final float MAX_SCALE = 4f;
	private float scale = 1f;
	private final Matrix zoomMatrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public Zoom(Context context) {
		super(context);
		init(context);
	}

	public Zoom(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// While zoomed, the factor 1/scale lands exactly on 1. Otherwise the tap doubles
				// the scale, from 1 to 2.
				zoomBy(isZoomed() ? 1f / scale : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (isZoomed()) {
					// Pans only while zoomed. The negated scroll distances move the image with the
					// finger.
					zoomMatrix.postTranslate(-distanceX, -distanceY);
					apply();
				}
				return true;
			}
		});
	}

	private void zoomBy(float factor, float x, float y) {
		// Clamps the new scale to [1, 4] and recomputes the factor actually applied. For example,
		// at scale 3 a pinch factor of 2 targets 6, which clamps to 4, so the matrix scales by
		// 4/3.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		factor = target / scale;
		scale = target;
		// Reaching 1 resets the matrix instead of scaling it, which also drops any pan left over.
		if (scale == 1f)
			zoomMatrix.reset();
		else
			zoomMatrix.postScale(factor, factor, x, y);
		apply();
	}

	private void apply() {
		if (scale == 1f) {
			setScaleType(ScaleType.FIT_CENTER);
		} else {
			Matrix m = new Matrix();
			// Rebuilds FIT_CENTER by hand, using the smaller of the width and height ratios and
			// centring the image, so the zoom starts from the picture as it looked unzoomed. The
			// base is skipped when the drawable has no size.
			if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
				float fit = Math.min((float) getWidth() / getDrawable().getIntrinsicWidth(),
						(float) getHeight() / getDrawable().getIntrinsicHeight());
				m.setScale(fit, fit);
				m.postTranslate((getWidth() - getDrawable().getIntrinsicWidth() * fit) / 2,
						(getHeight() - getDrawable().getIntrinsicHeight() * fit) / 2);
			}
			m.postConcat(zoomMatrix);
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(m);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always consumes the touch, so both detectors see the whole gesture.
		return true;
	}

	@Override
	public boolean isZoomed() {
		return scale > 1f;
	}
}
