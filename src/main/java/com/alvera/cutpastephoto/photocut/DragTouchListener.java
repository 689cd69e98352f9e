/*
 * Turns touch events on one view into changes of its x, y, scale and rotation. onTouch first feeds
 * every event to the optional GestureDetector. One finger then drags the view by the change in
 * screen position, and a second finger starts a pinch whose length sets the scale and whose turn
 * adds to the rotation. The fields carry the last positions and the pinch start from event to
 * event, so one instance follows one gesture at a time.
 */
package com.alvera.cutpastephoto.photocut;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a view with one finger and scales and rotates it with two. Everything starts off; the
 * chained setters turn the parts on.
 */
public class DragTouchListener implements View.OnTouchListener {

	public interface TouchCallback {
		void onTouchCallback(View view);

		void onTouchUpCallback(View view);
	}

	private boolean draggable = false;
	private boolean scalable = false;
	/**
	 * Lower bound on the pinch scale; the default of 0 allows any shrink.
	 */
	private float scaleLimit = 0;
	private TouchCallback callback;
	private GestureDetector gestureDetector;
	private float lastX, lastY;
	/**
	 * Distance between the two fingers and the view's scale at the moment the second finger went
	 * down; the pinch scales relative to these.
	 */
	private float startDistance, startScale;
	private Vector2D lastVector;

	public DragTouchListener setEnabled(boolean enabled) {
		draggable = enabled;
		scalable = enabled;
		return this;
	}

	public DragTouchListener setDraggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public DragTouchListener setScalable(boolean scalable) {
		this.scalable = scalable;
		return this;
	}

	public DragTouchListener setScaleLimit(float scaleLimit) {
		this.scaleLimit = scaleLimit;
		return this;
	}

	public DragTouchListener setCallback(TouchCallback callback) {
		this.callback = callback;
		return this;
	}

	public DragTouchListener setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
		return this;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean handled = gestureDetector != null && gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates, unlike view-relative ones, do not shift as the view moves
			// under the finger.
			lastX = event.getRawX();
			lastY = event.getRawY();
			if (callback != null)
				callback.onTouchCallback(view);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastVector = vector(view, event);
			startDistance = lastVector.length();
			startScale = view.getScaleX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && draggable) {
				view.setX(view.getX() + event.getRawX() - lastX);
				view.setY(view.getY() + event.getRawY() - lastY);
				lastX = event.getRawX();
				lastY = event.getRawY();
			} else if (event.getPointerCount() > 1 && scalable && startDistance > 0) {
				// Scale follows the ratio to the start distance: with start scale 1 and fingers
				// 100 px apart, 200 px apart gives 2, and 1 px apart gives 0.01, which is raised
				// to scaleLimit.
				Vector2D current = vector(view, event);
				// Read before angleBetween, which normalizes both vectors.
				float scale = Math.max(scaleLimit, startScale * current.length() / startDistance);
				// Only the turn since the previous move is added, so lastVector is advanced after
				// each step.
				view.setRotation(view.getRotation() + Vector2D.angleBetween(lastVector, current));
				view.setScaleX(scale);
				view.setScaleY(scale);
				lastVector = current;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays down carries on the drag from where it is now.
			float[] points = points(view, event);
			// If finger 0 lifts, finger 1's parent coordinates sit at indices 2 and 3; otherwise
			// finger 0 stays.
			int stays = event.getActionIndex() == 0 ? 2 : 0;
			// getRawX belongs to finger 0, so raw minus its parent position is the offset between
			// the two spaces; adding the staying finger's parent position gives that finger's raw
			// position, and the next one-finger move does not jump.
			lastX = event.getRawX() - points[0] + points[stays];
			lastY = event.getRawY() - points[1] + points[stays + 1];
			break;
		case MotionEvent.ACTION_UP:
			if (callback != null)
				callback.onTouchUpCallback(view);
			break;
		}
		// Consuming the event keeps later MOVE and UP events coming; when everything is off and
		// the detector does not consume, the touch passes on.
		return handled || draggable || scalable;
	}

	/**
	 * The first two fingers in the parent's coordinates, where the view's own scale and rotation
	 * do not bend them.
	 */
	private static float[] points(View view, MotionEvent event) {
		float[] points = { event.getX(0), event.getY(0), event.getX(1), event.getY(1) };
		view.getMatrix().mapPoints(points);
		return points;
	}

	private static Vector2D vector(View view, MotionEvent event) {
		float[] p = points(view, event);
		Vector2D v = new Vector2D();
		v.set(p[2] - p[0], p[3] - p[1]);
		return v;
	}
}
