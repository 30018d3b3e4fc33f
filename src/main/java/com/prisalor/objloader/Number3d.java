package com.prisalor.objloader;

/**
 * Mutable 3-component float vector. normalize and multiply change the instance in place;
 * subtract returns a new vector.
 */
public class Number3d
{
	public float x;
	public float y;
	public float z;

	public Number3d()
	{
	}

	public Number3d(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float length()
	{
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * A zero vector has no direction; it is left as it is.
	 */
	public void normalize()
	{
		float len = length();
		// A zero length would give 1/0 and infinite or NaN components.
		if(len != 0)
			multiply(1.0f / len);
	}

	public void multiply(float f)
	{
		x *= f;
		y *= f;
		z *= f;
	}

	public static Number3d subtract(Number3d a, Number3d b)
	{
		// A new vector pointing from b to a; neither input changes.
		return new Number3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static float dot(Number3d a, Number3d b)
	{
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}
}
