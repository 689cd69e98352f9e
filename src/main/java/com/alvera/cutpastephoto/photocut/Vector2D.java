package com.alvera.cutpastephoto.photocut;

import android.graphics.PointF;

public class Vector2D extends PointF {
	public void normalize() {
		// scale x and y so that the vector has length 1
		float length = (float) Math.sqrt(x*x + y*y);
		// A zero-length vector divides by zero and becomes NaN.
		x /= length;
		y /= length;
	}
	/**
	 * Normalizes both arguments in place. The result is v's angle minus u's, in (-360, 360);
	 * u=(1,0), v=(0,1) gives 90.
	 */
	public static float angleBetween(Vector2D u, Vector2D v) {
		// returns the angle between the two vectors in degrees

		// angle = angle from v to x-axis minus angle of u to x-axis
		u.normalize();
		v.normalize();

		// convert radians to degrees
		return (float) (180.0 / Math.PI * (Math.atan2(v.y,v.x) - Math.atan2(u.y,u.x)));
	}
}
