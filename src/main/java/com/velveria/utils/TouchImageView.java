/*
 * Pinch gestures rescale the image matrix around the gesture's focus point, while a running zoom
 * factor is kept between 1 and maxZoom; every touch is handed to the scale detector.
 */
package com.velveria.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can pinch to zoom in, from its fitted size up to the max zoom.
 */
public class TouchImageView extends ImageView {

	private float maxZoom = 3f;
	private float zoom = 1f;
	private final ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the running zoom: at zoom 2.5 with maxZoom 3, a scale factor of 1.5 gives
				// 3.75, which is cut to 3.
				float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				Matrix matrix = new Matrix(getImageMatrix());
				// Scales by the ratio of new to old zoom, so in that example the matrix grows by
				// 1.2, not by 1.5.
				matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
				zoom = newZoom;
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		return true;
	}
}
