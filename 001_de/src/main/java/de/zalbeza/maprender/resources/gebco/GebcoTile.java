/*
 * Holds the height data of one 90-by-90-degree area as a square float grid, keyed by its
 * lower-left lat/lon corner. The grid is filled from a float array, from an image (resampled to a
 * square), or as an all-zero mock. Only after that does renderIntoCollector do anything. Rendering
 * treats the outermost row and column on every side as a frame: only inner cells overlapping the
 * collector's box are emitted, each with its 3-by-3 neighbourhood. Neighbouring tiles are fetched
 * through the tile cache by shifting the corner in 90-degree steps and loading them on demand.
 */
package de.zalbeza.maprender.resources.gebco;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.ITile;
import de.zalbeza.maprender.resources.height.ITileCache;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GebcoTile implements ITile {

	private static final long serialVersionUID = -9178130789447658084L;

	/**
	 * The distance of the border tiles to the currently rendered tile used
	 */
	public static final int BORDER_WIDTH = 1;

	public static final float VOID_VALUE = -32768;

	/**
	 * Positions in a 3-by-3 neighbourhood, row by row from north-west to south-east. This is the
	 * order used for both the cell heights in renderIntoCollector and the tiles from
	 * getSurroundingTiles.
	 */
	public static final int NW = 0;
	public static final int N = 1;
	public static final int NE = 2;
	public static final int W = 3;
	public static final int C = 4;
	public static final int E = 5;
	public static final int SW = 6;
	public static final int S = 7;
	public static final int SE = 8;

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Buffer with the raw data, resampled to a square if the source image is not
	 * square
	 */
	private float[][] rawBuffer;

	/**
	 * Lower-left corner in whole degrees; the tile spans lat to lat+90 and lon to lon+90.
	 */
	private int lat;

	private int lon;

	/**
	 * Side length of rawBuffer, taken from its row count whenever a buffer is set.
	 */
	private int gebcoTileSize;

	private int heightDiffThreshold;

	private int heightPointDiffThreshold;

	/**
	 * Was the height data fully loaded from the tile file?
	 */
	private boolean loaded = false;

	private boolean flattened = false;

	private boolean mocked = false;

	private String fileName = null;

	public GebcoTile(int lat, int lon,
			int heightDiffThreshold, int heightPointDiffThreshold) {
		this.lat = lat;
		this.lon = lon;

		this.heightDiffThreshold = heightDiffThreshold;
		this.heightPointDiffThreshold = heightPointDiffThreshold;

	}

	/**
	 * The intervals are half-open, so a point on a shared edge belongs to exactly one tile. For
	 * example, a tile with lat 0 contains latitude 0 but not 90.
	 */
	@Override
	public boolean containsCell(double lon, double lat) {
		if (this.lat <= lat && this.lat + 90 > lat && this.lon <= lon && this.lon + 90 > lon) {
			return true;
		}
		return false;
	}
	
	@Override
	public float[][] getRawBuffer() {
		return this.rawBuffer;
	}
	
	/**
	 * No separate flattened data is kept, so this returns the same array as getRawBuffer.
	 */
	@Override
	public float[][] getFlattenedBuffer() {
		return this.rawBuffer;
	}

	@Override
	public void setMockedRawBuffer(int tileSizeForMock, String fileName) {
		this.fileName = fileName;
		this.rawBuffer = new float[tileSizeForMock][tileSizeForMock];
		this.gebcoTileSize = tileSizeForMock;
		this.loaded = true;
		this.flattened = true;
		this.mocked = true;
	}

	@Override
	public void setRawBuffer(float[][] rawBuffer, String fileName) {
		this.fileName = fileName;
		this.rawBuffer = rawBuffer;
		// The size comes from the row count, so the array is taken to be square.
		this.gebcoTileSize = rawBuffer.length;
		this.loaded = true;

	}

	public void setRawBuffer(BufferedImage bufferedImage, String fileName) {
		this.fileName = fileName;
		this.rawBuffer = convertToArray(bufferedImage);
		this.gebcoTileSize = rawBuffer.length;
		this.loaded = true;

	}

	/**
	 * Resamples the image to a size-by-size grid (size being the larger side) by nearest-neighbour
	 * lookup with truncation. Only band 0 is kept, stored as [row][column]. For example, a 200 by
	 * 100 image gives size 200 and ratioY 0.5, so row j=5 samples image row 2.
	 */
	private float[][] convertToArray(BufferedImage bufferedImage) {
		Raster raster = bufferedImage.getData();
		int width = raster.getWidth();
		int height = raster.getHeight();
		int size = Math.max(width, height);
		float[][] result = new float[size][size];

		double ratioX = ((double) width) / size;
		double ratioY = ((double) height) / size;

		float[] valuePixel = new float[5];
		float[][] stretched = new float[size][size];
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				int x = (int) (i * ratioX);
				int y = (int) (j * ratioY);
				valuePixel = raster.getPixel(x, y, valuePixel);
				stretched[j][i] = valuePixel[0];
			}
		}
		result = stretched;
		return result;
	}

	@Override
	public int getLat() {
		return this.lat;
	}

	@Override
	public void setLat(int lat) {
		this.lat = lat;
	}

	@Override
	public int getLon() {
		return this.lon;
	}

	@Override
	public void setLon(int lon) {
		this.lon = lon;
	}

	@Override
	public int getTileSize() {
		return this.gebcoTileSize;
	}

	@Override
	public boolean isMocked() {
		return mocked;
	}

	@Override
	public void setMocked(boolean mocked) {
		this.mocked = mocked;
	}

	@Override
	public boolean isFlattened() {
		return flattened;
	}

	@Override
	public BoundingBox getBoundingBox() {
		return new BoundingBox(lon, lat, lon + 90, lat + 90);
	}

	@Override
	public int getHeightDiffThreshold() {
		return this.heightDiffThreshold;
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
	public ITile[] getSurroundingTiles(ITileCache gebcoTileCache) {
		GebcoTile[] tiles = new GebcoTile[9];
		int counter = 0;
		for (int t = 1; t >= -1; t--) {
			for (int s = -1; s <= 1; s++) {
				GebcoTile currentTile = (GebcoTile) getSurroundingTile(gebcoTileCache, s, t);
				tiles[counter] = currentTile;
				counter++;
			}
		}
		return tiles;
	}

	/**
	 * Returns the tile for this tiles geographic or relative position loaded and
	 * cached by the GebcoTileCache
	 */
	@Override
	public ITile getSurroundingTile(ITileCache gebcoTileCache, int lonShift, int latShift) {
		// Each shift step moves the lookup corner by 90 degrees; a tile the cache returns unloaded
		// is loaded before use.
		ITile currentTile = gebcoTileCache.getCachedTile(this.lon + lonShift * 90, this.lat + latShift * 90, heightDiffThreshold,
				heightPointDiffThreshold);
		if (currentTile.isLoaded() == false) {
			gebcoTileCache.loadTile(currentTile, heightDiffThreshold);
		}
		return currentTile;
	}

	@Override
	public HeightCollectorTile renderIntoCollector(int zoom, int xTileIndex, int yTileIndex, RenderRequest renderRequest,
			HeightCollectorTile collector, AbstractMapTileOutput tileOutputter, ITileCache tileCache) {

		log.debug("renderIntoCollector: start rendering Gebco tile " + fileName + " into collector tile");

		if (this.loaded) {

			BoundingBox collectorBBox = collector.getLatLonCollectFromBox();

			// The grid size minus the two frame cells spans the 90 degrees. For example, a grid of
			// size 102 gives cells of 0.9 degrees.
			double cellSize = 90.0 / (gebcoTileSize - 2);

			double minRelevantLon = collectorBBox.getLeft();
			double maxRelevantLon = collectorBBox.getRight();
			double minRelevantLat = collectorBBox.getBottom();
			double maxRelevantLat = collectorBBox.getTop();

			// Turns the collector box into grid indices: x counts east from lon, and y counts
			// south from the top edge lat+90. For example, lon 0, a cell size of 0.9 and a box
			// starting at 9.0 give leftIndex 10.
			int leftIndex = (int) Math.floor((minRelevantLon - this.lon) / cellSize);
			int topIndex = (int) Math.floor((this.lat + 90.0 - maxRelevantLat) / cellSize);

			int rightIndex = (int) Math.ceil((maxRelevantLon - this.lon) / cellSize);
			int bottomIndex = (int) Math.ceil((this.lat + 90.0 - minRelevantLat) / cellSize);

			// Clamping to 1..size-1, with exclusive loop ends, keeps x and y between 1 and size-2.
			// That way the x±1 and y±1 neighbour reads stay inside the array and never emit a
			// frame cell.
			if (leftIndex < 1) {
				leftIndex = 1;
			}
			if (topIndex < 1) {
				topIndex = 1;
			}
			if (rightIndex > gebcoTileSize - 1) {
				rightIndex = gebcoTileSize - 1;
			}
			if (bottomIndex > gebcoTileSize - 1) {
				bottomIndex = gebcoTileSize - 1;
			}

			for (int y = topIndex; y < bottomIndex; y++) {
				for (int x = leftIndex; x < rightIndex; x++) {

					// Gebco data does not natively point to center of pixel data
					// but to corner, therefore we translate pixel data to block data by
					// increasing edge pixel size by half cell size
					// first we move to cell center by substracting half cell size from cell position
					// get cell center position,
					// then we add half cell size to get to block edges
					double cellShift = cellSize / 2;
					// For example, with lon 0, a cell size of 0.9 and x=1, the cell spans 0.45 to
					// 1.35 degrees.
					double cellLeft = this.lon + x * cellSize - cellShift;
					double cellRight = cellLeft + cellSize;
					double cellTop = this.lat + 90 - y * cellSize + cellShift;
					double cellBottom = cellTop - cellSize;

					float value = this.rawBuffer[y][x];

					// Gathers the cell and its eight neighbours by the compass constants so the
					// collector can use the surrounding heights.
					float[] gebcoSurroundingCellHeights = new float[9];
					gebcoSurroundingCellHeights[C] = this.rawBuffer[y][x];

					gebcoSurroundingCellHeights[NW] = this.rawBuffer[y - 1][x - 1];
					gebcoSurroundingCellHeights[N] = this.rawBuffer[y - 1][x];
					gebcoSurroundingCellHeights[NE] = this.rawBuffer[y - 1][x + 1];
					gebcoSurroundingCellHeights[W] = this.rawBuffer[y][x - 1];
					gebcoSurroundingCellHeights[E] = this.rawBuffer[y][x + 1];
					gebcoSurroundingCellHeights[SW] = this.rawBuffer[y + 1][x - 1];
					gebcoSurroundingCellHeights[S] = this.rawBuffer[y + 1][x];
					gebcoSurroundingCellHeights[SE] = this.rawBuffer[y + 1][x + 1];

					collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value, gebcoSurroundingCellHeights, tileOutputter);
				}
			}
		}
		log.debug("renderIntoCollector: finished renderering srtm tile " + fileName + " into collector tile");

		return collector;
	}

	@Override
	public void flatten(int zoom, int xTileIndex, int yTileIndex, RenderRequest renderRequest) {
	}

	@Override
	public boolean equals(Object other) {
		// Equality uses lat, lon and heightDiffThreshold only, the same three fields that hashCode
		// combines, so equal tiles hash alike as cache keys.
		if (this.getClass().isAssignableFrom(other.getClass()) == false) {
			return false;
		}
		GebcoTile otherTile = (GebcoTile) other;

		if (this.lat == otherTile.lat && this.lon == otherTile.lon
				&& this.heightDiffThreshold == otherTile.heightDiffThreshold) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return 31 * (31 * lat + lon) + heightDiffThreshold;
	}

	@Override
	public void logBufferFlattened() {
		// Builds, for each row, a string with 1 for each non-zero height and 0 for each zero
		// height.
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
		}
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		// Reads rawBuffer[0] once a buffer is set, so a set buffer needs at least one row.
		return "GebcoTile[lon=" + lon + ", lat=" + lat + ", loaded=" + loaded + ", heightDiffThreshold=" + heightDiffThreshold
				+ (rawBuffer == null ? ", size=null]" : ", size=[" + rawBuffer.length + "][" + rawBuffer[0].length + "]]");
		
	}

}
