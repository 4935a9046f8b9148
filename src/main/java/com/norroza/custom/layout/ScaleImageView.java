/*
 * Lets the user pan the image with one finger and scale it with two, by rebuilding the view's
 * image matrix on each touch event. The touch listener keeps a mode (none, drag or zoom) and a
 * snapshot of the matrix taken when a gesture starts. Each move resets the matrix to that snapshot
 * and applies the whole offset or scale measured since the start, so changes do not pile up.
 * isScaled reports the flag that the listener sets on the handled actions.
 */
package com.norroza.custom.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

	// We can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * matrix is the live transform pushed to the view after each event, and savedMatrix is its
	 * copy from the last down or second-finger down.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	// Set on any touch event, reported by isScaled()
	private boolean hasBeenScale = false;
	
	// Remember some things for zooming
	private int mode = NONE;
	/**
	 * startPointF is the first finger's down position for drags, midPointF is the zoom pivot, and
	 * oldDistance is the finger spacing when the second finger landed.
	 */
	private PointF startPointF = new PointF();
	private PointF midPointF = new PointF();
	private float oldDistance;

	public ScaleImageView(Context context) {
		super(context);
		init(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		setClickable(true);
		// The MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking drops the pointer-index bits, so a pointer down or up matches its case
				// whichever finger caused it.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				// TouchDown
				case MotionEvent.ACTION_DOWN:
					mode = DRAG;
					startPointF.set(event.getX(), event.getY());
					savedMatrix.set(matrix);
					hasBeenScale = true;
					break;

				// One second touch
				case MotionEvent.ACTION_POINTER_DOWN:
					mode = ZOOM;
					oldDistance = calculateDistance(event);
					calculateMidPointF(midPointF, event);
					savedMatrix.set(matrix);
					hasBeenScale = true;
					break;
					
				// Released touch
				case MotionEvent.ACTION_UP:
					mode = NONE;
					hasBeenScale = true;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					hasBeenScale = true;
					break;
					
				// Moving
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						// Restarting from the snapshot makes the translation the total offset
						// since down. For example, down at (100,100) and a move to (130,90) give
						// postTranslate(30,-10).
						matrix.set(savedMatrix);
						matrix.postTranslate(
								event.getX() - startPointF.x,
								event.getY() - startPointF.y);

					} else if (mode == ZOOM) {
						float newDistance = calculateDistance(event);
						matrix.set(savedMatrix);
						// For example, fingers 200 px apart at the second touch and 300 px now
						// give a scale of 1.5 around the saved midpoint.
						float scale = (newDistance / oldDistance);
						matrix.postScale(scale, scale, midPointF.x,
								midPointF.y);
					}
					hasBeenScale = true;
					break;

				}

				setImageMatrix(matrix);
				// Returning true consumes the down event, so the rest of the gesture keeps
				// arriving here.
				return true;
			}

		});

	}

	@SuppressLint("FloatMath")
	private float calculateDistance(MotionEvent event) {
		// Only pointer indices 0 and 1 are measured, so a third finger has no effect.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);

	}

	private void calculateMidPointF(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);

	}
	
	public boolean isScaled() {
		return hasBeenScale;
	}

}
