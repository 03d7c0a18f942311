/*
 * Keeps a bounded, least-recently-used list of height tiles keyed by easting, northing and the two
 * difference thresholds, and hands out tile objects for a requested area. Callers get tiles from
 * getUnloadedTiles or getCachedTile, which create an empty tile when none matches. They then pass
 * them to loadTile, which reads the raster through LglBwTileLoader only if the tile is not yet
 * loaded. A hit moves a tile to the end of the list, and an addition beyond cacheSize drops the
 * first entry, so the head holds the tile touched longest ago. The lookup, load, purge and log
 * methods synchronize on this instance.
 */
package de.zalbeza.maprender.resources.lglbw;

import de.zalbeza.maprender.config.xml.RenderConfigurationLglBw;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.resources.height.HeightCollectorTileCachePersister;
import de.zalbeza.maprender.resources.height.ITile;
import de.zalbeza.maprender.resources.height.ITileCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LglBwTileCache implements ITileCache {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Maximum number of tiles kept. With a null configuration it stays 0 and tiles stays null.
     */
    private int cacheSize;
    private ArrayList<ITile> tiles;
    private LglBwTileLoader tileLoader;
    private HeightCollectorTileCachePersister collectTileCachePersister;

    /**
     * Incremented on each cache hit in getCachedTile. Every tenth value triggers a System.gc()
     * call.
     */
    private int tilesRemovedFromCache = 0;


    public LglBwTileCache(RenderConfigurationLglBw lglBwConfig) {
        if (lglBwConfig != null) {
            this.cacheSize = lglBwConfig.getCache();
            this.tiles = new ArrayList<>();

            this.tileLoader = new LglBwTileLoader(lglBwConfig.getFolder(), lglBwConfig.getFormat(), lglBwConfig.getMockMissingTiles(), lglBwConfig.getMockSize());

            // Without a file-cache entry collectTileCachePersister stays null, which
            // getHeightCollectorTileCachePersister reports as an empty Optional.
            if (lglBwConfig.getFileCache() != null) {
                this.collectTileCachePersister = new HeightCollectorTileCachePersister(lglBwConfig.getFileCache(), lglBwConfig.getFileCacheMaxZoom());
            }
        }
        else {
            log.error("LglBwTileCache: Cannot load height tiles since no LglBw configuration is available. This is likely a misconfiguration that will result in broken rendering.");
        }
    }

    @Override
    public void addTile(ITile tile) {
        // Null tiles and tiles already present by equals are ignored, so repeated lookups do not
        // grow the list.
        if (tile != null && !tiles.contains(tile)) {
            tiles.add(tile);

            // At most one tile, the head, is evicted per add. Example with cacheSize 2: [A,B] plus
            // C becomes [A,B,C], then A is removed to leave [B,C].
            if (tiles.size() > cacheSize) {
                int deleteIndex = 0;
                log.debug("addTile: removed tile from cache. Mocked=" + getTiles().get(deleteIndex).isMocked() + " / " + tiles.get(deleteIndex).getFileName() + " (Cache-size is " + tiles.size() + ")");
                tiles.remove(deleteIndex);
            }
        }
    }

    /**
     * Get all tiles that intersect with the requested bounds that are not loaded yet.
     */
    @Override
    public synchronized List<ITile> getUnloadedTiles(BoundingBox latLonBBox, final int heightDiffThreshold, final int heightPointDiffThreshold) {
        // Left/right become the easting range and bottom/top the northing range.
        return getUnloadedTiles(latLonBBox.getLeft(), latLonBBox.getTop(), latLonBBox.getRight(), latLonBBox.getBottom(), heightDiffThreshold, heightPointDiffThreshold);
    }

    @Override
    public synchronized ITile getCachedTile(int easting, int northing, final int heightDiffThreshold, final int heightPointDiffThreshold) {
        // Linear scan. A match needs all four keys equal, so the same location with other
        // thresholds is a separate entry.
        for (int i=0; i<tiles.size(); i++) {
            ITile tile = tiles.get(i);

            if (tile.getLon() == easting
                    && tile.getLat() == northing
                    && tile.getHeightDiffThreshold() == heightDiffThreshold
                    && tile.getHeightPointDiffThreshold() == heightPointDiffThreshold) {

                // Appending before removing keeps index i valid: the copy lands after i, so
                // remove(i) deletes the old position and the tile becomes the most recently used.
                tiles.add(tile); // put the tile to the end (making it as recently used).
                tiles.remove(i);

                tilesRemovedFromCache++;

                if (tilesRemovedFromCache % 10 == 0)
                    System.gc();

                return tile;
            }

        }

        // not in cache yet, so create an unloaded tile and add it
        LglBwTile tile = new LglBwTile(easting, northing, heightDiffThreshold, heightPointDiffThreshold);

        // On a miss the new, not yet loaded tile is appended, which may evict the current head.
        if (tile != null) {
            addTile(tile);

            return tile;
        }

        return null;
    }

    /**
     * Both ranges are inclusive and run in steps of 1 from the start truncated to int to the end
     * truncated to int. Example: left 3.5, right 5.2 gives eastings 3, 4 and 5. If the truncated
     * left > truncated right or truncated bottom > truncated top, the result is empty. When the area
     * holds more tiles than cacheSize, early tiles in the result may already have been evicted
     * again.
     */
    @Override
    public synchronized List<ITile> getUnloadedTiles(double leftEasting, double topNorthing, double rightEasting, double bottomNorthing, final int heightDiffThreshold, final int heightPointDiffThreshold) {
        ArrayList<ITile> result = new ArrayList<>();

        // The int casts truncate toward zero, so negative coordinates move up, e.g. -0.5 becomes
        // 0.
        for (int easting = (int)leftEasting; easting <= (int)rightEasting; easting++) {
            for (int northing = (int)bottomNorthing; northing <= (int)topNorthing; northing++) {

                // check if the tile is already in the cache
                ITile tile = getCachedTile((int)easting, (int)northing, heightDiffThreshold, heightPointDiffThreshold);

                // it was not yet found, so add it
                if (tile == null) {
                    tile = new LglBwTile((int)easting, (int)northing, heightDiffThreshold, heightPointDiffThreshold);
                    addTile(tile);
                }

                result.add(tile);
            }
        }

        return result;
    }

    @Override
    public synchronized ITile loadTile(ITile unloadedTile, final int heightDiffThreshold) {
        // Only unloaded tiles reach the loader. The cast requires an LglBwTile, and the loader
        // returns null when the file is missing and mocking is off.
        if (!unloadedTile.isLoaded())
            unloadedTile = tileLoader.loadTile((LglBwTile)unloadedTile);
        return unloadedTile;
    }

    /**
     * Returns the tile unchanged, whether loaded or not.
     */
    @Override
    public synchronized ITile loadTileFromFlattenedFile(ITile unloadedTile, final int heightDiffThreshold) {
        // not supported
        return unloadedTile;
    }

    @Override
    public ArrayList<ITile> getTiles() {
        // Returns the live list, not a copy, so changes by callers alter the cache.
        return tiles;
    }

    @Override
    public Optional<HeightCollectorTileCachePersister> getHeightCollectorTileCachePersister() {
        return Optional.ofNullable(collectTileCachePersister);
    }

    public boolean isTileFileExisting(ITile unloadedTile) {
        return tileLoader.isTileFileExisting(unloadedTile);
    }

    @Override
    public synchronized void purgeZoomSpecificCaches() {
        log.info("purgeZoomSpecificCaches()");

        // Drops every tile regardless of thresholds; later lookups recreate them unloaded.
        tiles.clear();
    }

    @Override
    public synchronized void logCache() {
        log.info("logCache: starting to log all tiles currently in the LglBw tile cache: #" + tiles.size());
        // Sorting a stream copy leaves the recency order of the cache untouched.
        List<ITile> sortedTiles = tiles.stream().sorted(Comparator.comparing(ITile::getFileName)).collect(Collectors.toList());

        for (int i=0; i< sortedTiles.size(); i++) {
            log.info("logCache: " + i + ": " + sortedTiles.get(i).getFileName());
        }

    }
}
