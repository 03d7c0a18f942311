package de.zalbeza.maprender.resources.srtm;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.HeightCollectorTileCachePersister;
import de.zalbeza.maprender.resources.height.ITile;
import de.zalbeza.maprender.resources.height.ITileAccessor;
import de.zalbeza.maprender.resources.height.ITileCache;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Requests abstraction from real SRTM file loading. Therefore implements the similar ITileAccessor. 
 */
public class SrtmTileAccessor implements ITileAccessor {

	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/** Cache to load srtm tiles from srtm directory. */
    private SrtmTileCache tileCache;


	/////////////////////////////////////////////////////////////////////////////////////////////////

	/** Constructor with given cache to be backed with tiles. */
	public SrtmTileAccessor(SrtmTileCache tileCache) {
		this.tileCache = tileCache;
	}  

	/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public List<ITile> getCachedTiles() {
		return this.tileCache.getTiles();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public ITileCache getTileCache() {
		return this.tileCache;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isAvailable() {
		// Reports only whether a cache was passed in, not whether that cache had a configuration.
		return this.tileCache != null;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	/** Retrieves all tiles as of given bounding-box. */
	@Override
	public List<ITile> getUnloadedTiles(BoundingBox latLonBBox, int heightDiffThreshold, int heightPointDiffThreshold) {
		return this.tileCache.getUnloadedTiles(latLonBBox, heightDiffThreshold, heightPointDiffThreshold);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	/** Loads the tile passed with tile from SRTM directory. */
	@Override
	public ITile loadTile(ITile unloadedTile, int heightDiffThreshold) {
		return this.tileCache.loadTile(unloadedTile, heightDiffThreshold);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void saveCollectedValuesToCache(int zoom, int xTileIndex, int yTileIndex, HeightCollectorTile heightCollectorTile, int heightDiffThreshold, int heightPointDiffThreshold) {
		// Without a configured persister the collected tile is stored nowhere; only a debug line
		// is logged.
		Optional<HeightCollectorTileCachePersister> optionalCollectTileCachePersister = this.tileCache.getHeightCollectorTileCachePersister();
		if(optionalCollectTileCachePersister.isPresent()) {							
			optionalCollectTileCachePersister.get().persist(zoom, xTileIndex, yTileIndex, heightCollectorTile, heightDiffThreshold, heightPointDiffThreshold);
			this.log.debug("saveCollectedValuesToCache(): srtm tile was saved to cache");			
		}
		else {
			this.log.debug("saveCollectedValuesToCache(): no srtm tile cache configured");			
		}		
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public HeightCollectorTile[] collectSurroundingValues(int zoom, int xTileIndex, int yTileIndex, BoundingBox latLonBoundingBox, RenderRequest renderRequest, long tileSize, boolean renderMockTiles, int heightDiffThreshold, int heightPointDiffThreshold, AbstractMapTileOutput tileOutputter) {
		// Holds nine collector tiles at index (yShift + 1) * 3 + (xShift + 1), so the requested
		// tile sits at index 4 and xShift = -1, yShift = -1 at index 0. An entry is null when
		// collectValues gives up for that neighbour.
		HeightCollectorTile[] tiles = new HeightCollectorTile[9];
	
		// get current tile + overlap with neighbour tiles in all directions
		int counter = 0;
	    for(int yShift = -1; yShift <= +1; yShift++) {
			for(int xShift = -1; xShift <= +1; xShift++) {
				double pixelsPerTile = tileOutputter.getPixelsPerTile(zoom);
				
				int indexTileY = yTileIndex + yShift;
				// Tile index n covers pixels n * pixelsPerTile up to (n + 1) * pixelsPerTile; e.g.
				// 256 pixels per tile and index 3 give 768 to 1024.
				double indexPixelYTop    = indexTileY * pixelsPerTile;
				double indexPixelYBottom = (indexTileY + 1) * pixelsPerTile;

				int indexTileX = xTileIndex + xShift;
				double indexPixelXLeft  = indexTileX * pixelsPerTile;
				double indexPixelXRight = (indexTileX + 1) * pixelsPerTile;
				
				// The left-top pixel corner supplies the top latitude and left longitude, and the
				// right-bottom corner the bottom latitude and right longitude. BoundingBox takes
				// them as left, bottom, right, top.
				Point lonLatLeftTop    = tileOutputter.getPixelToLonLat(indexPixelXLeft,  indexPixelYTop, zoom);
				Point lonLatrightBottom = tileOutputter.getPixelToLonLat(indexPixelXRight, indexPixelYBottom, zoom);
				
				// create bounding box for tile-neighbor
			    double latTop   = lonLatLeftTop.getY();
			    double latBottom = lonLatrightBottom.getY();
			    double lonLeft = lonLatLeftTop.getX();
			    double lonRight = lonLatrightBottom.getX();				
			    BoundingBox subTileBBox = new BoundingBox(lonLeft, latBottom, lonRight, latTop);
			    // Neighbours are passed their shifted indices, so each one is looked up in and
			    // saved to the collector cache under its own tile key.
			    HeightCollectorTile currentTile = this.collectValues(zoom, xTileIndex + xShift, yTileIndex + yShift, subTileBBox, renderRequest, tileSize, renderMockTiles, heightDiffThreshold, heightPointDiffThreshold, tileOutputter);
			    tiles[counter] = currentTile;

			    counter++;
			}
		}		
		
		return tiles;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////

	/** Aggregates all relevant srtm values for the given bbox into a collector tile. */
	@Override
	public HeightCollectorTile collectValues(int zoom, int xTileIndex, int yTileIndex, BoundingBox latLonBBox, RenderRequest renderRequest, long tileSize, boolean renderMockTiles, int heightDiffThreshold, int heightPointDiffThreshold, AbstractMapTileOutput tileOutputter) {		
		
		// first check if tile is in cache and return that instead
		Optional<HeightCollectorTileCachePersister> optionalCollectTileCachePersister = this.tileCache.getHeightCollectorTileCachePersister();
		// A cached collector tile is returned before any SRTM cell is touched, so a hit never
		// reads raw files. The key is zoom, both tile indices and both thresholds.
		if(optionalCollectTileCachePersister.isPresent()) {							
			Optional<HeightCollectorTile> optionalResult = optionalCollectTileCachePersister.get().load(zoom, xTileIndex, yTileIndex, heightDiffThreshold, heightPointDiffThreshold);
			if(optionalResult.isPresent()) {
				this.log.debug("collectValues(): srtm tile was found in cache");
				return optionalResult.get();
			}
		}
		else {
			this.log.debug("collectValues(): no srtm tile cache configured");			
		}		

		BoundingBox latLonBoundingBox = latLonBBox;

		double collectorTileWidthLon = latLonBoundingBox.getWidth(); 
		double collectorTileHeightLat = latLonBoundingBox.getHeight(); 

		// additional buffer to collect more data, to have enough overlap with neighbors
		double requiredBorderBufferPixel = 50;
		// small collector tiles (close-up zoom levels) get a larger buffer, so that surrounding mountains are still found.
		double increaseCollectorBoundsForCloseupZoomlevels = (1.0/collectorTileWidthLon) / 60;
		if(increaseCollectorBoundsForCloseupZoomlevels < 1) {
			increaseCollectorBoundsForCloseupZoomlevels = 1; // default: does not increase the collector tile area
		}
		// Example: a width of 0.1 degrees, tileSize 256 and factor 1 give 50 * 0.1 / 256 = 0.0195
		// degrees added on each side.
		double increaseLon = requiredBorderBufferPixel * collectorTileWidthLon / tileSize * increaseCollectorBoundsForCloseupZoomlevels; // buffer pixels to lon-degrees	
		double increaseLat = requiredBorderBufferPixel * collectorTileHeightLat / tileSize * increaseCollectorBoundsForCloseupZoomlevels; // buffer pixels to lat-degrees
		
		// bbox somewhat larger than the rendered bbox, because requesting neighboring cells in filler algorithm needs at least ALL points of one tile. 
		BoundingBox increasedLatLonBBox = new BoundingBox(latLonBoundingBox.getLeft() - increaseLon, latLonBoundingBox.getBottom() - increaseLat, latLonBoundingBox.getRight() + increaseLon, latLonBoundingBox.getTop() + increaseLat);

		// The collector receives both the requested box and the enlarged box.
		HeightCollectorTile heightCollectorTile = new HeightCollectorTile(latLonBoundingBox, increasedLatLonBBox, (int) tileSize);

		// count how many SRTM tiles the collector area covers
		int srtmTilesToLoadCount = 0;		 
		// SRTM cells span whole degrees. The margin pulls in the neighbouring cell when an edge
		// lies on or close to a degree line. Example: left 7.005 becomes 6.995 and floors to 6,
		// and right 7.5 becomes 7.51 and ceils to 8, giving longitude cells 6 and 7. The cell
		// range comes from the enlarged box plus this margin.
		double margin = 0.01; // small additional margin around the bounding box
		
		double leftLon = increasedLatLonBBox.getLeft() - margin;
		double topLat = increasedLatLonBBox.getTop() + margin;
		double rightLon = increasedLatLonBBox.getRight() + margin;
		double bottomLat = increasedLatLonBBox.getBottom() - margin;			
			
		int leftLonBound = (int) Math.floor(leftLon);
		int rightLonBound = (int)Math.ceil(rightLon);
		int topLatBound = (int)Math.ceil(topLat);
		int bottomLatBound = (int)Math.floor(bottomLat);				
		for(int lon = leftLonBound; lon < rightLonBound; lon++) {
			for(int lat = bottomLatBound; lat < topLatBound; lat++) {						
				srtmTilesToLoadCount++;
			}
		}
		// The count equals (rightLonBound - leftLonBound) * (topLatBound - bottomLatBound); only
		// large ranges are logged at info level.
		if(srtmTilesToLoadCount > 10) {
			this.log.info("collectValues(): Approximately " + srtmTilesToLoadCount + "+ srtm tiles will be required");
		}

		// first blindly preload all srtm tiles quiet well before starting to really load, scale, combine, expand tiles
		boolean isAtLeastOneTileNotMocked = false;
		// The first pass loads every cell before anything is rendered, so a missing file aborts
		// while the collector is still untouched. It also decides whether any real data exists at
		// all.
		for(int lon = leftLonBound; lon < rightLonBound; lon++) {
			for(int lat = bottomLatBound; lat < topLatBound; lat++) {	
				// load unloaded raw srtm tile
				ITile neededTile = this.tileCache.getCachedTile(lon, lat, heightDiffThreshold, heightPointDiffThreshold);
				if(neededTile.isLoaded() == false) {
					neededTile = this.loadTile(neededTile, heightDiffThreshold);
					// A null tile means the file was missing without mocking or could not be read;
					// the whole collector tile is dropped and nothing is cached.
					if(neededTile == null) {
						// if one needed is null, then quit this tile at last. Otherwise following renderings will receive incomplete height collector tiles.
						return null;
					}
				}
				
				// if only one tile is not mocked, do continue, otherwise just return the empty collector tile.
				if(neededTile.isMocked() == false) {
					isAtLeastOneTileNotMocked = true;
				}
			}
		}
		
		// When all cells are mocked, the empty collector is still persisted, so later requests for
		// this tile hit the cache instead of loading the cells again.
		if(isAtLeastOneTileNotMocked == false) {
			// if all tiles are mocked, return the collector tile without rendering into it. That is much faster for complete mocked areas.
			if(heightCollectorTile != null) {
				this.saveCollectedValuesToCache(zoom, xTileIndex, yTileIndex, heightCollectorTile, heightDiffThreshold, heightPointDiffThreshold);
			}			
			return heightCollectorTile; 
		}
		else {
			// at least some real tiles are present, now do a second run to start rendering and collecting height values
			for(int lon = leftLonBound; lon < rightLonBound; lon++) {
				for(int lat = bottomLatBound; lat < topLatBound; lat++) {	
	
					// load unloaded raw srtm tile
					ITile neededTile = this.tileCache.getCachedTile(lon, lat, heightDiffThreshold, heightPointDiffThreshold);
					// Looked up and loaded again, because the in-memory cache may have evicted
					// cells from the first pass when more cells are needed than it holds.
					if(neededTile.isLoaded() == false) {
						neededTile = this.loadTile(neededTile, heightDiffThreshold);
						if(neededTile == null) {
							// if one needed is null, then quit this tile at last. Otherwise following renderings will receive incomplete height collector tiles.
							return null;
						}
					}
					
					// only render real tiles to the tile collector, unless mocked tiles are requested to be rendered too
					if((neededTile.isMocked() == false) || renderMockTiles) {
						// transfer all height points into the collector
						heightCollectorTile = neededTile.renderIntoCollector(zoom, xTileIndex, yTileIndex, renderRequest, heightCollectorTile, tileOutputter, this.tileCache);
					}
				}
			}
		}

		// The collector is whatever the last renderIntoCollector call returned; it is persisted
		// only when it is not null.
		if(heightCollectorTile != null) {
			this.saveCollectedValuesToCache(zoom, xTileIndex, yTileIndex, heightCollectorTile, heightDiffThreshold, heightPointDiffThreshold);
		}

		return heightCollectorTile;
	}
}
