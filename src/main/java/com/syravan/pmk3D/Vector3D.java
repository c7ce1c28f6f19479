package com.syravan.pmk3D;

/**
 * A vector in three dimensions, used for the tilt angles of the accelerometer.
 */
public class Vector3D {
	public float x, y, z;

	public Vector3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// A zero vector stays as it is
	public void normalize() {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		if (length > 0) {
			x /= length;
			y /= length;
			z /= length;
		}
	}

	public static float dotProduct(Vector3D a, Vector3D b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}
}
