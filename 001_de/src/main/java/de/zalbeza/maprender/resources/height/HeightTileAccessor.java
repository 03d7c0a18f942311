/*
 * Picks one height data source from the datasource configuration and forwards every ITileAccessor
 * call to it. The constructor checks SRTM, JAXA, GEBCO and LGL-BW in that order and uses only the
 * first one configured, wrapping a source-specific tile cache in the matching accessor. Tile
 * listing and loading go through the delegate's tile cache, while collecting and saving values go
 * to the delegate accessor itself. If no source is configured the delegate stays null: isAvailable
 * then returns false, and the other methods, which use the delegate unchecked, cannot be called.
 */
package de.zalbeza.maprender.resources.height;

import de.zalbeza.maprender.config.xml.RenderConfigurationDatasources;
import de.zalbeza.maprender.config.xml.RenderConfigurationGebco;
import de.zalbeza.maprender.config.xml.RenderConfigurationJaxa;
import de.zalbeza.maprender.config.xml.RenderConfigurationLglBw;
import de.zalbeza.maprender.config.xml.RenderConfigurationSrtm;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.gebco.GebcoTileAccessor;
import de.zalbeza.maprender.resources.gebco.GebcoTileCache;
import de.zalbeza.maprender.resources.jaxa.JaxaTileAccessor;
import de.zalbeza.maprender.resources.jaxa.JaxaTileCache;
import de.zalbeza.maprender.resources.lglbw.LglBwTileAccessor;
import de.zalbeza.maprender.resources.lglbw.LglBwTileCache;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.srtm.SrtmTileAccessor;
import de.zalbeza.maprender.resources.srtm.SrtmTileCache;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a single height data source
 */
public class HeightTileAccessor implements ITileAccessor {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Set at most once, in the constructor, and null when the configuration names none of the four
	 * sources.
	 */
	ITileAccessor accessorImpl;
	public HeightTileAccessor(RenderConfigurationDatasources renderConfigurationDatasources) {
		// Order sets priority: with both SRTM and JAXA configured, only SRTM is used and the JAXA
		// settings are ignored.
		if(renderConfigurationDatasources.getSrtm() != null) {
			RenderConfigurationSrtm srtmConfig = renderConfigurationDatasources.getSrtm();
			SrtmTileCache srtmTileCache = new SrtmTileCache(srtmConfig);
			accessorImpl = new SrtmTileAccessor(srtmTileCache);
		}
		else if(renderConfigurationDatasources.getJaxa() != null) {
			RenderConfigurationJaxa jaxaConfig = renderConfigurationDatasources.getJaxa();
			JaxaTileCache jaxaTileCache = new JaxaTileCache(jaxaConfig);
			accessorImpl = new JaxaTileAccessor(jaxaTileCache);
		}
		else if(renderConfigurationDatasources.getGebco() != null) {
			RenderConfigurationGebco gebcoConfig = renderConfigurationDatasources.getGebco();
			GebcoTileCache gebcoTileCache = new GebcoTileCache(gebcoConfig);
			accessorImpl = new GebcoTileAccessor(gebcoTileCache);
		}
		else if(renderConfigurationDatasources.getLglBw() != null) {
			RenderConfigurationLglBw lglBwConfig = renderConfigurationDatasources.getLglBw();
			LglBwTileCache lglBwTileCache = new LglBwTileCache(lglBwConfig);
			accessorImpl = new LglBwTileAccessor(lglBwTileCache);
		}
	}
	
	@Override
	public List<ITile> getCachedTiles() {
		// Lists every tile held by the delegate's cache, loaded or not.
		return accessorImpl.getTileCache().getTiles();
	}
	
	@Override
	public boolean isAvailable() {
		// The null check lets callers probe an empty configuration safely before using any other
		// method.
		return (accessorImpl != null && accessorImpl.isAvailable());
	}

	@Override
	public List<ITile> getUnloadedTiles(BoundingBox latLonBBox, int heightDiffThreshold, int heightPointDiffThreshold) {
		// Asks the delegate's cache, not the delegate accessor, so results depend only on that
		// cache's state for the box and thresholds.
		return accessorImpl.getTileCache().getUnloadedTiles(latLonBBox, heightDiffThreshold, heightPointDiffThreshold);
	}
	
	@Override
	public ITile loadTile(ITile unloadedTile, int heightDiffThreshold) {
		// Loading is likewise done by the cache, which is expected to return the loaded form of
		// the given tile.
		return accessorImpl.getTileCache().loadTile(unloadedTile, heightDiffThreshold);
	}

	@Override
	public void saveCollectedValuesToCache(int zoom, int xTileIndex, int yTileIndex,
			HeightCollectorTile heightCollectorTile, int heightDiffThreshold, int heightPointDiffThreshold) {
		// Saving is left to the delegate accessor, which decides where and how the collected tile
		// is cached.
		accessorImpl.saveCollectedValuesToCache(zoom, xTileIndex, yTileIndex, heightCollectorTile, heightDiffThreshold, heightPointDiffThreshold);
	}

	@Override
	public HeightCollectorTile collectValues(int zoom, int xTileIndex, int yTileIndex,
			BoundingBox latLonBBox, RenderRequest renderRequest, long tileSize,
			boolean renderMockTiles, int heightDiffThreshold, int heightPointDiffThreshold, AbstractMapTileOutput tileOutputter) {
		// Collection for one zoom/x/y tile is fully delegated; all arguments, including mock
		// rendering and the output format, pass through unchanged.
		return accessorImpl.collectValues(zoom, xTileIndex, yTileIndex, latLonBBox, renderRequest, tileSize, renderMockTiles, heightDiffThreshold, heightPointDiffThreshold, tileOutputter);
	}

	@Override
	public HeightCollectorTile[] collectSurroundingValues(int zoom, int xTileIndex,
			int yTileIndex, BoundingBox latLonBoundingBox, RenderRequest renderRequest,
			long tileSize, boolean renderMockTiles, int heightDiffThreshold, int heightPointDiffThreshold, AbstractMapTileOutput tileOutputter) {
		// Same delegation for the neighbouring tiles, returned as an array by the delegate.
		return accessorImpl.collectSurroundingValues(zoom, xTileIndex, yTileIndex, latLonBoundingBox, renderRequest, tileSize, renderMockTiles, heightDiffThreshold, heightPointDiffThreshold, tileOutputter);
	}
	
	@Override
	public ITileCache getTileCache() {
		return accessorImpl.getTileCache();
	}

}
