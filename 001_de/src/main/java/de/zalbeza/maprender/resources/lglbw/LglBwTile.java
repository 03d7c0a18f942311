package de.zalbeza.maprender.resources.lglbw;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.ITile;
import de.zalbeza.maprender.resources.height.ITileCache;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LglBw Kachel. Ermöglicht LglBw spezifische Lade- und Speicherfunktionalität. Ist serialisierbar.
 * 
 * Hinweis: Der BoundingBox-Bereich einer LglBw-Kachel korrespondiert nicht genau mit dem BBox-Bereich anderer Kacheln, da hier im
 * genutzten Koordinatenreferenzsystem 1000m auf einen Breitengradbereich umgerechnet werden.
 *
 */
public class LglBwTile implements ITile {
	

	/**
	 * ID für Serialisierbarkeit
	 */
	private static final long serialVersionUID = 3245202540688387804L;
	
	/**
	 * Logger für die Klasse
	 */
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	public static final int BORDER_WIDTH = 1;
	public static final float VOID_VALUE = -32768f;
	
	public static final int NW=0;
	public static final int N=1;
	public static final int NE=2;
	public static final int W=3;
	public static final int C=4;
	public static final int E=5;
	public static final int SW=6;
	public static final int S=7;
	public static final int SE=8;
	
	/**
	 * raw buffer as loaded. The top left value in the file corresponds to [0][0] position in the buffer array. First it is [x], then [y].
	 */
	private float[][] rawBuffer;
	
	/**
	 * bounding box of the LglBw tile
	 */
	private BoundingBox latLonBBox;
	
	/**
	 * Rechtswert der Kachel. Dient zur eindeutigen Identifizierung der Kachel im Cache.
	 */
	private int easting;
	
	/**
	 * Hochwert der Kachel. Dient zur eindeutigen Identifizierung der Kachel im Cache.
	 */
	private int northing;
	
	private int lglBwTileSize;
	
	private int heightDiffThreshold;
	
	private int heightPointDiffThreshold;
	
	
	/**
	 * reports whether this tile has already been loaded or not.
	 */
	private boolean loaded = false;
	
	/**
	 * flag whether the data in the current buffer is prepared for writing the output tile, e.g. normalized for the greyscale image
	 */
	private boolean flattened = false;
	
	/**
	 * gibt an, dass kein Höhenbild geladen wurde und die Kachel mit Nullwerten gefüllt wurde.
	 */
	private boolean mocked = false;
	
	/**
	 * currently loaded file name
	 */
	private String fileName = null;
		
	/**
	 * LglBw Hilfsmethoden
	 */
	private LglBwHelper lglBwHelper = null;
	
	/**
	 * Privater Konstruktor
	 */
	private LglBwTile() {
	}
	
	/**
	 * Erzeugt eine noch nicht geladene Kachel und berechnet ihre Lon-Lat BoundingBox.
	 * @param lon	Rechtswert der linken unteren Ecke in Kilometern
	 * @param lat	Hochwert der linken unteren Ecke in Kilometern
	 */
	public LglBwTile(int lon, int lat, int heightDiffThreshold, int heightPointDiffThreshold) {

		lglBwHelper = new LglBwHelper();
		// lon and lat are kilometre indices, hence the factor 1000.0. The same pair also
		// identifies the tile in the cache.
		latLonBBox = lglBwHelper.getLatLonBBoxFromEastingNorthing(lon, lat, 1000.0);
		this.easting = lon;
		this.northing = lat;
		this.heightDiffThreshold = heightDiffThreshold;
		this.heightPointDiffThreshold = heightPointDiffThreshold;
	}

	@Override
	public boolean containsCell(double lon, double lat) {

		// wenn es innerhalb des Bereichs liegt
		if (this.latLonBBox.bottom <= lat && 
		    this.latLonBBox.top > lat && 
		    this.latLonBBox.left <= lon && 
		    this.latLonBBox.right > lon) {
			return true;
		}
		return false;
	}

	@Override
	public float[][] getRawBuffer() {
		return this.rawBuffer;
	}	
	
	@Override
	public float[][] getFlattenedBuffer() {
		// No separate flattened copy exists; this is the same array getRawBuffer returns.
		return this.rawBuffer;
	}

	@Override
	public void setMockedRawBuffer(int tileSizeForMock, String fileName) {
		this.fileName = fileName;
		// A new Java float array is all zeros, so a mocked tile holds 0 everywhere and counts as
		// both loaded and flattened.
		this.rawBuffer = new float[tileSizeForMock][tileSizeForMock];
		lglBwTileSize = tileSizeForMock;
		this.loaded = true;
		this.flattened = true;
		this.mocked = true;
	}

	@Override
	public void setRawBuffer(float[][] rawBuffer, String fileName) {
		this.fileName = fileName;
		this.rawBuffer = rawBuffer;
		// The tile size is taken from the first dimension only, so the buffer is assumed to be
		// square. A null buffer throws here, after fileName has already been replaced.
		lglBwTileSize = rawBuffer.length;
		this.loaded = true;
	}
	

	/**
	 * Convenience Methode zum Durchreichen des Griffs auf einen BufferedImage Puffer
	 */
	public void setRawBuffer(BufferedImage bufferedImage, String fileName) {
		this.fileName = fileName;
		this.rawBuffer = convertToArray(bufferedImage);
		lglBwTileSize = rawBuffer.length;
		this.loaded = true;
	}

	/**
	 * Konvertiert einen BufferedImage in ein 2-dimensionales Array
	 * und streckt dabei ggbf. die Breite, Höhe auf ein Quadrat. 
	 * Gibt die Möglichkeit, dass der Buffer unterschiedlich die XY-Achsen 
	 * beschnitten im Bild ist.
	 */
	private float[][] convertToArray(BufferedImage bufferedImage){
		Raster raster = bufferedImage.getData();
		int width = raster.getWidth(); 
		int height = raster.getHeight();
		// The image is stretched to a square of the longer side by nearest-neighbour sampling. For
		// width 500 and height 1000: size 1000, ratioX 0.5, and i = 999 reads x = 499.
		int size = Math.max(width, height);
		float[][] result = new float[size][size];
		double ratioX = (double) width / size;  
		double ratioY = (double) height / size; 
				
		// Raster.getPixel fills this array and throws if the raster has more than five bands. Only
		// band 0 is kept.
		float[] valuePixel = new float[5];
		float[][] stretched = new float[size][size];  
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				int x = (int) (i * ratioX);  
				int y = (int) (j * ratioY);  
				valuePixel = raster.getPixel(x, y, valuePixel);
				// The stored layout is [x][y], matching rawBuffer.
				stretched[i][j] = valuePixel[0];
			}
		}
		result = stretched;
		return result;
	}
	
	
	@Override
	public int getLat() {
		return this.northing;
	}

	@Override
	public void setLat(int lat) {
		this.northing = lat;
	}

	@Override
	public int getLon() {
		return this.easting;
	}

	@Override
	public void setLon(int lon) {
		this.easting = lon;
	}

	@Override
	public int getTileSize() {
		return this.lglBwTileSize;
	}
	
	@Override
	public boolean isMocked() {
		return this.mocked;
	}
	
	@Override
	public void setMocked(boolean mocked) {
		this.mocked = mocked;
	}

	@Override
	public boolean isFlattened() {
		return this.flattened;
	}
		
	@Override
	public BoundingBox getBoundingBox() {
		return this.latLonBBox;
	}

	@Override
	public int getHeightDiffThreshold() {
		return heightDiffThreshold;
	}
	
	@Override
	public void setHeightDiffThreshold(int heightDiffThreshold) {
		this.heightDiffThreshold = heightDiffThreshold;
		
	}
	
	@Override
	public int getHeightPointDiffThreshold() {
		return this.heightPointDiffThreshold;
	}

	@Override
	public void setHeightPointDiffThreshold(int heightPointDiffThreshold) {
		this.heightPointDiffThreshold = heightPointDiffThreshold;
	}

	@Override
	public ITile[] getSurroundingTiles(ITileCache lglBwTileCache) {

		// The filling order matches the constants NW..SE: index = (1 - latShift) * 3 + (lonShift +
		// 1). For example, latShift 1 and lonShift -1 give 0 (NW), and 0, 0 give 4 (C).
		LglBwTile[] tiles = new LglBwTile[9];
		int counter = 0;
		
		// durchlaeuft das surrounding Array in der Anordnung laengengrad links -> mitte -> rechts, breitengrad oben -> mitte -> unten:
		// LX LY obenLinks: -1,1; obenRechts: 1,1; untenRechts: 1,-1
		for (int latShift = 1; latShift >= -1; latShift--) {
			for (int lonShift = -1; lonShift <= 1; lonShift++) {
				// This cast throws ClassCastException if the cache returns an ITile of another
				// class.
				LglBwTile currentTile = (LglBwTile) getSurroundingTile(lglBwTileCache, lonShift, latShift);
				tiles[counter] = currentTile;
				counter++;
			}
		}
		return tiles;
	}

	@Override
	public ITile getSurroundingTile(ITileCache lglBwTileCache, int lonShift, int latShift) {

		// holt die benötigte Nachbarkachel aus dem Cache
		ITile currentTile = lglBwTileCache.getCachedTile(this.easting + lonShift, this.northing + latShift, this.heightDiffThreshold, this.heightPointDiffThreshold);

		// wenn sie nicht beladen ist, versuchen, sie zu laden
		if (!currentTile.isLoaded()) {
			// The result of loadTile is not used. The tile taken from the cache is returned
			// whether or not loading succeeded.
			lglBwTileCache.loadTile(currentTile, this.heightDiffThreshold);
		}
		return currentTile;
	}
	
	@Override
	public HeightCollectorTile renderIntoCollector(
			int zoom,
			int xTileIndex,
			int yTileIndex,
			RenderRequest renderRequest, 
			HeightCollectorTile collector, 
			AbstractMapTileOutput tileOutputter, 
			ITileCache tileCache) {
		
		log.debug("renderIntoCollector: start rendering LglBw tile "+this.fileName+" into collector tile: " + latLonBBox.toString());

		// An unloaded tile leaves the collector unchanged.
		if (this.loaded) {
			// Indizes innerhalb des Puffers
			int leftIndex = 0;
			int rightIndex = lglBwTileSize;
			int bottomIndex = 0;
			int topIndex = lglBwTileSize;
			
			// Lon-Lat Bbox der Collektor-Kachel
			BoundingBox collectorLatLonBox = collector.getLatLonCollectFromBox();
			
			// Die linke, untere Ecke in X/Y Koordinaten
			Point collectorLeftBottom = lglBwHelper.getEastingNorthingFromLatLon(collectorLatLonBox.getLeft(), collectorLatLonBox.getBottom(), 1.0);
			
			// Die rechte, obere Ecke in X/Y Koordinaten
			Point collectorRightTop = lglBwHelper.getEastingNorthingFromLatLon(collectorLatLonBox.getRight(), collectorLatLonBox.getTop(), 1.0);

			// Differenz in Metern zwischen linker Seite der LglBw Kachel und linker Seite des Rasters
			int leftEastingDiff = (int) (this.easting * 1000.0 - collectorLeftBottom.x);

			// wenn die LglBw Kachel links innerhalb von dem Raster liegt, 
			// ist dieser Differenzwert kleiner 0 und entsprechend wird
			// der Beschneidungswert für den linken Ursprung der LglBw Kachel berechnet
			if (leftEastingDiff < 0) {
				// Converts the metre overlap into buffer cells. With 200 cells per km and a
				// collector left edge 250 m east of the tile edge, leftIndex = 250 * 200 / 1000 =
				// 50.
				leftIndex = (int) (-leftEastingDiff * lglBwTileSize / 1000.0);
			}
			
			// Ähnlich zu leftEastingDiff
			int rightEastingDiff = (int) (collectorRightTop.x - (this.easting + 1) * 1000.0);
			if (rightEastingDiff < 0) {
				// Same conversion from the right side. With the collector's right edge 250 m short
				// of the tile's east edge and 200 cells, rightIndex = 200 - 50 = 150.
				rightIndex = lglBwTileSize - (int) (-rightEastingDiff * lglBwTileSize / 1000.0);
			}
			
			// Ähnlich zu leftEastingDiff
			int bottomNorthingDiff = (int) (this.northing * 1000.0 - collectorLeftBottom.y);
			if (bottomNorthingDiff < 0) {
				bottomIndex = (int) (-bottomNorthingDiff * lglBwTileSize / 1000.0);
			}
			
			// Ähnlich zu leftEastingDiff
			int topNorthingDiff = (int) (collectorRightTop.y - (this.northing + 1) * 1000.0);
			if (topNorthingDiff < 0) {
				topIndex = lglBwTileSize - (int) (-topNorthingDiff * lglBwTileSize / 1000.0);
			}
			
			// Index sollte nie außerhalb dem Raster liegen
			if (leftIndex < 0) {
				leftIndex = 0;
			}
			if (topIndex > lglBwTileSize) {
				topIndex = lglBwTileSize;
			}
			if (rightIndex > lglBwTileSize) {
				rightIndex = lglBwTileSize;
			}
			if (bottomIndex < 0) {
				bottomIndex = 0;
			}
			
			// Achtung: es wird über die rawBuffer Werte y.. x durchlaufen, aber die Werte werden ggbf. für das x.. y Koordinatensystem der Collektor-Kachel verwendet!
			for (int y = bottomIndex; y < topIndex; y++) {
				for (int x = leftIndex; x < rightIndex; x++) {
					// The buffer's second index counts rows from the top of the file, but y counts
					// north from the tile's bottom edge, so it is flipped. With a size of 200, y =
					// 0 (southernmost row) reads rawBuffer[x][199].
					float value = rawBuffer[x][lglBwTileSize-1-y];
					// The corner is given in metres, so the factor is 1.0. The constructor passes
					// kilometres with 1000.0.
					BoundingBox cellBBox = lglBwHelper.getLatLonBBoxFromEastingNorthing(
							(this.easting)*1000.0 + x*1000.0/lglBwTileSize, 
							(this.northing)*1000.0 + y*1000.0/lglBwTileSize, 
							1.0);
					double cellLeft = cellBBox.getLeft();
					double cellRight = cellBBox.getRight();
					double cellTop = cellBBox.getTop();
					double cellBottom = cellBBox.getBottom();
					
					// The argument order is left, top, right, bottom, unlike the BoundingBox
					// constructor's left, bottom, right, top.
					collector.addValueSimple(
							cellLeft,
							cellTop,
							cellRight,
							cellBottom,
							zoom, 
							value,
							tileOutputter);

				}
			}
			
		}
		
		log.debug("renderIntoCollector: finished renderering LglBw tile "+this.fileName+" into collector tile");
		return collector;
	}
	
	@Override
	public void flatten(
			int zoom,
			int xTileIndex,
			int yTileIndex,
			RenderRequest renderRequest) {
				
	}
	
	/**
	 * tile equality is determined via the two coordinates and the height diff threshold.
	 */
	@Override
	public boolean equals(Object other) {

		if (other == null || !this.getClass().isAssignableFrom(other.getClass()) ) { return false; }
		LglBwTile otherTile = (LglBwTile) other;
		// heightPointDiffThreshold is not compared, so tiles differing only in it are equal.
		if (this.easting == otherTile.easting &&
			this.northing == otherTile.northing &&
			this.heightDiffThreshold == otherTile.heightDiffThreshold) {
			return true;	
		}
		return false;
				
	}
	
	@Override
	public int hashCode() {
		return 31 * (31 * this.easting + this.northing) + this.heightDiffThreshold;
	}
	
	/**
	 * log some debug ASCII images
	 */
	@Override
	public void logBufferFlattened() {
		
		// This requires a loaded buffer. Because the buffer is indexed [x][y], each logged line is
		// one column, printed as 1 for any non-zero value.
		for (int y = 0; y < this.rawBuffer.length; y++) {
			
			StringBuffer rowBuffy = new StringBuffer();
			
			for (int x = 0; x < this.rawBuffer[y].length; x++) {
								
				float value = this.rawBuffer[y][x];				
				
				if (value != 0) {
					rowBuffy.append("1");
				} else {
					rowBuffy.append("0");
				}
			}
			log.debug(rowBuffy.toString());
		}
	}

	/**
	 * get the current loaded state of the buffer
	 * @return true if the file has been loaded
	 */
	@Override
	public boolean isLoaded() {
		return this.loaded;
	}
	
	@Override
	public String getFileName() {
		return this.fileName;
	}
	
	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName; 
	}
	
	@Override
	public String toString() {
		// This handles a tile that is not loaded yet (null buffer) as well as an empty one.
		String size = (rawBuffer == null || rawBuffer.length == 0) ? "[]" : "["+rawBuffer.length+"]["+rawBuffer[0].length+"]";
		return "LglBwTile[lon="+easting+", lat="+northing+", loaded="+this.loaded+", heightDiffThreshold="+this.heightDiffThreshold+", size="+size+"]";
	}

	
}
