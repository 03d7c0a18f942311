/*
 * Web Mercator tile math. Tile indices use the standard slippy-map formula and tile edges use its
 * inverse, while pixel conversions are delegated to OsmMercator with 256-pixel tiles. Fractional
 * zoom values are truncated to int in the tile-index and pixel methods.
 */
package de.zalbeza.maprender.resources.output.format;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;

import org.openstreetmap.gui.jmapviewer.OsmMercator;

/**
 * This class contains all slippy map (web mercator) math
 */
public class SlippyMapTiles extends AbstractSlippyMapTileOutput {

	/**
	 * The factor "0.155" creates dimensions in mm
	 */
	public final static double MM_PER_PIXEL_FACTOR = 0.155;
	// default Name
	public static final String NAME = "slippymap";

	
	/**
	 * The size 256 matches TILE_SIZE, so OsmMercator pixels line up with the tile-index math.
	 */
	private OsmMercator mercatorProjection = new OsmMercator(256);

	@Override
	public String getMapTileOutputName() {
		return NAME;
	}
	
	@Override
	public double getMeterPerTile(double zoom, double lat) {
		return EARTH_CIRCUMFENCE * Math.cos(Math.toRadians(lat)) / Math.pow(2.0, zoom);
	}

	@Override
	public double getMeterPerPixel(double zoom, double lat) {
		return getMeterPerTile(zoom, lat) / 256d;
	}
	
	@Override
	public Point getMinTileIndex(double leftLonDegree, double topLatDegree, double zoom) {
		// For example, lon 0 at zoom 2 gives 180/360·4 = 2, so tile x 2. Lon 180 gives 2^z and is
		// not clamped. Latitudes above the Mercator limit yield a negative y, which is raised to
		// 0.
		double xtile = (int)Math.floor( (leftLonDegree + 180) / 360 * (1<<(int) zoom) ) ;
		int ytile = (int)Math.floor((1 - Math.log(Math.tan(Math.toRadians(topLatDegree)) + 1 / Math.cos(Math.toRadians(topLatDegree))) / Math.PI) / 2 * (1 << (int) zoom));
		if (ytile < 0) ytile = 0;

		return new Point(xtile, ytile);
	}
	
	@Override
	public Point getMaxTileIndex(double rightLonDegree, double bottomLatDegree, double zoom) {
		
		double xValue = (rightLonDegree + 180) / 360 * (1 << (int) zoom);
		double xtile = (int)Math.floor(xValue);
		
		double yValue = (1 - Math.log(Math.tan(Math.toRadians(bottomLatDegree)) + 1 / Math.cos(Math.toRadians(bottomLatDegree))) / Math.PI) / 2 * (1 << (int) zoom);
		int ytile = (int)Math.floor(yValue);
		
		if (ytile < 0) ytile = 0;
		// Southern latitudes past the limit give y ≥ 2^z, so the result is clamped to the last
		// row.
		if (ytile >= (1 << (int) zoom)) ytile = (1 << (int) zoom) - 1;
		
		return new Point(xtile, ytile);
	}
	
	@Override
	public BoundingBox getMinMaxTileBoundingBox(BoundingBox bbox, double z) {
		Point minTileIndex = getMinTileIndex(bbox.getLeft(), bbox.getTop(), z);
		Point maxTileIndex = getMaxTileIndex(bbox.getRight(), bbox.getBottom(), z);
		return new BoundingBox(minTileIndex,maxTileIndex);
	}
	
	@Override
	public BoundingBox getBoundingBoxForTile(final int z, final int x, final int y) {
		// Arguments run left, bottom, right, top. Tile y grows southward, so y+1 gives the bottom
		// edge.
		BoundingBox bb = new BoundingBox(
				getLonForTile(x, z), 
				getLatForTile(y+1, z), 
				getLonForTile(x+1, z), 
				getLatForTile(y, z));
		return bb;
	}
	
	private double getLonForTile(final int x, final int z) {
		return ( x / Math.pow(2.0 , z) * 360.0 - 180 );
	}

	private double getLatForTile(final int y, final int z) {
		// Inverse Mercator, lat = atan(sinh(π − 2πy/2^z)). For example, y = 0 gives about
		// 85.0511°, and y = 2^(z−1) gives 0°.
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0 , z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	// ******************************************************************
    // MATH METHODS
    // ******************************************************************
	
	@Override
	public Point getLonLatToPixel(double lon, double lat, double z) {
		
		double x = mercatorProjection.lonToX(lon, (int) z);
        double y = mercatorProjection.latToY(lat, (int) z);
        
        return new Point(x, y);
		
	}

	@Override
	public Point getPixelToLonLat(double x, double y, double z) {
				
		// The casts to long drop fractional pixels, so results snap to whole pixel positions.
		double lat = mercatorProjection.yToLat((long) y, (int) z);
		double lon = mercatorProjection.xToLon((long) x, (int) z);
        
		return new Point(lon, lat);
	}
	
    @Override
    public String toString() {
    	StringBuilder modelBuilder = new StringBuilder();
    	modelBuilder.append(SlippyMapTiles.class.getSimpleName()).append("[");
    	modelBuilder.append("]");
    	return modelBuilder.toString();
    }
	
}
