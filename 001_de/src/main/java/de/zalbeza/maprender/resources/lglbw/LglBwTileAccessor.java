package de.zalbeza.maprender.resources.lglbw;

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
 * Hilfsmethoden für den Zugriff auf einzelne Höhenkacheln. Verwaltet auch das Sammeln der Werte in Kollektor-Kacheln und deren Speicherung im Cache.
 * 
 */
public class LglBwTileAccessor implements ITileAccessor {
	
	protected Logger log = LoggerFactory.getLogger(getClass());
		
	private LglBwTileCache tileCache;
		
	/**
	 * LglBw Hilfsmethoden
	 */
	private LglBwHelper lglBwHelper = null;
	
	public LglBwTileAccessor(LglBwTileCache tileCache) {
		lglBwHelper = new LglBwHelper();
		// Nimmt die initiale Tilecache
		this.tileCache = tileCache;
	}

	/**
	 * Methode zum Zugriff auf die aktuell im Accessor gecachten und gespeicherten LglBw Kacheln. Gibt die Kacheln als Liste zurück.
	 * @return Liste der Kacheln, die zur Zeit im Adapter gecached sind.
	 */
	@Override
	public List<ITile> getCachedTiles() {
		return tileCache.getTiles();
	}
	
	@Override
	public LglBwTileCache getTileCache() {
		return tileCache;
	}
	
	@Override
	public boolean isAvailable() {
		// The other methods dereference tileCache without a check, so they assume this returns
		// true.
		return this.tileCache != null;
	}
	
	/**
	 * for a bounding box of lat lon coordinates get the tiles that are not yet loaded
	 */
	@Override
	public List<ITile> getUnloadedTiles(BoundingBox latLonBBox, int heightDiffThreshold, int heightPointDiffThreshold) {
		return this.tileCache.getUnloadedTiles(latLonBBox, heightDiffThreshold, heightPointDiffThreshold);
	}
	
	/**
	 * Befuellt einen uebergebenen Tile Puffer. Ruft tileCache.loadTile auf.
	 * @param unloadedTile die zu ladende Kachel
	 */
	@Override
	public ITile loadTile(
			ITile unloadedTile,
			int heightDiffThreshold
			) {
		
		return tileCache.loadTile(unloadedTile, heightDiffThreshold);
	}
	
	/**
	 * Prueft, ob die zu ladende Datei auf der Platte gefunden werden kann oder nicht.
	 */
	public boolean isTileFileExisting(ITile unloadedTile) {
		
		return tileCache.isTileFileExisting(unloadedTile);
	}
	
	@Override
	public void saveCollectedValuesToCache(int zoom, int xTileIndex, int yTileIndex, HeightCollectorTile heightCollectTile, int heightDiffThreshold, int heightPointDiffThreshold) {
		
		Optional<HeightCollectorTileCachePersister> optionalCollectTileCachePersister = tileCache.getHeightCollectorTileCachePersister();
		if (optionalCollectTileCachePersister.isPresent()) {
			// The persister stores the collector under zoom, tile indices and both thresholds, the
			// same key load uses in collectValues.
			optionalCollectTileCachePersister.get().persist(zoom, xTileIndex, yTileIndex, heightCollectTile, heightDiffThreshold, heightPointDiffThreshold);
			log.debug("saveCollectedValuesToCache(): LglBw tile was saved to cache");
		} else {
			log.debug("saveCollectedValuesToCache(): no LglBw tile cache configured");
		}
	}
	
	@Override
	public HeightCollectorTile[] collectSurroundingValues(
			int zoom,
			int xTileIndex,
			int yTileIndex,
			BoundingBox latLonBoundingBox,
			RenderRequest renderRequest,
			long tileSize,
			boolean renderMockTiles,
			int heightDiffThreshold,
			int heightPointDiffThreshold,
			AbstractMapTileOutput tileOutputter
			) {
		
		HeightCollectorTile[] tiles = new HeightCollectorTile[9];
		int counter = 0;
		// yShift is the outer loop, so index = (yShift + 1) * 3 + (xShift + 1) and the requested
		// tile is at 4.
		for (int yShift = -1; yShift <= 1; yShift++) {
			for (int xShift = -1; xShift <= 1; xShift++) {
				
				// Die Pixelkoordinaten
				double pixelsPerTile = tileOutputter.getPixelsPerTile(zoom); 
				
				// Koordinaten der oberen linken Ecke der Pixelkachel und der unteren rechten Ecke der Pixelkachel
				int indexTileY = yTileIndex + yShift;  
				// With 256 pixels per tile and indexTileY 9, the tile spans pixel rows 2304 to
				// 2560.
				double indexPixelYTop = indexTileY*pixelsPerTile; // left top pixel coords of this tile 
				double indexPixelYBottom = (indexTileY+1)*pixelsPerTile; // right bottom pixel of this tile coords
				int indexTileX = xTileIndex + xShift; 
				double indexPixelXLeft = indexTileX*pixelsPerTile; // left top pixel coords of this tile
				double indexPixelXRight = (indexTileX+1)*pixelsPerTile; // right bottom pixel of this tile coords
				
				
				// Koordinaten der Ecken der Kachel in Lon-Lat als Geographische Koordinaten
				Point lonLatLeftTop  = tileOutputter.getPixelToLonLat(indexPixelXLeft, indexPixelYTop,zoom);
				Point lonLatrightBottom = tileOutputter.getPixelToLonLat(indexPixelXRight, indexPixelYBottom, zoom);
								
				// Geographische Vektoren der Kachel-Ecken
				double latTop = lonLatLeftTop.getY();
				double latBottom = lonLatrightBottom.getY();
				double lonLeft = lonLatLeftTop.getX();
				double lonRight = lonLatrightBottom.getX();
								
				// Beispiel: lonLeft lower than lonRight
				BoundingBox subTileBBox = new BoundingBox(lonLeft, latBottom,lonRight, latTop);
				
				
				// gibt geolatlon BBox, pixeltilesize an die collectValues Methode weiter 
				// zur Ermittlung der HeightMap 
				HeightCollectorTile currentTile = this.collectValues(
						zoom, 
						xTileIndex + xShift, 
						yTileIndex + yShift, 
						subTileBBox, 
						renderRequest, 
						tileSize, 
						renderMockTiles, 
						heightDiffThreshold, 
						heightPointDiffThreshold, 
						tileOutputter);
				tiles[counter] = currentTile;
				counter++;
			}
		}
		return tiles;
	}

	
	/**
	 * Befuellt die HeightMap Tabelle der benoetigten HeightCollectorTile Instanz mit den Werten der LglBw Kacheln.
	 * Ist ein Cache fuer Kollektor-Kacheln konfiguriert, wird zuerst dort gesucht und das Ergebnis dort gespeichert.
	 */
	@Override
	public HeightCollectorTile collectValues(
			int zoom,
			int xTileIndex,
			int yTileIndex,			
			BoundingBox latLonBBox, 
			RenderRequest renderRequest, 
			long tileSize,
			boolean renderMockTiles, 
			int heightDiffThreshold, 
			int heightPointDiffThreshold,
			AbstractMapTileOutput tileOutputter) {
			
		Optional<HeightCollectorTileCachePersister> optionalCollectTileCachePersister = tileCache.getHeightCollectorTileCachePersister();
		if (optionalCollectTileCachePersister.isPresent()) {
			// A cached collector is returned as it is, skipping border enlargement, loading and
			// post-processing.
			Optional<HeightCollectorTile> optionalResult = optionalCollectTileCachePersister.get().load(zoom, xTileIndex, yTileIndex, heightDiffThreshold, heightPointDiffThreshold);
			if (optionalResult.isPresent()) {
				log.debug("collectValues(): LglBw tile was found in cache");
				// Collektor-Kachel ist bereits geladen
				return optionalResult.get();
			}
		} else {
			log.debug("collectValues(): no LglBw tile cache configured");
		}


		// Breite und Höhe des Kachelausschnitts in Geographischen Koordinaten ermitteln
		double collectorTileWidthLon = latLonBBox.getWidth(); 
		double collectorTileHeightLat = latLonBBox.getHeight(); 
		
		// Hardcoded: ein zu berechnender Puffer von 50 Pixeln am Rand einer Kachel,
		// damit die Nachbarkachel richtig angezeigt wird.
		double requiredBorderBufferPixel = 50;
		
		// Vergroesserungsfaktor des Randpuffers bei Closeups, mindestens 1
		double increaseCollectorBoundsForCloseupZoomlevels = (1.0/collectorTileWidthLon)/100;
		// This factor grows only for tiles narrower than 0.01 degrees of longitude. A width of
		// 0.001 gives (1 / 0.001) / 100 = 10; a width of 0.02 gives 0.5, which is raised to 1.
		if (increaseCollectorBoundsForCloseupZoomlevels < 1) {
			increaseCollectorBoundsForCloseupZoomlevels = 1;
		}
		
		// Erweiterung des Rahmens um den Randpuffer auf jeder Seite, umgerechnet in Geographische Koordinaten
		double increaseLon = requiredBorderBufferPixel * collectorTileWidthLon / tileSize * increaseCollectorBoundsForCloseupZoomlevels;
		double increaseLat = requiredBorderBufferPixel * collectorTileHeightLat / tileSize * increaseCollectorBoundsForCloseupZoomlevels;
				
		// eine neue BBox fuer die Breite und Laenge der Raster Kachel in Geographischen Koordinaten anlegen
		BoundingBox increasedLatLonBBox = new BoundingBox(
				latLonBBox.getLeft()-increaseLon, 
				latLonBBox.getBottom()-increaseLat, 
				latLonBBox.getRight()+increaseLon, 
				latLonBBox.getTop()+increaseLat
			);
		// The collector keeps both the requested box and the enlarged box it collects from.
		HeightCollectorTile heightCollectorTile = new HeightCollectorTile(latLonBBox, increasedLatLonBBox, (int) tileSize);


		double margin = 0.0;
		double leftLon = increasedLatLonBBox.getLeft() - margin;
		double topLat = increasedLatLonBBox.getTop() + margin;
		double rightLon = increasedLatLonBBox.getRight() + margin;
		double bottomLat = increasedLatLonBBox.getBottom() - margin;
		
		// The factor 1000.0 yields kilometre coordinates, the same units as the easting and
		// northing of LglBwTile used as cache keys.
		Point leftBottom = lglBwHelper.getEastingNorthingFromLatLon(leftLon, bottomLat, 1000.0);
		Point rightTop = lglBwHelper.getEastingNorthingFromLatLon(rightLon, topLat, 1000.0);
		
		// Anzahl der Tiles
		int lglbwTilesToLoadCount = 0;
		// This steps in whole kilometres from the possibly fractional lower-left corner; the int
		// casts below truncate to the tile index. The count only drives logging.
		for (double easting=leftBottom.getX(); easting<=rightTop.getX(); easting+=1) {
			for (double northing=leftBottom.getY(); northing<=rightTop.getY(); northing+=1) {
				lglbwTilesToLoadCount++;
			}
		}
		if (lglbwTilesToLoadCount > 10) {
			log.info("collectValues(): Approximately " + lglbwTilesToLoadCount + "+ LglBw tiles will be required");
		}
		
		// Presampling: Sind alle benoetigten Tiles gemocked dann wird die HeightCollectTile nicht gerendert und bleibt mit 0 Werten liegen
		boolean isAtLeastOneTileNotMocked = false;
		// The loop stops at the first tile that has a file or is not mocked. Tiles loaded on the
		// way stay in the cache for the rendering loop below.
		for (double easting=leftBottom.getX(); easting<=rightTop.getX() && !isAtLeastOneTileNotMocked; easting+=1) {
			for (double northing=leftBottom.getY(); northing<=rightTop.getY() && !isAtLeastOneTileNotMocked; northing+=1) {
				ITile neededTile = tileCache.getCachedTile((int) easting, (int) northing, heightDiffThreshold, heightPointDiffThreshold);

				boolean isTileFileExisting = tileCache.isTileFileExisting(neededTile);
				if (isTileFileExisting) {
					isAtLeastOneTileNotMocked = true;
				}
				if (!neededTile.isLoaded()) {
					neededTile = this.loadTile(neededTile, heightDiffThreshold);
					// Abbruch, sobald ein Puffer nicht vorhanden ist
					if (neededTile == null) {
						// A tile that cannot be loaded aborts the whole collection with null and
						// nothing is cached, so callers must handle null.
						return null;
					}
				}
				if (!neededTile.isMocked()) {
					isAtLeastOneTileNotMocked = true;
				}
			}
		}	

		if (lglbwTilesToLoadCount > 30) {
			if (isAtLeastOneTileNotMocked) {
				log.info("collectValues(): There are unmocked tiles, therefor continuing with normal collection of tiles");
			} else {
				log.info("collectValues(): All tiles would be mocked, therefor setting all tile values to 0");
			}
		}
		
		// When every tile is mocked, the collector is cached and returned without rendering, so
		// renderMockTiles has no effect here.
		if (!isAtLeastOneTileNotMocked) {
			
			// alle Tiles sind gemocked, daher die Collector Tile mit 0-Werten zurueckgeben
			if (heightCollectorTile!=null) {
				saveCollectedValuesToCache(zoom, xTileIndex, yTileIndex, heightCollectorTile, heightDiffThreshold, heightPointDiffThreshold);
			}
			return heightCollectorTile;
		}
		
		
		for (double easting=leftBottom.getX(); easting<=rightTop.getX(); easting+=1) {
			for (double northing=leftBottom.getY(); northing<=rightTop.getY(); northing+=1) {
	
				ITile neededTile = tileCache.getCachedTile((int) easting, (int) northing, heightDiffThreshold, heightPointDiffThreshold);
				
				if (!neededTile.isLoaded()) {
					neededTile = tileCache.loadTile(neededTile, heightDiffThreshold);
					// Abbruch, sobald ein Puffer nicht vorhanden ist
					if (neededTile == null) {
						return null;
					}
				}
					
				// wenn die Cache-Kachel nicht "gemocked" wurde (d.h. keine LglBw Dateien gefunden), dann umrechnen
				// oder wenn renderMockTiles gesetzt ist, auch gemockte Kacheln rendern
				if (!neededTile.isMocked() || renderMockTiles) {
					heightCollectorTile = neededTile.renderIntoCollector(
							zoom,
							xTileIndex,
							yTileIndex,
							renderRequest,
							heightCollectorTile,
							tileOutputter,
							tileCache);
				}
								
			}
		}
		
		// wenn erforderlich, die zentralen Zellwerte der Collektor-Kachel nachbearbeiten
		if (heightCollectorTile.needsCentralCellValuesPostProcessing()) {
			heightCollectorTile.postProcessCentralCellValues();
		}
		
		if (heightCollectorTile!=null) {
			saveCollectedValuesToCache(zoom, xTileIndex, yTileIndex, heightCollectorTile, heightDiffThreshold, heightPointDiffThreshold);
		}
		
		return heightCollectorTile;
	}

}
