/*
 * Holds a square grid of height samples covering one degree, from lat and lon to lat + 1 and lon +
 * 1, and turns it into smoothed heights for a collector tile. Samples arrive through setRawBuffer
 * or a mocked buffer. flatten first fills void samples through removeVoids, using weighted outline
 * heights around each void, then smooths in two passes. renderIntoCollector then feeds each
 * relevant sample, usually with its eight neighbours, into the collector. Neighbouring tiles,
 * fetched and loaded through the tile cache, supply values at the grid edges, and the flags
 * loaded, voidless and flattened decide which of these steps still run.
 */
package de.zalbeza.maprender.resources.srtm;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.ITile;
import de.zalbeza.maprender.resources.height.ITileCache;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.srtm.cache.SrtmFlattenedTileCachePersister;
import de.zalbeza.maprender.resources.srtm.voids.SrtmTileCell;
import de.zalbeza.maprender.resources.srtm.voids.SrtmTileVoid;
import de.zalbeza.maprender.resources.srtm.voids.SrtmTileVoidCache;
import de.zalbeza.maprender.resources.srtm.voids.SrtmTileVoidCachePersister;

import java.nio.ShortBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrtmTile implements ITile {
	private static final long serialVersionUID = 9191573451940662843L;

	/**
	 * Raw sample value that marks a missing height. It equals the smallest short, so no sample
	 * read from a ShortBuffer can lie below it, and the code tests for voids with == or > against
	 * it.
	 */
	public static final float VOID_VALUE = -32768;

	// positions of a cell and its neighbours:
	// NW N NE
	// W C E
	// SW S SE

	public static final int NW = 0;
	/**
	 * These indices count row by row from the north-west. They address both the nine tiles from
	 * getSurroundingTiles and the nine heights passed to the collector, since both arrays are
	 * filled in the same order.
	 */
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
	 * Samples are indexed [row][column]. Row 0 is the northern edge (lat + 1) and column 0 the
	 * western edge (lon), as the cell borders in renderIntoCollector show. The field stays null
	 * until setRawBuffer or setMockedRawBuffer is called.
	 */
	private float[][] rawBuffer;
	/**
	 * A copy of rawBuffer with void samples filled in by removeVoids, or rawBuffer itself when the
	 * tile was already marked voidless.
	 */
	private float[][] voidlessBuffer;
	/**
	 * Output of flatten, and the only buffer renderIntoCollector reads, both for this tile and for
	 * its neighbours.
	 */
	private float[][] flattenedBuffer;
	private int lat;
	private int lon;
	/**
	 * Number of sample intervals per side, one less than the buffer length. One interval spans 1 /
	 * srtmTileSize degrees, so sample 0 lies on one tile edge and the last sample on the opposite
	 * edge. For example, a 1201-sample buffer gives 1200 intervals and a spacing of 1/1200 degree.
	 */
	private int srtmTileSize;
	private int srtmBufferSize;
	/**
	 * Threshold for the wide second smoothing pass in flatten; zero or below makes flatten skip
	 * smoothing entirely. It is also part of the tile's equality and hash.
	 */
	private int heightDiffThreshold;
	/**
	 * Threshold for the first, 3 by 3 smoothing pass in flatten.
	 */
	private int heightPointDiffThreshold;
	/**
	 * loaded, voidless and flattened record which of loading, void removal and flattening are
	 * done. renderIntoCollector and flatten test them to skip steps that are finished.
	 */
	private boolean loaded = false;
	private boolean voidless = false;
	private boolean flattened = false;
	private boolean mocked = false;
	private String fileName = null;
	/**
	 * Known voids of this tile, with their outlines and corrected cells. removeVoids may replace
	 * it with a cache loaded by the persister.
	 */
	private SrtmTileVoidCache voidCache = new SrtmTileVoidCache();

	public SrtmTile(int lat, int lon, int heightDiffThreshold, int heightPointDiffThreshold,
			SrtmTileCache srtmTileCache) {
		// All buffers stay null here; the tile has no data until setRawBuffer or
		// setMockedRawBuffer is called.
		this.lat = lat;
		this.lon = lon;
		this.heightDiffThreshold = heightDiffThreshold;
		this.heightPointDiffThreshold = heightPointDiffThreshold;
	}

	/**
	 * Converts a square buffer of samples into a 2d array (row by row).
	 */
	private float[][] convertToArray(ShortBuffer shortBuffer) {
		// The buffer is taken as square, its side being the integer square root of its capacity.
		// For example, capacity 1442401 gives side 1201 and puts sample (i, j) at index 1201 * i +
		// j. Absolute get is used, so the buffer's position is left unchanged.
		int size = (int) Math.sqrt(shortBuffer.capacity());
		float[][] result = new float[size][size];
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				int index = size * i + j;
				float val = shortBuffer.get(index);
				result[i][j] = val;
			}
		}
		return result;
	}

	/**
	 * Half-open test: the lower bounds are included and the upper ones excluded, so a point on a
	 * shared edge belongs to only one tile. Note that the argument order is lon, then lat.
	 */
	@Override
	public boolean containsCell(double lon, double lat) {
		if (this.lat <= lat && (this.lat + 1) > lat && this.lon <= lon && (this.lon + 1) > lon) {
			return true;
		}
		return false;
	}

	/**
	 * The height buffer of the SRTM tile as a 2d array.
	 */
	@Override
	public float[][] getRawBuffer() {
		return rawBuffer;
	}

	/**
	 * The void-free height buffer of the SRTM tile as a 2d array.
	 */
	public float[][] getVoidlessBuffer() {
		// Null until removeVoids or flatten sets it.
		return voidlessBuffer;
	}

	/**
	 * The flattened height buffer of the SRTM tile as a 2d array.
	 */
	@Override
	public float[][] getFlattenedBuffer() {
		// Null until flatten runs, except after setMockedRawBuffer.
		return flattenedBuffer;
	}

	/**
	 * Marking a tile voidless before flatten makes flatten use rawBuffer directly instead of
	 * removing voids.
	 */
	public void setVoidless(boolean voidless) {
		this.voidless = voidless;
	}

	/**
	 * Set a mocked buffer for the SRTM tile for the scope of testing. flattened =
	 * true voidless = true
	 */
	@Override
	public void setMockedRawBuffer(int tileSizeForMock, String fileName) {
		// Both buffers become zero-filled arrays of the given size. flattened and voidless are
		// set, so renderIntoCollector skips flattening and void removal, and voidlessBuffer stays
		// null.
		this.rawBuffer = new float[tileSizeForMock][tileSizeForMock];
		this.flattenedBuffer = new float[tileSizeForMock][tileSizeForMock];
		this.srtmTileSize = tileSizeForMock - 1;
		this.srtmBufferSize = tileSizeForMock;
		this.loaded = true;
		this.fileName = fileName;
		this.flattened = true;
		this.voidless = true;
		this.mocked = true;
	}

	/**
	 * Set the real data.
	 */
	@Override
	public void setRawBuffer(float[][] rawBuffer, String fileName) {
		// The array is stored as given and the tile size is derived from its length. voidless and
		// flattened keep their previous values.
		this.rawBuffer = rawBuffer;
		this.srtmTileSize = rawBuffer.length - 1;
		this.srtmBufferSize = rawBuffer.length;
		this.loaded = true;
		this.fileName = fileName;
	}

	/**
	 * Set the real data.
	 */
	public void setRawBuffer(ShortBuffer shortBuffer, String fileName) {
		// Same as the array overload, after converting the square ShortBuffer with convertToArray.
		this.rawBuffer = convertToArray(shortBuffer);
		this.srtmTileSize = rawBuffer.length - 1;
		this.srtmBufferSize = rawBuffer.length;
		this.loaded = true;
		this.fileName = fileName;
	}

	/**
	 * Overwrites flattenedBuffer in place with the sum of two sine waves, one over rows and one
	 * over columns. Each term (sin(i / 1000) + 1) * 1000 lies between 0 and 2000, so values stay
	 * within 0 to 4000. flattenedBuffer must already be allocated, for example by
	 * setMockedRawBuffer.
	 */
	public void testSetFlattenedBufferToSinus() {
		for (int y = 0; y < flattenedBuffer.length; y++) {
			for (int x = 0; x < flattenedBuffer[y].length; x++) {
				double sinY = (Math.sin(y / 1000d) + 1) * 1000;
				double sinX = (Math.sin(x / 1000d) + 1) * 1000;
				flattenedBuffer[y][x] = (float) (sinX + sinY);

			}
		}
		this.flattened = true;
	}

	@Override
	public int getLat() {
		return lat;
	}

	@Override
	public void setLat(int lat) {
		this.lat = lat;
	}

	@Override
	public int getLon() {
		return lon;
	}

	@Override
	public void setLon(int lon) {
		this.lon = lon;
	}

	@Override
	public int getTileSize() {
		return srtmTileSize;
	}

	public int getSrtmBufferSize() {
		return srtmBufferSize;
	}

	/**
	 * Indicated whether the buffer was really loaded or was set to a mocked buffer.
	 */
	@Override
	public boolean isMocked() {
		return mocked;
	}

	@Override
	public void setMocked(boolean mocked) {
		this.mocked = mocked;
	}

	public boolean isVoidless() {
		return voidless;
	}

	@Override
	public boolean isFlattened() {
		return flattened;
	}

	@Override
	public BoundingBox getBoundingBox() {
		return new BoundingBox(lon, lat, lon + 1, lat + 1);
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
		return heightPointDiffThreshold;
	}

	@Override
	public void setHeightPointDiffThreshold(int heightPointDiffThreshold) {
		this.heightPointDiffThreshold = heightPointDiffThreshold;
	}

	/**
	 * Gets the surrounding tiles of this one, sorted by position. Positition means
	 * (0 = topleft, 1 = top, 2 = topright, 3 = left, 4 = middle = this tile, 5 =
	 * right, 6 = bottomleft, 7 = bottom, 8 = bottomright). If an SRTM tile is not
	 * loaded, loading will be done within this method.
	 */
	@Override
	public ITile[] getSurroundingTiles(ITileCache srtmTileCache) {
		// Latitude shifts run from +1 (north) down to -1, and longitude shifts from -1 (west) to
		// +1. The array therefore fills in the order of the constants NW to SE, with this tile's
		// own cache entry at C.
		ITile[] tiles = new ITile[9];
		int counter = 0;
		for (int latShift = 1; latShift >= -1; latShift--) {
			for (int lonShift = -1; lonShift <= 1; lonShift++) {
				ITile currentTile = getSurroundingTile(srtmTileCache, lonShift, latShift);
				tiles[counter] = currentTile;
				counter++;
			}
		}
		return tiles;
	}

	/**
	 * Gets a surrounding tiles of this one (neightbour). If an SRTM tile is not
	 * loaded, loading will be done within this method.
	 */
	@Override
	public ITile getSurroundingTile(ITileCache srtmTileCache, int lonShift, int latShift) {
		// The cache returns a tile for the shifted lon and lat. An unloaded tile is handed to
		// loadTile and replaced by its result; if loadTile yields null, the caller receives the
		// tile still unloaded.
		ITile currentTile = srtmTileCache.getCachedTile(lon + lonShift, lat + latShift, heightDiffThreshold,
				heightPointDiffThreshold);
		if (!currentTile.isLoaded()) {
			ITile loaded = srtmTileCache.loadTile(currentTile, heightDiffThreshold);
			if (loaded != null) currentTile = loaded;
		}
		return currentTile;
	}

	/**
	 * Renders this srtm into a collector tile.
	 */
	@Override
	public HeightCollectorTile renderIntoCollector(int zoom, int xTileIndex, int yTileIndex,
			RenderRequest renderRequest, HeightCollectorTile collector, AbstractMapTileOutput tileOutputter,
			ITileCache tileCache) {
		// When the tile is not loaded, this only logs and returns the collector unchanged.
		// Otherwise it flattens this tile if needed, maps the collector's collect box to a range
		// of sample indices, and passes each sample in that range, usually with its eight
		// neighbours, to the collector.
		log.debug("renderIntoCollector: start rendering srtm tile " + fileName + " into collector tile");

		if (loaded) {
			if (!flattened) {
				log.debug("renderIntoCollector: start flattening srtm tile " + fileName);
				// flatten SRTM data
				this.flatten(zoom, xTileIndex, yTileIndex, renderRequest);
				log.debug("renderIntoCollector: finished flattening srtm tile " + fileName);
			}

			// border of collectTile (that is the subset of the collectorTile that is
			// relevant for the current srtm tile)
			BoundingBox collectorBBox = collector.getLatLonCollectFromBox();
			// size of an SRTM Sample in degrees
			double cellSize = 1d / srtmTileSize;
			// relevant border of collector
			double minRelevantLon = collectorBBox.getLeft();
			double maxRelevantLon = collectorBBox.getRight();
			double minRelevantLat = collectorBBox.getBottom();
			double maxRelevantLat = collectorBBox.getTop();

			// calculate array indices of srtm array that are relevant for this collector
			int leftIndex = (int) Math.floor((minRelevantLon - lon) / cellSize);
			// Rows count down from the northern edge, so the top index comes from lat + 1 minus
			// the box top, while columns count east from lon. Floor on the near sides and ceil on
			// the far sides widen the range to every sample the box touches. For example, with
			// 1200 intervals, a box spanning about 0.5 to 0.6 degrees east of lon yields columns
			// near 600 to 720.
			int topIndex = (int) Math.floor(((lat + 1) - maxRelevantLat) / cellSize);
			int rightIndex = (int) Math.ceil((maxRelevantLon - lon) / cellSize);
			int bottomIndex = (int) Math.ceil(((lat + 1) - minRelevantLat) / cellSize);

			// Set only when the box reaches beyond the tile on all four sides. The tile's samples
			// are then added without neighbours, and neighbouring tiles are neither fetched nor
			// flattened.
			boolean isWholeSrtmTileInCollectTile = false;
			// check if whole SRTM tile can be contained within one Collector Tile pixel
			if (leftIndex < 0 && topIndex < 0 && rightIndex > srtmBufferSize && bottomIndex > srtmBufferSize) {
				isWholeSrtmTileInCollectTile = true;
			}

			// limit the indices
			if (leftIndex < 0)
				leftIndex = 0;
			if (topIndex < 0)
				topIndex = 0;
			// Right and bottom are exclusive loop bounds, so capping them at srtmBufferSize keeps
			// the last row and column reachable.
			if (rightIndex > srtmBufferSize)
				rightIndex = srtmBufferSize;
			if (bottomIndex > srtmBufferSize)
				bottomIndex = srtmBufferSize;

			// fetch surrounding tiles of the current tile
			ITile[] surroundingTiles = null;
			// All nine tiles, this one included, must be flattened before the loop, because the
			// edge branches below read their flattenedBuffer. Each neighbour is flattened with
			// this call's zoom and tile indices.
			if (!isWholeSrtmTileInCollectTile) {
				surroundingTiles = getSurroundingTiles(tileCache);

				// flatten the surrounding tiles
				for (ITile surroundingTile : surroundingTiles) {
					if (!surroundingTile.isFlattened()) {
						surroundingTile.flatten(zoom, xTileIndex, yTileIndex, renderRequest);
					}
				}
			}

			// iterate through SRTM pixels relevant for collector
			for (int y = topIndex; y < bottomIndex; y++) {
				for (int x = leftIndex; x < rightIndex; x++) {

					// calculate the pixel borders for current collector
					double cellShift = cellSize / 2;
					// Cell borders are centred on the sample. Sample x sits at lon + x * cellSize
					// and its cell reaches half a cell to each side, so cell 0 starts half a cell
					// west of the tile edge. cellTop mirrors this from the northern edge.
					double cellLeft = lon + (x * cellSize) - cellShift;
					double cellRight = cellLeft + cellSize;
					double cellTop = lat + 1 - (y * cellSize) + cellShift;
					double cellBottom = cellTop - cellSize;

					// collect height values
					float value = flattenedBuffer[y][x];
					// A new nine-element array is built per sample and indexed by the position
					// constants; in the whole-tile case only C is filled.
					float[] srtmSurroundingCellHeights = new float[9];
					srtmSurroundingCellHeights[C] = (float) flattenedBuffer[y][x];

					// Branch order matters: the four corners are tested before the single edges. A
					// corner sample needs values from two or three neighbouring tiles, which an
					// edge branch would not fetch.
					if (isWholeSrtmTileInCollectTile) {
						// add the value without its neighbours
						collector.addValueSimple(cellLeft, cellTop, cellRight, cellBottom, zoom, value, tileOutputter);
					} else if (x == 0 && y == 0) {
						// get values from surrounding tiles (when nessesary)
						srtmSurroundingCellHeights[NW] = (float) surroundingTiles[NW].getFlattenedBuffer()[srtmBufferSize
								- 2][srtmBufferSize - 2];
						// Neighbouring tiles share their border row and column with this one. A
						// north neighbour's row srtmBufferSize - 1 equals this tile's row 0, so
						// its row srtmBufferSize - 2 lies one sample further north. Likewise, a
						// west neighbour's column srtmBufferSize - 2 lies one sample west.
						srtmSurroundingCellHeights[N] = (float) surroundingTiles[N].getFlattenedBuffer()[srtmBufferSize
								- 2][x];
						// The NE value of this corner sample still lies in the north tile, one
						// column east, so the NE tile is not needed here.
						srtmSurroundingCellHeights[NE] = (float) surroundingTiles[N].getFlattenedBuffer()[srtmBufferSize
								- 2][x + 1];
						srtmSurroundingCellHeights[W] = (float) surroundingTiles[W].getFlattenedBuffer()[y][srtmBufferSize
								- 2];
						srtmSurroundingCellHeights[E] = (float) flattenedBuffer[y][x + 1];
						srtmSurroundingCellHeights[SW] = (float) surroundingTiles[W].getFlattenedBuffer()[y
								+ 1][srtmBufferSize - 2];
						srtmSurroundingCellHeights[S] = (float) flattenedBuffer[y + 1][x];
						srtmSurroundingCellHeights[SE] = (float) flattenedBuffer[y + 1][x + 1];
						collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value,
								srtmSurroundingCellHeights, tileOutputter);
					} else if (x == srtmBufferSize - 1 && y == 0) {
						srtmSurroundingCellHeights[NW] = (float) surroundingTiles[N].getFlattenedBuffer()[srtmBufferSize
								- 2][x - 1];
						srtmSurroundingCellHeights[N] = (float) surroundingTiles[N].getFlattenedBuffer()[srtmBufferSize
								- 2][x];
						srtmSurroundingCellHeights[NE] = (float) surroundingTiles[NE].getFlattenedBuffer()[srtmBufferSize
								- 2][1];
						srtmSurroundingCellHeights[W] = (float) flattenedBuffer[y][x - 1];
						srtmSurroundingCellHeights[E] = (float) surroundingTiles[E].getFlattenedBuffer()[y][1];
						srtmSurroundingCellHeights[SW] = (float) flattenedBuffer[y + 1][x - 1];
						srtmSurroundingCellHeights[S] = (float) flattenedBuffer[y + 1][x];
						srtmSurroundingCellHeights[SE] = (float) surroundingTiles[E].getFlattenedBuffer()[y
								+ 1][1];
						collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value,
								srtmSurroundingCellHeights, tileOutputter);
					} else if (x == srtmBufferSize - 1 && y == srtmBufferSize - 1) {
						srtmSurroundingCellHeights[NW] = (float) flattenedBuffer[y - 1][x - 1];
						srtmSurroundingCellHeights[N] = (float) flattenedBuffer[y - 1][x];
						srtmSurroundingCellHeights[NE] = (float) surroundingTiles[E].getFlattenedBuffer()[y
								- 1][1];
						srtmSurroundingCellHeights[W] = (float) flattenedBuffer[y][x - 1];
						srtmSurroundingCellHeights[E] = (float) surroundingTiles[E].getFlattenedBuffer()[y][1];
						srtmSurroundingCellHeights[SW] = (float) surroundingTiles[S].getFlattenedBuffer()[1][x
								- 1];
						srtmSurroundingCellHeights[S] = (float) surroundingTiles[S].getFlattenedBuffer()[1][x];
						srtmSurroundingCellHeights[SE] = (float) surroundingTiles[SE].getFlattenedBuffer()[1][1];
						collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value,
								srtmSurroundingCellHeights, tileOutputter);
					} else if (x == 0 && y == srtmBufferSize - 1) {
						srtmSurroundingCellHeights[NW] = (float) surroundingTiles[W].getFlattenedBuffer()[y - 1][srtmBufferSize
								- 2];
						srtmSurroundingCellHeights[N] = (float) flattenedBuffer[y - 1][x];
						srtmSurroundingCellHeights[NE] = (float) flattenedBuffer[y - 1][x + 1];
						srtmSurroundingCellHeights[W] = (float) surroundingTiles[W].getFlattenedBuffer()[y][srtmBufferSize
								- 2];
						srtmSurroundingCellHeights[E] = (float) flattenedBuffer[y][x + 1];
						srtmSurroundingCellHeights[SW] = (float) surroundingTiles[SW].getFlattenedBuffer()[1][srtmBufferSize
								- 2];
						srtmSurroundingCellHeights[S] = (float) surroundingTiles[S].getFlattenedBuffer()[1][x];
						srtmSurroundingCellHeights[SE] = (float) surroundingTiles[S].getFlattenedBuffer()[1][x + 1];
						collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value,
								srtmSurroundingCellHeights, tileOutputter);
					} else if (x == 0) {
						srtmSurroundingCellHeights[NW] = (float) surroundingTiles[W].getFlattenedBuffer()[y - 1][srtmBufferSize
								- 2];
						srtmSurroundingCellHeights[N] = (float) flattenedBuffer[y - 1][x];
						srtmSurroundingCellHeights[NE] = (float) flattenedBuffer[y - 1][x + 1];
						srtmSurroundingCellHeights[W] = (float) surroundingTiles[W].getFlattenedBuffer()[y][srtmBufferSize
								- 2];
						srtmSurroundingCellHeights[E] = (float) flattenedBuffer[y][x + 1];
						srtmSurroundingCellHeights[SW] = (float) surroundingTiles[W].getFlattenedBuffer()[y
								+ 1][srtmBufferSize - 2];
						srtmSurroundingCellHeights[S] = (float) flattenedBuffer[y + 1][x];
						srtmSurroundingCellHeights[SE] = (float) flattenedBuffer[y + 1][x + 1];
						collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value,
								srtmSurroundingCellHeights, tileOutputter);
					} else if (x == srtmBufferSize - 1) {
						srtmSurroundingCellHeights[NW] = (float) flattenedBuffer[y - 1][x - 1];
						srtmSurroundingCellHeights[N] = (float) flattenedBuffer[y - 1][x];
						srtmSurroundingCellHeights[NE] = (float) surroundingTiles[E].getFlattenedBuffer()[y - 1][1];
						srtmSurroundingCellHeights[W] = (float) flattenedBuffer[y][x - 1];
						srtmSurroundingCellHeights[E] = (float) surroundingTiles[E].getFlattenedBuffer()[y][1];
						srtmSurroundingCellHeights[SW] = (float) flattenedBuffer[y + 1][x - 1];
						srtmSurroundingCellHeights[S] = (float) flattenedBuffer[y + 1][x];
						srtmSurroundingCellHeights[SE] = (float) surroundingTiles[E].getFlattenedBuffer()[y
								+ 1][1];
						collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value,
								srtmSurroundingCellHeights, tileOutputter);
					} else if (y == 0) {
						srtmSurroundingCellHeights[NW] = (float) surroundingTiles[N].getFlattenedBuffer()[srtmBufferSize
								- 2][x - 1];
						srtmSurroundingCellHeights[N] = (float) surroundingTiles[N].getFlattenedBuffer()[srtmBufferSize
								- 2][x];
						srtmSurroundingCellHeights[NE] = (float) surroundingTiles[N].getFlattenedBuffer()[srtmBufferSize
								- 2][x + 1];
						srtmSurroundingCellHeights[W] = (float) flattenedBuffer[y][x - 1];
						srtmSurroundingCellHeights[E] = (float) flattenedBuffer[y][x + 1];
						srtmSurroundingCellHeights[SW] = (float) flattenedBuffer[y + 1][x - 1];
						srtmSurroundingCellHeights[S] = (float) flattenedBuffer[y + 1][x];
						srtmSurroundingCellHeights[SE] = (float) flattenedBuffer[y + 1][x + 1];
						collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value,
								srtmSurroundingCellHeights, tileOutputter);
					} else if (y == srtmBufferSize - 1) {
						srtmSurroundingCellHeights[NW] = (float) flattenedBuffer[y - 1][x - 1];
						srtmSurroundingCellHeights[N] = (float) flattenedBuffer[y - 1][x];
						srtmSurroundingCellHeights[NE] = (float) flattenedBuffer[y - 1][x + 1];
						srtmSurroundingCellHeights[W] = (float) flattenedBuffer[y][x - 1];
						srtmSurroundingCellHeights[E] = (float) flattenedBuffer[y][x + 1];
						srtmSurroundingCellHeights[SW] = (float) surroundingTiles[S].getFlattenedBuffer()[1][x
								- 1];
						srtmSurroundingCellHeights[S] = (float) surroundingTiles[S].getFlattenedBuffer()[1][x];
						srtmSurroundingCellHeights[SE] = (float) surroundingTiles[S].getFlattenedBuffer()[1][x
								+ 1];
						collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value,
								srtmSurroundingCellHeights, tileOutputter);
					} else {
						// use the surrounding values of the same tile
						srtmSurroundingCellHeights[NW] = (float) flattenedBuffer[y - 1][x - 1];
						srtmSurroundingCellHeights[N] = (float) flattenedBuffer[y - 1][x];
						srtmSurroundingCellHeights[NE] = (float) flattenedBuffer[y - 1][x + 1];
						srtmSurroundingCellHeights[W] = (float) flattenedBuffer[y][x - 1];
						srtmSurroundingCellHeights[E] = (float) flattenedBuffer[y][x + 1];
						srtmSurroundingCellHeights[SW] = (float) flattenedBuffer[y + 1][x - 1];
						srtmSurroundingCellHeights[S] = (float) flattenedBuffer[y + 1][x];
						srtmSurroundingCellHeights[SE] = (float) flattenedBuffer[y + 1][x + 1];
						collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value,
								srtmSurroundingCellHeights, tileOutputter);
					}

				}
			}
		}

		log.debug("renderIntoCollector: finished renderering srtm tile " + fileName + " into collector tile");
		// The same collector instance it was given is returned, filled in place.
		return collector;
	}

	/**
	 * Reads a raw height for coordinates in this tile's frame, which may lie up to one buffer
	 * width outside it. Outside the buffer, it asks the matching one of the eight neighbours,
	 * shifting the coordinate by srtmBufferSize - 1 because tiles share their border sample. For
	 * example, x = -1 becomes x = srtmBufferSize - 2 in the west tile. Neighbours are cast to
	 * SrtmTile, so the cache must hold SrtmTile instances.
	 */
	private float getRawHeightIncludingSurroundingTiles(SrtmTileCache srtmTileCache, int x, int y) {
		if (x >= 0 && x < srtmBufferSize && y >= 0 && y < srtmBufferSize) {
			return rawBuffer[y][x];
		} else if (x >= -srtmBufferSize && x < 2 * srtmBufferSize && (y >= -srtmBufferSize && y < 2 * srtmBufferSize)) {
			if (x < 0 && y >= 0 && y < srtmBufferSize) {
				SrtmTile tile = (SrtmTile) getSurroundingTile(srtmTileCache, -1, 0);
				return tile.getRawHeightIncludingSurroundingTiles(srtmTileCache, x + srtmBufferSize - 1, y);
			} else if (x >= srtmBufferSize && y >= 0 && y < srtmBufferSize) {
				SrtmTile tile = (SrtmTile) getSurroundingTile(srtmTileCache, 1, 0);
				return tile.getRawHeightIncludingSurroundingTiles(srtmTileCache, x - srtmBufferSize + 1, y);
			} else if (x >= 0 && x < srtmBufferSize && y < 0) {
				// A latitude shift of +1 means north, which corresponds to negative y here, since
				// row 0 is the northern edge.
				SrtmTile tile = (SrtmTile) getSurroundingTile(srtmTileCache, 0, 1);
				return tile.getRawHeightIncludingSurroundingTiles(srtmTileCache, x, y + srtmBufferSize - 1);
			} else if (x >= 0 && x < srtmBufferSize && y >= srtmBufferSize) {
				SrtmTile tile = (SrtmTile) getSurroundingTile(srtmTileCache, 0, -1);
				return tile.getRawHeightIncludingSurroundingTiles(srtmTileCache, x, y - srtmBufferSize + 1);
			} else if (x < 0 && y < 0) {
				SrtmTile tile = (SrtmTile) getSurroundingTile(srtmTileCache, -1, 1);
				return tile.getRawHeightIncludingSurroundingTiles(srtmTileCache, x + srtmBufferSize - 1,
						y + srtmBufferSize - 1);
			} else if (x >= srtmBufferSize && y < 0) {
				SrtmTile tile = (SrtmTile) getSurroundingTile(srtmTileCache, 1, 1);
				return tile.getRawHeightIncludingSurroundingTiles(srtmTileCache, x - srtmBufferSize + 1,
						y + srtmBufferSize - 1);
			} else if (x >= srtmBufferSize && y >= srtmBufferSize) {
				SrtmTile tile = (SrtmTile) getSurroundingTile(srtmTileCache, 1, -1);
				return tile.getRawHeightIncludingSurroundingTiles(srtmTileCache, x - srtmBufferSize + 1,
						y - srtmBufferSize + 1);
			} else if (x < 0 && y >= srtmBufferSize) {
				SrtmTile tile = (SrtmTile) getSurroundingTile(srtmTileCache, -1, -1);
				return tile.getRawHeightIncludingSurroundingTiles(srtmTileCache, x + srtmBufferSize - 1,
						y - srtmBufferSize + 1);
			} else {
				return VOID_VALUE;
			}
		} else {
			// Beyond one buffer width in any direction the result is 0, which the callers below
			// count as a non-void height.
			return 0;
		}
	}

	/**
	 * Collects those of the up to eight neighbours of (x, y) whose height lies above VOID_VALUE,
	 * each as a cell with its coordinates in this tile's frame and its height. i shifts x and j
	 * shifts y.
	 */
	private ArrayList<SrtmTileCell> findNonVoidSurroundingCells(SrtmTileCache srtmTileCache, int x, int y) {
		ArrayList<SrtmTileCell> result = new ArrayList<SrtmTileCell>();
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				// ignore center cell
				if (i != 0 || j != 0) {
					float height = getRawHeightIncludingSurroundingTiles(srtmTileCache, x + i, y + j);
					if (height > VOID_VALUE) {
						result.add(new SrtmTileCell(x + i, y + j, height));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Counterpart of findNonVoidSurroundingCells that keeps only neighbours whose height equals
	 * VOID_VALUE.
	 */
	private ArrayList<SrtmTileCell> findVoidSurroundingCells(SrtmTileCache srtmTileCache, int x, int y) {
		ArrayList<SrtmTileCell> result = new ArrayList<SrtmTileCell>();
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				// ignore center cell
				if (i != 0 || j != 0) {
					float height = getRawHeightIncludingSurroundingTiles(srtmTileCache, x + i, y + j);
					if (height == VOID_VALUE) {
						result.add(new SrtmTileCell(x + i, y + j, height));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Grows the whole void region containing (x, y) by flood fill over the eight-neighbourhood,
	 * which may cross into neighbouring tiles. Every non-void cell touching the region is recorded
	 * as outline. Returns null when (x, y) is not a void, and returns the cached void when
	 * voidCache already holds one for this cell.
	 */
	private SrtmTileVoid findOutlines(SrtmTileCache srtmTileCache, int x, int y) {
		float height = rawBuffer[y][x];
		if (height == VOID_VALUE) {
			// try to find the void in the void cache
			SrtmTileVoid knownVoid = voidCache.getVoid(x, y);
			if (knownVoid != null) {
				// the void is already known. return this.
				return knownVoid;
			}
			SrtmTileVoid srtmTileVoid = new SrtmTileVoid();
			ArrayList<SrtmTileCell> voidCellsToCheck = new ArrayList<SrtmTileCell>();
			voidCellsToCheck.add(new SrtmTileCell(x, y, height));
			// Works in rounds. Each cell of the current front is processed and removed, and void
			// neighbours not yet in the front, the region or the next front are gathered. The
			// gathered cells become the new front once the round ends.
			while (voidCellsToCheck.size() > 0) {
				ArrayList<SrtmTileCell> newCellsToCheck = new ArrayList<SrtmTileCell>();
				// Iterating backwards lets remove(i) drop the processed cell without shifting the
				// cells still waiting to be visited.
				for (int i = voidCellsToCheck.size() - 1; i >= 0; i--) {
					int currentX = voidCellsToCheck.get(i).getX();
					int currentY = voidCellsToCheck.get(i).getY();
					ArrayList<SrtmTileCell> surroundingVoidCells = findVoidSurroundingCells(srtmTileCache, currentX,
							currentY);
					for (int j = 0; j < surroundingVoidCells.size(); j++) {
						SrtmTileCell currentCell = surroundingVoidCells.get(j);
						if (!voidCellsToCheck.contains(currentCell) && !srtmTileVoid.containsVoidCell(currentCell)
								&& !newCellsToCheck.contains(currentCell)) {
							newCellsToCheck.add(currentCell);
						}
					}
					// add new surroundings to Void
					ArrayList<SrtmTileCell> surroundingNonVoidCells = findNonVoidSurroundingCells(srtmTileCache,
							currentX, currentY);
					for (int j = 0; j < surroundingNonVoidCells.size(); j++) {
						SrtmTileCell currentCell = surroundingNonVoidCells.get(j);
						if (!srtmTileVoid.containsOutlineCell(currentCell)) {
							srtmTileVoid.addOutline(currentCell);
						}
					}
					srtmTileVoid.addVoid(voidCellsToCheck.get(i));
					voidCellsToCheck.remove(i);
				}
				voidCellsToCheck.addAll(newCellsToCheck);
			}

			// The region is stored in voidCache, where removeVoids and later findOutlines calls
			// look voids up by cell.
			voidCache.addVoidReference(srtmTileVoid);
			return srtmTileVoid;
		}
		return null;
	}

	/**
	 * Removes voids for this tile
	 */
	public void removeVoids(SrtmTileCache srtmTileCache) {
		// Non-void samples are copied into voidlessBuffer. Each void sample gets a corrected
		// value, reused from the void cache when present and otherwise interpolated from the
		// outline of its void region. A void cache loaded from file replaces this tile's cache.
		log.info("removeVoids: removing voids in tile " + fileName);

		voidlessBuffer = new float[srtmBufferSize][srtmBufferSize];

		SrtmTileVoidCachePersister voidCachePersister = srtmTileCache.getVoidCachePersister();
		boolean voidWasLoadedFromFile = false;
		if (voidCachePersister != null) {
			// Looked up by the tile's file name, so fileName must be set before this runs.
			SrtmTileVoidCache loadedVoidCache = voidCachePersister.load(fileName);
			if (loadedVoidCache != null) {
				log.info("removeVoids: loaded void cache from file: " + fileName + ".voidcache");
				voidWasLoadedFromFile = true;
				this.voidCache = loadedVoidCache;
			}
		}

		// Go through all cells of the tile.
		for (int y = 0; y < srtmBufferSize; y++) {
			for (int x = 0; x < srtmBufferSize; x++) {
				float height = rawBuffer[y][x];
				// Anything above VOID_VALUE is a real height; only samples at or below it reach
				// the else branch.
				if (height > VOID_VALUE) {
					// Height is no void. Copy the value into new buffer.
					voidlessBuffer[y][x] = height;
				} else { // We have a void
					SrtmTileVoid cachedVoid = voidCache.getVoid(x, y);
					SrtmTileCell correctedCell = null;
					if (cachedVoid != null) {
						// the current void is already known. fetch its corrected cell value.
						correctedCell = cachedVoid.getCorrectedVoid(x, y);
					}
					if (correctedCell == null) {
						// no corrected value yet. find outlines for the current void.
						SrtmTileVoid srtmTileVoid = findOutlines(srtmTileCache, x, y);
						ArrayList<SrtmTileCell> voidOutlines = srtmTileVoid.getDistanceSortedOutline(x, y);
						// The distance of the ninth-nearest outline cell, or of the farthest one
						// when there are fewer, sets the reach: outline cells farther than twice
						// that distance are dropped. The outline must hold at least one cell,
						// since an empty one makes the index -1.
						int indexMaxEight = Math.min(8, voidOutlines.size() - 1);
						float maxNearestEightDistance = voidOutlines.get(indexMaxEight).getDistance(x, y);
						// Defaults to the whole outline when no cell lies beyond the cut. Because
						// the list is sorted by distance, the break leaves exactly the nearer
						// cells.
						int indexMaxDistance = voidOutlines.size();
						for (int i = 0; i < voidOutlines.size(); i++) {
							float distance = voidOutlines.get(i).getDistance(x, y);
							if (distance > maxNearestEightDistance * 2) {
								indexMaxDistance = i;
								break;
							}
						}
						// Inverse-distance weighting with power 3: each kept cell weighs 1 / d^3,
						// normalised by the sum of the weights. For example, outline heights 100
						// at distance 1 and 200 at distance 2 weigh 1 and 0.125, giving (100 + 25)
						// / 1.125, about 111.1.
						float totalDistanceMultiplicators = 0;
						for (int i = 0; i < indexMaxDistance; i++) {
							float distance = voidOutlines.get(i).getDistance(x, y);
							totalDistanceMultiplicators += (1 / Math.pow(distance, 3));
						}
						float totalDistanceWeight = 1f / totalDistanceMultiplicators;
						float newHeight = 0;
						for (int i = 0; i < indexMaxDistance; i++) {
							float distance = voidOutlines.get(i).getDistance(x, y);
							newHeight += voidOutlines.get(i).getValue() * (1 / Math.pow(distance, 3)) * totalDistanceWeight;
						}
						voidlessBuffer[y][x] = newHeight;
						// Stored on the void so that later lookups of (x, y), including through
						// the persisted cache, reuse this value.
						srtmTileVoid.addCorrectedVoid(new SrtmTileCell(x, y, newHeight));
					} else {
						// the void is known. reuse the corrected value.
						voidlessBuffer[y][x] = correctedCell.getValue();
					}
				}
			}
		}

		// Only a cache built in this call is written; a loaded cache already came from the
		// persisted file.
		if (!voidWasLoadedFromFile) {
			if (voidCachePersister != null) {
				log.info("removeVoids: saving void cache to file: " + fileName);
				voidCachePersister.persist(fileName, voidCache);
			}
		}

		voidless = true;
	}

	/**
	 * Flatten a SRTM tile.
	 */
	@Override
	public void flatten(int zoom, int xTileIndex, int yTileIndex, RenderRequest renderRequest) {
		// A tile marked voidless whose voids were not removed here uses rawBuffer itself as
		// voidlessBuffer, without a copy. Removing voids needs the request's tile cache to be an
		// SrtmTileCache.
		if (!voidless) {
			// Remove Voids within a srtm tile.
			this.removeVoids((SrtmTileCache) renderRequest.getHeightTileAccessor().getTileCache());
		} else if (voidlessBuffer == null) {
			// the raw buffer is already void-free
			voidlessBuffer = this.rawBuffer;
		}

		// A threshold of zero or below turns smoothing off: flattenedBuffer becomes the same array
		// as voidlessBuffer, and the method returns before persisting anything.
		if (heightDiffThreshold <= 0) {
			flattenedBuffer = voidlessBuffer;
			return;
		}

		log.info("flatten: flatten tile " + fileName);

		// First pass, radius 1: each interior sample is compared with the mean of its eight
		// neighbours. It is replaced by that mean only when the two differ by less than
		// heightPointDiffThreshold, which smooths small noise but keeps larger jumps. For example,
		// with threshold 5 and height 100, a mean of 103 gives 103 and a mean of 110 leaves 100.
		// Border samples are copied unchanged.
		flattenedBuffer = new float[srtmBufferSize][srtmBufferSize];
		{
			final int miniLevelRadius = 1;
			for (int y = 0; y < srtmBufferSize; y++) {
				for (int x = 0; x < srtmBufferSize; x++) {
					float height = voidlessBuffer[y][x];
					if (y == 0 || x == 0 || y == srtmBufferSize - 1 || x == srtmBufferSize - 1) {
						// current pixel on border
						flattenedBuffer[y][x] = height;
					} else {

						int leftLevelIndex = x - miniLevelRadius;
						int rightLevelIndex = x + miniLevelRadius;
						int topLevelIndex = y - miniLevelRadius;
						int bottomLevelIndex = y + miniLevelRadius;

						float surroundingHeights = 0;
						float surroundingHeightPoints = 0;

						for (int i = leftLevelIndex; i <= rightLevelIndex; i++) {
							for (int j = topLevelIndex; j <= bottomLevelIndex; j++) {
								// exclude current cell
								if (i != x || j != y) {
									// Reads come from voidlessBuffer and writes go to
									// flattenedBuffer, so every mean uses unsmoothed neighbours
									// regardless of scan order.
									surroundingHeights += voidlessBuffer[j][i];
									surroundingHeightPoints++;
								}
							}
						}

						if (surroundingHeightPoints == 0) {
							// no neighbours: keep the own height
							surroundingHeights = height;
							surroundingHeightPoints = 1;
						}

						float averageSurroundingHeight = surroundingHeights / surroundingHeightPoints;

						float diff = Math.abs(averageSurroundingHeight - height);

						if (diff < heightPointDiffThreshold) {
							// no big difference - use the new height
							flattenedBuffer[y][x] = averageSurroundingHeight;
						} else {
							// big difference - use the height itself
							flattenedBuffer[y][x] = height;
						}

					}
				}
			}
		}

		// The second pass writes into a fresh array for the same reason: every window reads only
		// first-pass results.
		float[][] newValues = new float[srtmBufferSize][srtmBufferSize];

		// The window spans up to 11 by 11 samples around (x, y), clipped to the buffer. Left and
		// top bounds are inclusive and right and bottom exclusive, so columns x - 5 to x + 4 and
		// rows y - 5 to y + 4 take part.
		int levelRadius = 5;
		for (int y = 0; y < srtmBufferSize; y++) {
			for (int x = 0; x < srtmBufferSize; x++) {
				float height = flattenedBuffer[y][x];
				int leftLevelIndex = x - levelRadius;
				if (leftLevelIndex < 0) {
					leftLevelIndex = 0;
				}
				int rightLevelIndex = x + levelRadius;
				if (rightLevelIndex > srtmBufferSize) {
					rightLevelIndex = srtmBufferSize;
				}
				// keep the range non-empty
				if (rightLevelIndex == leftLevelIndex) {
					rightLevelIndex = leftLevelIndex + 1;
				}
				int topLevelIndex = y - levelRadius;
				if (topLevelIndex < 0) {
					topLevelIndex = 0;
				}
				int bottomLevelIndex = y + levelRadius;
				if (bottomLevelIndex > srtmBufferSize) {
					bottomLevelIndex = srtmBufferSize;
				}
				// keep the range non-empty
				if (bottomLevelIndex == topLevelIndex) {
					bottomLevelIndex = topLevelIndex + 1;
				}

				float totalValues = 0;
				float counter = 0;

				// check similarity
				boolean[][] isOverThresholdArray = new boolean[2 * levelRadius + 1][2 * levelRadius + 1];
				for (int yI = 0; yI < 2 * levelRadius + 1; yI++) {
					for (int xI = 0; xI < 2 * levelRadius + 1; xI++) {
						isOverThresholdArray[yI][xI] = false;
					}
				}
				// Builds a mask over the window. Every sample whose height differs from the centre
				// by more than heightDiffThreshold marks itself and its eight neighbours, so
				// samples next to a step are also left out of the average. The centre itself is
				// excluded only when it touches such a sample.
				for (int yI = 0; yI < 2 * levelRadius + 1; yI++) {
					int currentY = y - levelRadius + yI;
					// boundary check
					if (currentY >= topLevelIndex && currentY < bottomLevelIndex) {
						for (int xI = 0; xI < 2 * levelRadius + 1; xI++) {
							int currentX = x - levelRadius + xI;
							// boundary check
							if (currentX >= leftLevelIndex && currentX < rightLevelIndex) {
								float currentHeight = flattenedBuffer[currentY][currentX];
								float heightDelta = Math.abs(currentHeight - height);
								if (heightDelta > heightDiffThreshold) {
									// safeSetBooleanArray drops marks that fall outside the 11 by
									// 11 mask at its border.
									safeSetBooleanArray(isOverThresholdArray, xI - 1, yI - 1, true);
									safeSetBooleanArray(isOverThresholdArray, xI, yI - 1, true);
									safeSetBooleanArray(isOverThresholdArray, xI + 1, yI - 1, true);
									safeSetBooleanArray(isOverThresholdArray, xI - 1, yI, true);
									safeSetBooleanArray(isOverThresholdArray, xI, yI, true);
									safeSetBooleanArray(isOverThresholdArray, xI + 1, yI, true);
									safeSetBooleanArray(isOverThresholdArray, xI - 1, yI + 1, true);
									safeSetBooleanArray(isOverThresholdArray, xI, yI + 1, true);
									safeSetBooleanArray(isOverThresholdArray, xI + 1, yI + 1, true);
								}
							}
						}
					}
				}
				// Averages the unmarked samples inside the clipped window. For example, with
				// threshold 20 and centre 100, a sample of 150 and its neighbours are excluded and
				// only heights near 100 remain. Cliffs therefore stay sharp while flat areas are
				// smoothed.
				for (int yI = 0; yI < 2 * levelRadius + 1; yI++) {
					int currentY = y - levelRadius + yI;
					// boundary check
					if (currentY >= topLevelIndex && currentY < bottomLevelIndex) {
						for (int xI = 0; xI < 2 * levelRadius + 1; xI++) {
							int currentX = x - levelRadius + xI;
							// boundary check
							if (currentX >= leftLevelIndex && currentX < rightLevelIndex) {
								if (!isOverThresholdArray[yI][xI]) {
									if (IsArrayAccessible(flattenedBuffer, currentX, currentY)) {
										totalValues += flattenedBuffer[currentY][currentX];
										counter++;
									}
								}
							}
						}
					}
				}

				// When no usable sample is left, the first-pass height is kept.
				if (counter == 0) {
					// leave height value
					newValues[y][x] = height;
				} else {
					// use average height value
					newValues[y][x] = totalValues / counter;
				}
			}
		}

		flattenedBuffer = newValues;
		flattened = true;

		// When a flattened-cache folder is configured, the finished tile is written under this
		// call's zoom and tile indices, together with heightDiffThreshold.
		String flattenedCacheBaseFolder = renderRequest.getRenderConfiguration().getMaprenderConfiguration()
				.getDatasources().getSrtm().getFlattenedCache();

		if (flattenedCacheBaseFolder != null) {
			SrtmFlattenedTileCachePersister flattenedTileCachePersister = new SrtmFlattenedTileCachePersister(
					flattenedCacheBaseFolder);
			flattenedTileCachePersister.persist(zoom, xTileIndex, yTileIndex, this, heightDiffThreshold);
		}

	}

	/**
	 * Sets array[y][x] only when both indices lie inside the square array; x is the column and y
	 * the row.
	 */
	private void safeSetBooleanArray(boolean[][] array, int x, int y, boolean value) {
		if (IsArrayAccessible(array, x, y)) {
			array[y][x] = value;
		}
	}

	/**
	 * Treats the array as square, taking its row count as the size for both indices.
	 */
	private boolean IsArrayAccessible(boolean[][] array, int x, int y) {
		int arraySize = array.length;
		if (x < 0 || x >= arraySize || y < 0 || y >= arraySize) {
			return false;
		}
		return true;
	}

	/**
	 * Float counterpart of the check above. It is called only with indices that the second pass's
	 * window bounds already keep between 0 and srtmBufferSize - 1.
	 */
	private boolean IsArrayAccessible(float[][] array, int x, int y) {
		int arraySize = array.length;
		if (x < 0 || x > arraySize || y < 0 || y > arraySize) {
			return false;
		}
		return true;
	}

	/**
	 * Identity depends on lat, lon and heightDiffThreshold only. The same location with another
	 * threshold is a different tile, while buffers, file name and heightPointDiffThreshold are
	 * ignored.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SrtmTile)) {
			return false;
		}
		SrtmTile otherTile = (SrtmTile) other;
		if (this.lat == otherTile.lat && this.lon == otherTile.lon
				&& this.heightDiffThreshold == otherTile.heightDiffThreshold) {
			return true;
		}
		return false;
	}

	/**
	 * Combines the same three fields as equals. For example, lat 47, lon 11 and threshold 0 give
	 * 31 * (31 * 47 + 11) = 45508.
	 */
	@Override
	public int hashCode() {
		return 31 * (31 * lat + lon) + heightDiffThreshold;
	}

	/**
	 * Builds, for each row of flattenedBuffer, a string with 1 for each non-zero sample and 0 for
	 * each zero sample.
	 */
	@Override
	public void logBufferFlattened() {
		for (int y = 0; y < flattenedBuffer.length; y++) {
			StringBuffer rowBuffy = new StringBuffer();
			for (int x = 0; x < flattenedBuffer[y].length; x++) {
				float value = flattenedBuffer[y][x];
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

	/**
	 * Reports the raw buffer's dimensions as rows by columns, or size=null before any data is set.
	 */
	@Override
	public String toString() {
		// Reads rawBuffer[0] once a buffer is set, so a set buffer needs at least one row.
		return "SrtmTile[lon=" + lon + ", lat=" + lat + ", loaded=" + loaded + ", heightDiffThreshold="
				+ heightDiffThreshold + (rawBuffer == null ? ", size=null]" : ", size=[" + rawBuffer.length + "][" + rawBuffer[0].length + "]]");
	}

}
