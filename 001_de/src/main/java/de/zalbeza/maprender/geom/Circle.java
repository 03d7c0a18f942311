/*
 * Circle given by a centre point and radius, with distance and intersection tests against circles
 * and BoundingBoxes. The no-argument constructor leaves center null, so any method reading the
 * centre throws a NullPointerException until it is set.
 */
package de.zalbeza.maprender.geom;

public class Circle {

	public Point center;
	public double radius = 0;

	/**
	 * Creates a new instance of Circle
	 */
	public Circle() {

	}

	/**
	 * Creates a new instance of Circle
	 */
	public Circle(Point center, double radius) {
		this.center = center;
		this.radius = radius;
	}

	/**
	 * Creates a new instance of Circle
	 */
	public Circle(double x, double y, double radius) {
		this.center = new Point(x, y);
		this.radius = radius;
	}

	public Point getCenter() {
		return center;
	}

	public void setCenter(Point center) {
		this.center = center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	/**
	 * Passes centre y minus radius as top and plus radius as bottom, giving a box whose top is the
	 * smaller y. For example, centre (5,5) with radius 2 gives left 3, top 3, right 7, bottom 7.
	 */
	public BoundingBox getBoundingBox() {
		return new BoundingBox(center.getX() - radius, center.getY() + radius, center.getX() + radius, center.getY() - radius);
	}
	
	public double getDistance(Circle other) {
		Line line = new Line(this.getCenter(), other.getCenter());
		return line.getLength();
	}
	
	public boolean intersects(Circle other) {
		double distance = getDistance(other);
		double addedRadii = radius + other.radius;
		// Circles that exactly touch count as intersecting.
		return distance <= addedRadii;
	}

  /**
   * Same centre-distance and corner test as BoundingBox.intersects(Circle) with the roles swapped,
   * so both calls agree for any pair.
   */
  public boolean intersects(BoundingBox other) {
    double centerDistanceX = Math.abs(this.getCenter().getX() - other.getCenter().getX());
    double centerDistanceY = Math.abs(this.getCenter().getY() - other.getCenter().getY());
    
    if (centerDistanceX > (other.getWidth()/2d + this.getRadius())) {
      return false;
    }
    if (centerDistanceY > (other.getHeight()/2d + this.getRadius())) {
      return false;
    }
    
    if (centerDistanceX <= (other.getWidth()/2d)) {
      return true;
    }
    if (centerDistanceY <= (other.getHeight()/2d)) {
      return true;
    }
    
    double cornerDistance = Math.pow(centerDistanceX - other.getWidth()/2d, 2) +
                         Math.pow(centerDistanceY - other.getHeight()/2d, 2);
    
    return (cornerDistance <= Math.pow(this.getRadius(), 2));
  }

	@Override
	public String toString() {
		return "Circle[center=" + center + ", radius=" + radius + "]";
	}
}
