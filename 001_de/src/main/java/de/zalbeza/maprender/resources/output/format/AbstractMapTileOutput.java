package de.zalbeza.maprender.resources.output.format;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;

/**
 * These Mapoutput Class is to help with the math
 */
public abstract class AbstractMapTileOutput {

	/**
	 * Returns the output name of this map output
	 * @return
	 */
	public abstract String getMapTileOutputName();
	
	/**
	 * Returns the tile size in pixel
	 */
	public abstract int getTileSize();

	/**
	 * Returns the meter per tile at a specific latitude and zoom
	 * @param zoom
	 * @param lat
	 * @return
	 */
	public abstract double getMeterPerTile(double zoom, double lat);
	
	/**
	 * Returns the meter per pixel at a specific latitude and zoom
	 * @param zoom
	 * @param lat
	 * @return
	 */
	public abstract double getMeterPerPixel(double zoom, double lat);
	
	/**
	 * Returns the scale denominator at a specific latitude and zoom
	 * @param zoom
	 * @param lat
	 * @return
	 */
	public abstract double getScaleDenominator(double zoom, double lat);
	
	/**
	 * Returns the longitude / latitude bounding box of a tile
	 * @param zoom
	 * @param x
	 * @param y
	 * @return
	 */
	public abstract BoundingBox getBoundingBoxForTile(int zoom, int x, int y);

	/**
	 * Returns the amount of possible pixels for a certain zoom level
	 * @param zoom
	 * @return
	 */
	public abstract double getMaxPixels(double zoom);
	
	/**
	 * Returns the amount of pixels per axis in a tile for a certain zoom level
	 * @param zoom
	 * @return
	 */
	public abstract double getPixelsPerTile(double zoom);
	
	/**
	 * Returns the amount of tiles per axis for a certain zoom level
	 * @param zoom
	 * @return
	 */
	public abstract double getTileCountPerAxis(double zoom);

	/**
	 * Returns the pixel x and y for a longitude and latitude pair and zoom 
	 * @param lon
	 * @param lat
	 * @param z
	 * @return
	 */
	public abstract Point getLonLatToPixel(double lon, double lat, double z);

	/**
	 * Returns the longitude and latitude pair for a pixel x and y and zoom
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	public abstract Point getPixelToLonLat(double x, double y, double z);
	
	/**
	 * Returns the tile point
	 * @param xDegree west / east
	 * @param yDegree north / south
	 * @param z zoom level
	 * @return
	 */
	public abstract Point getMinTileIndex(double xDegree, double yDegree, double z);
	
	/**
	 * Returns the tile point
	 * @param xDegree west / east
	 * @param yDegree north / south
	 * @param z zoom level
	 * @return
	 */
	public abstract Point getMaxTileIndex(double xDegree, double yDegree, double z);

	/**
	 * Returns the tiles for a bounding box at a specifc zoom level,
	 * The method takes the topleft and bottomright from the given bounding box and transform them with the given zoom level
	 * @param bbox
	 * @param z zoom level
	 * @return
	 */
	public abstract BoundingBox getMinMaxTileBoundingBox(BoundingBox bbox, double z);
	
}
