/*
 * Converts between longitude/latitude and pixel positions in a Mollweide equal-area projection,
 * then derives tile indices and tile bounding boxes from those conversions. getLonLatToPixel
 * subtracts the configured offsets, solves the auxiliary angle theta by Newton iteration, and
 * stretches the projected ellipse (x in ±2√2, y in ±√2) onto a square of 256·2^z pixels per side.
 * getPixelToLonLat inverts this and adds the offsets back. The tile and bounding-box methods go
 * through these two conversions, so both offsets must be set before any of them is called.
 */
package de.zalbeza.maprender.resources.output.format;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;

/**
 * This class contains all Mollweide map math
 */
public class MollweideTiles extends AbstractSlippyMapTileOutput {

	// default Name
	public static final String NAME = "mollweide";
	
	/**
	 * Offsets in degrees. They are subtracted before projecting and added back after inverting,
	 * which shifts the projection centre. The default of 0 means no shift.
	 */
	private double offsetLat = 0;
	private double offsetLon = 0;
	
	public double getOffsetLat() {
		return offsetLat;
	}
	public void setOffsetLat(double offsetLat) {
		this.offsetLat = offsetLat;
	}
	public double getOffsetLon() {
		return offsetLon;
	}
	public void setOffsetLon(double offsetLon) {
		this.offsetLon = offsetLon;
	}

	@Override
	public String getMapTileOutputName() {
		return NAME;
	}
	
	@Override
	public double getMeterPerTile(double zoom, double lat) {
		// Uses the equatorial circumference scaled by cos(lat), with no Mollweide term. For
		// example, zoom 0 at lat 60 gives about 20037508 m.
		return EARTH_CIRCUMFENCE * Math.cos(Math.toRadians(lat)) / Math.pow(2.0, zoom);
	}

	@Override
	public double getMeterPerPixel(double zoom, double lat) {
		return getMeterPerTile(zoom, lat) / 256d;
	}
	
	@Override
	public Point getMinTileIndex(double leftXDegree, double topYDegree, double zoom) {
		
		Point minPixels = getLonLatToPixel(leftXDegree, topYDegree, zoom);
		double minXPixel = minPixels.getX();
		double minYPixel = minPixels.getY();
		
		double minXTileIndex = Math.floor(minXPixel / TILE_SIZE);
		double minYTileIndex = Math.floor(minYPixel / TILE_SIZE);
		
		// At high latitudes cos(theta) shrinks, so lon -180 maps inward (e.g. lat 60 lands well
		// right of pixel 0). Forcing index 0 keeps the full western edge.
		if (leftXDegree == -180) minXTileIndex = 0;
		
		return new Point(minXTileIndex, minYTileIndex);
	}
	
	@Override
	public Point getMaxTileIndex(double rightXDegree, double bottomYDegree, double zoom) {
		
		Point maxPixels = getLonLatToPixel(rightXDegree, bottomYDegree, zoom);
		double maxXPixel = maxPixels.getX();
		double maxYPixel = maxPixels.getY();
		double maxXTileIndex = Math.floor(maxXPixel / TILE_SIZE);
		double maxYTileIndex = Math.floor(maxYPixel / TILE_SIZE);
		
		// Uses the tile count itself, e.g. 4 at zoom 2, rather than a floored pixel position,
		// which also shrinks toward the poles.
		if (rightXDegree == 180) maxXTileIndex = getTileCountPerAxis(zoom);
		
		return new Point(maxXTileIndex, maxYTileIndex);
	}
	
	@Override
	public BoundingBox getMinMaxTileBoundingBox(BoundingBox bbox, double z) {
		Point minTileIndex = getMinTileIndex(bbox.getLeft(), bbox.getTop(), z);
		Point maxTileIndex = getMaxTileIndex(bbox.getRight(), bbox.getBottom(), z);
		return new BoundingBox(minTileIndex,maxTileIndex);
	}
	
	@Override
	public BoundingBox getBoundingBoxForTile(final int z, final int x, final int y) {
		
		// Output Pixel Coordinates of specific Tile over four corners
        double xLeft = x * TILE_SIZE;
        double yTop = y * TILE_SIZE;
        double xRight = (x+1.0) * TILE_SIZE;
        double yBottom = (y+1.0) * TILE_SIZE;
        // Transform Pixel Coordinates into Longitude / Latitude in specific Zoomlevel
        Point lonLatLeftTop = getPixelToLonLat(xLeft, yTop, z);
        Point lonLatRightBottom = getPixelToLonLat(xRight, yBottom, z);
        Point lonLatLeftBottom = getPixelToLonLat(xLeft, yBottom, z);
        Point lonLatRightTop = getPixelToLonLat(xRight, yTop, z);
        
        // Mollweide specific: widen the longitude range towards the poles, capped at -180/+180
        double leftLon = Math.min(lonLatLeftTop.getX(), lonLatLeftBottom.getX());
        double rightLon = Math.max(lonLatRightTop.getX(), lonLatRightBottom.getX());
        // The top latitude comes from the top-left corner and the bottom latitude from the
        // bottom-right corner. Rows share a y range, so either corner gives the same latitude.
        double topLat = lonLatLeftTop.getY();
        double bottomLat = lonLatRightBottom.getY();
        // CHECK FOR LAT POLVERLAP
        double width = Math.abs(rightLon - leftLon);
        double topLatAbs = Math.abs(lonLatLeftTop.getY());
        double bottomLatAbs = Math.abs(lonLatRightBottom.getY());
        double maxLat = Math.max(topLatAbs, bottomLatAbs);
        // Widening grows with distance from the equator. For example, width 10° and maxLat 45 move
        // leftLon from -30 to -35. Only a negative left edge or a positive right edge is widened.
        if (leftLon < 0) leftLon = leftLon - ( width * (maxLat / 90d) );
        if (rightLon > 0) rightLon = rightLon + ( width * (maxLat / 90d) );
        if (leftLon < -180d) leftLon = -180d; 
        if (rightLon > 180d) rightLon = 180d; 
        
        // Constructor order is left, bottom, right, top.
        BoundingBox bb = new BoundingBox(leftLon, bottomLat, rightLon, topLat);
        
        return bb;
	}

	// ******************************************************************
    // MATH METHODS
    // ******************************************************************
	
	@Override
	public Point getLonLatToPixel(double lon, double lat, double z) {
		
		// === Apply Offsets ===
        lon -= offsetLon;
        lat -= offsetLat;

        double phi = Math.toRadians(lat);
        double lambda = Math.toRadians(lon);

        double theta = solveTheta(phi);

        // Mollweide X & Y (Sphere units)
        double x = (2.0 * SQRT2 / Math.PI) * lambda * Math.cos(theta);
        double y = SQRT2 * Math.sin(theta);

        // === Map X,Y (Sphere units) → Pixel space ===
        double mapSize = TILE_SIZE * Math.pow(2.0, z);

        // Shifts x from [-2√2, 2√2] and y from [-√2, √2] into [0, mapSize], flipping y so north is
        // at pixel 0. For example, lon 0, lat 0 gives (mapSize/2, mapSize/2).
        double pixelX = ((x + 2.0 * SQRT2) / (4.0 * SQRT2)) * mapSize;
        double pixelY = (1.0 - (y + SQRT2) / (2.0 * SQRT2)) * mapSize;

        return new Point(pixelX, pixelY);
		
	}
	
	/** Newton solver for theta (Mollweide) */
    private static double solveTheta(double phi) {
        // Solves 2θ + sin 2θ = π·sin φ, starting from θ = φ, for at most 20 steps. It stops once a
        // step is below 1e-10. At φ = ±90° the derivative is 0 on the first pass, and the start
        // value ±π/2 is already the root.
        double theta = phi;
        double epsilon = 1e-10;
        double piSin = Math.PI * Math.sin(phi);

        for (int i = 0; i < 20; i++) {
            double f = 2.0 * theta + Math.sin(2.0 * theta) - piSin;
            double df = 2.0 + 2.0 * Math.cos(2.0 * theta);

            if (df == 0.0) break;

            double delta = f / df;
            theta -= delta;

            if (Math.abs(delta) < epsilon) break;
        }
        return theta;
    }

	@Override
	public Point getPixelToLonLat(double x, double y, double z) {
		
		double mapSize = TILE_SIZE * Math.pow(2.0, z);
		
		x = x / mapSize * (4.0 * SQRT2) - 2.0 * SQRT2;
		// Reverses the pixel mapping; pixel y in 0..mapSize gives y in [-√2, √2], keeping asin in
		// range.
		y = (1.0 - y / mapSize) * (2.0 * SQRT2) - 2.0 * (SQRT2 / 2.0);
		
		// Pixelwerte zurückrechnen
		double theta = Math.asin(y / SQRT2);
		// The clamp keeps rounding from pushing the asin argument past ±1.
		double phi = Math.asin(clamp((2.0 * theta + Math.sin(2.0 * theta)) / Math.PI, -1, 1));
		double latDegree = Math.toDegrees(phi);
		latDegree = latDegree + offsetLat;
		
		// berechne Lambda
		double cosTheta = Math.cos(theta);
		// Near the poles cosTheta approaches 0, so lambda and the longitude can grow far beyond
		// ±180.
		double lambda = x * Math.PI / (2.0 * SQRT2 * cosTheta);
		double lonDegree = Math.toDegrees(lambda);
		lonDegree = lonDegree + offsetLon;
		
		// Caps longitude at ±360; getBoundingBoxForTile further caps it to ±180.
		if (lonDegree > 360) lonDegree = 360;
		if (lonDegree < -360) lonDegree = -360;
		
		return new Point(lonDegree, latDegree);
		
	}
	
	private static double clamp(double val, double min, double max) {
        return Math.max(min, Math.min(max, val));
    }
	
    @Override
    public String toString() {
    	StringBuilder modelBuilder = new StringBuilder();
    	modelBuilder.append(MollweideTiles.class.getSimpleName()).append("[");
    	modelBuilder.append("offsetLon=").append(offsetLon);
    	modelBuilder.append(", offsetLat=").append(offsetLat);
    	modelBuilder.append("]");
    	return modelBuilder.toString();
    }
	
}
