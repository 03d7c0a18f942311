/*
 * Converts between longitude/latitude and pixel or tile coordinates of a square world image drawn
 * with a spherical Albers equal-area conic projection. Going forward, project gives unit-sphere
 * conic coordinates. getLonLatToPixel scales them by the extent from getMaxValues and centers them
 * in the getMaxPixels square, and the tile-index methods divide by the 256-pixel tile size. Going
 * back, getPixelToLonLat undoes the scaling, rejects points outside the pole-arc tables the
 * constructor builds once, and calls invertProject. getBoundingBoxForTile runs a tile's four
 * corners backward and replaces corners that fall off the globe, returned as NaN, with fixed
 * per-quadrant longitudes and latitudes.
 */
package de.zalbeza.maprender.resources.output.format;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;

public class AlbersTiles extends AbstractSlippyMapTileOutput {
	/**
	 * Identifier returned by getMapTileOutputName.
	 */
	public static final String NAME = "albers";
	/**
	 * Never reassigned, so the origin latitude is the equator: at phi = 0 project gets p = p0, and
	 * at lambda0 theta is 0, so (lambda0, 0) maps to (0, 0).
	 */
	private double phi0 = Math.toRadians(0.0); // Bezugs-Breitengrad
	private double lambda0 = Math.toRadians(0.0); // Bezugs-Längengrad
	/**
	 * Standard parallels read by project and invertProject; the constructor replaces these
	 * defaults. If their sines sum to zero, n is 0 and both methods divide by it.
	 */
	private double phi1 = Math.toRadians(0.0);
	private double phi2 = Math.toRadians(70.0);
	
	/**
	 * One row per whole longitude from -180 to 180 (row = lon + 180): column 0 holds the projected
	 * x and column 1 the projected y of that longitude at latitude 90, so the rows trace the north
	 * pole's arc.
	 */
	private double[][] maxTopYForX = new double[361][2];
	/**
	 * Same layout as maxTopYForX, sampled at latitude -90, so the rows trace the south pole's arc.
	 */
	private double[][] maxBottomYForX = new double[361][2];
	
	/**
	 * The three arguments feed sin, cos and theta without conversion, so they must be radians,
	 * unlike the degree values that project takes. calcMinMaxYForX runs last because it projects
	 * with these fields; run before the assignments it would fill the tables from the default
	 * parameters.
	 */
	public AlbersTiles(double lonOrigin, double topLatParallel, double bottomLatParallel) {
		this.lambda0 = lonOrigin;
		this.phi2 = topLatParallel;
		this.phi1 = bottomLatParallel;
		calcMinMaxYForX();
	}
	
	/**
	 * Fills both tables by projecting each whole-degree longitude at both poles; e.g. lon -180
	 * lands in row 0, lon 0 in row 180 and lon 180 in row 360.
	 */
	private void calcMinMaxYForX() {
		for (int x = -180; x <= 180; x++) {
			Point maxY = project(x, 90.0);
			maxTopYForX[x + 180][0] = maxY.getX();
			maxTopYForX[x + 180][1] = maxY.getY();
			Point minY = project(x, -90.0);
			maxBottomYForX[x + 180][0] = minY.getX();
			maxBottomYForX[x + 180][1] = minY.getY();
		}
	}
	
	/**
	 * Returns the north-arc y at a projected x, or NaN when x lies outside the span from row 0 to
	 * row 360 or no adjacent row pair brackets it. The scan stops at the first exact match or the
	 * first pair whose x values sit below and above x, so it finds a bracket only where x rises
	 * from one row to the next.
	 */
	private double getMaxTopY(double x) {
		double maxTopY = Double.NaN;
		double minX = maxTopYForX[0][0];
		double maxX = maxTopYForX[maxTopYForX.length - 1][0];
		if (x < minX || x > maxX) {
			return maxTopY;
		}
		for (int i = 0; i < maxTopYForX.length; i++) {
			if (maxTopYForX[i][0] == x) {
				maxTopY = maxTopYForX[i][1];
				break;
			} else if (i < maxTopYForX.length - 1 && maxTopYForX[i][0] < x && maxTopYForX[i + 1][0] > x) {
				// Between two samples it keeps the lower y, e.g. neighbours at 0.41 and 0.39 give
				// 0.39, so the upper limit used by getPixelToLonLat never exceeds either sample.
				maxTopY = Math.min(maxTopYForX[i][1], maxTopYForX[i + 1][1]);
				break;
			}
		}
		return maxTopY;
	}
	
	/**
	 * Mirror of getMaxTopY over the south-pole table, with the same NaN result outside the sampled
	 * x span.
	 */
	private double getMaxBottomY(double x) {
		double maxBottomY = Double.NaN;
		double minX = maxBottomYForX[0][0];
		double maxX = maxBottomYForX[maxBottomYForX.length - 1][0];
		if (x < minX || x > maxX) {
			return maxBottomY;
		}
		for (int i = 0; i < maxBottomYForX.length; i++) {
			if (maxBottomYForX[i][0] == x) {
				maxBottomY = maxBottomYForX[i][1];
				break;
			} else if (i < maxBottomYForX.length - 1 && maxBottomYForX[i][0] < x && maxBottomYForX[i + 1][0] > x) {
				// Here the higher y of the pair is kept, e.g. -1.20 and -1.18 give -1.18, so the
				// lower limit never falls below either sample.
				maxBottomY = Math.max(maxBottomYForX[i][1], maxBottomYForX[i + 1][1]);
				break;
			}
		}
		return maxBottomY;
	}

	@Override
	public String getMapTileOutputName() {
		return NAME;
	}

	@Override
	public double getMeterPerTile(double zoom, double latDegree) {
		double earthCircumference = 40075016.68557849;
		return (earthCircumference * Math.cos(Math.toRadians(latDegree))) / Math.pow(2.0, zoom);
	}

	@Override
	public double getMeterPerPixel(double zoom, double latDegree) {
		// Tiles are 256 pixels wide, so zoom 0 at the equator gives about 156543.03 m per pixel.
		return getMeterPerTile(zoom, latDegree) / 256.0;
	}
	
	@Override
	public Point getMinTileIndex(double leftLonDegree, double topLatDegree, double zoom) {
		// Projects the top-left corner to pixels and floors pixel / 256; e.g. pixel (700, 300)
		// gives tile (2, 1).
		Point minPixels = getLonLatToPixel(leftLonDegree, topLatDegree, zoom);
		double minXPixel = minPixels.getX();
		double minYPixel = minPixels.getY();
		
		double minXTileIndex = Math.floor(minXPixel / 256.0);
		double minYTileIndex = Math.floor(minYPixel / 256.0);
		
		if (leftLonDegree == -180.0) {
			// border case, left side of the tile should always be the left border
			minXTileIndex = 0;
		}
		
		return new Point(minXTileIndex, minYTileIndex);
	}
	
	@Override
	public Point getMaxTileIndex(double rightLonDegree, double bottomLatDegree, double zoom) {
		// Same flooring as getMinTileIndex, applied to the bottom-right corner; at rightLonDegree
		// 180 the x index is replaced by whatever getTileCountPerAxis returns for the zoom.
		Point maxPixels = getLonLatToPixel(rightLonDegree, bottomLatDegree, zoom);
		double maxXPixel = maxPixels.getX();
		double maxYPixel = maxPixels.getY();
		
		double maxXTileIndex = Math.floor(maxXPixel / 256.0);
		double maxYTileIndex = Math.floor(maxYPixel / 256.0);
		
		if (rightLonDegree == 180.0) {
			// border case, right side maps to the tile count per axis
			maxXTileIndex = getTileCountPerAxis(zoom);
		}
		
		return new Point(maxXTileIndex, maxYTileIndex);
	}
	
	@Override
	public BoundingBox getMinMaxTileBoundingBox(BoundingBox latLonBoundingBox, double zoom) {
		Point minTileIndex = getMinTileIndex(latLonBoundingBox.getLeft(), latLonBoundingBox.getTop(), zoom);
		Point minBottomTileIndex = getMinTileIndex(latLonBoundingBox.getLeft(), latLonBoundingBox.getBottom(), zoom);
		// The left column is the smaller x index of the top-left and bottom-left corners, since
		// the fanned meridians put these at different x.
		minTileIndex.setX(Math.min(minTileIndex.getX(), minBottomTileIndex.getX()));
		Point maxTileIndex = getMaxTileIndex(latLonBoundingBox.getRight(), latLonBoundingBox.getBottom(), zoom);
		Point maxTopTileIndex = getMaxTileIndex(latLonBoundingBox.getRight(), latLonBoundingBox.getTop(), zoom);
		// The right column likewise takes the larger x of the two right corners.
		maxTileIndex.setX(Math.max(maxTileIndex.getX(), maxTopTileIndex.getX()));
		// possibly, no top corner may exist, eg over the pole..., so refine the top boundary
		int stepCount = 10;
		// stepCount 10 gives 11 samples with both ends included; e.g. a box from -180 to 180 is
		// sampled every 36 degrees: -180, -144, ..., 180.
		double width = latLonBoundingBox.getRight() - latLonBoundingBox.getLeft();
		double stepWidth = width / stepCount;
		double minTop = Double.MAX_VALUE;
		// minTop starts at Double.MAX_VALUE so the first sample replaces it; maxBottom starts at
		// 0, so it is never below 0.
		double maxBottom = 0;		
		for (int i = 0; i <= stepCount; i++) {
			double stepRightLon = latLonBoundingBox.getLeft() + stepWidth * i;
			// Despite its name, stepRightLon is the sampled longitude for both the top and the
			// bottom edge; only the y index of each result is kept.
			Point stepMinTileIndex = getMinTileIndex(stepRightLon, latLonBoundingBox.getTop(), zoom);
			Point stepMaxTileIndex = getMaxTileIndex(stepRightLon, latLonBoundingBox.getBottom(), zoom);
			minTop = Math.min(minTop, stepMinTileIndex.getY());
			minTop = Math.min(minTop, stepMaxTileIndex.getY());
			maxBottom = Math.max(maxBottom, stepMinTileIndex.getY());
			maxBottom = Math.max(maxBottom, stepMaxTileIndex.getY());
		}
		// clamp negative tile indices to zero
		if (minTop < 0) {
			minTop = 0;
		}
		if (maxBottom < 0) {
			maxBottom = 0;
		}					
		// The y range found by sampling replaces the corner-derived y of both points; the x values
		// from above stay.
		minTileIndex.setY(minTop);
		maxTileIndex.setY(maxBottom);
		
		return new BoundingBox(minTileIndex, maxTileIndex);
	}
		
	@Override
	public BoundingBox getBoundingBoxForTile(int zoom, int x, int y) {
		// Pixel edges of the tile; e.g. tile (2, 1) spans x 512 to 768 and y 256 to 512.
		double xLeft = x * 256.0;
		double yTop = y * 256.0;
		double xRight = (x + 1.0) * 256.0;
		double yBottom = (y + 1.0) * 256.0;
		Point lonLatLeftTop = getPixelToLonLat(xLeft, yTop, zoom);
		Point lonLatRightBottom = getPixelToLonLat(xRight, yBottom, zoom);
		Point lonLatLeftBottom = getPixelToLonLat(xLeft, yBottom, zoom);
		Point lonLatRightTop = getPixelToLonLat(xRight, yTop, zoom);
		
		if (Double.isNaN(lonLatLeftTop.getX()) && Double.isNaN(lonLatLeftTop.getY()) && Double.isNaN(lonLatRightBottom.getX()) && Double.isNaN(lonLatRightBottom.getY()) 
				&& Double.isNaN(lonLatLeftBottom.getX()) && Double.isNaN(lonLatLeftBottom.getY()) && Double.isNaN(lonLatRightTop.getX()) && Double.isNaN(lonLatRightTop.getY())) {
			// no boundingbox, tile is empty
			return null;
		}

		
		// The quadrant is picked by comparing the tile's top-left pixel with the image middle;
		// both centers are equal because the image is square.
		double centerX = getMaxPixels(zoom) / 2.0;
		double centerY = getMaxPixels(zoom) / 2.0;

		BoundingBox bb = null;
		// In each quadrant the pattern checks run in order and only overwrite NaN fields. Once a
		// check fills a corner, later checks that need that corner to be NaN no longer match. The
		// closing unconditional block then fills whatever is still NaN.
		if (xLeft < centerX && yTop < centerY) {
			// left-top

			if (Double.isNaN(lonLatLeftTop.getX()) && Double.isNaN(lonLatLeftTop.getY()) && 
					!Double.isNaN(lonLatRightBottom.getX()) && !Double.isNaN(lonLatRightBottom.getY()) && 
					!Double.isNaN(lonLatLeftBottom.getX()) && !Double.isNaN(lonLatLeftBottom.getY()) &&
					Double.isNaN(lonLatRightTop.getX()) && Double.isNaN(lonLatRightTop.getY()) &&
					lonLatLeftBottom.getY() > 45 && lonLatRightBottom.getY() > 45
					) {
				// cut away left border and the N-E edge
				if (Double.isNaN(lonLatLeftTop.getX())) {
					lonLatLeftTop.setX(-180.0);
				}
				if (Double.isNaN(lonLatLeftTop.getY())) {
					lonLatLeftTop.setY(90.0);
				}
				if (Double.isNaN(lonLatRightTop.getX())) {
					lonLatRightTop.setX(0.0);
				}
				if (Double.isNaN(lonLatRightTop.getY())) {
					lonLatRightTop.setY(90.0);
				}
			}

			// Pattern: only the top-right corner is on the globe; the missing top-left copies its
			// latitude, and the bottom corners go to latitude -90.
			if (Double.isNaN(lonLatLeftTop.getX()) && Double.isNaN(lonLatLeftTop.getY()) && 
					Double.isNaN(lonLatRightBottom.getX()) && Double.isNaN(lonLatRightBottom.getY()) && 
					Double.isNaN(lonLatLeftBottom.getX()) && Double.isNaN(lonLatLeftBottom.getY()) &&
					!Double.isNaN(lonLatRightTop.getX()) && !Double.isNaN(lonLatRightTop.getY())
					) {
				// check occuring intercept with curve, assuming rightTop point already exists

				if (Double.isNaN(lonLatLeftTop.getX())) {
					lonLatLeftTop.setX(-180.0);
				}
				if (Double.isNaN(lonLatLeftTop.getY())) {
					lonLatLeftTop.setY(lonLatRightTop.getY());
				}
				if (Double.isNaN(lonLatRightBottom.getX())) {
					lonLatRightBottom.setX(0.0);
				}
				if (Double.isNaN(lonLatRightBottom.getY())) {
					lonLatRightBottom.setY(-90.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getX())) {
					lonLatLeftBottom.setX(-180.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getY())) {
					lonLatLeftBottom.setY(-90.0);
				}
			}

			// Pattern: only the bottom-left corner is on the globe; the other three get latitude
			// 90 at longitude -180 or 0.
			if (Double.isNaN(lonLatLeftTop.getX()) && Double.isNaN(lonLatLeftTop.getY()) && 
					Double.isNaN(lonLatRightBottom.getX()) && Double.isNaN(lonLatRightBottom.getY()) && 
					!Double.isNaN(lonLatLeftBottom.getX()) && !Double.isNaN(lonLatLeftBottom.getY()) &&
					Double.isNaN(lonLatRightTop.getX()) && Double.isNaN(lonLatRightTop.getY())
					) {
				if (Double.isNaN(lonLatLeftTop.getX())) {
					lonLatLeftTop.setX(-180.0);
				}
				if (Double.isNaN(lonLatLeftTop.getY())) {
					lonLatLeftTop.setY(90.0);
				}
				if (Double.isNaN(lonLatRightBottom.getX())) {
					lonLatRightBottom.setX(0.0);
				}
				if (Double.isNaN(lonLatRightBottom.getY())) {
					lonLatRightBottom.setY(90.0);
				}
				if (Double.isNaN(lonLatRightTop.getX())) {
					lonLatRightTop.setX(0.0);
				}
				if (Double.isNaN(lonLatRightTop.getY())) {
					lonLatRightTop.setY(90.0);
				}
			}

			// Pattern: only the bottom-right corner is on the globe; the top-right takes its
			// latitude at longitude -180, and the left corners go to -180 / -90.
			if (Double.isNaN(lonLatLeftTop.getX()) && Double.isNaN(lonLatLeftTop.getY()) && 
					!Double.isNaN(lonLatRightBottom.getX()) && !Double.isNaN(lonLatRightBottom.getY()) && 
					Double.isNaN(lonLatLeftBottom.getX()) && Double.isNaN(lonLatLeftBottom.getY()) &&
					Double.isNaN(lonLatRightTop.getX()) && Double.isNaN(lonLatRightTop.getY())
					) {
				// corner of globe
				if (Double.isNaN(lonLatLeftTop.getX())) {
					lonLatLeftTop.setX(-180.0);
				}
				if (Double.isNaN(lonLatLeftTop.getY())) {
					lonLatLeftTop.setY(-90.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getX())) {
					lonLatLeftBottom.setX(-180.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getY())) {
					lonLatLeftBottom.setY(-90.0);
				}
				if (Double.isNaN(lonLatRightTop.getX())) {
					lonLatRightTop.setX(-180.0);
				}
				if (Double.isNaN(lonLatRightTop.getY())) {
					lonLatRightTop.setY(lonLatRightBottom.getY());
				}
			}

			// Fallback for this quadrant; a NaN is still present here only where no pattern above
			// filled that corner.
			if (Double.isNaN(lonLatLeftTop.getX())) {
				lonLatLeftTop.setX(-180.0);
			}
			if (Double.isNaN(lonLatLeftTop.getY())) {
				lonLatLeftTop.setY(-90.0);
			}
			if (Double.isNaN(lonLatRightBottom.getX())) {
				lonLatRightBottom.setX(180.0);
			}
			if (Double.isNaN(lonLatRightBottom.getY())) {
				lonLatRightBottom.setY(-90.0);
			}
			if (Double.isNaN(lonLatLeftBottom.getX())) {
				lonLatLeftBottom.setX(-180.0);
			}
			if (Double.isNaN(lonLatLeftBottom.getY())) {
				lonLatLeftBottom.setY(-90.0);
			}
			if (Double.isNaN(lonLatRightTop.getX())) {
				lonLatRightTop.setX(-180.0);
			}
			if (Double.isNaN(lonLatRightTop.getY())) {
				lonLatRightTop.setY(90.0);
			}
			
			// When the bottom edge runs backward in longitude, the bottom-left longitude is pushed
			// east by three times the gap; e.g. left 20 and right 10 give diff -10, so left
			// becomes 50 and rightLon below becomes 50.
			if (lonLatRightBottom.getX() < lonLatLeftBottom.getX()) {
				double diff = lonLatRightBottom.getX() - lonLatLeftBottom.getX();
				lonLatLeftBottom.setX(lonLatLeftBottom.getX() - 3 * diff);
			}
			
			// The west edge comes from the top corners and the east edge from the bottom corners;
			// the top latitude comes from the right corners and the bottom latitude from the left
			// corners.
			double leftLon = Math.min(lonLatLeftTop.getX(), lonLatRightTop.getX());
			double rightLon = Math.max(lonLatLeftBottom.getX(), lonLatRightBottom.getX());			
			// get highest lat
			double topLat = Math.max(lonLatRightBottom.getY(), lonLatRightTop.getY());
			double bottomLat = Math.min(lonLatLeftTop.getY(), lonLatLeftBottom.getY());
			// Pads the top by a tenth of the span; e.g. latitudes 60 to 80 give latDiff 20 and
			// topLat 82.
			double latDiff = topLat - bottomLat;
			topLat = topLat + (latDiff / 10d); // increase spherical view bounding box	height
			bb = new BoundingBox(leftLon, bottomLat, rightLon, topLat);
		} else if (xLeft < centerX && yTop >= centerY) {
			// left-bottom

			if (Double.isNaN(lonLatLeftTop.getX()) && Double.isNaN(lonLatLeftTop.getY()) && 
					Double.isNaN(lonLatRightBottom.getX()) && Double.isNaN(lonLatRightBottom.getY()) && 
					Double.isNaN(lonLatLeftBottom.getX()) && Double.isNaN(lonLatLeftBottom.getY()) &&
					!Double.isNaN(lonLatRightTop.getX()) && !Double.isNaN(lonLatRightTop.getY())
					) {
				// check occuring intercept with curve, assuming rightTop point already exists
				if (Double.isNaN(lonLatLeftTop.getX())) {
					lonLatLeftTop.setX(-180.0);
				}
				if (Double.isNaN(lonLatLeftTop.getY())) {
					lonLatLeftTop.setY(lonLatRightTop.getY());
				}
				if (Double.isNaN(lonLatRightBottom.getX())) {
					lonLatRightBottom.setX(0.0);
				}
				if (Double.isNaN(lonLatRightBottom.getY())) {
					lonLatRightBottom.setY(-90.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getX())) {
					lonLatLeftBottom.setX(-180.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getY())) {
					lonLatLeftBottom.setY(-90.0);
				}
			}

			// Left-bottom fallback: missing corners take longitude -180, 0 or 180 and latitude 90
			// or -90.
			if (Double.isNaN(lonLatLeftTop.getX())) {
				lonLatLeftTop.setX(-180.0);
			}
			if (Double.isNaN(lonLatLeftTop.getY())) {
				lonLatLeftTop.setY(90.0);
			}
			if (Double.isNaN(lonLatRightBottom.getX())) {
				lonLatRightBottom.setX(0.0);
			}
			if (Double.isNaN(lonLatRightBottom.getY())) {
				lonLatRightBottom.setY(-90.0);
			}
			if (Double.isNaN(lonLatLeftBottom.getX())) {
				lonLatLeftBottom.setX(-180.0);
			}
			if (Double.isNaN(lonLatLeftBottom.getY())) {
				lonLatLeftBottom.setY(-90.0);
			}
			if (Double.isNaN(lonLatRightTop.getX())) {
				lonLatRightTop.setX(180.0);
			}
			if (Double.isNaN(lonLatRightTop.getY())) {
				lonLatRightTop.setY(90.0);
			}
			
			// Here the west edge comes from the left corners and the east edge from the right
			// corners, with no padding.
			double leftLon = Math.min(lonLatLeftTop.getX(), lonLatLeftBottom.getX());
			double rightLon = Math.max(lonLatRightTop.getX(), lonLatRightBottom.getX());			
			// get highest lat
			double topLat = Math.max(lonLatLeftTop.getY(), lonLatRightTop.getY());
			double bottomLat = Math.min(lonLatRightBottom.getY(), lonLatLeftBottom.getY());
			bb = new BoundingBox(leftLon, bottomLat, rightLon, topLat);
		} else if (xLeft >= centerX && yTop >= centerY) {
			// right-bottom
			
			if (!Double.isNaN(lonLatLeftTop.getX()) && !Double.isNaN(lonLatLeftTop.getY()) && 
					Double.isNaN(lonLatRightBottom.getX()) && Double.isNaN(lonLatRightBottom.getY()) && 
					Double.isNaN(lonLatLeftBottom.getX()) && Double.isNaN(lonLatLeftBottom.getY()) &&
					Double.isNaN(lonLatRightTop.getX()) && Double.isNaN(lonLatRightTop.getY())
					) {
				// check occuring intercept with curve, assuming leftTop point already exists
				if (Double.isNaN(lonLatRightBottom.getX())) {
					// Pattern: only the top-left corner is on the globe; the right-top copies its
					// latitude at longitude 180, and the bottom corners go to -90.
					lonLatRightBottom.setX(180.0);
				}
				if (Double.isNaN(lonLatRightBottom.getY())) {
					lonLatRightBottom.setY(-90.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getX())) {
					lonLatLeftBottom.setX(0.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getY())) {
					lonLatLeftBottom.setY(-90.0);
				}
				if (Double.isNaN(lonLatRightTop.getX())) {
					lonLatRightTop.setX(180.0);
				}
				if (Double.isNaN(lonLatRightTop.getY())) {
					lonLatRightTop.setY(lonLatLeftTop.getY());
				}
			}

			// Right-bottom fallback, using longitude 0 for the left corners and 180 for the right
			// corners.
			if (Double.isNaN(lonLatLeftTop.getX())) {
				lonLatLeftTop.setX(0.0);
			}
			if (Double.isNaN(lonLatLeftTop.getY())) {
				lonLatLeftTop.setY(90.0);
			}
			if (Double.isNaN(lonLatRightBottom.getX())) {
				lonLatRightBottom.setX(180.0);
			}
			if (Double.isNaN(lonLatRightBottom.getY())) {
				lonLatRightBottom.setY(-90.0);
			}
			if (Double.isNaN(lonLatLeftBottom.getX())) {
				lonLatLeftBottom.setX(0.0);
			}
			if (Double.isNaN(lonLatLeftBottom.getY())) {
				lonLatLeftBottom.setY(-90.0);
			}
			if (Double.isNaN(lonLatRightTop.getX())) {
				lonLatRightTop.setX(180.0);
			}
			if (Double.isNaN(lonLatRightTop.getY())) {
				lonLatRightTop.setY(90.0);
			}

			// Same corner use as the left-bottom quadrant, again without padding.
			double leftLon = Math.min(lonLatLeftTop.getX(), lonLatLeftBottom.getX());
			double rightLon = Math.max(lonLatRightTop.getX(), lonLatRightBottom.getX());			
			// get highest lat
			double topLat = Math.max(lonLatLeftTop.getY(), lonLatRightTop.getY());
			double bottomLat = Math.min(lonLatRightBottom.getY(), lonLatLeftBottom.getY());
			bb = new BoundingBox(leftLon, bottomLat, rightLon, topLat);
		} else if (xLeft >= centerY && yTop < centerY) {
			// right-top

			if (Double.isNaN(lonLatLeftTop.getX()) && Double.isNaN(lonLatLeftTop.getY()) && 
					!Double.isNaN(lonLatRightBottom.getX()) && !Double.isNaN(lonLatRightBottom.getY()) && 
					!Double.isNaN(lonLatLeftBottom.getX()) && !Double.isNaN(lonLatLeftBottom.getY()) &&
					Double.isNaN(lonLatRightTop.getX()) && Double.isNaN(lonLatRightTop.getY()) &&
					lonLatLeftBottom.getY() > 45 && lonLatRightBottom.getY() > 45
					) {
				
				// cut away left border and the N-E edge
				if (Double.isNaN(lonLatLeftTop.getX())) {
					// Pattern: both bottom corners are on the globe above latitude 45 and the top
					// ones are off; the top corners go to latitude 90 at longitudes 0 and 180.
					lonLatLeftTop.setX(0.0);
				}
				if (Double.isNaN(lonLatLeftTop.getY())) {
					lonLatLeftTop.setY(90.0);
				}
				if (Double.isNaN(lonLatRightTop.getX())) {
					lonLatRightTop.setX(180.0);
				}
				if (Double.isNaN(lonLatRightTop.getY())) {
					lonLatRightTop.setY(90.0);
				}

			}

			// Pattern: only the top-left corner is on the globe; it is filled as in the
			// right-bottom quadrant.
			if (!Double.isNaN(lonLatLeftTop.getX()) && !Double.isNaN(lonLatLeftTop.getY()) && 
					Double.isNaN(lonLatRightBottom.getX()) && Double.isNaN(lonLatRightBottom.getY()) && 
					Double.isNaN(lonLatLeftBottom.getX()) && Double.isNaN(lonLatLeftBottom.getY()) &&
					Double.isNaN(lonLatRightTop.getX()) && Double.isNaN(lonLatRightTop.getY())
					) {
				// check occuring intercept with curve, assuming leftTop point exists
				if (Double.isNaN(lonLatRightBottom.getX())) {
					lonLatRightBottom.setX(180.0);
				}
				if (Double.isNaN(lonLatRightBottom.getY())) {
					lonLatRightBottom.setY(-90.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getX())) {
					lonLatLeftBottom.setX(0.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getY())) {
					lonLatLeftBottom.setY(-90.0);
				}
				if (Double.isNaN(lonLatRightTop.getX())) {
					lonLatRightTop.setX(180.0);
				}
				if (Double.isNaN(lonLatRightTop.getY())) {
					lonLatRightTop.setY(lonLatLeftTop.getY());
				}
			}

			// Pattern: only the bottom-right corner is on the globe; the other three get latitude
			// 90 at longitude 0 or 180.
			if (Double.isNaN(lonLatLeftTop.getX()) && Double.isNaN(lonLatLeftTop.getY()) && 
					!Double.isNaN(lonLatRightBottom.getX()) && !Double.isNaN(lonLatRightBottom.getY()) && 
					Double.isNaN(lonLatLeftBottom.getX()) && Double.isNaN(lonLatLeftBottom.getY()) &&
					Double.isNaN(lonLatRightTop.getX()) && Double.isNaN(lonLatRightTop.getY())
					) {
				if (Double.isNaN(lonLatLeftTop.getX())) {
					lonLatLeftTop.setX(0.0);
				}
				if (Double.isNaN(lonLatLeftTop.getY())) {
					lonLatLeftTop.setY(90.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getX())) {
					lonLatLeftBottom.setX(0.0);
				}
				if (Double.isNaN(lonLatLeftBottom.getY())) {
					lonLatLeftBottom.setY(90.0);
				}
				if (Double.isNaN(lonLatRightTop.getX())) {
					lonLatRightTop.setX(180.0);
				}
				if (Double.isNaN(lonLatRightTop.getY())) {
					lonLatRightTop.setY(90.0);
				}
			}

			// Pattern: only the bottom-left corner is on the globe; the top-left copies its
			// latitude at longitude 180, and the right corners go to -90.
			if (Double.isNaN(lonLatLeftTop.getX()) && Double.isNaN(lonLatLeftTop.getY()) && 
					Double.isNaN(lonLatRightBottom.getX()) && Double.isNaN(lonLatRightBottom.getY()) && 
					!Double.isNaN(lonLatLeftBottom.getX()) && !Double.isNaN(lonLatLeftBottom.getY()) &&
					Double.isNaN(lonLatRightTop.getX()) && Double.isNaN(lonLatRightTop.getY())
					) {
				if (Double.isNaN(lonLatLeftTop.getX())) {
					lonLatLeftTop.setX(180.0);
				}
				if (Double.isNaN(lonLatLeftTop.getY())) {
					lonLatLeftTop.setY(lonLatLeftBottom.getY());
				}
				if (Double.isNaN(lonLatRightBottom.getX())) {
					lonLatRightBottom.setX(180.0);
				}
				if (Double.isNaN(lonLatRightBottom.getY())) {
					lonLatRightBottom.setY(-90.0);
				}
				if (Double.isNaN(lonLatRightTop.getX())) {
					lonLatRightTop.setX(180.0);
				}
				if (Double.isNaN(lonLatRightTop.getY())) {
					lonLatRightTop.setY(-90.0);
				}
			}

			// Right-top fallback for corners no pattern filled.
			if (Double.isNaN(lonLatLeftTop.getX())) {
				lonLatLeftTop.setX(180.0);
			}
			if (Double.isNaN(lonLatLeftTop.getY())) {
				lonLatLeftTop.setY(90.0);
			}
			if (Double.isNaN(lonLatRightBottom.getX())) {
				lonLatRightBottom.setX(180.0);
			}
			if (Double.isNaN(lonLatRightBottom.getY())) {
				lonLatRightBottom.setY(-90.0);
			}
			if (Double.isNaN(lonLatLeftBottom.getX())) {
				lonLatLeftBottom.setX(0.0);
			}
			if (Double.isNaN(lonLatLeftBottom.getY())) {
				lonLatLeftBottom.setY(90.0);
			}
			if (Double.isNaN(lonLatRightTop.getX())) {
				lonLatRightTop.setX(180.0);
			}
			if (Double.isNaN(lonLatRightTop.getY())) {
				lonLatRightTop.setY(-90.0);
			}
			
			// Mirror of the left-top step, moving the bottom-right longitude west: e.g. left 20
			// and right 10 give diff 10, so right becomes -20 and leftLon becomes -20.
			if (lonLatRightBottom.getX() < lonLatLeftBottom.getX()) {
				double diff = lonLatLeftBottom.getX() - lonLatRightBottom.getX();
				lonLatRightBottom.setX(lonLatRightBottom.getX() - 3 * diff);
			}
			
			// The west edge comes from the bottom corners and the east edge from the top corners;
			// the top latitude comes from the left corners and the bottom latitude from the right
			// corners, followed by the same tenth padding.
			double leftLon = Math.min(lonLatLeftBottom.getX(), lonLatRightBottom.getX());
			double rightLon = Math.max(lonLatLeftTop.getX(), lonLatRightTop.getX());			
			// get highest lat
			double topLat = Math.max(lonLatLeftTop.getY(), lonLatLeftBottom.getY());
			double bottomLat = Math.min(lonLatRightBottom.getY(), lonLatRightTop.getY());
			double latDiff = topLat - bottomLat;
			topLat = topLat + (latDiff / 10d); // increase spherical view bounding box	height
			bb = new BoundingBox(leftLon, bottomLat, rightLon, topLat);
		}

		return bb;
	}
		
	/**
	 * A NaN is held only until the next element replaces it, so the result is NaN only when every
	 * element is NaN or none is given; e.g. (NaN, 3, NaN, 1) gives 1.
	 */
	private double findMin(Double... doubles) {
		double min = Double.NaN;
		for (int i = 0; i < doubles.length; i++) {
			if (Double.isNaN(min)) {
				min = doubles[i];
			} else if (!Double.isNaN(doubles[i])) {
				min = Math.min(min, doubles[i]);
			}
		}
		return min;			
	}
	
	/**
	 * Same NaN handling for the maximum; e.g. (NaN, 3, NaN, 1) gives 3.
	 */
	private double findMax(Double... doubles) {
		double max = Double.NaN;
		for (int i = 0; i < doubles.length; i++) {
			if (Double.isNaN(max)) {
				max = doubles[i];
			} else if (!Double.isNaN(doubles[i])) {
				max = Math.max(max, doubles[i]);
			}
		}
		return max;			
	}
	
	@Override
	public Point getLonLatToPixel(double lon, double lat, double zoom) {
		Point pixel = project(lon, lat);
		double x = pixel.getX();
		double y = pixel.getY();
		
		BoundingBox maxProjectionValues = getMaxValues(zoom);
		double minX = maxProjectionValues.getLeft();
		double maxX = maxProjectionValues.getRight();
		maxProjectionValues.getTop();
		double maxY = maxProjectionValues.getBottom();
		
		double maxWidth = maxX - minX;
		// The height is twice the value read as maxY, treating the extent as symmetric about y = 0
		// around the centered origin.
		double maxHeight = maxY + maxY;
		double scaleWidth = getMaxPixels(zoom) / maxWidth;
		double scaleHeight = getMaxPixels(zoom) / maxHeight;
		
		// The smaller scale keeps both axes inside the square, leaving a margin on the other axis.
		double scale = Math.min(scaleHeight, scaleWidth); 
		
		double centerX = getMaxPixels(zoom) / 2.0;
		double centerY = getMaxPixels(zoom) / 2.0;
		double xScaled = centerX + (scale * x);
		// Pixel y grows downward, so projected y is subtracted.
		double yScaled = centerY - (scale * y);
		
		return new Point(xScaled, yScaled);
	}
	
	@Override
	public Point getPixelToLonLat(double pixelX, double pixelY, double zoom) {
		BoundingBox maxProjectionValues = getMaxValues(zoom);
		double minX = maxProjectionValues.getLeft();
		double maxX = maxProjectionValues.getRight();
		maxProjectionValues.getTop();
		double maxY = maxProjectionValues.getBottom();
		
		double maxWidth = maxX - minX;
		double maxHeight = maxY + maxY;
		double scaleWidth = getMaxPixels(zoom) / maxWidth;
		double scaleHeight = getMaxPixels(zoom) / maxHeight;
		
		double scale = Math.min(scaleHeight, scaleWidth); 
		
		double centerX = getMaxPixels(zoom) / 2.0;
		double centerY = getMaxPixels(zoom) / 2.0;
		
		// E.g. with the numbers from getLonLatToPixel, pixel (384, 204.8) returns to projected
		// (0.5, 0.2).
		double x = (pixelX - centerX) / scale;
		double y = -(pixelY - centerY) / scale;
		
		// check, if a point on the globe
		double maxTopY = getMaxTopY(x);
		double maxBottomY = getMaxBottomY(x);
		// A point is off the globe when x is outside both arc tables, above the north arc or below
		// the south arc; a NaN limit from one table does not reject a point on its own.
		if ((Double.isNaN(maxTopY) && Double.isNaN(maxBottomY)) || (!Double.isNaN(maxTopY) && y > maxTopY) || (!Double.isNaN(maxBottomY) && y < maxBottomY)) {
			return new Point(Double.NaN, Double.NaN);
		}


		// Points between the arcs can still invert to a longitude beyond ±180, which the next
		// check rejects.
		Point lonLat = invertProject(x, y);
		double lon = lonLat.getX();
		double lat = lonLat.getY();
		// outside the wedge bounded by the sampled meridians
		if (lon < -180.0 || lon > 180.0) {
			return new Point(Double.NaN, Double.NaN);
		}
		
		return new Point(lon, lat);
	}
	
	/**
	 * Spherical Albers equal-area conic on a unit sphere, taking degrees. E.g. with parallels 0
	 * and 0.5236 rad, n = 0.25, c = 1 and p0 = 4; at lon lambda0, lat 0 gives (0, 0) and lat 90
	 * gives p = sqrt(0.5) / 0.25 = 2.83, so y = 4 - 2.83 = 1.17.
	 */
	private Point project(double lon, double lat) {
		double phi = Math.toRadians(lat);
		double lambda = Math.toRadians(lon);

		// Berechnung des Radius der Albers-Projektion
		double r = 1.0;

		// Berechnung der Hilfswerte n und theta
		double n = 0.5 * (Math.sin(phi1) + Math.sin(phi2));
		// theta narrows longitudes into a wedge about the apex at (0, p0); e.g. n = 0.25 maps ±180
		// degrees from lambda0 to ±45 degrees.
		double theta = n * (lambda - lambda0);
		
		// Berechnung der Koordinaten x und y
		double c = Math.cos(phi1) * Math.cos(phi1) + 2 * n * Math.sin(phi1);
		// For positive n, p shrinks as latitude rises, so higher latitudes sit nearer the apex
		// and, at theta 0, get a larger y.
		double p = r * Math.sqrt(c - (2 * n) * Math.sin(phi)) / n;
		double p0 = r * Math.sqrt(c - (2 * n) * Math.sin(phi0)) / n;
		double x = p * Math.sin(theta);
		double y = p0 - p * Math.cos(theta);

		return new Point(x, y);
	}
	
	/**
	 * Inverts project by turning the distance and angle from the apex into p and theta, then into
	 * phi and lambda. E.g. (0, 1.17) with the parameters of project's example gives dy = 2.83,
	 * theta 0 and asin((1 - 8 * 0.0625) / 0.5) = asin(1), so lat 90 at lon lambda0.
	 */
	private Point invertProject(double x, double y) {
		// Berechnung des Hilfswertes n aus den Standardparallelen
		double n = 0.5 * (Math.sin(phi1) + Math.sin(phi2));

	    // Berechnung der Hilfsgröße C für die spätere Berechnung von Rho0
	    double c = Math.cos(phi1) * Math.cos(phi1) + 2 * n * Math.sin(phi1);
	    
	    // Berechnung von Rho0 für den Bezugspunkt
	    double rho0 = Math.sqrt(c - 2 * n * Math.sin(phi0)) / n;

	    // Umrechnung der projizierten Koordinaten (x, y) relativ zum Bezugspunkt
	    double dx = x;
	    // dy is measured downward from the apex, matching y = p0 - p cos(theta) in project.
	    double dy = rho0 - y;

	    // Berechnung von Rho aus dx und dy
	    double rho = Math.sqrt(dx * dx + dy * dy);

	    // Berechnung des Winkels Theta, der von der positiven Y-Achse ausgehend im Uhrzeigersinn verläuft
	    double theta = Math.atan2(dx, dy);

	    // Rücktransformation in geografische Koordinaten (lonLat in Grad)
	    double phi = Math.asin((c - rho * rho * n * n) / (2 * n));
	    // theta / n widens the wedge angle back to longitude, so points outside the wedge come
	    // back past ±180 degrees; Math.asin above returns NaN when its argument leaves [-1, 1].
	    double lambda = lambda0 + theta / n;

	    // Umrechnung von Rad in Grad
	    double lon = Math.toDegrees(lambda);
	    double lat = Math.toDegrees(phi);

	    return new Point(lon, lat);
	}

	
	/**
	 * Projected extent of the whole globe from six samples: the four ±180 / ±90 corners and both
	 * poles at longitude 0. The result is the same for every zoom.
	 */
	private BoundingBox getMaxValues(double zoom) {
		Point pixelLeftTop = project(-180.0, 90.0);
		Point pixelRightBottom = project(180.0, -90.0);
		Point pixelLeftBottom = project(-180.0, -90.0);
		Point pixelRightTop = project(180.0, 90.0);

		Point pixelCenterTop = project(0.0, 90.0);
		Point pixelCenterBottom = project(0.0, -90.0);

		// findMin and findMax skip NaN samples, so a sample that projects to NaN does not spoil
		// the extent.
		double left = findMin(pixelLeftTop.getX(), pixelRightBottom.getX(), pixelLeftBottom.getX(), pixelRightTop.getX(), pixelCenterTop.getX(), pixelCenterBottom.getX());
		double right = findMax(pixelLeftTop.getX(), pixelRightBottom.getX(), pixelLeftBottom.getX(), pixelRightTop.getX(), pixelCenterTop.getX(), pixelCenterBottom.getX());
		double bottom = findMin(pixelLeftTop.getY(), pixelRightBottom.getY(), pixelLeftBottom.getY(), pixelRightTop.getY(), pixelCenterTop.getY(), pixelCenterBottom.getY());
		double top = findMax(pixelLeftTop.getY(), pixelRightBottom.getY(), pixelLeftBottom.getY(), pixelRightTop.getY(), pixelCenterTop.getY(), pixelCenterBottom.getY());
		
		// The largest y is passed second and the smallest fourth; getLonLatToPixel and
		// getPixelToLonLat read getBottom() as their maxY.
		return new BoundingBox(left, top, right, bottom);
	}
	
	@Override
    public String toString() {
		return "AlbersTiles[]";
	}

}
