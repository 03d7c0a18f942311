package de.zalbeza.maprender.resources.gebco;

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

/**
 * This class provides the access to different tile caches and therefore
 * providing access to limit costly reload of tiles from disk...
 */
public class GebcoTileAccessor implements ITileAccessor {
  
  /** Logger. */
  protected Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * Defines the cache to use for Gebco tiles.
   */
  private GebcoTileCache tileCache;
  
  /**
   * A null cache is accepted here. isAvailable reports it, while every other method dereferences
   * the cache without a check.
   */
  public GebcoTileAccessor(GebcoTileCache tileCache)
  {
    this.tileCache = tileCache;
  }
  
  @Override
  public List<ITile> getCachedTiles() {
    return tileCache.getTiles();
  }

  @Override
  public GebcoTileCache getTileCache()
  {
    return this.tileCache;
  }

  @Override
  public boolean isAvailable()
  {
    return (tileCache != null);
  }
  
  @Override
  public List<ITile> getUnloadedTiles(BoundingBox latLonBBox, int heightDiffThreshold, int heightPointDiffThreshold) {
    return this.tileCache.getUnloadedTiles(latLonBBox, heightDiffThreshold, heightPointDiffThreshold);
  }

  @Override
  public ITile loadTile(ITile unloadedTile, int heightDiffThreshold)
  {
    return this.tileCache.loadTile(unloadedTile, heightDiffThreshold);
  }
  
  public boolean isTileFileExisting(ITile unloadedTile)
  {
    return this.tileCache.isTileFileExisting(unloadedTile);
  }

  @Override
  public void saveCollectedValuesToCache(int zoom, int xTileIndex, int yTileIndex, HeightCollectorTile srtmCollectTile,
      int heightDiffThreshold, int heightPointDiffThreshold) {
    // Save if cache is set:
    Optional<HeightCollectorTileCachePersister> optionalCollectTileCachePersister = tileCache.getHeightCollectorTileCachePersister();
    if (optionalCollectTileCachePersister.isPresent()) {
      optionalCollectTileCachePersister.get().persist(zoom, xTileIndex, yTileIndex, srtmCollectTile, heightDiffThreshold, heightPointDiffThreshold);

      log.debug("saveCollectedValuesToCache(): Gebco tile was saved to cache");
    } else {
      log.debug("saveCollectedValuesToCache(): no Gebco tile cache configured");
    }
  }

  /**
   * Returns the 3x3 block of collector tiles around the given tile in row-major order. yShift is
   * the outer loop, so the index is (yShift+1)*3 + (xShift+1) and the centre tile sits at index 4.
   */
  @Override
  public HeightCollectorTile[] collectSurroundingValues(
      int zoom, int xTileIndex, int yTileIndex, 
      BoundingBox latLonBoundingBox, RenderRequest renderRequest, long tileSize, boolean renderMockTiles,
      int heightDiffThreshold, int heightPointDiffThreshold,
      AbstractMapTileOutput tileOutputter)
  {
    // Prepare the collector give back values:
    HeightCollectorTile[] tiles = new HeightCollectorTile[9];

    // Collect all points in the shifted region:
    int counter = 0;
    for (int yShift=-1; yShift<=1; yShift++)
    {
      for (int xShift=-1; xShift<=1; xShift++)
      {
        // Calculates the real geographic region of this tile:
        double pixelsPerTile = tileOutputter.getPixelsPerTile(zoom);
        
        // Calculate bounding box, actually we get it via two points:
        int indexTileY = yTileIndex + yShift;
        // The top edge uses the smaller pixel value and the bottom edge the next tile's start.
        // With 256 pixels per tile, tile 3 spans pixels 768 to 1024.
        double indexPixelYTop = indexTileY * pixelsPerTile;
        double indexPixelYBottom = (indexTileY+1) * pixelsPerTile;
        int indexTileX = xTileIndex + xShift;
        double indexPixelXLeft = indexTileX * pixelsPerTile;
        double indexPixelXRight = (indexTileX+1) * pixelsPerTile;
        // Two opposite corners are enough: left-top gives lonLeft and latTop, right-bottom gives
        // lonRight and latBottom.
        Point lonLatLeftTop = tileOutputter.getPixelToLonLat(indexPixelXLeft, indexPixelYTop, zoom);
        Point lonLatrightBottom = tileOutputter.getPixelToLonLat(indexPixelXRight, indexPixelYBottom, zoom);
        double latTop = lonLatLeftTop.getY();
        double latBottom = lonLatrightBottom.getY();
        double lonLeft = lonLatLeftTop.getX();
        double lonRight = lonLatrightBottom.getX();

        // Calculate bounding box, actually we get it via two points:
        BoundingBox subTileBBox = new BoundingBox(lonLeft, latBottom, lonRight, latTop);

        // Collect the height values for the current sub tile:
        HeightCollectorTile currentTile = collectValues(zoom, xTileIndex + xShift, yTileIndex + yShift, 
            subTileBBox, renderRequest, tileSize, renderMockTiles,
            heightDiffThreshold, heightPointDiffThreshold, tileOutputter);
        
        // Add to result list:
        tiles[counter] = currentTile;
        
        counter++;
      }
    }
    
    return tiles;
  }
  
  /**
   * Returns the persisted collector tile when one exists. Otherwise it builds one from the 90°
   * tiles covering the request and persists it. Returns null as soon as a needed tile cannot be
   * loaded.
   */
  @Override
  public HeightCollectorTile collectValues(
      int zoom, int xTileIndex, int yTileIndex, 
      BoundingBox latLonBBox, RenderRequest renderRequest, long tileSize, boolean renderMockTiles,
      int heightDiffThreshold, int heightPointDiffThreshold,
      AbstractMapTileOutput tileOutputter)
  {
    // Load tile from cache:
    Optional<HeightCollectorTileCachePersister> optionalCollectTileCachePersister = tileCache.getHeightCollectorTileCachePersister();
    // The persisted tile is keyed by zoom, tile index and both thresholds, so changing a threshold
    // never reuses an older result.
    if (optionalCollectTileCachePersister.isPresent()) {
      Optional<HeightCollectorTile> optionalResult = optionalCollectTileCachePersister.get().load(zoom, xTileIndex, yTileIndex, heightDiffThreshold, heightPointDiffThreshold);
      if (optionalResult.isPresent()) {
        log.debug("collectValues(): Gebco tile was found in cache");

        return optionalResult.get();
      }
      // else - we were not able to load the serialized tile, therefor we need to construct it up.
    } else {
      log.debug("collectValues(): no Gebco tile cache configured");
    }

    BoundingBox latLonBoundingBox = latLonBBox;
    double collectorTileWidthLon = latLonBoundingBox.getWidth();
    double collectorTileHeightLat = latLonBoundingBox.getHeight();
    
    // We use a buffer of 50 pixels around the bounding box. This means we need to determine how much 50px are in lon and lat:
    double requiredBorderBufferPixel = 50.0d;
    // define how much we need to increase the border in all directions:
    // For close zoomlevels (small bounding box width) the buffer zone is enlarged by this factor (at least 1):
    double increaseCollectorBoundsForCloseupZoomlevels = (1.0d / collectorTileWidthLon) / 60.0d;
    // The factor only enlarges the buffer for narrow boxes. A width of 0.01° gives 1/0.01/60 ≈
    // 1.67, and any width of 1/60° or more is clamped to 1.
    if (increaseCollectorBoundsForCloseupZoomlevels < 1.0d)
    {
      increaseCollectorBoundsForCloseupZoomlevels = 1.0d;
    }
    // Converts the 50 px buffer into degrees, so tileSize must be positive. For a 1° wide box, 256
    // px and factor 1, that is 50*1/256 ≈ 0.195° added on each side.
    double increaseLon = requiredBorderBufferPixel * collectorTileWidthLon / tileSize * increaseCollectorBoundsForCloseupZoomlevels;
    double increaseLat = requiredBorderBufferPixel * collectorTileHeightLat / tileSize * increaseCollectorBoundsForCloseupZoomlevels;
    BoundingBox increasedLatLonBBox = new BoundingBox(
        latLonBoundingBox.getLeft() - increaseLon,
        latLonBoundingBox.getBottom() - increaseLat,
        latLonBoundingBox.getRight() + increaseLon,
        latLonBoundingBox.getTop() + increaseLat
        );
    
    // The collector keeps both the exact request box and the buffered box. tileSize is narrowed to
    // int here.
    HeightCollectorTile heightCollectorTile = new HeightCollectorTile(latLonBoundingBox, increasedLatLonBBox, (int)tileSize);

    // Determine all required Gebco tiles (90 x 90° grid):
    double margin = 0.01d;
    // The 0.01° margin pulls in the neighbouring column when an edge lies exactly on a 90°
    // boundary. A right edge at 0.0 becomes 0.01, ceils to 1 and snaps to 90, so the 0..90 column
    // is included.
    double leftLon = increasedLatLonBBox.getLeft()-margin;
    double topLat = increasedLatLonBBox.getTop()+margin;
    double rightLon = increasedLatLonBBox.getRight()+margin;
    double bottomLat = increasedLatLonBBox.getBottom()-margin;
    
    int leftLonBound = (int)Math.floor(leftLon);
    int rightLonBound = (int)Math.ceil(rightLon);
    int topLatBound = (int)Math.ceil(topLat);
    int bottomLatBound = (int)Math.floor(bottomLat);

    // Determine the top and bottom bounds:
    if (topLatBound >= 0)
    {
      // There are only two latitude rows. A box entirely north gives 0..90, one entirely south
      // gives -90..0, and one crossing the equator covers both.
      topLatBound = 90;
    }
    else
    {
      topLatBound = 0;
    }
    if (bottomLatBound >= 0)
    {
      bottomLatBound = 0;
    }
    else
    {
      bottomLatBound = -90;
    }
    
    // Determine the left and right bounds:
    if (leftLonBound < -180)
    {
      // -200 => -270
      leftLonBound = -270;
    }
    else if (leftLonBound > 180)
    {
      // 200 => -180
      leftLonBound = -180;
    }
    else if (leftLonBound >= -180 && leftLonBound < -90)
    {
      // -170 => -180
      leftLonBound = -180;
    }
    else if (leftLonBound >= -90 && leftLonBound < 0)
    {
      // -45 => -90
      leftLonBound = -90;
    }
    else if (leftLonBound >= 0 && leftLonBound < 90)
    {
      // 45 => 0
      leftLonBound = 0;
    }
    else if (leftLonBound >= 90 && leftLonBound < 180)
    {
      // 123 => 90
      leftLonBound = 90;
    }
    // The right edge snaps up to the end of its 90° column, e.g. 45 → 90 and -170 → -90. Past 180
    // it becomes 270 so the loop runs over the antimeridian, and exactly 180 matches no branch and
    // stays 180.
    if (rightLonBound < -180)
    {
      rightLonBound = -180;
    }
    else if (rightLonBound > 180)
    {
      rightLonBound = 270;
    }
    else if (rightLonBound >= -180 && rightLonBound < -90)
    {
      rightLonBound = -90;
    }
    else if (rightLonBound >= -90 && rightLonBound < 0)
    {
      rightLonBound = 0;
    }
    else if (rightLonBound >= 0 && rightLonBound < 90)
    {
      rightLonBound = 90;
    }
    else if (rightLonBound >= 90 && rightLonBound < 180)
    {
      rightLonBound = 180;
    }
    
    // The count only drives log messages. A box at lon 10..20, lat 40..50 snaps to lon 0..90 and
    // lat 0..90, which is one tile.
    int gebcoTilesToLoadCount = 0;
    for (int lon=leftLonBound; lon<rightLonBound; lon+=90)
    {
      for (int lat=bottomLatBound; lat<topLatBound; lat+=90)
      {
        gebcoTilesToLoadCount++;
      }
    }
    if (gebcoTilesToLoadCount > 10)
    {
      log.info("collectValues(): Approximately " + gebcoTilesToLoadCount + "+ Gebco tiles will be required");
    }
    if (gebcoTilesToLoadCount > 30)
    {
      log.info("collectValues(): Starting to check if all tiles are mocked");
    }
    // This pre-scan stops at the first tile whose file exists. getCachedTile adds every scanned
    // tile to the tile cache even if nothing is loaded afterwards.
    boolean isAtLeastOneTileNotMocked = false;
    for (int lon=leftLonBound; lon<rightLonBound && !isAtLeastOneTileNotMocked; lon+=90)
    {
      for (int lat=bottomLatBound; lat<topLatBound && !isAtLeastOneTileNotMocked; lat+=90)
      {
        // get the tile from cache and check whether its file exists on disk:
        ITile unloadedTile = this.tileCache.getCachedTile(lon, lat, heightDiffThreshold, heightPointDiffThreshold);
        boolean isTileFileExisting = tileCache.isTileFileExisting(unloadedTile);
        if (isTileFileExisting)
        {
          isAtLeastOneTileNotMocked = true;
        }
      }
    }
    if (gebcoTilesToLoadCount > 30)
    {
      if (isAtLeastOneTileNotMocked)
      {
        log.info("collectValues(): There are unmocked tiles, therefor continuing with normal collection of tiles");
      }
      else
      {
        log.info("collectValues(): All tiles would be mocked, therefor setting all tile values to 0");
      }
    }
    // if all tiles would be mocked => skip loading and return the empty collector tile
    if (!isAtLeastOneTileNotMocked)
    {
      // When no file exists for any needed tile, the still-empty collector tile is persisted and
      // returned without loading anything.
      if (heightCollectorTile != null)
      {
        // save the tile to cache:
        saveCollectedValuesToCache(zoom, xTileIndex, yTileIndex, heightCollectorTile, heightDiffThreshold, heightPointDiffThreshold);
      }
      return heightCollectorTile;
    }

    for (int lon=leftLonBound; lon<rightLonBound; lon+=90)
    {
      for (int lat=bottomLatBound; lat<topLatBound; lat+=90)
      {
        // get the tile from cache:
        ITile neededTile = this.tileCache.getCachedTile(lon, lat, heightDiffThreshold, heightPointDiffThreshold);
        // Loading happens only for tiles not yet loaded. A tile already in memory is reused
        // regardless of how it got there.
        if (!neededTile.isLoaded())
        {
          // try to load the tile raw when not already loaded
          neededTile = loadTile(neededTile, heightDiffThreshold);
          // if load failed, we need to skip this method entirely to not display incomplete tiles:
          if (neededTile == null)
          {
            // Nothing is persisted on this path, so a later call tries the whole collection again.
            return null;
          }
        }
        
        // mocked tiles are only rendered when requested
        if (!neededTile.isMocked() || renderMockTiles)
        {
          // merge the tile data into the result object:
          heightCollectorTile = neededTile.renderIntoCollector(zoom, xTileIndex, yTileIndex, 
              renderRequest, heightCollectorTile, tileOutputter, this.tileCache);
        }
      }
    }
    
    // Only the tile finally returned by renderIntoCollector is persisted.
    if (heightCollectorTile != null) {
      // Save the calculated tile to cache:
      saveCollectedValuesToCache(zoom, xTileIndex, yTileIndex, heightCollectorTile, heightDiffThreshold, heightPointDiffThreshold);
    }

    return heightCollectorTile;
  }
}
