/*
 * Contract for one height data source: it lists cached tiles or unloaded tiles within a lat/lon
 * box and loads them. It collects height values for a zoom/x/y tile, or its neighbours, into
 * HeightCollectorTile objects and saves collected values to a cache. The two height-difference
 * thresholds travel with each query so that tiles and collected results are chosen and stored per
 * threshold pair.
 */
package de.zalbeza.maprender.resources.height;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.util.List;

/**
 * Maintains a single height data source
 */
public interface ITileAccessor {
	List<ITile> getCachedTiles();
	
	boolean isAvailable();

	List<ITile> getUnloadedTiles(BoundingBox latLonBBox, int heightDiffThreshold, int heightPointDiffThreshold);
	
	ITile loadTile(ITile unloadedTile, int heightDiffThreshold);

	void saveCollectedValuesToCache(int zoom, int xTileIndex, int yTileIndex, HeightCollectorTile heightCollectorTile, int heightDiffThreshold, int heightPointDiffThreshold);

	HeightCollectorTile collectValues(int zoom, int xTileIndex, int yTileIndex, BoundingBox latLonBBox, RenderRequest renderRequest, long tileSize, boolean renderMockTiles, int heightDiffThreshold, int heightPointDiffThreshold, AbstractMapTileOutput tileOutputter);

	HeightCollectorTile[] collectSurroundingValues(int zoom, int xTileIndex, int yTileIndex, BoundingBox latLonBoundingBox, RenderRequest renderRequest, long tileSize, boolean renderMockTiles, int heightDiffThreshold, int heightPointDiffThreshold, AbstractMapTileOutput tileOutputter);

	ITileCache getTileCache();
	
}
