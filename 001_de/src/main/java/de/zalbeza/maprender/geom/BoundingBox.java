/*
 * Axis-aligned rectangle in doubles that works in both y orientations: top may hold the smaller y,
 * as in pixel space, or the larger y, as in latitude space. Many methods find the orientation by
 * comparing top with bottom and adjust their arithmetic to match. The point and rectangle
 * constructors take a topIsMinY flag to choose the orientation. The resize, recentre and union
 * methods change the instance in place, and most of them return this for chaining. The class also
 * tests intersection with other boxes and circles, and checks tile-space point lists against tile
 * borders.
 */
package de.zalbeza.maprender.geom;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BoundingBox implements Serializable {

	private static final long serialVersionUID = 1202538245530779946L;

	public double top;
	public double bottom;
	public double right;
	public double left;

	/**
	 * The string order is left,top,right,bottom, and the swap then makes top the larger y. For
	 * example, "1,2,3,5" gives top 5 and bottom 2. Fewer than four parts throw
	 * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	public BoundingBox(String leftTopRightBottomCommaSeparated) {
		String[] leftTopRightBottom = leftTopRightBottomCommaSeparated.split(",");
		left = Double.parseDouble(leftTopRightBottom[0]);
		top = Double.parseDouble(leftTopRightBottom[1]);
		right = Double.parseDouble(leftTopRightBottom[2]);
		bottom = Double.parseDouble(leftTopRightBottom[3]);
		if (bottom > top) { // swap so that top holds the larger value
			double newBottom = top;
			this.top = bottom;
			this.bottom = newBottom;
		}
	}
	
	/**
	 * Takes its arguments in the order left, bottom, right, top, which differs from the string
	 * form, and does no swap.
	 */
	public BoundingBox(double left, double bottom, double right, double top) {
		this.top = top;
		this.bottom = bottom;
		this.right = right;
		this.left = left;
	}
	
	public BoundingBox(Point topLeft, Point bottomRight) {
		this.top = topLeft.getY();
		this.right = bottomRight.getX();
		this.bottom = bottomRight.getY();
		this.left = topLeft.getX();
	}
	
	/**
	 * bottom is top plus height, so a positive height yields a box whose top is the smaller y.
	 */
	public BoundingBox(Point topLeft, double width, double height) {
		this.top = topLeft.getY();
		this.right = topLeft.getX() + width;
		this.bottom = topLeft.getY() + height;
		this.left = topLeft.getX();
	}

	/**
	 * The first point seeds all four edges, and each later point widens them. An empty list leaves
	 * every field at 0. For points (0,5) and (2,1), topIsMinY true gives top 1 and bottom 5; false
	 * gives top 5 and bottom 1.
	 */
	public BoundingBox(List<Point> points, boolean topIsMinY) {
		for (int i = 0; i < points.size(); i++) {
			Point point = points.get(i);
			if (i == 0) {
				left = point.getX();
				right = point.getX();
				top = point.getY();
				bottom = point.getY();
			} else {
				if (point.getX() < left) {
					left = point.getX();
				} else if (point.getX() > right) {
					right = point.getX();
				}
				if (topIsMinY) {
					if (point.getY() < top) {
						top = point.getY();
					} else if (point.getY() > bottom) {
						bottom = point.getY();
					}
				} else {
					if (point.getY() > top) {
						top = point.getY();
					} else if (point.getY() < bottom) {
						bottom = point.getY();
					}
				}
			}
		}
	}
	
	/**
	 * Array form of the list constructor, with the same seeding and orientation rules.
	 */
	public BoundingBox(Point[] points, boolean topIsMinY) {
	  for (int i = 0; i < points.length; i++) {
	    Point point = points[i];
      if (i == 0) {
        left = point.getX();
        right = point.getX();
        top = point.getY();
        bottom = point.getY();
      } else {
        if (point.getX() < left) {
          left = point.getX();
        } else if (point.getX() > right) {
          right = point.getX();
        }
        if (topIsMinY) {
          if (point.getY() < top) {
            top = point.getY();
          } else if (point.getY() > bottom) {
            bottom = point.getY();
          }
        } else {
          if (point.getY() > top) {
            top = point.getY();
          } else if (point.getY() < bottom) {
            bottom = point.getY();
          }
        }
      }
    }
	}
	
	public BoundingBox(Rectangle rectangle, boolean topIsMinY) {
		if (topIsMinY) {
			top = rectangle.getMinY();
			bottom = rectangle.getMaxY();
		} else {
			top = rectangle.getMaxY();
			bottom = rectangle.getMinY();
		}
		right = rectangle.getMaxX();
		left = rectangle.getMinX();
	}

	public void increaseBBox(double additionalSize) {
		increaseBBox(additionalSize, additionalSize);
	}

	/**
	 * The branch moves top away from bottom in either orientation. Equal top and bottom take the
	 * else branch.
	 */
	public void increaseBBox(double additionalWidth, double additionalHeight) {
		this.left -= additionalWidth;
		this.right += additionalWidth;
		if (top < bottom) {
			this.top -= additionalHeight;
			this.bottom += additionalHeight;
		} else {
			this.top += additionalHeight;
			this.bottom -= additionalHeight;
		}
	}

	/**
	 * Keeps the height and centre and sets width to height times x/y. For example, height 10 with
	 * ratio (16,9) gives a width of about 17.78 around the old centre. A y of 0 gives an infinite
	 * or NaN width.
	 */
	public BoundingBox fitWidthToRatio(Point xyRatioValues) {
		double xyRation = xyRatioValues.getX() / xyRatioValues.getY();
		double newWidth = getHeight() * xyRation;
		Point center = getCenter();
		left = center.getX() - newWidth / 2d;
		right = center.getX() + newWidth / 2d;
		return this;
	}
	
	public BoundingBox centerTo(Point newCenter) {
		Point currentCenter = getCenter();
		double xDiff = newCenter.getX() - currentCenter.getX();
		double yDiff = newCenter.getY() - currentCenter.getY();
		left += xDiff;
		right += xDiff;
		top += yDiff;
		bottom += yDiff;
		return this;
	}

	public BoundingBox decreaseBBox(double minusSize) {
		return decreaseBBox(minusSize, minusSize);
	}

	/**
	 * Mirror of increaseBBox. A large value can push left past right, and the result is not
	 * checked.
	 */
	public BoundingBox decreaseBBox(double minusWidth, double minusHeight) {
		this.left += minusWidth;
		this.right -= minusWidth;
		if (top < bottom) {
			this.top += minusHeight;
			this.bottom -= minusHeight;
		} else {
			this.top -= minusHeight;
			this.bottom += minusHeight;
		}
		return this;
	}

	public double getRadius() {
		return Math.sqrt(Math.pow(getWidth() / 2d, 2) + Math.pow(getHeight() / 2d, 2));
	}

	/**
	 * On each axis the boxes overlap if the other box's near edge lies strictly inside, its far
	 * edge lies strictly inside, or it spans this box. Boxes that only share an edge, such as x
	 * 0..10 and 10..20, do not intersect. The y test substitutes top for left, so it follows boxes
	 * whose top is the smaller y.
	 */
	public boolean intersects(BoundingBox other) {
		boolean inX = false;
		if ((other.left < right && other.left > left) || (other.right > left && other.right < right) || (other.left <= left && other.right >= right)) {
			inX = true;
		}
		boolean inY = false;
		if ((other.top < bottom && other.top > top) || (other.bottom > top && other.bottom < bottom) || (other.top <= top && other.bottom >= bottom)) {
			inY = true;
		}
		if (inX && inY) {
			return true;
		}
		return false;
	}

	/**
	 * Rejects when the centres are farther apart than half the extent plus the radius on an axis,
	 * accepts when they are within half the extent on an axis, and otherwise compares against the
	 * nearest corner. For example, a 10×10 box at (0,0) and a circle at (8,8) with radius 4: the
	 * corner term is 3²+3²=18, which exceeds 16, so the result is false.
	 */
	public boolean intersects(Circle other) {
	  double centerDistanceX = Math.abs(other.getCenter().getX() - this.getCenter().getX());
	  double centerDistanceY = Math.abs(other.getCenter().getY() - this.getCenter().getY());
	  
	  if (centerDistanceX > (this.getWidth()/2d + other.getRadius())) {
	    return false;
	  }
	  if (centerDistanceY > (this.getHeight()/2d + other.getRadius())) {
	    return false;
	  }
	  
	  if (centerDistanceX <= (this.getWidth()/2d)) {
	    return true;
	  }
	  if (centerDistanceY <= (this.getHeight()/2d)) {
	    return true;
	  }
	  
	  double cornerDistance = Math.pow(centerDistanceX - this.getWidth()/2d, 2) +
	                       Math.pow(centerDistanceY - this.getHeight()/2d, 2);
	  
	  return (cornerDistance <= Math.pow(other.getRadius(), 2));
	}
	
	/**
	 * The casts truncate toward zero, and (left, top) becomes the origin, which fits boxes whose
	 * top is the smaller y.
	 */
	public Rectangle getRectangle() {
		return new Rectangle((int) left, (int) top, (int) getWidth(), (int) getHeight());
	}
	
	public double getDistance(BoundingBox other) {
		Line line = new Line(this.getCenter(), other.getCenter());
		return line.getLength();
	}
	
	/**
	 * Returns true when any consecutive pair of points steps across x or y equal to 0 or tileSize;
	 * the box's own fields are not used. With tileSize 256, (250,10) to (260,10) crosses 256.
	 * Fewer than two points give false.
	 */
	public boolean hasBorderCrossing(List<Point> itemPointsToCheck, long tileSize) {
		if (itemPointsToCheck.size() > 1) {
			Point lastPoint = itemPointsToCheck.get(0);
			for (int i = 1; i < itemPointsToCheck.size(); i++) {
				Point currentPoint = itemPointsToCheck.get(i);
				if (lastPoint.getX() < 0 && currentPoint.getX() >= 0) {
					return true;
				}
				if (lastPoint.getX() >= 0 && currentPoint.getX() < 0) {
					return true;
				}
				if (lastPoint.getX() < tileSize && currentPoint.getX() >= tileSize) {
					return true;
				}
				if (lastPoint.getX() >= tileSize && currentPoint.getX() < tileSize) {
					return true;
				}
				
				if (lastPoint.getY() < 0 && currentPoint.getY() >= 0) {
					return true;
				}
				if (lastPoint.getY() >= 0 && currentPoint.getY() < 0) {
					return true;
				}
				if (lastPoint.getY() < tileSize && currentPoint.getY() >= tileSize) {
					return true;
				}
				if (lastPoint.getY() >= tileSize && currentPoint.getY() < tileSize) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Lower edges are strict and upper edges inclusive. With tileSize 256 and distance 5, x=4 and
	 * x=251 count as close, but x=5 does not. An empty list gives false, and the box's fields are
	 * unused.
	 */
	public boolean isCloseToBorder(List<Point> itemPointsToCheck, long tileSize, double minBorderDistance) {
		if (itemPointsToCheck.size() > 0) {
			for (int i = 0; i < itemPointsToCheck.size(); i++) {
				Point currentPoint = itemPointsToCheck.get(i);
				if (currentPoint.getX() < minBorderDistance) {
					return true;
				}
				if (currentPoint.getX() >= tileSize - minBorderDistance) {
					return true;
				}
				
				if (currentPoint.getY() < minBorderDistance) {
					return true;
				}
				if (currentPoint.getY() >= tileSize - minBorderDistance) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Edges are inclusive, and the y range is chosen by comparing top with bottom.
	 */
	public boolean contains(Point xyPoint) {
		if (xyPoint.getX() < left) {
			return false;
		} else if (xyPoint.getX() > right) {
			return false;
		} else {
			if (top < bottom) {
				if (xyPoint.getY() < top) {
					return false;
				} else if (xyPoint.getY() > bottom) {
					return false;
				}
			} else {
				if (xyPoint.getY() > top) {
					return false;
				} else if (xyPoint.getY() < bottom) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The orientation is taken from this box only, so the other box is read as having the same
	 * orientation.
	 */
	public boolean contains(BoundingBox other) {
		if (top < bottom) {
			if (other.left >= left && other.right <= right && other.top >= top && other.bottom <= bottom) {
				return true;
			}
		} else {
			if (other.left >= left && other.right <= right && other.top <= top && other.bottom >= bottom) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Union in place, keeping this box's orientation.
	 */
	public BoundingBox expand(BoundingBox other) {
		this.left = Math.min(this.left, other.left);
		this.right = Math.max(this.right, other.right);
		if (this.top < this.bottom) {
			this.top = Math.min(this.top, other.top);
			this.bottom = Math.max(this.bottom, other.bottom);
		} else {
			this.top = Math.max(this.top, other.top);
			this.bottom = Math.min(this.bottom, other.bottom);
		}
		return this;
	}

	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public double getBottom() {
		return bottom;
	}

	public void setBottom(double bottom) {
		this.bottom = bottom;
	}

	public double getRight() {
		return right;
	}

	public void setRight(double right) {
		this.right = right;
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public Point getLeftTop() {
		return new Point(left, top);
	}

	public Point getLeftBottom() {
		return new Point(left, bottom);
	}

	public Point getRightTop() {
		return new Point(right, top);
	}

	public Point getRightBottom() {
		return new Point(right, bottom);
	}

	public Point getCenter() {
		return new Point((left + right) / 2.0, (top + bottom) / 2.0);
	}

	public double getWidth() {
		return right - left;
	}

	/**
	 * Never negative, whichever orientation the box has.
	 */
	public double getHeight() {
		if (top < bottom) {
			return bottom - top;
		} else {
			return top - bottom;
		}
	}

	@Override
	public String toString() {
		return "BoundingBox[left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ", ltrb=" + left + "," + top + "," + right + "," + bottom + "]";
	}

	/**
	 * Passes through the left, bottom, right, top constructor, so the orientation is preserved.
	 */
	@Override
	public BoundingBox clone() {
		return new BoundingBox(left, bottom, right, top);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(left).append(right).append(top).append(bottom).toHashCode();
	}

}
