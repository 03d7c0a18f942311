package de.zalbeza.maprender.resources.height;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.io.Serializable;

/**
 * Extends Serializable, so the non-transient fields of implementations must be serializable too.
 */
public interface ITile extends Serializable {
	/**
	* Check, if a coordinate is covered by this height tile. 
	* 
	* @param latitude
	* @param longitude
	* @return true, if the tile contains values for this location
	*/
	boolean containsCell(double latitude, double longitude);
	/**
	* 
	* @return the raw buffer data accessed by [x][y], where x is the longitude and y the latitude (inverted)
	*/
	float[][] getRawBuffer();
	/**
	 * 
	 * @return the flattened buffer data accessed by [x][y], where x is the longitude and y the latitude (inverted)
	 */
	float[][] getFlattenedBuffer();
	
	/**
	 *  Generates and sets a mocked version of the raw buffer array.
	 * 
	 * @param tileSize the dimension of the tile
	 * @param fileName the file name is only used in logs
	 */
	void setMockedRawBuffer(int tileSize, String fileName);
	/**
	 *  Sets the raw buffer array.
	 * 
	 * @param rawBuffer the buffer to be set
	 * @param fileName the file name is only used in logs
	 */
	void setRawBuffer(float[][] rawBuffer, String fileName);
	
	/**
	 * 
	 * @return the lat
	 */
	public int getLat();
	/**
	 * 
	 * @param lat the lat to set
	 */
	public void setLat(int lat);
	/**
	 * 
	 * @return the lon
	 */
	public int getLon();
	/**
	 * 
	 * @param lon the lon to set
	 */
	public void setLon(int lon);
	/**
	 * @return the tileSize
	 */
	public int getTileSize();

	/**
	 * @return the mocked
	 */
	public boolean isMocked();

	/**
	 * @param mocked the mocked to set
	 */
	public void setMocked(boolean mocked);

	/**
	 * @return true if a flattened file was used
	 */
	boolean isFlattened();
	/**
	 * @return the box
	 */
	BoundingBox getBoundingBox();
	/**
	 * @return the heightDiffThreshold
	 */
	int getHeightDiffThreshold();
	/**
	 * @param heightDiffThreshold the heightDiffThreshold to set
	 */
	void setHeightDiffThreshold(int heightDiffThreshold);
	/**
	 * @return the heightPointDiffThreshold
	 */
	int getHeightPointDiffThreshold();
	/**
	 * @param heightPointDiffThreshold the heightPointDiffThreshold to set
	 */
	void setHeightPointDiffThreshold(int heightPointDiffThreshold);
	
	/**
	 * Get surrounding tiles for this tile
	 * @param tileCache the tile provider
	 * @return the surrounding tiles
	 */
	ITile[] getSurroundingTiles(ITileCache tileCache);
	/**
	 * Get a surrounding tile for this tile
	 * @param tileCache the tile provider
	 * @return the surrounding tile
	 */
	ITile getSurroundingTile(ITileCache tileCache, int xTileIndex, int yTileIndex);
	/**
	* Renders this tile into a collector buffer.
	* 
	* @param zoom the requested zoom
	* @param xTileIndex the requested x tile index on the requested zoom
	* @param yTileIndex the requested y tile index on the requested zoom
	* @param renderRequest the render request to provide optional rendering parameters
	* @param collector the collector to render into
	* @param tileCache the tile provider
	* @return the collector with rendered values
	*/
	HeightCollectorTile renderIntoCollector(int zoom, int xTileIndex, int yTileIndex, RenderRequest renderRequest, HeightCollectorTile collector, AbstractMapTileOutput tileOutputter, ITileCache tileCache);

	/**
	 * Takes the same zoom, tile indices and request as renderIntoCollector.
	 */
	void flatten(int zoom, int xTileIndex, int yTileIndex, RenderRequest renderRequest);
	
	void logBufferFlattened();

	/**
	 * ITileCache keeps both loaded and unloaded tiles; loadTile turns an unloaded one into a
	 * loaded one.
	 */
	boolean isLoaded();

	/**
	 * Per the buffer setters above, the file name is used in logs.
	 */
	String getFileName();

	void setFileName(String fileName);
	
	
}
