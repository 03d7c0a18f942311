package de.zalbeza.maprender.resources.srtm;

import de.zalbeza.maprender.config.xml.RenderConfigurationSrtm;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.resources.height.HeightCollectorTileCachePersister;
import de.zalbeza.maprender.resources.height.ITile;
import de.zalbeza.maprender.resources.height.ITileCache;
import de.zalbeza.maprender.resources.srtm.cache.SrtmFlattenedTileCachePersister;
import de.zalbeza.maprender.resources.srtm.voids.SrtmTileVoidCachePersister;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tile cache, as it is quite expensive to load srtm-data. Used tiles are moved to the end, the oldest tile is removed first.
 */
public class SrtmTileCache implements ITileCache {
	
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/** Maximum count of tiles to hold in cache. */
	private int cacheSize;		

	/**
	 * Ordered from least to most recently used: index 0 is evicted first, and getCachedTile moves
	 * hits to the end. After each addTile it holds at most cacheSize entries.
	 */
	private ArrayList<ITile> tiles;

	/** Reads SRTM files from srtm-dir. */
	private SrtmTileLoader tileLoader;
	
	/** Persists void information about absolutely flat areas. */
	private SrtmTileVoidCachePersister voidCachePersister;
	
	/** Persists collect tiles in cache. */
	private HeightCollectorTileCachePersister collectTileCachePersister;
	
	/** Loads pre-calculated flattened SRTM tiles. */
	private SrtmFlattenedTileCachePersister flattenedTileCachePersister;
	

	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public SrtmTileCache(RenderConfigurationSrtm srtmConfig) {		
		// Without a configuration every field stays null and cacheSize stays 0; only the error log
		// signals it.
		if(srtmConfig != null) {			
			this.cacheSize = srtmConfig.getCache();
			this.tiles = new ArrayList<ITile>();

			this.tileLoader = new SrtmTileLoader(srtmConfig.getFolder(), srtmConfig.getFormat(), srtmConfig.getZipped(), srtmConfig.getMockMissingTiles(), srtmConfig.getMockSize(), srtmConfig.getRemoveVoids());	
			
			// do persist srtm void tiles
			if(srtmConfig.getVoidCache() != null) {
				this.voidCachePersister = new SrtmTileVoidCachePersister(srtmConfig.getVoidCache());
			}
			
			// cache collected tiles
			if(srtmConfig.getFileCache() != null) {
				// Each persister is created only when its config entry is set and stays null
				// otherwise. Callers see a missing collector persister as an empty Optional.
				this.collectTileCachePersister = new HeightCollectorTileCachePersister(srtmConfig.getFileCache(), srtmConfig.getFileCacheMaxZoom());
			}
			
			// check for pre-calculated flattened srtm tiles
			if(srtmConfig.getFlattenedCache() != null) {
				this.flattenedTileCachePersister = new SrtmFlattenedTileCachePersister(srtmConfig.getFlattenedCache());
			}
		}
		else {
			this.log.error("SrtmTileCache: Cannot load srtm tiles since no srtm configuration is available. This is likely a misconfiguration that will result in broken rendering.");			
		}
	}  

	
	/////////////////////////////////////////////////////////////////////////////////////////////////

	/** Add tile to cache. */
	@Override
	public void addTile(ITile tile) {
		// Null tiles and tiles already contained (by equals) are ignored. At most one tile is
		// evicted per call, the oldest at index 0. With cacheSize 0 that is the tile just added,
		// though getCachedTile still returns it.
		if(tile != null) {
			if(this.tiles.contains(tile) == false) {
				this.tiles.add(tile);
				// always remove the oldest tile. No matter if mocked or not, otherwise mocked tiles are never removed and fill up the cache
				if(this.tiles.size() > this.cacheSize) {
					int deleteIndex = 0;
					this.log.debug("addTile: removed tile from cache. Mocked=" + this.getTiles().get(deleteIndex).isMocked() + " / " + this.tiles.get(deleteIndex).getFileName() + " (Cache-size is " + this.tiles.size() + ")");
					this.tiles.remove(deleteIndex);
			
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	/** Retrieves all tiles as of given bounding-box. */
	@Override
	public synchronized List<ITile> getUnloadedTiles(BoundingBox latLonBBox, int heightDiffThreshold,  int heightPointDiffThreshold) {
		return this.getUnloadedTiles(latLonBBox.getLeft(), latLonBBox.getTop(), latLonBBox.getRight(), latLonBBox.getBottom(), heightDiffThreshold, heightPointDiffThreshold);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public synchronized ITile getCachedTile(int lon, int lat, int heightDiffThreshold, int heightPointDiffThreshold) {
		// A hit needs lon, lat and both thresholds to match, so one cell with different thresholds
		// is held as separate entries.
		for(int i = 0; i < this.tiles.size(); i++) {
			ITile tile = this.tiles.get(i);
			if((tile.getLon() == lon) && (tile.getLat() == lat) && (tile.getHeightDiffThreshold() == heightDiffThreshold) && (tile.getHeightPointDiffThreshold() == heightPointDiffThreshold)) {
				// add appends behind index i, so remove(i) drops the old position and the hit ends
				// up last, furthest from eviction.
				this.tiles.add(tile); // put used tiles at end of the queue, to avoid being recycled soon by other requests that have nothing to do with this requested tile
				this.tiles.remove(i);
				return tile;
			}
		}
		
		// return new instance. Note: while tile loading will be done by caller, parameters cannot be overridden anymore.
		SrtmTile tile = new SrtmTile(lat, lon, heightDiffThreshold, heightPointDiffThreshold, this); 
		if(tile != null) {
			this.addTile(tile);
			return tile;
		}
		
		return null;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////

	/** Retrieves all tiles as of given bounding-box. */
	@Override
	public synchronized List<ITile> getUnloadedTiles(double leftLon, double topLat, double rightLon, double bottomLat, int heightDiffThreshold, int heightPointDiffThreshold) {
		ArrayList<ITile> result = new ArrayList<ITile>();		

		// Whole-degree cells via floor and ceil, with no extra margin; e.g. lon 7.2 to 8.0 gives
		// only cell 7. Cached tiles are returned as found, loaded or not.
		int leftLonBound = (int) Math.floor(leftLon);
		int rightLonBound = (int)Math.ceil(rightLon);
		int topLatBound = (int)Math.ceil(topLat);
		int bottomLatBound = (int)Math.floor(bottomLat);				
		for(int lon = leftLonBound; lon < rightLonBound; lon++) {
			for(int lat = bottomLatBound; lat < topLatBound; lat++) {	
				ITile tile = this.getCachedTile(lon, lat, heightDiffThreshold, heightPointDiffThreshold);
				if(tile == null) {	
					// return new instance. Note: while tile loading will be done by caller, parameters cannot be overridden anymore.
					tile = new SrtmTile(lat, lon, heightDiffThreshold, heightPointDiffThreshold, this);
					this.addTile(tile);
				}
				result.add(tile);
			}
		}		
		
		return result;
	}

	/** Loads the tile passed with tile from SRTM directory. */
	@Override
	public synchronized ITile loadTile(ITile unloadedTile, int heightDiffThreshold) {	
		// Flattened files are only tried for a positive threshold. When none is found, the tile
		// comes back unloaded and the raw file is read instead.
		if(heightDiffThreshold > 0) {
			unloadedTile = this.loadTileFromFlattenedFile(unloadedTile, heightDiffThreshold);
		}
		
		if(unloadedTile.isLoaded() == false) {
			// if unable to find a flattened srtm file, then return the regular file
			unloadedTile = this.tileLoader.loadTile((SrtmTile) unloadedTile);
		}
							
		return unloadedTile;
	}
	
	@Override
	public synchronized ITile loadTileFromFlattenedFile(ITile unloadedTile, int heightDiffThreshold) {		
		// Returns the given tile unchanged when no flattened cache is configured or it has no file
		// for this cell and threshold.
		if(this.flattenedTileCachePersister != null) {
			Optional<SrtmTile> optionalSrtmTile = this.flattenedTileCachePersister.load(unloadedTile.getLat(), unloadedTile.getLon(), heightDiffThreshold);
			if(optionalSrtmTile.isPresent()) {
				this.log.info("loadTile: loading flattened srtm tile " + optionalSrtmTile.get().getFileName());
				return optionalSrtmTile.get();
			}
		}			
		
		return unloadedTile;				
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public ArrayList<ITile> getTiles() {
		// Returns the live list, not a copy; changes made by callers alter the cache order and
		// size.
		return this.tiles;
	}

	public SrtmTileVoidCachePersister getVoidCachePersister() {
		return this.voidCachePersister;
	}
	
	@Override
	public Optional<HeightCollectorTileCachePersister> getHeightCollectorTileCachePersister() {
		return Optional.ofNullable(this.collectTileCachePersister);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public synchronized void purgeZoomSpecificCaches() {
		this.log.info("purgeZoomSpecificCaches()");
		// Clears only the in-memory tiles; the persisted collector, void and flattened caches are
		// kept.
		this.tiles.clear();
		
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	/** Logs all tiles currently in cache. */
	@Override
	public synchronized void logCache() {
		this.log.info("logCache: starting to log all tiles currently in the srtm tile cache: #" + this.tiles.size());
		// Sorts a copy for output; the eviction order in tiles is untouched.
		List<ITile> sortedTiles = this.tiles.stream().sorted(Comparator.comparing(ITile::getFileName)).collect(Collectors.toList());
		for(int i = 0; i < sortedTiles.size(); i++) {
			this.log.info("logCache: " + i + ": " + sortedTiles.get(i).getFileName());
		}
	}
}
