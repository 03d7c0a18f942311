package de.zalbeza.maprender.resources.jaxa;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.HeightCollectorTileCachePersister;
import de.zalbeza.maprender.resources.height.ITile;
import de.zalbeza.maprender.resources.height.ITileAccessor;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaxaTileAccessor implements ITileAccessor{

	protected Logger                 log                           = LoggerFactory.getLogger(this.getClass());
    private JaxaTileCache tileCache;
	
	/**
	 * Constructor 
	 */
	public JaxaTileAccessor(JaxaTileCache tileCache) 
	{
		this.tileCache = tileCache;
	}
	
	@Override
	public List<ITile> getCachedTiles() 
	{
		// Simply return tiles from cache
		return this.tileCache.getTiles();
		
	}
	
	@Override
	public JaxaTileCache getTileCache() 
	{
		return this.tileCache;
	}
	
	@Override
	public boolean isAvailable()
	{
		return this.tileCache != null;
	}
	
	/**
	 * Loads the jaxa-tiles for the given latitude/longitude-bounds. 
	 */
	@Override
	public List<ITile> getUnloadedTiles(BoundingBox latLonBBox, int heightDiffThreshold, int heightPointDiffThreshold)
	{
		return this.tileCache.getUnloadedTiles(latLonBBox, heightDiffThreshold, heightPointDiffThreshold) ;  
	
	}
	
	/**
	 * Loads a jaxa-tile
	 */
	@Override
	public ITile loadTile(ITile unloadedTile, int heightDiffThreshold) 
	{
		return this.tileCache.loadTile(unloadedTile, heightDiffThreshold);
	}
	
	public boolean isTileFileExisting(ITile unloadedTile) {
		return this.tileCache.isTileFileExisting(unloadedTile);
	}
	
	/**
	 * Saves a collected set of jaxa values as a cached file 
	 */
	@Override
	public void saveCollectedValuesToCache(int zoom, int xTileIndex, int yTileIndex, HeightCollectorTile srtmCollectTile, int heightDiffThreshold, int heightPointDiffThreshold)
	{
		Optional<HeightCollectorTileCachePersister> optionalCollectTileCachePersister = this.tileCache.getHeightCollectorTileCachePersister();
		if(optionalCollectTileCachePersister.isPresent())
		{
			optionalCollectTileCachePersister.get().persist(zoom, xTileIndex, yTileIndex, srtmCollectTile, heightDiffThreshold, heightPointDiffThreshold);
			log.debug("saveCollectedValuesToCache(): jaxa tile was saved to cache");
		}
		else{
			// No cache configured
			log.debug("saveCollectedValuesToCache(): no jaxa tile cache configured");

		}
	}
	
	
	@Override
	public HeightCollectorTile[] collectSurroundingValues(int zoom, int xTileIndex, int yTileIndex, BoundingBox latLonBoundingBox, RenderRequest renderRequest, long tileSize, boolean renderMockTiles, int heightDiffThreshold, int heightPointDiffThreshold, AbstractMapTileOutput tileOutputter)
	{
		// Load tiles in 3x3 around current tile
		HeightCollectorTile[] tiles = new HeightCollectorTile[9];
		int counter = 0;
		for(int yShift=-1; yShift<=1; yShift++)
		{
			for(int xShift=-1; xShift<=1; xShift++)
			{
				// Calculate the lat/lon-boundingbox for current sub-tile:
				
				// A) Get pixel for lat/lon-tilebounds
				// pixelXLeft      = tileIndexX * pixelsPerTile
				// pixelYTop       = tileIndexY * pixelsPerTile
				// indexTileX+1    = tileIndexX+1 * pixelsPerTile
				// indexTileY+1    = tileIndexY+1 * pixelsPerTile
				//
				// 	0/0    |    256/0    |    512/0    |   	
				// 	-------+-------------+-------------+--- 
				//  x/y    |   x+1/y     |   x+2/y     |
				//         |		       |             |
				//	-------+-------------+-------------+--- 
				//  0/256  |   256/256   |   512/256   |
				//         |		       |             |
				//	-------+-------------+-------------+--- 
				//  x/y+1  |   x+1/y+1   |   x+2/y+1   |
				//         |		       |             |
				
				// B) Convert pixel to lat/lon
				// pointLeftTop     = tileOutputter.getPixelToLonLat(pixelXLeft, pixelYTop, zoom)
				// pointRightBottom = tileOutputter.getPixelToLonLat(pixelXRight, pixelYBottom, zoom)

				// => BBox = left:pointLeftTop.lon, top:pointLeftTop.lat, right:pointRightBottom.lon, bottom:pointRightBottom.lat 

				
				double pixelsPerTile  = tileOutputter.getPixelsPerTile(zoom);
				// Example: with 256 pixels per tile and tile x 3, the sub-tile spans pixels 768 to
				// 1024.
				double indexPixelYTop    = (yTileIndex + yShift)     * pixelsPerTile;
				double indexPixelYBottom = (yTileIndex + yShift + 1) * pixelsPerTile;
				double indexPixelXLeft   = (xTileIndex + xShift)     * pixelsPerTile;
				double indexPixelXRight    = (xTileIndex + xShift + 1) * pixelsPerTile;

				Point lonLatLeftTop     = tileOutputter.getPixelToLonLat(indexPixelXLeft, indexPixelYTop, zoom);
				Point lonLatrightBottom = tileOutputter.getPixelToLonLat(indexPixelXRight, indexPixelYBottom, zoom);

				double latTop    = lonLatLeftTop.getY();
				double latBottom = lonLatrightBottom.getY();
				double lonLeft   = lonLatLeftTop.getX();
				double lonRight  = lonLatrightBottom.getX();

				// Assemble Bounding-Box of current sub-tile
				BoundingBox subTileBBox = new BoundingBox(lonLeft, latBottom, lonRight, latTop);				
				
				// Neighbour indexes may be -1 or past the maximum; collectValues wraps x and
				// rejects out-of-range y.
				HeightCollectorTile currentTile = collectValues(zoom, xTileIndex+xShift, yTileIndex+yShift, subTileBBox, renderRequest, tileSize, renderMockTiles, heightDiffThreshold, heightPointDiffThreshold, tileOutputter);
				
				tiles[counter] = currentTile;
				counter++;
			}
		}

		return tiles;
	}
	
	
	/**
	 * Collects all height-values from the jaxa-tiles that overlay with the given boundingbox.  
	 * The result is an array of x/y-points that store an (averaged) value.
	 */
	@Override
	public HeightCollectorTile collectValues(int zoom, int xTileIndex, int yTileIndex, BoundingBox latLonBoundingBox, RenderRequest renderRequest, long tileSize, boolean renderMockTiles, int heightDiffThreshold, int heightPointDiffThreshold, AbstractMapTileOutput tileOutputter)
	{
		int minX = 0;
		int minY = 0;

		// Determine max-index for x/y-tiles of jaxa-tile-collection
		Point maxTileIndex = tileOutputter.getMaxTileIndex(180, -90, zoom);
		// The tile holding lon 180 / lat -90 is the bottom-right corner, so it gives the highest x
		// and y indexes.
		int maxX = (int) maxTileIndex.getX();
		int maxY = (int) maxTileIndex.getY();
		
		
		// Wrap x-tile-index at +/-180°
		if(xTileIndex < minX)
		{
			xTileIndex = maxX;
		}
		else if(xTileIndex > maxX)
		{
			xTileIndex = minX;
		}
		
		// Indexes beyond the poles return null and are never cached.
		if(yTileIndex < minY || yTileIndex > maxY) 
		{
			// Tile indexes beyond the north and south poles are not collected
			return null;
		}
		
		
		  
		// First check if tile exists in file-cache
		Optional<HeightCollectorTileCachePersister> optionalCollectTileCachePersister = this.tileCache.getHeightCollectorTileCachePersister();
		if(optionalCollectTileCachePersister.isPresent())
		{
			Optional<HeightCollectorTile> optionalResult = optionalCollectTileCachePersister.get().load(zoom, xTileIndex, yTileIndex, heightDiffThreshold, heightPointDiffThreshold);
			if(optionalResult.isPresent())
			{
				log.debug("collectValues(): jaxa tile was found in cache");
				return optionalResult.get();
			}
		}
		else{
			// No cache configured
			log.debug("collectValues(): no jaxa tile cache configured");

		}
		
		
		
		// Enlarge input-boundingbox for collecting tile
		// => Since we need some values from jaxa-tiles outside of the requested bounds, increase them a little bit.
		// 	  Therefore the whole jaxa-tiles for current map-tile (and the crop-border) can be collected
		double left   = latLonBoundingBox.getLeft();
		double top    = latLonBoundingBox.getTop();
		double right  = latLonBoundingBox.getRight();
		double bottom = latLonBoundingBox.getBottom();
		
		// Determine height-collector tile width/height
		double collectorTileWidthLon     = latLonBoundingBox.getWidth();
		double collectorTileHeightLat    = latLonBoundingBox.getHeight();
		
		double requiredBorderBufferPixel = 50; // => +/- 50 pixel for height-rendering-blur

		// For close-up zoomlevels the increase grows with decreasing tile width (at least factor 1)
		double increaseCollectorBoundsForCloseupZoomlevels = (1/collectorTileWidthLon) / 60;
		// (1/width)/60 exceeds 1 only when the tile is narrower than 1/60 of a degree. Example:
		// width 0.01° gives a factor of about 1.667.
		if(increaseCollectorBoundsForCloseupZoomlevels<1){
			increaseCollectorBoundsForCloseupZoomlevels = 1;
		}
		
		
		// Increase collection-bounds by border ( * 50 pixels)
		double increaseLon = (requiredBorderBufferPixel * collectorTileWidthLon) / tileSize * increaseCollectorBoundsForCloseupZoomlevels;
		double increaseLat =  (requiredBorderBufferPixel * collectorTileHeightLat) / tileSize * increaseCollectorBoundsForCloseupZoomlevels;
		
		left  -= increaseLon;
		right += increaseLon;
		top    += increaseLat;
		bottom -= increaseLat;
		
		// Store new bounds in new bbox 
		BoundingBox increasedLatLonBBox = new BoundingBox(left, bottom, right, top);
		
		// Prepare tile to store collected values in
		HeightCollectorTile heightCollectorTile = new HeightCollectorTile(latLonBoundingBox, increasedLatLonBBox, (int)tileSize);

		
		
		// Extend the collection-bounds in order to load the jaxa-tiles before iterating through them  
		double delta = 0.01d;
		double leftLon   = increasedLatLonBBox.getLeft() - delta;
		double topLat    = increasedLatLonBBox.getTop() + delta;
		double rightLon  = increasedLatLonBBox.getRight() + delta;
		double bottomLat = increasedLatLonBBox.getBottom() - delta;
				
		// Determine lower and upper bound of collector bounds
		int leftLonBound   = (int)Math.floor(leftLon);
		int rightLonBound  = (int)Math.ceil(rightLon);
		int topLatBound    = (int)Math.ceil(topLat);
		int bottomLatBound = (int)Math.floor(bottomLat);
		
		// First loop counts how many tiles would be loaded.
				
		int jaxaTilesToLoadCount = 0;
		// This count only drives the log messages at more than 10 and more than 30 tiles.
		for(int lon = leftLonBound; lon<rightLonBound; lon++){
			for(int lat = bottomLatBound; lat<topLatBound; lat++){
				
				jaxaTilesToLoadCount++;
			}
		}
		
		if(jaxaTilesToLoadCount>10)
		{
			log.info("collectValues(): Approximately "+jaxaTilesToLoadCount+"+ jaxa tiles will be required");
		}

		if(jaxaTilesToLoadCount>30)
		{
			log.info("collectValues(): Starting to check if all tiles are mocked");
		}
		
		// Indicator whether at least one tile file exists and thus needs to be collected
		boolean isAtLeastOneTileNotMocked = false;		
		
		

		// Probes tiles in the same order as the collection loop below and stops at the first tile
		// whose file exists. Both loop conditions check the flag, so once it is set no further
		// tile is looked up.
		for(int lon = leftLonBound; lon<rightLonBound && isAtLeastOneTileNotMocked==false; lon++){
			for(int lat = bottomLatBound; lat<topLatBound && isAtLeastOneTileNotMocked==false; lat++){
				
				ITile neededTile = this.tileCache.getCachedTile(lon, lat, heightDiffThreshold, heightPointDiffThreshold);

				boolean isTileFileExisting = this.tileCache.isTileFileExisting(neededTile);
				
				if(isTileFileExisting)
				{
					// Great, there is at least one jaxa-tile that needs to be used, therefor continue with looping and collecting in later section
					isAtLeastOneTileNotMocked = true;
				}
				
			}
		}
		
		if(jaxaTilesToLoadCount>30)
		{
			if(isAtLeastOneTileNotMocked)
			{
				log.info("collectValues(): There are unmocked tiles, therefor continuing with normal collection of tiles");
			}
			else{
				log.info("collectValues(): All tiles would be mocked, therefor setting all tile values to 0");
			}
		}
		
		// No source file exists for any covered tile. The freshly prepared collector tile is
		// returned and cached as it was constructed.
		if(!isAtLeastOneTileNotMocked)
		{
			// Nothing to do, just make sure the height-values stay 0 and save the collected surface as cached result if enabled
			if(heightCollectorTile!=null)
			{
				this.saveCollectedValuesToCache(zoom, xTileIndex, yTileIndex, heightCollectorTile,heightDiffThreshold, heightPointDiffThreshold);	
			}
		
			return heightCollectorTile;
		}
		
		
		for(int lon = leftLonBound; lon<rightLonBound; lon++){
			for(int lat = bottomLatBound; lat<topLatBound; lat++){
				
				ITile neededTile = this.tileCache.getCachedTile(lon, lat, heightDiffThreshold, heightPointDiffThreshold);
				
				// If tile was not yet loaded, load it now
				if(!neededTile.isLoaded())
				{
					neededTile = this.loadTile(neededTile, heightDiffThreshold);
					
					// Note: This is an error-case that should never happen
					if(neededTile == null)
					{
						// OK, this is really wrong. Nothing we can do here anymore
						return null;
					}
				}
				
				// Mocked tiles are rendered only when renderMockTiles is set.
				if(neededTile.isMocked() && !renderMockTiles){
					// Don't collect mocked tiles          			
				}
				else{
					// Render jaxa-values into collector buffer
					heightCollectorTile = neededTile.renderIntoCollector(zoom, xTileIndex, yTileIndex, renderRequest, heightCollectorTile, tileOutputter, tileCache);
				}			
			}
		}
		
		
		
		// Save current collected values as a file-cache
		if(heightCollectorTile!=null)
		{
			this.saveCollectedValuesToCache(zoom, xTileIndex, yTileIndex, heightCollectorTile,heightDiffThreshold, heightPointDiffThreshold);	
		}
		
		
		return heightCollectorTile;
	}

}
