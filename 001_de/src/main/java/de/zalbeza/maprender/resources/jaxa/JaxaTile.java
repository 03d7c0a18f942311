/*
 * Holds one one-degree square of height samples, derives a smoothed copy of it, and writes the
 * cells that fall inside a collector tile's box into that collector. Raw heights come in either as
 * a float grid or as an image whose first band is read, and a mocked tile gets zero-filled grids
 * instead. Rendering flattens this tile when needed. Unless the collector box reaches past all
 * four edges, it then fetches the eight neighbouring tiles through the tile cache and flattens
 * them too, so that each edge cell can be passed with its full 3x3 ring of neighbour heights.
 * Flattening runs two smoothing passes, one per threshold, and persists the result when a
 * flattened-cache folder is configured.
 */
package de.zalbeza.maprender.resources.jaxa;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.ITile;
import de.zalbeza.maprender.resources.height.ITileCache;
import de.zalbeza.maprender.resources.jaxa.cache.JaxaFlattenedTileCachePersister;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaxaTile implements ITile {

	private static final long serialVersionUID = -9178130789447658084L;

	/**
	 * Height returned by the neighbour lookup for an offset that matches none of its neighbour
	 * cases.
	 */
	public static final float VOID_VALUE = -32768f;

	/**
	 * Positions in a 3x3 block stored row by row from north to south, and from west to east within
	 * a row, so C (4) is the centre; they index both the array from getSurroundingTiles and the
	 * per-cell neighbour heights handed to the collector.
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

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Raw heights as [row][column], with row 0 along the northern edge (lat + 1) and column 0
	 * along the western edge (lon); the grid is treated as square with jaxaTileSize rows.
	 */
	private float[][] rawBuffer;

	/**
	 * Smoothed heights in the same layout as rawBuffer; when flattening is switched off it is the
	 * very same array as rawBuffer.
	 */
	private float[][] flattenedBuffer;

	/**
	 * Integer degree of the southern edge; together with lon (western edge) it names the half-open
	 * square [lat, lat + 1) by [lon, lon + 1).
	 */
	private int lat;

	private int lon;

	/**
	 * Row count of the current buffer, set whenever a buffer is assigned; the cell size in degrees
	 * is 1 / jaxaTileSize, so 3600 rows give cells of 1/3600 degree.
	 */
	private int jaxaTileSize;

	/**
	 * Largest allowed height difference to the centre cell in the second flattening pass; zero or
	 * less switches flattening off. It also takes part in equals and hashCode and is passed to the
	 * cache and the persister.
	 */
	private int heightDiffThreshold;

	/**
	 * Largest difference between a cell and the mean of its eight neighbours for which the first
	 * flattening pass replaces the cell by that mean.
	 */
	private int heightPointDiffThreshold;

	/**
	 * Set once any buffer is assigned; renderIntoCollector writes nothing for a tile without it,
	 * and getSurroundingTile asks the cache to load such a tile.
	 */
	private boolean loaded = false;

	/**
	 * Set when flatten finishes both passes or when mocked buffers are given; once true, flatten
	 * returns at once.
	 */
	private boolean flattened = false;

	private boolean mocked = false;

	/**
	 * Used in log messages and returned by getFileName; every buffer setter replaces it.
	 */
	private String fileName = null;

	/**
	 * Creates an unloaded tile with no buffers; one of the setRawBuffer variants or
	 * setMockedRawBuffer supplies the data later.
	 */
	public JaxaTile(int lat, int lon, int heightDiffThreshold, int heightPointDiffThreshold) {

		this.lat = lat;
		this.lon = lon;
		this.heightDiffThreshold = heightDiffThreshold;
		this.heightPointDiffThreshold = heightPointDiffThreshold;

	}

	/**
	 * Tests the half-open square with longitude first: a tile at lat 47, lon 11 contains (11.0,
	 * 47.0) and (11.999, 47.999), but a point at latitude 48.0 belongs to the tile to the north.
	 */
	@Override
	public boolean containsCell(final double lon, final double lat) {

		if (this.lat <= lat && this.lat + 1 > lat && this.lon <= lon && this.lon + 1 > lon) {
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

		return this.flattenedBuffer;

	}

	/**
	 * Gives the tile zero-filled raw and flattened grids of the requested size and marks it
	 * loaded, flattened and mocked, so rendering writes zero heights and flatten returns without
	 * smoothing or persisting.
	 */
	@Override
	public void setMockedRawBuffer(int tileSizeForMock, String fileName) {

		this.fileName = fileName;
		this.rawBuffer = new float[tileSizeForMock][tileSizeForMock];
		this.flattenedBuffer = new float[tileSizeForMock][tileSizeForMock];
		this.jaxaTileSize = tileSizeForMock;
		this.loaded = true;
		this.flattened = true;
		this.mocked = true;

	}

	/**
	 * Keeps a reference to the given array; its row count becomes the tile size, so the array is
	 * treated as square. The flattened flag and flattened buffer are left as they were.
	 */
	@Override
	public void setRawBuffer(float[][] rawBuffer, String fileName) {

		this.fileName = fileName;
		this.rawBuffer = rawBuffer;
		this.jaxaTileSize = rawBuffer.length;
		this.loaded = true;

	}

	/**
	 * Same as the array variant, but the grid is built from the image's first band by
	 * convertToArray.
	 */
	public void setRawBuffer(BufferedImage bufferedImage, String fileName) {

		this.fileName = fileName;
		this.rawBuffer = convertToArray(bufferedImage);
		this.jaxaTileSize = this.rawBuffer.length;
		this.loaded = true;

	}

	// stretches the image raster into a square array, reading the first band of each pixel
	private float[][] convertToArray(BufferedImage bufferedImage) {

		// Nearest-neighbour stretch: size is the larger image side, and each output index is
		// scaled back to the image by truncation. A 3600 by 1800 image gives size 3600 and ratioY
		// 0.5, so output rows 0 and 1 both read image row 0. Output row j comes from image y and
		// output column i from image x.
		Raster raster = bufferedImage.getData();

		int width = raster.getWidth();
		int height = raster.getHeight();
		int size = Math.max(width, height);

		float[][] result = new float[size][size];

		double ratioX = (double) width / (double) size;
		double ratioY = (double) height / (double) size;

		// getPixel fills this array with the pixel's band values, and the same array is reused for
		// every pixel; only element 0 is kept.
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

	/**
	 * Changing lat or lon later moves the tile's square and changes the results of equals and
	 * hashCode.
	 */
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

		return this.jaxaTileSize;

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

	/**
	 * The box spans one degree, from (lon, lat) to (lon + 1, lat + 1).
	 */
	@Override
	public BoundingBox getBoundingBox() {

		return new BoundingBox(this.lon, this.lat, this.lon + 1, this.lat + 1);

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

	/**
	 * Returns the 3x3 block around this tile in the order of the NW..SE constants. latShift runs
	 * from 1 (north) down to -1, and lonShift from -1 (west) to 1, so index 0 is (lon - 1, lat +
	 * 1) and index 4 is this tile's own position as returned by the cache. The cache must hand
	 * back JaxaTile instances for the cast to hold.
	 */
	@Override
	public ITile[] getSurroundingTiles(ITileCache jaxaTileCache) {

		JaxaTile[] tiles = new JaxaTile[9]; // 3x3 field - then we put the tile in the middle with its surroundings in all
												// directions

		int counter = 0;
		for (int latShift = 1; latShift >= -1; latShift--) {
			for (int lonShift = -1; lonShift <= 1; lonShift++) {

				JaxaTile currentTile = (JaxaTile) this.getSurroundingTile(jaxaTileCache, lonShift, latShift);

				tiles[counter] = currentTile;

				counter++;

			}
		}

		return tiles;

	}

	/**
	 * Looks up the tile at the shifted integer position, keyed also by both thresholds, and asks
	 * the cache to load it if it is not loaded yet; if loading returns null, the unloaded tile
	 * from the cache is returned.
	 */
	@Override
	public ITile getSurroundingTile(ITileCache jaxaTileCache, int lonShift, int latShift) {

		ITile currentTile = jaxaTileCache.getCachedTile(this.lon + lonShift, this.lat + latShift, heightDiffThreshold, this.heightPointDiffThreshold);
		if (!currentTile.isLoaded()) {
			ITile loaded = jaxaTileCache.loadTile(currentTile, this.heightDiffThreshold);
			if (loaded != null) currentTile = loaded;
		}

		return currentTile;

	}

	/**
	 * Flattens this tile if needed and turns the collector's latitude/longitude box into a clipped
	 * range of row and column indices. Each covered cell then goes to the collector with its
	 * corner coordinates and flattened height. An unloaded tile adds nothing, and the collector
	 * comes back unchanged. Neighbours are flattened with this call's zoom and tile indices, which
	 * are also what flatten passes to the persister.
	 */
	@Override
	public HeightCollectorTile renderIntoCollector(int zoom, int xTileIndex, int yTileIndex, RenderRequest renderRequest,
			HeightCollectorTile collector, AbstractMapTileOutput tileOutputter, ITileCache tileCache) {

		log.debug("renderIntoCollector: start rendering jaxa tile " + fileName + " into collector tile");

		// TODO: throw exception if tile is not loaded
		if (loaded) {

			if (!flattened) {
				log.debug("renderIntoCollector: start flattening jaxa tile " + fileName);
				this.flatten(zoom, xTileIndex, yTileIndex, renderRequest);
				log.debug("renderIntoCollector: finished flattening jaxa tile " + fileName);
			}

			// find the cells in the jaxaTile that we want to write to the colectorTile

			BoundingBox collectorBBox = collector.getLatLonCollectFromBox();

			double cellSize = 1d / (double) jaxaTileSize;

			double minRelevantLon = collectorBBox.getLeft();
			double maxRelevantLon = collectorBBox.getRight();
			double minRelevantLat = collectorBBox.getBottom();
			double maxRelevantLat = collectorBBox.getTop();

			// Columns count from lon eastward, and rows count from the northern edge lat + 1
			// southward. Example: size 4 (cellSize 0.25), tile lat 47, lon 11, and a box spanning
			// lon 11.3 to 11.6 and lat 47.2 to 47.7. This gives leftIndex floor(1.2) = 1,
			// rightIndex ceil(2.4) = 3, topIndex floor(1.2) = 1 and bottomIndex ceil(3.2) = 4, so
			// rows 1 to 3 and columns 1 to 2 are written, with left and top inclusive and right
			// and bottom exclusive.
			int leftIndex = (int) Math.floor((minRelevantLon - this.lon) / cellSize);
			int topIndex = (int) Math.floor((this.lat + 1.0 - maxRelevantLat) / cellSize);
			int rightIndex = (int) Math.ceil((maxRelevantLon - this.lon) / cellSize);
			int bottomIndex = (int) Math.ceil((this.lat + 1.0 - minRelevantLat) / cellSize);

			boolean isWholeJaxaTileInCollectTile = false;
			// The whole tile counts as inside only when the box reaches strictly past all four
			// edges; a box that matches the tile exactly gives indices 0 and jaxaTileSize, so the
			// neighbours are still fetched. In the inside case every cell goes through
			// addValueSimple, without neighbour heights.
			if (leftIndex < 0 && topIndex < 0 && rightIndex > jaxaTileSize && bottomIndex > jaxaTileSize) {
				isWholeJaxaTileInCollectTile = true;
			}

			// Clamping keeps the loops inside the buffer, so a box that only partly overlaps this
			// tile writes just the overlapping cells.
			if (leftIndex < 0)
				leftIndex = 0;
			if (topIndex < 0)
				topIndex = 0;
			if (rightIndex > jaxaTileSize)
				rightIndex = jaxaTileSize;
			if (bottomIndex > jaxaTileSize)
				bottomIndex = jaxaTileSize;

			// TODO: we can improve performance here even more: check if we need surroundingTiles at all?
			boolean isJaxaTileOnBorder = false;
			if (leftIndex == 0 || topIndex == 0 || rightIndex == jaxaTileSize || bottomIndex == jaxaTileSize) {
				isJaxaTileOnBorder = true;
			}
			ITile[] surroundingTiles = null;
			// Neighbours are flattened before the loop because their flattened edge rows and
			// columns supply the heights across this tile's border.
			if (!isWholeJaxaTileInCollectTile) {
				surroundingTiles = this.getSurroundingTiles(tileCache);
				for (ITile surroundingTile : surroundingTiles) {
					if (!surroundingTile.isFlattened()) {
						surroundingTile.flatten(zoom, xTileIndex, yTileIndex, renderRequest);
					}
				}
			}

			for (int y = topIndex; y < bottomIndex; y++) {
				for (int x = leftIndex; x < rightIndex; x++) {

					// the shift is because currently the values of Jaxa correspond to the center of the cell
					double cellShift = cellSize / 2.0;

					// With cellSize 0.25, column 0 spans lon - 0.125 to lon + 0.125, and row 0
					// spans lat + 1.125 down to lat + 0.875.
					double cellLeft = this.lon + x * cellSize - cellShift;
					double cellRight = cellLeft + cellSize;

					double cellTop = this.lat + 1 - y * cellSize + cellShift;
					double cellBottom = cellTop - cellSize;

					// TODO: use array operations
					float value = flattenedBuffer[y][x];

					// C is this cell; the branch below decides, for each of the other eight,
					// whether it comes from this buffer or from a neighbour tile.
					float[] jaxaSurroundingCellHeights = new float[9];
					jaxaSurroundingCellHeights[C] = flattenedBuffer[y][x];

					if (isWholeJaxaTileInCollectTile) {
						collector.addValueSimple(cellLeft, cellTop, cellRight, cellBottom, zoom, value, tileOutputter);
					}
					else { // we should go through all surround cells from surroundings tiles

						// Corners are tested before plain edges so that a cell on two borders
						// takes neighbours from both sides. Across a border, the adjacent data is
						// the neighbour's far edge: the north tile's last row (jaxaTileSize - 1),
						// the south tile's first row, the west tile's last column and the east
						// tile's first column.
						if (x == 0 && y == 0) { // upperLeft
							jaxaSurroundingCellHeights[NW] = surroundingTiles[NW].getFlattenedBuffer()[jaxaTileSize - 1][jaxaTileSize - 1];
							jaxaSurroundingCellHeights[N] = surroundingTiles[N].getFlattenedBuffer()[jaxaTileSize - 1][x];
							jaxaSurroundingCellHeights[NE] = surroundingTiles[N].getFlattenedBuffer()[jaxaTileSize - 1][x + 1];
							jaxaSurroundingCellHeights[W] = surroundingTiles[W].getFlattenedBuffer()[y][jaxaTileSize - 1];
							jaxaSurroundingCellHeights[C] = flattenedBuffer[y][x]; // middle one
							jaxaSurroundingCellHeights[E] = flattenedBuffer[y][x + 1];
							jaxaSurroundingCellHeights[SW] = surroundingTiles[W].getFlattenedBuffer()[y + 1][jaxaTileSize - 1];
							jaxaSurroundingCellHeights[S] = flattenedBuffer[y + 1][x];
							jaxaSurroundingCellHeights[SE] = flattenedBuffer[y + 1][x + 1];

							collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value, jaxaSurroundingCellHeights,
									tileOutputter);
						}
						else if (x == jaxaTileSize - 1 && y == 0) { // upright
							// Top-right corner: the only value from the NE tile is its bottom-left
							// sample, at row jaxaTileSize - 1, column 0.
							jaxaSurroundingCellHeights[NW] = surroundingTiles[N].getFlattenedBuffer()[jaxaTileSize - 1][x - 1];
							jaxaSurroundingCellHeights[N] = surroundingTiles[N].getFlattenedBuffer()[jaxaTileSize - 1][x];
							jaxaSurroundingCellHeights[NE] = surroundingTiles[NE].getFlattenedBuffer()[jaxaTileSize - 1][0];
							jaxaSurroundingCellHeights[W] = flattenedBuffer[y][x - 1];
							jaxaSurroundingCellHeights[C] = flattenedBuffer[y][x]; // middle one
							jaxaSurroundingCellHeights[E] = surroundingTiles[E].getFlattenedBuffer()[y][0];
							jaxaSurroundingCellHeights[SW] = flattenedBuffer[y + 1][x - 1];
							jaxaSurroundingCellHeights[S] = flattenedBuffer[y + 1][x];
							jaxaSurroundingCellHeights[SE] = surroundingTiles[E].getFlattenedBuffer()[y + 1][0];

							collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value, jaxaSurroundingCellHeights,
									tileOutputter);
						}
						else if (x == jaxaTileSize - 1 && y == jaxaTileSize - 1) { // low right
							// Bottom-right corner: SE is the SE tile's top-left sample [0][0].
							jaxaSurroundingCellHeights[NW] = flattenedBuffer[y - 1][x - 1];
							jaxaSurroundingCellHeights[N] = flattenedBuffer[y - 1][x];
							jaxaSurroundingCellHeights[NE] = surroundingTiles[E].getFlattenedBuffer()[y - 1][0];
							jaxaSurroundingCellHeights[W] = flattenedBuffer[y][x - 1];
							jaxaSurroundingCellHeights[C] = flattenedBuffer[y][x]; // middle one
							jaxaSurroundingCellHeights[E] = surroundingTiles[E].getFlattenedBuffer()[y][0];
							jaxaSurroundingCellHeights[SW] = surroundingTiles[S].getFlattenedBuffer()[0][x - 1];
							jaxaSurroundingCellHeights[S] = surroundingTiles[S].getFlattenedBuffer()[0][x];
							jaxaSurroundingCellHeights[SE] = surroundingTiles[SE].getFlattenedBuffer()[0][0];

							collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value, jaxaSurroundingCellHeights,
									tileOutputter);
						}
						else if (x == 0 && y == jaxaTileSize - 1) { // low left
							// Bottom-left corner: SW is the SW tile's top-right sample
							// [0][jaxaTileSize - 1].
							jaxaSurroundingCellHeights[NW] = surroundingTiles[W].getFlattenedBuffer()[y - 1][jaxaTileSize - 1];
							jaxaSurroundingCellHeights[N] = flattenedBuffer[y - 1][x];
							jaxaSurroundingCellHeights[NE] = flattenedBuffer[y - 1][x + 1];
							jaxaSurroundingCellHeights[W] = surroundingTiles[W].getFlattenedBuffer()[y][jaxaTileSize - 1];
							jaxaSurroundingCellHeights[C] = flattenedBuffer[y][x]; // middle one
							jaxaSurroundingCellHeights[E] = flattenedBuffer[y][x + 1];
							jaxaSurroundingCellHeights[SW] = surroundingTiles[SW].getFlattenedBuffer()[0][jaxaTileSize - 1];
							jaxaSurroundingCellHeights[S] = surroundingTiles[S].getFlattenedBuffer()[0][x];
							jaxaSurroundingCellHeights[SE] = surroundingTiles[S].getFlattenedBuffer()[0][x + 1];

							collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value, jaxaSurroundingCellHeights,
									tileOutputter);
						}
						else if (x == 0) { // left border cells
							// Left edge away from the corners: only NW, W and SW come from the
							// west tile, at the same rows y - 1, y and y + 1, since both tiles
							// number their rows alike.
							jaxaSurroundingCellHeights[NW] = surroundingTiles[W].getFlattenedBuffer()[y - 1][jaxaTileSize - 1];
							jaxaSurroundingCellHeights[N] = flattenedBuffer[y - 1][x];
							jaxaSurroundingCellHeights[NE] = flattenedBuffer[y - 1][x + 1];
							jaxaSurroundingCellHeights[W] = surroundingTiles[W].getFlattenedBuffer()[y][jaxaTileSize - 1];
							jaxaSurroundingCellHeights[C] = flattenedBuffer[y][x]; // middle one
							jaxaSurroundingCellHeights[E] = flattenedBuffer[y][x + 1];
							jaxaSurroundingCellHeights[SW] = surroundingTiles[W].getFlattenedBuffer()[y + 1][jaxaTileSize - 1];
							jaxaSurroundingCellHeights[S] = flattenedBuffer[y + 1][x];
							jaxaSurroundingCellHeights[SE] = flattenedBuffer[y + 1][x + 1];

							collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value, jaxaSurroundingCellHeights,
									tileOutputter);
						}
						else if (x == jaxaTileSize - 1) { // right border cells
							jaxaSurroundingCellHeights[NW] = flattenedBuffer[y - 1][x - 1];
							jaxaSurroundingCellHeights[N] = flattenedBuffer[y - 1][x];
							jaxaSurroundingCellHeights[NE] = surroundingTiles[E].getFlattenedBuffer()[y - 1][0];
							jaxaSurroundingCellHeights[W] = flattenedBuffer[y][x - 1];
							jaxaSurroundingCellHeights[C] = flattenedBuffer[y][x]; // middle one
							jaxaSurroundingCellHeights[E] = surroundingTiles[E].getFlattenedBuffer()[y][0];
							jaxaSurroundingCellHeights[SW] = flattenedBuffer[y + 1][x - 1];
							jaxaSurroundingCellHeights[S] = flattenedBuffer[y + 1][x];
							jaxaSurroundingCellHeights[SE] = surroundingTiles[E].getFlattenedBuffer()[y + 1][0];

							collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value, jaxaSurroundingCellHeights,
									tileOutputter);
						}
						else if (y == 0) { // upper border
							// Top edge: the three northern values are the north tile's last-row
							// samples at columns x - 1, x and x + 1.
							jaxaSurroundingCellHeights[NW] = surroundingTiles[N].getFlattenedBuffer()[jaxaTileSize - 1][x - 1];
							jaxaSurroundingCellHeights[N] = surroundingTiles[N].getFlattenedBuffer()[jaxaTileSize - 1][x];
							jaxaSurroundingCellHeights[NE] = surroundingTiles[N].getFlattenedBuffer()[jaxaTileSize - 1][x + 1];
							jaxaSurroundingCellHeights[W] = flattenedBuffer[y][x - 1];
							jaxaSurroundingCellHeights[C] = flattenedBuffer[y][x]; // middle one
							jaxaSurroundingCellHeights[E] = flattenedBuffer[y][x + 1];
							jaxaSurroundingCellHeights[SW] = flattenedBuffer[y + 1][x - 1];
							jaxaSurroundingCellHeights[S] = flattenedBuffer[y + 1][x];
							jaxaSurroundingCellHeights[SE] = flattenedBuffer[y + 1][x + 1];

							collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value, jaxaSurroundingCellHeights,
									tileOutputter);
						}
						else if (y == jaxaTileSize - 1) { // lower border
							jaxaSurroundingCellHeights[NW] = flattenedBuffer[y - 1][x - 1];
							jaxaSurroundingCellHeights[N] = flattenedBuffer[y - 1][x];
							jaxaSurroundingCellHeights[NE] = flattenedBuffer[y - 1][x + 1];
							jaxaSurroundingCellHeights[W] = flattenedBuffer[y][x - 1];
							jaxaSurroundingCellHeights[C] = flattenedBuffer[y][x]; // middle one
							jaxaSurroundingCellHeights[E] = flattenedBuffer[y][x + 1];
							jaxaSurroundingCellHeights[SW] = surroundingTiles[S].getFlattenedBuffer()[0][x - 1];
							jaxaSurroundingCellHeights[S] = surroundingTiles[S].getFlattenedBuffer()[0][x];
							jaxaSurroundingCellHeights[SE] = surroundingTiles[S].getFlattenedBuffer()[0][x + 1];

							collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value, jaxaSurroundingCellHeights,
									tileOutputter);
						}
						else { // a middle cell
							jaxaSurroundingCellHeights[NW] = flattenedBuffer[y - 1][x - 1];
							jaxaSurroundingCellHeights[N] = flattenedBuffer[y - 1][x];
							jaxaSurroundingCellHeights[NE] = flattenedBuffer[y - 1][x + 1];
							jaxaSurroundingCellHeights[W] = flattenedBuffer[y][x - 1];
							jaxaSurroundingCellHeights[C] = flattenedBuffer[y][x]; // middle one
							jaxaSurroundingCellHeights[E] = flattenedBuffer[y][x + 1];
							jaxaSurroundingCellHeights[SW] = flattenedBuffer[y + 1][x - 1];
							jaxaSurroundingCellHeights[S] = flattenedBuffer[y + 1][x];
							jaxaSurroundingCellHeights[SE] = flattenedBuffer[y + 1][x + 1];

							collector.addValue(cellLeft, cellTop, cellRight, cellBottom, zoom, value, jaxaSurroundingCellHeights,
									tileOutputter);
						}
					}

				}
			}

		}

		log.debug("renderIntoCollector: finished renderering jaxa tile " + fileName + " into collector tile");

		return collector;

	}

	/**
	 * Reads a raw height at indices that may lie up to one tile size outside this tile. Inside, it
	 * returns rawBuffer directly. In the surrounding ring, it fetches the neighbour in that
	 * direction through getSurroundingTile and recurses with shifted indices; for example, with
	 * size 3600, column 3601 becomes column 1 of the east neighbour. Indices further out return 0.
	 */
	private float getRawHeightIncludingSurroundingTiles(JaxaTileCache jaxaTileCache, int x, int y) {

		// currently: check in tile, if not in tile we check surrounding tiles (neighbours etc.)

		if (x >= 0 && x < this.jaxaTileSize && y >= 0 && y < this.jaxaTileSize) { // in tile

			return this.rawBuffer[y][x];

		}
		else if (x >= -this.jaxaTileSize && x < 2 * this.jaxaTileSize && (y >= -this.jaxaTileSize && y < 2 * this.jaxaTileSize)) {

			if (x < 0 && (y >= 0 && y < this.jaxaTileSize)) { // left neighbour
				JaxaTile tile = (JaxaTile) this.getSurroundingTile(jaxaTileCache, -1, 0);

				return tile.getRawHeightIncludingSurroundingTiles(jaxaTileCache, x + this.jaxaTileSize - 1, y);

			}
			else if (x >= this.jaxaTileSize && (y >= 0 && y < this.jaxaTileSize)) { // right neighbour
				JaxaTile tile = (JaxaTile) this.getSurroundingTile(jaxaTileCache, 1, 0);

				return tile.getRawHeightIncludingSurroundingTiles(jaxaTileCache, x - this.jaxaTileSize, y);

			}
			else if ((x >= 0 && x < this.jaxaTileSize) && y < 0) { // upper neighbour
				JaxaTile tile = (JaxaTile) this.getSurroundingTile(jaxaTileCache, 0, 1);

				return tile.getRawHeightIncludingSurroundingTiles(jaxaTileCache, x, y + this.jaxaTileSize - 1);

			}
			else if ((x >= 0 && x < this.jaxaTileSize) && y >= this.jaxaTileSize) { // lower neighbour
				JaxaTile tile = (JaxaTile) this.getSurroundingTile(jaxaTileCache, 0, -1);

				return tile.getRawHeightIncludingSurroundingTiles(jaxaTileCache, x, y - this.jaxaTileSize);

			}
			else if ((x < 0) && y < 0) { // upper left neighbour
				JaxaTile tile = (JaxaTile) this.getSurroundingTile(jaxaTileCache, -1, 1);

				return tile.getRawHeightIncludingSurroundingTiles(jaxaTileCache, x + this.jaxaTileSize - 1, y + this.jaxaTileSize - 1);

			}
			else if (x >= this.jaxaTileSize && y < 0) { // upper right neighbour
				JaxaTile tile = (JaxaTile) this.getSurroundingTile(jaxaTileCache, 1, 1);

				return tile.getRawHeightIncludingSurroundingTiles(jaxaTileCache, x - this.jaxaTileSize, y + this.jaxaTileSize - 1);

			}
			else if (x >= this.jaxaTileSize && y >= this.jaxaTileSize) { // lower right neighbour
				JaxaTile tile = (JaxaTile) this.getSurroundingTile(jaxaTileCache, 1, -1);

				return tile.getRawHeightIncludingSurroundingTiles(jaxaTileCache, x - this.jaxaTileSize, y - this.jaxaTileSize);

			}
			else if (x < 0 && y >= this.jaxaTileSize) { // lower left neighbour
				JaxaTile tile = (JaxaTile) this.getSurroundingTile(jaxaTileCache, -1, -1);

				return tile.getRawHeightIncludingSurroundingTiles(jaxaTileCache, x + this.jaxaTileSize - 1, y - this.jaxaTileSize);

			}
			else { // is void - but this case should normally never come...
				return JaxaTile.VOID_VALUE;
			}

		}
		else { // end of the world
			return 0f;
		}

	}

	// refactorings needed
	// perf: optimization/threads/etc.
	@Override
	public synchronized void flatten(int zoom, int xTileIndex, int yTileIndex, RenderRequest renderRequest) {

		// Smooths rawBuffer into flattenedBuffer in two passes. The method is synchronized so that
		// two renders sharing a cached tile can't flatten it at the same moment, and this check
		// makes calls after completion return at once.
		if (this.flattened) {
			return;
		}

		// The flattened buffer becomes the raw array itself. flattened stays false, so later calls
		// repeat only this assignment and nothing is persisted.
		if (this.heightDiffThreshold <= 0) {
			this.flattenedBuffer = this.rawBuffer;
			return;
		}

		log.info("flatten: flatten tile " + fileName);

		// A fresh grid, so the first pass reads only unmodified raw heights for the neighbours.
		this.flattenedBuffer = new float[jaxaTileSize][jaxaTileSize];

		// first pass: replace inner points by the average of their 8 neighbours if they differ only slightly from it
		int miniLevelRadius = 1;
		for (int y = 0; y < jaxaTileSize; y++) {
			for (int x = 0; x < jaxaTileSize; x++) {

				float height = this.rawBuffer[y][x];

				// Edge cells are copied unchanged in this pass because their 3x3 ring would leave
				// the buffer.
				if (y != 0 && x != 0 && y != jaxaTileSize - 1 && x != jaxaTileSize - 1) {

					int leftLevelIndex = x - miniLevelRadius;
					int rightLevelIndex = x + miniLevelRadius;
					int topLevelIndex = y - miniLevelRadius;
					int bottomLevelIndex = y + miniLevelRadius;

					float surroundingHeights = 0f;
					float surroundingHeightPoints = 0f;
					for (int i = leftLevelIndex; i <= rightLevelIndex; i++) {
						for (int j = topLevelIndex; j <= bottomLevelIndex; j++) {
							if (i != x || j != y) {
								surroundingHeights += this.rawBuffer[j][i];
								surroundingHeightPoints += 1f;
							}
						}
					}

					if (surroundingHeightPoints == 0f) {
						surroundingHeights = height;
						surroundingHeightPoints = 1f;
					}

					float averageSurroundingHeight = surroundingHeights / surroundingHeightPoints;
					float diff = Math.abs(averageSurroundingHeight - height);

					// Example with heightPointDiffThreshold 5: height 100 with neighbour mean 103
					// gives diff 3, so the cell becomes 103; with mean 110 the diff is 10 and 100
					// is kept.
					if (diff < this.heightPointDiffThreshold) {
						this.flattenedBuffer[y][x] = averageSurroundingHeight;
					}
					else {
						this.flattenedBuffer[y][x] = height;
					}

				}
				else {
					this.flattenedBuffer[y][x] = height;
				}

			}
		}

		// second pass: average over the surrounding area, leaving out cells next to a height jump above the threshold
		float[][] newValues = new float[jaxaTileSize][jaxaTileSize];
		// Results go to newValues, so every window in this pass reads first-pass values only and
		// never already averaged ones.
		int levelRadius = 5;
		for (int y = 0; y < jaxaTileSize; y++) {
			for (int x = 0; x < jaxaTileSize; x++) {

				float height = this.flattenedBuffer[y][x];

				// Bounds are clamped to the buffer, and right and bottom are exclusive. Combined
				// with the loops below, a cell away from the edges averages columns x - 5 to x + 4
				// and rows y - 5 to y + 4, while at x = 0 it covers columns 0 to 4.
				int leftLevelIndex = x - levelRadius;
				if (leftLevelIndex < 0)
					leftLevelIndex = 0;
				int rightLevelIndex = x + levelRadius;
				if (rightLevelIndex > jaxaTileSize)
					rightLevelIndex = jaxaTileSize;
				if (rightLevelIndex == leftLevelIndex)
					rightLevelIndex = leftLevelIndex + 1;

				int topLevelIndex = y - levelRadius;
				if (topLevelIndex < 0)
					topLevelIndex = 0;
				int bottomLevelIndex = y + levelRadius;
				if (bottomLevelIndex > jaxaTileSize)
					bottomLevelIndex = jaxaTileSize;
				if (bottomLevelIndex == topLevelIndex)
					bottomLevelIndex = topLevelIndex + 1;

				float totalValues = 0f;
				float counter = 0f;

				// The mask is indexed by offset within the full 11 by 11 window as [yI][xI], with
				// the centre at [5][5], whatever the clamping does.
				boolean[][] isOverThresholdArray = new boolean[2 * levelRadius + 1][2 * levelRadius + 1];
				for (int yI = 0; yI < 2 * levelRadius + 1; yI++) {
					for (int xI = 0; xI < 2 * levelRadius + 1; xI++) {
						isOverThresholdArray[yI][xI] = false;
					}
				}

				// mark cells whose height differs too much, including their direct neighbours
				for (int yI = 0; yI < 2 * levelRadius + 1; yI++) {
					int currentY = y - levelRadius + yI;
					if (currentY >= topLevelIndex && currentY < bottomLevelIndex) {
						for (int xI = 0; xI < 2 * levelRadius + 1; xI++) {
							int currentX = x - levelRadius + xI;
							if (currentX >= leftLevelIndex && currentX < rightLevelIndex) {

								float currentHeight = this.flattenedBuffer[currentY][currentX];
								float heightDelta = Math.abs(currentHeight - height);

								// safeSetBooleanArray drops positions past the mask edge. Example:
								// centre 100, threshold 20, and a 150 at mask [5][7]; this marks
								// columns 6 to 8 in rows 4 to 6, so the cell just east of the
								// centre is left out while the centre itself stays in.
								if (heightDelta > this.heightDiffThreshold) {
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

				// Sums the unmarked cells inside the clamped window; the centre itself is dropped
				// when a jump lies right next to it.
				for (int yI = 0; yI < 2 * levelRadius + 1; yI++) {
					int currentY = y - levelRadius + yI;
					if (currentY >= topLevelIndex && currentY < bottomLevelIndex) {
						for (int xI = 0; xI < 2 * levelRadius + 1; xI++) {
							int currentX = x - levelRadius + xI;
							if (currentX >= leftLevelIndex && currentX < rightLevelIndex && !isOverThresholdArray[yI][xI]
									&& this.IsArrayAccessible(this.flattenedBuffer, currentX, currentY)) {
								totalValues += this.flattenedBuffer[currentY][currentX];
								counter += 1f;
							}
						}
					}
				}

				// If every cell was marked, the centre keeps its first-pass height instead of
				// dividing by zero.
				if (counter == 0f) {
					newValues[y][x] = height;
				}
				else {
					newValues[y][x] = totalValues / counter;
				}

			}
		}

		// The flattened buffer and flag must be in place before persisting, because the persister
		// receives this tile.
		this.flattenedBuffer = newValues;
		this.flattened = true;

		// The folder comes from the render configuration; when none is set, the flattened grid
		// lives only in this object.
		String flattenedCacheBaseFolder = renderRequest.getRenderConfiguration().getMaprenderConfiguration().getDatasources().getJaxa()
				.getFlattenedCache();
		if (flattenedCacheBaseFolder != null) {
			JaxaFlattenedTileCachePersister flattenedTileCachePersister = new JaxaFlattenedTileCachePersister(flattenedCacheBaseFolder);
			flattenedTileCachePersister.persist(zoom, xTileIndex, yTileIndex, this, this.heightDiffThreshold);
		}

	}

	/**
	 * Writes only when both indices lie inside the array, so marking around cells at the mask
	 * border cannot index outside it.
	 */
	private void safeSetBooleanArray(boolean[][] array, int x, int y, boolean value) {

		if (this.IsArrayAccessible(array, x, y)) {
			array[y][x] = value;
		}

	}

	/**
	 * Checks both indices against the outer length, which fits the square (2 * levelRadius + 1)
	 * mask.
	 */
	private boolean IsArrayAccessible(boolean[][] array, int x, int y) {

		// (does not check sub arrays)

		int arraySize = array.length;

		if (x >= 0 && x < arraySize && y >= 0 && y < arraySize) {
			return true;
		}

		return false;

	}

	/**
	 * Compares both indices with the outer length, inclusive of it; in the second pass the clamped
	 * window bounds already keep the indices below jaxaTileSize.
	 */
	private boolean IsArrayAccessible(float[][] array, int x, int y) {

		// (does not check sub arrays)

		int arraySize = array.length;

		if (x >= 0 && x <= arraySize && y >= 0 && y <= arraySize) {
			return true;
		}

		return false;

	}

	// TODO: test
	@Override
	public boolean equals(Object other) {

		// Accepts other only if its class is this class or a subclass of it, then compares lat,
		// lon and heightDiffThreshold. heightPointDiffThreshold and the buffers are ignored, which
		// matches hashCode.
		if (other == null || !this.getClass().isAssignableFrom(other.getClass())) {
			return false;
		}

		JaxaTile otherTile = (JaxaTile) other;

		if (lat == otherTile.lat && lon == otherTile.lon && heightDiffThreshold == otherTile.heightDiffThreshold) {
			return true;
		}

		return false;

	}

	@Override
	public int hashCode() {

		// Example: lat 47, lon 11 and threshold 20 give 31 * (31 * 47 + 11) + 20 = 31 * 1468 + 20
		// = 45528.
		return 31 * (31 * lat + lon) + heightDiffThreshold;

	}

	@Override
	public void logBufferFlattened() {

		// Builds one string per row, with '1' for a non-zero and '0' for a zero flattened height;
		// it reads flattenedBuffer directly, so that buffer must be set.
		for (int y = 0; y < flattenedBuffer.length; y++) {

			StringBuffer rowBuffy = new StringBuffer();
			for (int x = 0; x < flattenedBuffer[y].length; x++) {

				float value = flattenedBuffer[y][x];

				if (value != 0) {
					rowBuffy.append("1");
				}
				else {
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

		return this.fileName;

	}

	@Override
	public void setFileName(String fileName) {

		this.fileName = fileName;

	}

	@Override
	public String toString() {

		// Reads rawBuffer[0] once a buffer is set, so a set buffer needs at least one row.
		return "JaxaTile[lon=" + lon + ", lat=" + lat + ", loaded=" + loaded + ", heightDiffThreshold=" + heightDiffThreshold + (this.rawBuffer == null ? ", size=null]" : ", size=[" + this.rawBuffer.length + "][" + this.rawBuffer[0].length + "]]");

	} 

}
