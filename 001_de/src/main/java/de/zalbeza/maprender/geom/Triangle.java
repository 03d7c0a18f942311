package de.zalbeza.maprender.geom;

/**
 * A triangle of three points.
 */
public class Triangle {

	private Point a;
	private Point b;
	private Point c;

	public Triangle(Point a, Point b, Point c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}

	/**
	 * The area is never negative, whatever the winding of the points.
	 */
	public double getArea() {
		return Math.abs((b.getX() - a.getX()) * (c.getY() - a.getY()) - (c.getX() - a.getX()) * (b.getY() - a.getY())) / 2d;
	}
}
