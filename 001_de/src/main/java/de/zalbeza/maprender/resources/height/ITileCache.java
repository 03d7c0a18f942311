/*
 * Contract for a store of height tiles: adding tiles, finding unloaded tiles by box or by raw
 * lat/lon bounds, and fetching a cached tile by zoom, x, y and threshold. It also loads tiles from
 * plain or flattened files, offers an optional collector-tile persister, purges zoom-specific
 * caches and logs its contents.
 */
package de.zalbeza.maprender.resources.height;

import de.zalbeza.maprender.geom.BoundingBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Maintains a cache of height data.
 */
public interface ITileCache {

	void addTile(ITile tile);

	List<ITile> getUnloadedTiles(BoundingBox latLonBBox, int heightDiffThreshold, int heightPointDiffThreshold);

	ITile getCachedTile(int zoom, int xTileIndex, int yTileIndex, int heightDiffThreshold);

	List<ITile> getUnloadedTiles(double minLat, double minLon, double maxLat, double maxLon, int heightDiffThreshold, int heightPointDiffThreshold);

	ITile loadTile(ITile unloadedTile, int heightDiffThreshold);

	ITile loadTileFromFlattenedFile(ITile unloadedTile, int heightDiffThreshold);

	/**
	 * @return the tiles
	 */
	ArrayList<ITile> getTiles();

	Optional<HeightCollectorTileCachePersister> getHeightCollectorTileCachePersister();

	void purgeZoomSpecificCaches();

	void logCache();

}
