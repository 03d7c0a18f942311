/*
 * Holds a mutable position that the public fields and the setters both write; since equals and
 * hashCode read x and y, moving a point used as a hash key changes its hash.
 */
package de.zalbeza.maprender.geom;

import java.io.Serializable;

/**
 * A point with double coordinates. The optional flag marks a point, e.g. "start" or "stop" of a
 * line part. Equality and hash code use the coordinates only.
 */
public class Point implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public double x;
	public double y;

	private String optionalFlag;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public String getOptionalFlag() {
		return optionalFlag;
	}

	public void setOptionalFlag(String optionalFlag) {
		this.optionalFlag = optionalFlag;
	}

	public double getDistance(Point other) {
		// Euclidean distance; hypot avoids overflow in the squares, e.g. (0,0) to (3,4) gives 5.
		return Math.hypot(other.x - x, other.y - y);
	}

	public boolean hasCoordinates(double x, double y) {
		// Uses ==, unlike equals: 0.0 matches -0.0 here, and NaN never matches.
		return this.x == x && this.y == y;
	}

	@Override
	public Point clone() {
		try {
			// The shallow copy keeps the coordinates and shares the flag string.
			return (Point) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Point)) {
			return false;
		}
		Point other = (Point) obj;
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "Point[x=" + x + ", y=" + y + "]";
	}
}
