package de.zalbeza.maprender.geom;

import java.util.ArrayList;

/**
 * Endpoints are public fields. Constructors, getInverse and clone store the given Point references
 * rather than copies, so changing a Point changes every line that holds it.
 */
public class Line {
	/**
	 *
	 * Each line has a start and a stop point
	 *
	 *
	 */
	public Point start;
	public Point stop;

	public static enum Direction {
		FORWARD, BACKWARD
	}

	/**
	 * This index does not have to be used.<br>
	 * This is a optional Storage-Index of the line within an Polygon. For the
	 * most cases not relevant<br>
	 * If set to -1 it is identified to be unused
	 */
	public long optionalLineIndex = -1;

	/**
	 *
	 * Default constructor to prevent setting initial start and stop
	 *
	 */
	public Line() {

	}

	/**
	 *
	 * Constructor for having a start and stop
	 *
	 * @param start
	 * @param stop
	 */
	public Line(Point start, Point stop) {
		this.start = start;
		this.stop = stop;
	}

	/**
	 *
	 * Constructor for having a start, stop, index
	 *
	 * @param start
	 * @param stop
	 * @param optionalLineIndex
	 */
	public Line(Point start, Point stop, long optionalLineIndex) {
		this.start = start;
		this.stop = stop;
		this.optionalLineIndex = optionalLineIndex;
	}

	/**
	 *
	 * Constructor for having a start, direction in degrees, distance length
	 *
	 * @param start
	 * @param degreeClockwise
	 * @param distance
	 */
	public Line(Point start, final double degreeClockwise, final int distance) {
		// Angles run clockwise from the direction of decreasing y: 0 moves toward smaller y and 90
		// toward larger x. Example: start (0,0), 30 degrees, distance 10 gives stop (5, -8.66).
		double x = start.getX();
		double y = start.getY();
		this.start = start;
		// This stop is kept if no branch below matches, for example for a NaN angle.
		this.stop = new Point();

		double degree = degreeClockwise;

		/**
		 * Make degree range from input to 0-359
		 */
		if (degree >= 360 || degree <= -360) {
			// Java's % keeps the sign, so -450 becomes -90 here and 270 after the next step; 360
			// becomes 0.
			degree = degree % 360;
		}
		if (degree < 0) {
			degree = 360 + degree;
		}

		/**
		 * calculate
		 */
		if (degree == 0) {
			// Exact multiples of 90 skip trigonometry, so axis-aligned stops carry no rounding
			// error.
			this.stop = new Point(x, y - distance);
		} else if (degree == 90) {
			this.stop = new Point(x + distance, y);
		} else if (degree == 180) {
			this.stop = new Point(x, y + distance);
		} else if (degree == 270) {
			this.stop = new Point(x - distance, y);
		} else if (degree > 0 && degree < 90) {
			/**
			 * adjust the angle 0-90 to math orientation and convert to rad
			 */
			double phi = degree - 0;
			// Within each quadrant phi is the angle past the quadrant's start, which is why sin
			// and cos swap roles from one quadrant to the next.
			double phiRadian = Math.toRadians(phi);

			double xDiff = distance * Math.sin(phiRadian);
			double yDiff = distance * Math.cos(phiRadian);

			this.stop = new Point(x + xDiff, y - yDiff);
		} else if (degree > 90 && degree < 180) {
			/**
			 * adjust the angle 90-180 to math orientation and convert to rad
			 */
			double phi = degree - 90;
			double phiRadian = Math.toRadians(phi);

			double xDiff = distance * Math.cos(phiRadian);
			double yDiff = distance * Math.sin(phiRadian);

			this.stop = new Point(x + xDiff, y + yDiff);
		} else if (degree > 180 && degree < 270) {
			/**
			 * adjust the angle 180-270 to math orientation and convert to rad
			 */
			double phi = degree - 180;
			double phiRadian = Math.toRadians(phi);

			double xDiff = distance * Math.sin(phiRadian);
			double yDiff = distance * Math.cos(phiRadian);

			this.stop = new Point(x - xDiff, y + yDiff);
		} else if (degree > 270 && degree < 360) {
			/**
			 * adjust the angle 270-360 to math orientation and convert to rad
			 */
			double phi = degree - 270;
			double phiRadian = Math.toRadians(phi);

			double xDiff = distance * Math.cos(phiRadian);
			double yDiff = distance * Math.sin(phiRadian);

			this.stop = new Point(x - xDiff, y - yDiff);
		}

	}

	public Point getStart() {
		return start;
	}

	public void setStart(Point start) {
		this.start = start;
	}

	public Point getStop() {
		return stop;
	}

	public void setStop(Point stop) {
		this.stop = stop;
	}

	public long getOptionalLineIndex() {
		return optionalLineIndex;
	}

	public void setOptionalLineIndex(long optionalLineIndex) {
		this.optionalLineIndex = optionalLineIndex;
	}

	/**
	 * calculates distance between 2 points
	 *
	 * @param start
	 * @param stop
	 * @return
	 */
	public double getDistance(Point start, Point stop) {
		return start.getDistance(stop);
	}

	/**
	 * Get the length of this line
	 *
	 * @return
	 */
	public double getLength() {
		return getDistance(this.start, this.stop);
	}

	/**
	 * Create a inverse line of this line
	 *
	 * @return
	 */
	public Line getInverse() {
		// The inverse shares both Point objects, and its optionalLineIndex is -1.
		return new Line(this.stop, this.start);
	}

	/**
	 * Calculate the center of this line
	 *
	 * @return
	 */
	public Point getCenter() {
		// Example: (0,0) to (4,2) gives (2,1).
		return new Point((start.getX() + stop.getX()) / 2,
				(start.getY() + stop.getY()) / 2);
	}

	/**
	 * Method to find out the point with specified length after the start point,
	 * walking towards the stop of this line. The direction is not evaluated.
	 */
	public Point getPointAfterLength(Point startPoint, double length,
			Direction direction) {
		/**
		 * Get basic stop
		 */
		Point targetPoint = this.stop;

		// Returns null when the stop is closer to startPoint than length. startPoint need not lie
		// on this line.
		if (!isNextPointOnLine(startPoint, length)) {
			return null;
		}

		/**
		 * Create square values
		 */
		double lengthSquare = Math.pow(length, 2);
		double xLengthSquare = Math.pow(
				(targetPoint.getX() - startPoint.getX()), 2);
		double yLengthSquare = Math.pow(
				(targetPoint.getY() - startPoint.getY()), 2);

		/**
		 * Division by zero when the startPoint == endPoint -> return endPoint
		 */
		if (xLengthSquare == 0 && yLengthSquare == 0) {
			// This is reachable only when length is at most 0, since a zero distance passes the
			// check above only then.
			return targetPoint.clone();
		}

		double xNew;
		double yNew;

		// This is the ratio of the wanted length to the distance to stop. Example: from (0,0)
		// toward (3,4) with length 2.5 the ratio is 0.5, giving (1.5, 2).
		double lengthMultiplicator = Math.sqrt(lengthSquare
				/ (xLengthSquare + yLengthSquare));

		xNew = startPoint.getX()
				+ (lengthMultiplicator * (targetPoint.getX() - startPoint
						.getX()));
		yNew = startPoint.getY()
				+ (lengthMultiplicator * (targetPoint.getY() - startPoint
						.getY()));

		return new Point(xNew, yNew);
	}

	/**
	 * Check if the stop of this line is at least the desired length away from
	 * the given point
	 *
	 * @param nextPoint
	 * @param desiredLength
	 * @return
	 */
	public boolean isNextPointOnLine(Point nextPoint, double desiredLength) {
		// Measures from the given point, not from this line's start.
		double distance = this.getDistance(nextPoint, this.stop);
		return distance >= desiredLength;
	}

	/**
	 * inverts all lines from line-array list
	 *
	 */
	public static ArrayList<Line> invertLines(ArrayList<Line> lines) {
		// Reverses the list order and swaps each line's ends, so a chain of lines is walked
		// backwards. Indices are kept, and empty input gives an empty list.
		ArrayList<Line> newLines = new ArrayList<Line>();
		for (int i = lines.size() - 1; i >= 0; i--) {
			newLines.add(new Line(lines.get(i).getStop(), lines.get(i).getStart(), 
					lines.get(i).getOptionalLineIndex()));
		}
		return newLines;
	}

	/**
	 * Inclusive range test that accepts a and b in either order.
	 */
	private boolean isBetween(double f, double a, double b) {
		if (a == b)
			return f == a;
		else if (a < b) {
			return f >= a && f <= b;
		} else {
			return f >= b && f <= a;
		}
	}

	/**
	 * Check the given line on intersection with this line
	 */
	public Point getIntersectionBetweenStartStop(Line other) {
		Point intersection = this.getIntersection(other);
		if (intersection != null) {
			// Both lines' coordinate ranges are checked, ends included, so the point must lie
			// within the extents of both segments.
			if (this.isBetween(intersection.x, this.start.x, this.stop.x)
					&& this.isBetween(intersection.y, this.start.y, this.stop.y)
					&& this.isBetween(intersection.x, other.start.x, other.stop.x)
					&& this.isBetween(intersection.y, other.start.y, other.stop.y)) {
				return intersection;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Treats both lines as unbounded, except that a shared endpoint is tested first and returned
	 * exactly.
	 */
	public Point getIntersection(final Line other) {

		double p0_x = this.start.x;
		double p0_y = this.start.y;
		double p1_x = this.stop.x;
		double p1_y = this.stop.y;
		double p2_x = other.start.x;
		double p2_y = other.start.y;
		double p3_x = other.stop.x;
		double p3_y = other.stop.y;

		double thisM = 0;
		double otherM = 0;
		double thisA = 0;
		double otherA = 0;

		if (this.start.equals(other.start)) {
			return this.start.clone();
		} else if (this.start.equals(other.stop)) {
			return this.start.clone();
		} else if (this.stop.equals(other.start)) {
			return this.stop.clone();
		} else if (this.stop.equals(other.stop)) {
			return this.stop.clone();
		}

		/**
		 * same x coords
		 */
		else if (p0_x == p1_x && p2_x == p3_x) {
			// For two vertical lines on the same x, this.stop is returned whether or not the
			// segments overlap.
			if (p0_x == p2_x) {
				return this.stop.clone();
			} else {
				return null;
			}
		}

		/**
		 * same y coords
		 */
		else if (p0_y == p1_y && p2_y == p3_y) {
			if (p0_y == p2_y) {
				return this.stop.clone();
			} else {
				return null;
			}
		}

		/**
		 * x coordinate is the same on this line
		 */
		else if (p0_x == p1_x) {
			// The other line cannot be vertical here, since that case was handled above, so its
			// slope is finite.
			otherM = (p3_y - p2_y) / (p3_x - p2_x);
			otherA = p2_y - otherM * p2_x;

			double xNew = (double) p0_x;
			double yNew = otherM * xNew + otherA;

			return new Point(xNew, yNew);
		}

		/**
		 * x coordinate is the same on other line
		 */
		else if (p2_x == p3_x) {
			thisM = (p1_y - p0_y) / (p1_x - p0_x);
			thisA = p0_y - thisM * p0_x;

			double xNew = (double) p2_x;
			double yNew = thisM * xNew + thisA;

			return new Point(xNew, yNew);
		}

		/**
		 * y coordinate is the same on this line
		 */
		else if (p0_y == p1_y) {
			// The other line is neither vertical nor horizontal here, so otherM is finite and
			// nonzero for the division below.
			otherM = (p3_y - p2_y) / (p3_x - p2_x);
			otherA = p2_y - otherM * p2_x;

			double yNew = (double) p0_y;
			double xNew = (yNew - otherA) / otherM;

			return new Point(xNew, yNew);
		}

		/**
		 * y coordinate is the same on other line
		 */
		else if (p2_y == p3_y) {
			// This line is neither vertical nor horizontal here, so thisM is nonzero for the
			// division below.
			thisM = (p1_y - p0_y) / (p1_x - p0_x);
			thisA = p1_y - thisM * p1_x;

			double yNew = (double) p2_y;
			double xNew = (yNew - thisA) / thisM;

			return new Point(xNew, yNew);
		}

		/**
		 * standard case which should be the more ussual cases
		 */
		else {

			thisM = (p1_y - p0_y) / (p1_x - p0_x);
			otherM = (p3_y - p2_y) / (p3_x - p2_x);
			thisA = p0_y - thisM * p0_x;
			otherA = p2_y - otherM * p2_x;

			/**
			 * When both y=mx+a functions are the same the lines overlap, the
			 * stop of this line is returned
			 */
			if (thisM == otherM && thisA == otherA) {
				return this.stop.clone();
			}
			/**
			 * When only the two functions have the same M we have no crossing
			 * either, because we prevented the single case already above
			 */
			else if (thisM == otherM) {
				return null;
			}
			/**
			 * At last there will always exist a crossing
			 */
			else {

				// Solves thisM*x + thisA = otherM*x + otherA. Example: y=x and y=-x+2 meet at
				// (1,1).
				double xIntersect = -(thisA - otherA) / (thisM - otherM);
				double yIntersect = thisM * xIntersect + thisA;

				return new Point(xIntersect, yIntersect);
			}

		}
	}

	/**
	 * Generates a point with orthogonal distance and crossing point with this
	 * line
	 *
	 * @param startOrStop
	 *            - look where start or stop of this line
	 * @param leftOrRight
	 *            - false left, true right to generate the point
	 * @param distance
	 *            - this is the orthogonal distance between given start and stop
	 *            point from parameter
	 * @return
	 */
	public Point getOrthogonalPoint(final Point startOrStop,
			final boolean leftOrRight, final double distance) {

		// The offset is applied to startOrStop, which need not lie on this line. Which side counts
		// as right follows from the line's direction, so reversing the line swaps sides.
		double p0_x = this.start.x;
		double p0_y = this.start.y;
		double p1_x = this.stop.x;
		double p1_y = this.stop.y;

		double x_new = startOrStop.getX();
		double y_new = startOrStop.getY();

		/**
		 * Cover special cases
		 */

		/**
		 * l = line / y = f(x) = y-coordinate is equal / x=equal
		 */
		if (p0_x == p1_x) {

			if (p0_y < p1_y) {
				x_new += (leftOrRight ? distance : -distance);
			} else if (p0_y > p1_y) {
				x_new += (leftOrRight ? -distance : distance);
			} else {
				// A zero-length line has no direction, so null is returned, and getParallelLine
				// then returns null too.
				return null;
			}

		}
		/**
		 * l = line / y = f(x) = x-coordinate is equal / y=equal
		 */
		else if (p0_y == p1_y) {
			if (p0_x < p1_x) {
				y_new += (leftOrRight ? -distance : distance);
			} else if (p0_x > p1_x) {
				y_new += (leftOrRight ? distance : -distance);
			} else {
				return null;
			}
		}

		/**
		 * All other cases
		 */
		else {

			// Neither coordinate difference is zero here, so m and m_ortho are finite and nonzero.
			double m = (p1_y - p0_y) / (p1_x - p0_x);
			double m_ortho = -1 / m;

			double x_multiplicator = 1;
			double y_multiplicator = 1;

			// Both branches of the x comparison set the same values, so the sign depends only on
			// whether the line runs toward larger y.
			if (p0_x < p1_x) {
				if (p0_y < p1_y) {
					x_multiplicator = 1;
					y_multiplicator = 1;
				} else {
					x_multiplicator = -1;
					y_multiplicator = -1;
				}
			} else {
				if (p0_y < p1_y) {
					x_multiplicator = 1;
					y_multiplicator = 1;
				} else {
					x_multiplicator = -1;
					y_multiplicator = -1;
				}
			}

			if (!leftOrRight) {
				x_multiplicator *= -1;
				y_multiplicator *= -1;
			}

			// The vector (1, m_ortho) is scaled to unit length and multiplied by distance.
			// Example: m = 1 gives m_ortho = -1 and factor 0.707, so distance 10 moves by (7.07,
			// -7.07) before the signs are applied.
			x_new += x_multiplicator * (distance * Math.sqrt(1 / (1 + Math.pow(m_ortho, 2))));
			y_new += y_multiplicator * (distance * m_ortho * Math.sqrt(1 / (1 + Math.pow(m_ortho, 2))));
		}

		return new Point(x_new, y_new);
	}

	/**
	 * Get the crossing with the other part of the orthoginal. The new point is
	 * always set on the other line/polygon, so that can be calculated
	 * 
	 * @param externalPoint
	 * @return
	 */
	public Point getOrthogonalCrossingPoint(final Point externalPoint) {
		// Returns the foot of the perpendicular from externalPoint onto this line taken as
		// unbounded, so it may lie beyond start or stop.
		double p0_x = this.start.x;
		double p0_y = this.start.y;
		double p1_x = this.stop.x;
		double p1_y = this.stop.y;

		double p2_x = externalPoint.getX();
		double p2_y = externalPoint.getY();

		if (p0_x == p1_x) {
			return new Point(p0_x, p2_y);
		}

		else if (p0_y == p1_y) {
			return new Point(p2_x, p0_y);
		}

		else {
			double m = (p1_y - p0_y) / (p1_x - p0_x);
			double b = p0_y - m * p0_x;

			double m_ortho = -1.0 / m;
			double b_ortho = p2_y - m_ortho * p2_x;

			// Example: for the line through (0,0) and (2,2) and external point (2,0), m = 1, b = 0
			// and b_ortho = 2, giving (1,1).
			double p3_x = (b_ortho - b) / (m - m_ortho);
			double p3_y = m * p3_x + b;

			return new Point(p3_x, p3_y);
		}

	}

	/**
	 * test if this line crossed the bounding box
	 */
	public boolean crossesBoundingBox(BoundingBox bbox) {
		/**
		 * Check if the start point is contained in bounding box
		 */
		if (this.start.x >= bbox.left && this.start.x <= bbox.right && this.start.y <= bbox.top && this.start.y >= bbox.bottom) {
			// An endpoint inside the box, borders included, is enough. This check assumes top is
			// not below bottom.
			return true;
		}
		/**
		 * Check if the stop point is contained in bounding box
		 */
		if (this.stop.x >= bbox.left && this.stop.x <= bbox.right && this.stop.y <= bbox.top && this.stop.y >= bbox.bottom) {
			return true;
		}

		/**
		 * Test for intersection code
		 */
		Line bbLeft = new Line(bbox.getLeftTop(), bbox.getLeftBottom());
		Point leftX = this.getIntersectionBetweenStartStop(bbLeft);
		if (leftX != null) {
			return true;
		}

		Line bbRight = new Line(bbox.getRightTop(), bbox.getRightBottom());
		Point rightX = this.getIntersectionBetweenStartStop(bbRight);
		if (rightX != null) {
			return true;
		}

		Line bbTop = new Line(bbox.getLeftTop(), bbox.getRightTop());
		Point topX = this.getIntersectionBetweenStartStop(bbTop);
		if (topX != null) {
			return true;
		}

		Line bbBottom = new Line(bbox.getLeftBottom(), bbox.getRightBottom());
		Point bottomX = this.getIntersectionBetweenStartStop(bbBottom);
		if (bottomX != null) {
			return true;
		}

		return false;
	}

	/**
	 * Generates parallel Line to input line, group center follows the same
	 * direction of input
	 * 
	 * @param distanceOrth
	 * @param onLeftSide
	 * @return
	 */
	public Line getParallelLine(final double distanceOrth, final boolean onLeftSide) {
	
		// Both ends are shifted to the same side by the same distance, so the direction of this
		// line is kept.
		Point newStart = this.getOrthogonalPoint(this.start, onLeftSide, distanceOrth);
		Point newStop = this.getOrthogonalPoint(this.stop, onLeftSide, distanceOrth);
	
		if (newStart != null && newStop != null) {
			return new Line(newStart, newStop);
		} else {
			return null;
		}
	}

	public boolean notFullyInBoundingBox(final BoundingBox bbox) {
		// bbox.contains decides for each endpoint, and one endpoint outside is enough to return
		// true.
		if (!bbox.contains(this.start) || !bbox.contains(this.stop)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Give another Line and this line will try to combine another line to this
	 * one<br>
	 * If not both have common coordinate, then this one is returned
	 *
	 * @param other
	 * @return
	 */
	public Line merge(final Line other) {
		// Joins the two far ends and drops the shared one. Example: A-B merged with B-C gives A-C.
		// The new lines carry index -1.
		if (this.start.equals(other.start)) {
			return new Line(this.stop, other.stop);
		}
		if (this.start.equals(other.stop)) {
			return new Line(this.stop, other.start);
		}

		if (this.stop.equals(other.start)) {
			return new Line(this.start, other.stop);
		}
		if (this.stop.equals(other.stop)) {
			return new Line(this.start, other.start);
		}

		// Without a shared endpoint this same instance is returned, not a copy.
		return this;
	}

	/**
	 * Use this in order to divide this line into equal segments
	 *
	 * @return
	 */
	public ArrayList<Point> split(final int segments) {
		ArrayList<Point> resultingPoints = new ArrayList<Point>();

		/**
		 * Get coord difference
		 */
		double xStep = (this.stop.getX() - this.start.getX()) / segments;
		double yStep = (this.stop.getY() - this.start.getY()) / segments;

		// Start and stop are added as the same instances. For segments of 1 or less, only these
		// two are returned.
		resultingPoints.add(this.start);
		for (double i = 1; i < segments; i += 1) {
			double newX = this.start.getX() + i * xStep;
			double newY = this.start.getY() + i * yStep;
			resultingPoints.add(new Point(newX, newY));
		}
		resultingPoints.add(this.stop);

		return resultingPoints;
	}

	@Override
	public String toString() {
		return "Line[" + "start=" + start + ", stop=" + stop
				+ ", optionalLineIndex=" + optionalLineIndex + "]";
	}

	/**
	 * Clone this line
	 */
	@Override
	public Line clone() {
		// This is a shallow copy that shares both Point objects.
		return new Line(this.start, this.stop, this.optionalLineIndex);
	}

}
