package de.zalbeza.maprender.resources.gebco;

import de.zalbeza.maprender.config.xml.RenderConfigurationGebco;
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

/**
 * Stores the tiles currently loaded for easy quick access.
 * 
 */
public class GebcoTileCache implements ITileCache 
{
  /** Logger. */
  protected Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * The amount of tiles that should be cached.
   */
  private int cacheSize;
  
  /**
   * Holds all cached tiles.
   * <p>
   * When cacheSize is reached, the tile longest unused (begin of the list) should be removed.
   * When a new one is required:
   * <ul>
   * <li>test if already in list; when yes: update position to the end of the list.</li>
   * <li>when not present in list, create it and put it at the end of the list. Remove the
   * first tile when list was at cacheSize.</li>
   * </ul>
   */
  private ArrayList<ITile> tiles;
  
  /**
   * Used to load a tile from local disk.
   */
  private GebcoTileLoader tileLoader;
  
  /**
   * Access to the cache for Collect tiles.
   */ 
  private HeightCollectorTileCachePersister collectTileCachePersister;
  
  /**
   * Amount of cache hits; used to trigger a GC every 10 hits.
   */
  private int tilesRemovedFromCache = 0;
  
  /**
   * Constructor.
   */
  public GebcoTileCache(RenderConfigurationGebco gebcoConfig)
  {
    // Without a configuration, tiles, tileLoader and the persister stay null and cacheSize stays
    // 0.
    if (gebcoConfig != null)
    {
      this.cacheSize = gebcoConfig.getCache();
      this.tiles = new ArrayList<ITile>();
      this.tileLoader = new GebcoTileLoader(gebcoConfig.getFolder(), gebcoConfig.getFormat(), gebcoConfig.getZipped(), gebcoConfig.getMockMissingTiles(), gebcoConfig.getMockSize());
      // persist computed height collector tiles to disk when a file cache is configured
      if (gebcoConfig.getFileCache() != null)
      {
        // The persister exists only when a file cache is configured. Otherwise
        // getHeightCollectorTileCachePersister returns an empty Optional.
        this.collectTileCachePersister = new HeightCollectorTileCachePersister(gebcoConfig.getFileCache(), gebcoConfig.getFileCacheMaxZoom());
      }
    }
    else
    {
      log.error("SrtmTileCache: Cannot load srtm tiles since no srtm configuration is available. This is likely a misconfiguration that will result in broken rendering.");
    }
  }
  
  /**
   * Tiles already in the list (by equals) are ignored. When the list grows past cacheSize, index
   * 0, the least recently used entry, is evicted. With cacheSize 0 every added tile is dropped at
   * once.
   */
  @Override
  public void addTile(ITile tile) 
  {
    if (tile != null)
    {
        // add tile if wasn't already in cache:
        if (!tiles.contains(tile))
        {
            tiles.add(tile);
       
            // maintain cache size:
            if (tiles.size() > cacheSize) {
                int deleteIndex = 0; // always delete first tile - since cause longest unused...
                log.debug("addTile: removed tile from cache. Mocked=" + getTiles().get(deleteIndex).isMocked() + " / " + tiles.get(deleteIndex).getFileName() + " (Cache-size is " + tiles.size() + ")");
                tiles.remove(deleteIndex);
            }
        }
    }
  }
  
  @Override
  public synchronized List<ITile> getUnloadedTiles(BoundingBox latLonBBox, int heightDiffThreshold, int heightPointDiffThreshold)
  {
    return getUnloadedTiles(latLonBBox.getLeft(), latLonBBox.getTop(), latLonBBox.getRight(), latLonBBox.getBottom(), heightDiffThreshold, heightPointDiffThreshold);
  }
  
  /**
   * Only the sign of lat matters. lon is wrapped into -180..179 first: -270 maps to 90, 200 maps
   * to -180, and 180 maps to -180. Lookup is by column, row and both thresholds.
   */
  @Override
  public synchronized ITile getCachedTile(int lon, int lat, int heightDiffThreshold, int heightPointDiffThreshold)
  {
    // Determine the 90° tile the coordinates belong to:
      int adjustedLat90 = 0;
      int adjustedLon90 = 0;
      
    if (lat >= 0)
    {
        adjustedLat90 = 0;
    }
    else
    {
        adjustedLat90 = -90;
    }

    lon = Math.floorMod(lon + 180, 360) - 180;
    if (lon >= -180 && lon < -90)
    {
      // -170 => -180
        adjustedLon90 = -180;
    }
    else if (lon >= -90 && lon < 0)
    {
      // -45 => -90
        adjustedLon90 = -90;
    }
    else if (lon >= 0 && lon < 90)
    {
      // 45 => 0
        adjustedLon90 = 0;
    }
    else if (lon >= 90 && lon < 180)
    {
      // 123 => 90
        adjustedLon90 = 90;
    }
    
    for (int i=0; i<tiles.size(); i++) {
        ITile tile = tiles.get(i);
        // Test if this is the tile we are looking for:
        if ((tile.getLon() == adjustedLon90) && (tile.getLat() == adjustedLat90)
                && (tile.getHeightDiffThreshold() == heightDiffThreshold)
                && (tile.getHeightPointDiffThreshold() == heightPointDiffThreshold)) {
            // if found, update the position:
            tiles.add(tile);
            // The tile was appended just above, and i is below the old size, so this removes its
            // old position. The net effect moves the hit to the end as most recently used.
            tiles.remove(i);
            
            // trigger garbage collection every 10 cache hits:
            tilesRemovedFromCache++;
            // The counter counts cache hits, so System.gc() runs on every tenth hit.
            if (tilesRemovedFromCache % 10 == 0)
            {
                System.gc();
            }
            
            // return the requested tile:
            return tile;
        }
     }
    
    // if we arrive here, we need to add the tile (it is not yet in cache)
    GebcoTile tile = new GebcoTile(adjustedLat90, adjustedLon90, heightDiffThreshold, heightPointDiffThreshold);
    if (tile != null)
    {
      // directly add it to the cache:
      addTile(tile);
        
        return tile;
    }
    return null;    
  }

  /**
   * Iterates whole degrees, so the result repeats the same 90° tile. A box over lon 0..2 and lat
   * 0..1 yields two entries, both the 0/0 tile.
   */
  @Override
  public synchronized List<ITile> getUnloadedTiles(double leftLon, double topLat, double rightLon, double bottomLat, int heightDiffThreshold, int heightPointDiffThreshold)
  {
    ArrayList<ITile> result = new ArrayList<ITile>();
    
    int leftLonBound = (int)Math.floor(leftLon);
    int rightLonBound = (int)Math.ceil(rightLon);
    int topLatBound = (int)Math.ceil(topLat);
    int bottomLatBound = (int)Math.floor(bottomLat);
    
    for (int lon=leftLonBound; lon<rightLonBound; lon++ )
    {
      for (int lat=bottomLatBound; lat<topLatBound; lat++)
      {
        // get the tile from cache:
        ITile tile = this.getCachedTile(lon, lat, heightDiffThreshold, heightPointDiffThreshold);
        if (tile == null)
        {
            tile = new GebcoTile(lat, lon, heightDiffThreshold, heightPointDiffThreshold);
            // directly add it a place in the cache:
            addTile(tile);
        }
        result.add(tile);
      }
    }
    
    return result;
    
  }
  
  @Override
  public synchronized ITile loadTile(ITile unloadedTile, int heightDiffThreshold)
  {
      // Requires a GebcoTile because of the cast. The loader returns null when the file is missing
      // and mocking is off.
      if (!unloadedTile.isLoaded())
    {
        // load tile from disk
        unloadedTile = tileLoader.loadTile((GebcoTile)unloadedTile);
    }
    return unloadedTile;
  }
  
  @Override
  public synchronized ITile loadTileFromFlattenedFile(ITile unloadedTile, int heightDiffThreshold)
  {
    return unloadedTile;
  }

  /**
   * This is the live list, so changes made through it alter the cache directly.
   */
  @Override
  public ArrayList<ITile> getTiles()
  {
    return this.tiles;
  }
  
  @Override
  public Optional<HeightCollectorTileCachePersister> getHeightCollectorTileCachePersister()
  {
    return Optional.ofNullable(this.collectTileCachePersister);
  }

  public boolean isTileFileExisting(ITile unloadedTile) {
    return tileLoader.isTileFileExisting(unloadedTile);
  }
  
  @Override
  public synchronized void purgeZoomSpecificCaches()
  {
    log.info("purgeZoomSpecificCaches()");
    // Drops every cached tile regardless of zoom. Persisted collector tiles are not touched.
    this.tiles.clear();
  }
  
  @Override
  public synchronized void logCache() {
    log.info("logCache: starting to log all tiles currently in the gebco tile cache: #" + tiles.size());
    // Sorting works on a copy, so the least-recently-used order of the cache is kept.
    List<ITile> sortedTiles = this.tiles.stream()
      .sorted(Comparator.comparing(ITile::getFileName))
      .collect(Collectors.toList());
    
    for (int i = 0; i < sortedTiles.size(); i++) {
      log.info("logCache: " + i + ": " + sortedTiles.get(i).getFileName());
    }
  }
}
