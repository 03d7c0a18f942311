package de.zalbeza.maprender.resources.jaxa;

import de.zalbeza.maprender.config.xml.RenderConfigurationJaxa;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.resources.height.HeightCollectorTileCachePersister;
import de.zalbeza.maprender.resources.height.ITile;
import de.zalbeza.maprender.resources.height.ITileCache;
import de.zalbeza.maprender.resources.jaxa.cache.JaxaFlattenedTileCachePersister;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes care of loading/caching jaxa-tiles.   
 */
public class JaxaTileCache implements ITileCache{

	protected Logger                 log                = LoggerFactory.getLogger(this.getClass());

	private int cacheSize;
	private ArrayList<ITile> tiles;
	private JaxaTileLoader tileLoader;
    private HeightCollectorTileCachePersister collectTileCachePersister;
    private JaxaFlattenedTileCachePersister flattenedTileCachePersister;
	
	private int tilesRemovedFromCache = 0; 
	
	/**
	 * Constructor  
	 */
	public JaxaTileCache(RenderConfigurationJaxa jaxaConfig) 
	{
		if(jaxaConfig != null)
		{
			this.cacheSize = jaxaConfig.getCache();
			this.tiles = new ArrayList<ITile>();

			this.tileLoader = new JaxaTileLoader(jaxaConfig.getFolder(), jaxaConfig.getFormat(), jaxaConfig.getZipped(), jaxaConfig.getMockMissingTiles(), jaxaConfig.getMockSize());


			if(jaxaConfig.getFileCache() != null)
			{
				this.collectTileCachePersister = new HeightCollectorTileCachePersister(jaxaConfig.getFileCache(), jaxaConfig.getFileCacheMaxZoom());
			}
			
			if(jaxaConfig.getFlattenedCache() != null) {
				this.flattenedTileCachePersister = new JaxaFlattenedTileCachePersister(jaxaConfig.getFlattenedCache());
			}
		}
		else
		{
			log.error("SrtmTileCache: Cannot load srtm tiles since no srtm configuration is available. This is likely a misconfiguration that will result in broken rendering.");
		}
		
	}
	
	/**
	 * Adds a tile to the cache. 
	 * If cache is full, the oldest tile at the start of the list will be eliminated in order to reserve the required space.  
	 * @param tile tile to add
	 */	
	@Override
	public void addTile(ITile tile)
	{
		// Skip tiles that already exist in cache
		if (tile != null && !tiles.contains(tile))
		{
			this.tiles.add(tile);
			
			// Only one tile is added per call, so a single removal brings the size back to
			// cacheSize. Index 0 is the least recently used, since hits are moved to the end.
			if (this.tiles.size() > this.cacheSize)
			{
				int deleteIndex = 0;
				log.debug("addTile: removed tile from cache. Mocked=" + this.getTiles().get(deleteIndex).isMocked() + " / " + tiles.get(deleteIndex).getFileName() + " (Cache-size is " + this.tiles.size() + ")");
				this.tiles.remove(deleteIndex); 
			}
		}
	}
	
	
	/**
	 * Loads the jaxa-tiles for the given latitude/longitude-bounds. 
	 */
	@Override
	public synchronized List<ITile> getUnloadedTiles(BoundingBox latLonBBox, int heightDiffThreshold, int heightPointDiffThreshold)
	{
		return this.getUnloadedTiles(latLonBBox.getLeft(), latLonBBox.getTop(), latLonBBox.getRight(), latLonBBox.getBottom(), heightDiffThreshold, heightPointDiffThreshold) ;  
	
	}
	
	
	/**
	 * Returns a cached tile, otherwise creates and adds a new one.
	 */
	@Override
	public synchronized ITile getCachedTile(int lon, int lat, int heightDiffThreshold, int heightPointDiffThreshold)
	{
		for (int i = 0; i < this.tiles.size(); i++)
		{
			ITile tile = this.tiles.get(i);
			// All four values must match. The same lon/lat with other thresholds is a separate
			// cache entry.
			if (tile.getLon() == lon && tile.getLat() == lat && tile.getHeightDiffThreshold() == heightDiffThreshold && tile.getHeightPointDiffThreshold() == heightPointDiffThreshold)
			{
				// Tile was already added to the cache ==> move it to the end of the list to avoid being deleted soon(er)
				this.tiles.add(tile);

				// Appending before removing keeps index i pointing at the old entry, because add()
				// only grows the tail. The tile ends up last, so addTile() evicts it last.
				this.tiles.remove(i);

				this.tilesRemovedFromCache++;

				// Counts cache hits, and every tenth hit calls System.gc().
				if (this.tilesRemovedFromCache % 10 == 0)
				{
					System.gc();
				}

				return tile;
			}
		}

		// Arguments are ordered lat first, then lon.
		JaxaTile tile = new JaxaTile(lat, lon, heightDiffThreshold, heightPointDiffThreshold);
		if (tile != null)
		{
			this.addTile(tile);
			return tile;
		}
		else
		{
			return null;
		}
		
	}
	
	/**
	 * Loads the jaxa-tiles for the given latitude/longitude-bounds. 
	 */
	@Override
	public synchronized List<ITile> getUnloadedTiles(double leftLon, double topLat, double rightLon, double bottomLat, int heightDiffThreshold, int heightPointDiffThreshold)
	{
		// Prepare variable to store always all required tiles
		ArrayList<ITile> result = new ArrayList<ITile>();
		
		// As every jaxa tile does have a one-degree size:		
		// * Convert them into integer-values 
		int leftLonBound = (int)Math.floor(leftLon);
		int rightLonBound = (int)Math.ceil(rightLon);
		int topLatBound = (int)Math.ceil(topLat);
		int bottomLatBound = (int)Math.floor(bottomLat);
		
		// Now loop through these bounds and load the tiles for it
		for(int lon = leftLonBound; lon<rightLonBound; lon++)
		{
			for(int lat = bottomLatBound; lat<topLatBound; lat++)
			{
				// Check if tile is already cached. If yes, return cached tile, if not create new one in cache

				ITile tile = getCachedTile(lon, lat, heightDiffThreshold, heightPointDiffThreshold);
				
				if (tile == null)
				{
					tile = new JaxaTile(lat, (lon), heightDiffThreshold, heightPointDiffThreshold);
					this.addTile(tile);
				}

				result.add(tile);
			}
		}
		
		return result;
	}
	
	/**
	 * Loads a tile. If heightDiffThreshold is positive, a flattened tile from cache is tried first.
	 * If the tile is still not loaded, it is loaded by the tile loader.
	 */
	@Override
	public synchronized ITile loadTile(ITile unloadedTile, int heightDiffThreshold) 
	{
		// First check if the tile is available as a flattened tile in cache
		if(heightDiffThreshold>0){
			unloadedTile = loadTileFromFlattenedFile(unloadedTile, heightDiffThreshold);
		}
		
		// If no flattened file was loaded, load the tile via the tile loader
		if(!unloadedTile.isLoaded()){
			// The tile loader takes a JaxaTile, so any tile still unloaded here must be one.
			unloadedTile = this.tileLoader.loadTile((JaxaTile)unloadedTile);
		}
		
		return unloadedTile;
	}
	
	/**
	 * Returns the flattened tile from the cache if one is available, otherwise the given tile.
	 */
	@Override
	public synchronized ITile loadTileFromFlattenedFile(ITile unloadedTile, int heightDiffThreshold)
	{
		// May return a different instance from the one passed in. Callers must keep the returned
		// tile.
		if(this.flattenedTileCachePersister != null){
			Optional<JaxaTile> optionalJaxaTile = flattenedTileCachePersister.load(unloadedTile.getLat(), unloadedTile.getLon(), heightDiffThreshold);
			if(optionalJaxaTile.isPresent())
			{
				log.info("loadTile: loading flattened srtm tile "+optionalJaxaTile.get().getFileName());
				return optionalJaxaTile.get();
			}
		}
		
		return unloadedTile;
	}
	
	
	
	/**
	 * Returns tiles
	 * @return ArrayList<ITile> tiles
	 */
	@Override
	public ArrayList<ITile> getTiles()
	{
		return this.tiles;
	}
	
	/**
	 * Returns the collectTileCachePersister
	 * @return Optional<HeightCollectorTileCachePersister>
	 */
	@Override
	public Optional<HeightCollectorTileCachePersister> getHeightCollectorTileCachePersister()
	{
		return Optional.ofNullable(this.collectTileCachePersister);
	}
	
	public boolean isTileFileExisting(ITile unloadedTile) {
		return this.tileLoader.isTileFileExisting(unloadedTile);
	}
	
	/**
	 * Provides ability to clean up zoom-depending stored tile-caches and tiles
	 */
	@Override
	public synchronized void purgeZoomSpecificCaches()
	{
		log.info("purgeZoomSpecificCaches()");
		this.tiles.clear();
	}

	@Override
	public synchronized void logCache()
	{
		log.info("logCache: starting to log all tiles currently in the jaxa tile cache: #" + this.tiles.size());
		// Sorts a copy for logging; the order in the cache, which drives eviction, is unchanged.
		List<ITile> sortedTiles = this.tiles.stream().sorted(Comparator.comparing(ITile::getFileName)).collect(Collectors.toList());
		for (int i=0; i<sortedTiles.size(); i++)
		{
			log.info("logCache: " + i + ": " + sortedTiles.get(i).getFileName());
		}
	}
	
}
