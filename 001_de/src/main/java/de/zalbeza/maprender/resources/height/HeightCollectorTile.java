package de.zalbeza.maprender.resources.height;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.resources.height.buffer.MultiValueCollectorBuffer;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.io.Serializable;

public class HeightCollectorTile implements Serializable
{
	/**
	 * Keep this stable so serialized tiles stay readable. centralCellValues and the
	 * post-processing fields are serialized together with the data.
	 */
	private static final long serialVersionUID = -5217612422043428618L;

	/** Surrounding Cells */
	public static final int NW = 0;
	/**
	 * These are indices into the nine-element surroundingCellHeights array, row by row from the
	 * north-west: NW N NE / W C E / SW S SE.
	 */
	public static final int N = 1;
	public static final int NE = 2;
	public static final int W = 3;
	public static final int C = 4;
	public static final int E = 5;
	public static final int SW = 6;
	public static final int S = 7;
	public static final int SE = 8;
	
	/** Base value (pixels) for collection buffer (left, right, top, bottom).<br>
	 *  The total tile buffer is "X PIXEL TILE SIZE" + "2 * TILE BORDER BUFFER PIXELS BASE". */
	public static final int TILE_BORDER_BUFFER_PIXELS_BASE = 50;

	/** Value of central cell values: center */
	public static final int CELL_VALUE_IS_CENTER = 2;
	/** Value of central cell values: filled cell */
	public static final int CELL_VALUE_IS_FILLER = 1;
	/** Value of central cell values: Not set */
	public static final int CELL_VALUE_NOT_SET = 0;
	
	/* Tile data of this collector tile. */
	private HeightCollectorTileData data = new HeightCollectorTileData();
	
	/** Helper value for storing cell data (central or filled) */
	private int[][] centralCellValues = new int[0][0];
	
	/** Flag true, when a value covering more than one cell in both directions was added */
	private boolean needsCentralCellValuesPostProcessing = false;
	
	/** Max cell size of the added values that need post processing. */
	private int maxCentralCellSize = 0;
	
	/**
	 * Constructor
	 */
	public HeightCollectorTile(HeightCollectorTileData data) {
		// centralCellValues is sized from the given data. The post-processing flag and
		// maxCentralCellSize start cleared because they are not part of the data.
		this.data = data;
		this.centralCellValues = new int[data.getBufferedTileSize()][data.getBufferedTileSize()];
	}
	
	/**
	 * Constructor
	 * 
	 * Attention: By default the bufferedTileSize is set to ("pixelTileSize" + 2 * TILE_BORDER_BUFFER_PIXELS_BASE).
	 */
	public HeightCollectorTile(BoundingBox latLonBBox, BoundingBox latLonCollectFromBox, int pixelTileSize) {
		this.data.setLatLonBBox(latLonBBox);
		this.data.setLatLonCollectFromBox(latLonCollectFromBox);
		
		this.data.setPixelTileSize(pixelTileSize);
		// For example, pixelTileSize 256 gives 356: a 50-cell border on each side, with pixel x
		// mapped to buffer index x + 50.
		int bufferedTileSize = pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE * 2;
		this.data.setBufferedTileSize(bufferedTileSize);
		this.data.setMultipleValueBuffer(new MultiValueCollectorBuffer(bufferedTileSize, bufferedTileSize));
		
		this.centralCellValues = new int[bufferedTileSize][bufferedTileSize];
	}
	
	/**
	 * Constructor for bufferedTileSize
	 */
	public HeightCollectorTile(
			BoundingBox latLonBBox, BoundingBox latLonCollectFromBox, int pixelTileSize, int bufferedTileSize,
			MultiValueCollectorBuffer multipleValueBuffer, boolean needsExpensiveSmoothing, float minValue, float maxValue) {
		this.data.setLatLonBBox(latLonBBox);
		this.data.setLatLonCollectFromBox(latLonCollectFromBox);
		
		this.data.setPixelTileSize(pixelTileSize);
		this.data.setBufferedTileSize(bufferedTileSize);
		this.data.setMultipleValueBuffer(multipleValueBuffer);
		this.data.setNeedsExpensiveSmoothing(needsExpensiveSmoothing);
		this.data.setMinValue(minValue);
		this.data.setMaxValue(maxValue);
		
		this.centralCellValues = new int[bufferedTileSize][bufferedTileSize];
	}

	/**
	 * @return the data
	 */
	public HeightCollectorTileData getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(HeightCollectorTileData data) {
		// centralCellValues keeps its size from construction, so replacement data must have the
		// same bufferedTileSize.
		this.data = data;
	}

	/**
	 * @return the latLonBBox
	 */
	public BoundingBox getLatLonBBox()
	{
		return data.getLatLonBBox();
	}

	/**
	 * @return the pixelTileSize
	 */
	public int getPixelTileSize()
	{
		return data.getPixelTileSize();
	}

	/**
	 * @return the bufferedTileSize
	 */
	public int getBufferedTileSize()
	{
		return data.getBufferedTileSize();
	}

	/**
	 * @return the latLonCollectFromBox
	 */
	public BoundingBox getLatLonCollectFromBox()
	{
		return data.getLatLonCollectFromBox();
	}

	/**
	 * @return the subTileSizeX
	 */
	public int getSubTileSizeX()
	{
		return data.getSubTileSizeX();
	}

	/**
	 * @return the subTileSizeY
	 */
	public int getSubTileSizeY()
	{
		return data.getSubTileSizeY();
	}

	/**
	 * @return the minValue
	 */
	public float getMinValue()
	{
		return data.getMinValue();
	}

	/**
	 * @return the maxValue
	 */
	public float getMaxValue()
	{
		return data.getMaxValue();
	}

	/**
	 * @return true, when expensive smoothing should be done
	 */
	public boolean needsExpensiveSmoothing()
	{
		return data.isNeedsExpensiveSmoothing();
	}

	/**
	 * @return the multipleValueBuffer
	 */
	public MultiValueCollectorBuffer getMultipleValueBuffer()
	{
		return data.getMultipleValueBuffer();
	}
	
	/**
	 * Calculates whether a cell of the collector tile is at least a third of the size of an input cell.
	 * 
	 * @param inputCellWidth Width of a cell of height map used as input.
	 * @param inputCellHeight Height of a cell of height map used as input.
	 * @return True, when this collector tile should perform an expensive smoothing.
	 */
	public boolean performNeedsExpensiveSmoothingCheck(double inputCellWidth, double inputCellHeight, long tileSize) {
		double collectorTileLonLeft = getLatLonBBox().getLeft();
		double collectorTileLonRight = getLatLonBBox().getRight();
		double collectorTileLatBottom = getLatLonBBox().getBottom();
		double collectorTileLatTop = getLatLonBBox().getTop();
		// The collector cell size is the bounding box span in degrees divided by tileSize.
		double collectorCellWidth = Math.abs(collectorTileLonRight - collectorTileLonLeft) / tileSize;
		double collectorCellHeight = Math.abs(collectorTileLatTop - collectorTileLatBottom) / tileSize;
		// The flag is only ever set here, never cleared, so once true it stays true. Example: a
		// tile 0.01 degrees wide with tileSize 256 gives 0.000039 per cell. An input cell of
		// 0.0001 has a third of 0.000033, so the result is true.
		if (collectorCellWidth >= inputCellWidth / 3 || collectorCellHeight >= inputCellHeight / 3) {
			data.setNeedsExpensiveSmoothing(true);
		}
		return needsExpensiveSmoothing();
	}

	/**
	 * Adds value and sets value for all filled cells.
	 */
	public void addValueSimple(double leftLon, double topLat, double rightLon, double bottomLat, double zoom, float value, AbstractMapTileOutput tileOutputter)
	{
		Point leftTopXYPixel = tileOutputter.getLonLatToPixel(leftLon, topLat, zoom);
		Point rightBottomXYPixel = tileOutputter.getLonLatToPixel(rightLon, bottomLat, zoom);
		double leftX = leftTopXYPixel.getX();
		double rightX = rightBottomXYPixel.getX();
		double topY = leftTopXYPixel.getY();
		double bottomY = rightBottomXYPixel.getY();

		Point collectorTileLeftTopXYPixel = tileOutputter.getLonLatToPixel(getLatLonBBox().getLeft(), getLatLonBBox().getTop(), zoom);
		double collectorTileXLeft = collectorTileLeftTopXYPixel.getX();
		double collectorTileYTop = collectorTileLeftTopXYPixel.getY();

		// These are offsets from the tile's unbuffered top-left pixel; negative values fall into
		// the left or top border.
		double topPixel = topY - collectorTileYTop;			// top, downwards
		double bottomPixel = bottomY - collectorTileYTop;	// top, downwards
		double leftPixel = leftX - collectorTileXLeft;
		double rightPixel = rightX - collectorTileXLeft;

		// Work on cell units
		int leftCellIndex = (int) Math.floor(leftPixel);

		// Don't set outside the buffered tile; clamp to values at the border of the buffer.
		if (leftCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			// Indices are kept within -50..pixelTileSize+50, which is 0..bufferedTileSize after
			// adding the border offset. Right and bottom ends are exclusive in the loop, so array
			// indices stay below bufferedTileSize.
			leftCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		} else if (leftCellIndex > getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE) {
			leftCellIndex = getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		
		// Floor on the left and ceil on the right include partly covered pixels: leftPixel 6.4 and
		// rightPixel 9.2 give cells 6..9, a span of 4.
		int rightCellIndex = (int) Math.ceil(rightPixel);
		
		// Don't set outside the buffered tile; clamp to values at the border of the buffer.
		if (rightCellIndex <= leftCellIndex) {
			// A value that falls within one pixel still fills one cell.
			rightCellIndex = leftCellIndex + 1;
		}
		if (rightCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			rightCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		if (rightCellIndex > getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE) rightCellIndex = getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE;
		
		int topCellIndex = (int) Math.floor(topPixel);
		
		// Don't set outside the buffered tile; clamp to values at the border of the buffer.
		if (topCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			topCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		if (topCellIndex  >= getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE) {
			topCellIndex = getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		
		int bottomCellIndex = (int) Math.ceil(bottomPixel);
		
		// Don't set outside the buffered tile; clamp to values at the border of the buffer.
		if (bottomCellIndex <= topCellIndex) {
			bottomCellIndex = topCellIndex + 1;
		}
		if (bottomCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			bottomCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		if (bottomCellIndex > getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE) {
			bottomCellIndex = getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		
		int currentCellSizeX = (rightCellIndex - leftCellIndex);
		// subTileSize only grows. It holds the largest span added so far, and is at least 1 even
		// when clamping reduced the span to zero.
		data.setSubTileSizeX(Math.max(getSubTileSizeX(), currentCellSizeX));
		data.setSubTileSizeX(Math.max(getSubTileSizeX(), 1));
		
		int currentCellSizeY = (bottomCellIndex - topCellIndex);
		data.setSubTileSizeY(Math.max(getSubTileSizeY(), currentCellSizeY));
		data.setSubTileSizeY(Math.max(getSubTileSizeY(), 1));
		
		// Values covering larger areas need post processing of the central cells.
		if (currentCellSizeX > 1 && currentCellSizeY > 1
				&& (currentCellSizeX > 2 || currentCellSizeY > 2)) {
			// This triggers only for spans wider than one cell in both directions and wider than
			// two in at least one. A 2x2 value does not trigger it, 2x3 and 3x3 do, and 5x1 does
			// not. maxCentralCellSize keeps the largest span seen and sets the number of smoothing
			// passes.
			needsCentralCellValuesPostProcessing = true;
			maxCentralCellSize = Math.max(maxCentralCellSize, currentCellSizeX);
			maxCentralCellSize = Math.max(maxCentralCellSize, currentCellSizeY);
		}
		
		for (int yPixelCell = topCellIndex; yPixelCell < bottomCellIndex; yPixelCell++) {
			for (int xPixelCell = leftCellIndex; xPixelCell < rightCellIndex; xPixelCell++) {
				data.getMultipleValueBuffer().addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, value);
				
				// Track the collector's min/max values.
				data.setMinValue(Math.min(getMinValue(), value));
				// The running min and max only widen. They are seeded by the constructor or by the
				// data and are never reset here.
				data.setMaxValue( Math.max(getMaxValue(), value));

				// centralCellValues is indexed [x][y] in buffer coordinates. A later value's
				// filler mark overwrites an earlier center mark where the spans overlap.
				centralCellValues[xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE][yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE] = CELL_VALUE_IS_FILLER;
			}
		}
		
		// Also set center cell
		if (currentCellSizeX > 0 && currentCellSizeY > 0) {
			// The guard above keeps this off empty spans, where left can equal pixelTileSize+50
			// and the index would reach bufferedTileSize. Example: cells 10..13 (right 14) give
			// center 12, which is array index 62.
			int centerCellX = (rightCellIndex + leftCellIndex) / 2;
			int centerCellY = (bottomCellIndex + topCellIndex) / 2;
			centralCellValues[centerCellX + TILE_BORDER_BUFFER_PIXELS_BASE][centerCellY + TILE_BORDER_BUFFER_PIXELS_BASE] = CELL_VALUE_IS_CENTER;
		}
	}
	
	/**
	 * Adds values interpolated from the surrounding cell heights to all covered cells.
	 */
	public void addValue(double leftLon, double topLat, double rightLon, double bottomLat, double zoom, float value, float[] surroundingCellHeights, AbstractMapTileOutput tileOutputter)
	{
		Point leftTopXYPixel = tileOutputter.getLonLatToPixel(leftLon, topLat, zoom);
		Point rightBottomXYPixel = tileOutputter.getLonLatToPixel(rightLon, bottomLat, zoom);
		double leftX = leftTopXYPixel.getX();
		double rightX = rightBottomXYPixel.getX();
		double topY = leftTopXYPixel.getY();
		double bottomY = rightBottomXYPixel.getY();

		Point collectorTileLeftTopXYPixel = tileOutputter.getLonLatToPixel(getLatLonBBox().getLeft(), getLatLonBBox().getTop(), zoom);
		double collectorTileXLeft = collectorTileLeftTopXYPixel.getX();
		double collectorTileYTop = collectorTileLeftTopXYPixel.getY();

		// Work on cell units
		double topPixel = topY - collectorTileYTop;		// top, downwards
		double bottomPixel = bottomY - collectorTileYTop;		// top, downwards
		double leftPixel = leftX - collectorTileXLeft;
		double rightPixel = rightX - collectorTileXLeft;

		// Set values for all fully covered cells
		
		// To check for not covered cells that are adjacent to fully covered cells; then need to be processed.
		int oversizing = 0;
		
		// oversizing is 0, and floor is used on both ends. A span of 6.4..9.2 therefore covers
		// cells 6..8 here, while addValueSimple uses ceil on the right and covers 6..9.
		int leftCellIndex = (int) Math.floor(leftPixel) - oversizing;
		int leftCellIndexWithoutBorders = leftCellIndex;
		// Don't set outside the buffered tile; clamp to values at the border of the buffer.
		if (leftCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) leftCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		
		int rightCellIndex = (int) Math.floor(rightPixel) + oversizing;
		int rightCellIndexWithoutBorders = rightCellIndex;
		
		// Don't set outside the buffered tile; clamp to values at the border of the buffer.
		if (rightCellIndex == leftCellIndex) rightCellIndex = leftCellIndex + 1;
		if (rightCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) rightCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		if (rightCellIndex > getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE) rightCellIndex = getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE;
		
		int topCellIndex = (int) Math.floor(topPixel) - oversizing;
		int topCellIndexWithoutBorders = topCellIndex;
		
		// Don't set outside the buffered tile; clamp to values at the border of the buffer.
		if (topCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) topCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		
		int bottomCellIndex = (int) Math.floor(bottomPixel) + oversizing;
		int bottomCellIndexWithoutBorders = bottomCellIndex;
		
		// Don't set outside the buffered tile; clamp to values at the border of the buffer.
		if (bottomCellIndex == topCellIndex) bottomCellIndex = topCellIndex + 1;
		if (bottomCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) bottomCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		if (bottomCellIndex > getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE) bottomCellIndex = getPixelTileSize() + TILE_BORDER_BUFFER_PIXELS_BASE;
		
		// Width and height come from the unclamped indices. A value cut off at the buffer border
		// keeps its full span, so its ratios still reach 1 only at its own middle.
		int cellPixelsWidth = Math.abs(rightCellIndexWithoutBorders - leftCellIndexWithoutBorders);
		int cellPixelsHeight = Math.abs(topCellIndexWithoutBorders - bottomCellIndexWithoutBorders);

		int currentCellSizeX = (rightCellIndex - leftCellIndex);
		data.setSubTileSizeX(Math.max(getSubTileSizeX(), currentCellSizeX));
		data.setSubTileSizeX(Math.max(getSubTileSizeX(), 1));
		
		int currentCellSizeY = (bottomCellIndex - topCellIndex);
		data.setSubTileSizeY(Math.max(getSubTileSizeY(), currentCellSizeY));
		data.setSubTileSizeY(Math.max(getSubTileSizeY(), 1));
		
		for (int yPixelCell = topCellIndex; yPixelCell < bottomCellIndex; yPixelCell++) {
			for (int xPixelCell = leftCellIndex; xPixelCell < rightCellIndex; xPixelCell++) {
				// Works as we have a cell size of one pixel in our collector tiles (so cell coordinates are within [0,0, 1,1]
				
				// Get cell position without border
				float cellPositionX = xPixelCell - leftCellIndexWithoutBorders;
				float cellPositionY = yPixelCell - topCellIndexWithoutBorders;

				// Smoothing check
				
				// existing x - subTileSizeX
				int leftSmoothIndex = (xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE) - getSubTileSizeX() / 2 - 1;
				if (leftSmoothIndex < 0) leftSmoothIndex = 0;
				int rightSmoothIndex = (xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE) + getSubTileSizeX() / 2 + 1;
				if (rightSmoothIndex == leftSmoothIndex) rightSmoothIndex = leftSmoothIndex + 1;
				if (rightSmoothIndex > getBufferedTileSize()) rightSmoothIndex = getBufferedTileSize();
				
				// existing y - subTileSizeY
				int topSmoothIndex = (yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE) - getSubTileSizeY() / 2 - 1;
				if (topSmoothIndex < 0) topSmoothIndex = 0;
				int bottomSmoothIndex = (yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE) + getSubTileSizeY() / 2 + 1;
				if (bottomSmoothIndex == topSmoothIndex) bottomSmoothIndex = topSmoothIndex + 1;
				if (bottomSmoothIndex > getBufferedTileSize()) bottomSmoothIndex = getBufferedTileSize();

				// Heights of the nine surrounding cells to get the value from.
				float[] surroundingHeights = surroundingCellHeights;
				
				// Apply value to point cell position.
				float halfCellWidth = (float) cellPixelsWidth / 2;
				float halfCellHeight = (float) cellPixelsHeight / 2;
				
				// RatioX 0.5 -> 1 -> 0.5
				float ratioX = 1.0f;
				// The ratio is 0.5 at the span edges and 1 at its middle. For width 4 (half 2),
				// positions 0..3 give 0.5, 0.75, 1.0 and 0.75.
				if (cellPositionX < halfCellWidth) {
					ratioX = 0.5f + 0.5f * (cellPositionX / halfCellWidth);
				} else {
					ratioX = 0.5f + 0.5f * ((cellPixelsWidth - cellPositionX) / halfCellWidth);
				}
				
				// RatioY 0.5 -> 1 -> 0.5
				float ratioY = 1.0f;
				if (cellPositionY < halfCellHeight) {
					ratioY = 0.5f + 0.5f * (cellPositionY / halfCellHeight);
				} else {
					ratioY = 0.5f + 0.5f * ((cellPixelsHeight - cellPositionY) / halfCellHeight);
				}
				
				// Case: Center
				if (cellPositionX == halfCellWidth && cellPositionY == halfCellHeight) {
					// Only when the cell lies exactly on both middle lines is the center height
					// taken unweighted.
					float newValue = surroundingHeights[C];
					getMultipleValueBuffer().addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
					data.setMinValue(Math.min(getMinValue(), newValue));
					data.setMaxValue( Math.max(getMaxValue(), newValue));
				} else
				
				// Case: Vertical middle line
				if (cellPositionX == halfCellWidth) {
					if (cellPositionY < halfCellHeight) {
						// Top (N to C)
						float newValue = surroundingHeights[C] * ratioY + surroundingHeights[N] * (1.0f - ratioY);
						getMultipleValueBuffer().addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
						data.setMinValue(Math.min(getMinValue(), newValue));
						data.setMaxValue( Math.max(getMaxValue(), newValue));
					} else {
						// Bottom (C to S)
						float newValue = surroundingHeights[C] * ratioY + surroundingHeights[S] * (1.0f - ratioY);
						getMultipleValueBuffer().addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
						data.setMinValue(Math.min(getMinValue(), newValue));
						data.setMaxValue( Math.max(getMaxValue(), newValue));
					}
				} else
					
				// Case: Horizontal middle line
				if (cellPositionY == halfCellHeight) {
					if (cellPositionX < halfCellWidth) {
						// Left (W to C)
						float newValue = surroundingHeights[C] * ratioX + surroundingHeights[W] * (1.0f - ratioX);
						getMultipleValueBuffer().addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
						data.setMinValue(Math.min(getMinValue(), newValue));
						data.setMaxValue( Math.max(getMaxValue(), newValue));
					} else {
						// Right (C to E)
						float newValue = surroundingHeights[C] * ratioX + surroundingHeights[E] * (1.0f - ratioX);
						getMultipleValueBuffer().addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
						data.setMinValue(Math.min(getMinValue(), newValue));
						data.setMaxValue( Math.max(getMaxValue(), newValue));
					}
				} else {
					// Set value for remaining area:
					
					float ratioC = ratioX * ratioY;
					
					// Each quadrant mixes four weights that sum to one: rx*ry + (1-ry)*rx +
					// (1-rx)*ry + (1-rx)*(1-ry) = 1. For example, ratioX 0.75 and ratioY 0.5 give
					// C 0.375, N 0.375, W 0.125 and NW 0.125. The N/S, E/W and diagonal weights
					// are equal pairs because each quadrant uses only one of each pair.
					float ratioN = (1.0f - ratioY) * ratioX;
					float ratioE = (1.0f - ratioX) * ratioY;
					float ratioS = (1.0f - ratioY) * ratioX;
					float ratioW = (1.0f - ratioX) * ratioY;
					
					float ratioNE = (1.0f - ratioX) * (1.0f - ratioY);
					float ratioSE = (1.0f - ratioX) * (1.0f - ratioY);
					float ratioSW = (1.0f - ratioX) * (1.0f - ratioY);
					float ratioNW = (1.0f - ratioX) * (1.0f - ratioY);
					
					// Map values of surrounding cells to cells of current cell.
					float partC = surroundingHeights[C] * ratioC;
					
					float partN = surroundingHeights[N] * ratioN;
					float partE = surroundingHeights[E] * ratioE;
					float partS = surroundingHeights[S] * ratioS;
					float partW = surroundingHeights[W] * ratioW;
					
					float partNE = surroundingHeights[NE] * ratioNE;
					float partSE = surroundingHeights[SE] * ratioSE;
					float partSW = surroundingHeights[SW] * ratioSW;
					float partNW = surroundingHeights[NW] * ratioNW;
					
					// Case: Top left
					if (cellPositionY < halfCellHeight && cellPositionX < halfCellWidth) {
						// Positions on a middle line were handled above, so the four strict
						// comparisons here cover every remaining position.
						float newValue = partC + partN + partW + partNW;
						getMultipleValueBuffer().addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
						data.setMinValue(Math.min(getMinValue(), newValue));
						data.setMaxValue( Math.max(getMaxValue(), newValue));
					} else
						
					// Case: Top right
					if (cellPositionY < halfCellHeight && cellPositionX > halfCellWidth) {
						float newValue = partC + partN + partE + partNE;
						getMultipleValueBuffer().addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
						data.setMinValue(Math.min(getMinValue(), newValue));
						data.setMaxValue( Math.max(getMaxValue(), newValue));
					} else
						
					// Case: Bottom right
					if (cellPositionY > halfCellHeight && cellPositionX > halfCellWidth) {
						float newValue = partC + partS + partE + partSE;
						getMultipleValueBuffer().addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
						data.setMinValue(Math.min(getMinValue(), newValue));
						data.setMaxValue( Math.max(getMaxValue(), newValue));
					} else
						
					// Case: Bottom left
					if (cellPositionY > halfCellHeight && cellPositionX < halfCellWidth) {
						float newValue = partC + partS + partW + partSW;
						getMultipleValueBuffer().addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
						data.setMinValue(Math.min(getMinValue(), newValue));
						data.setMaxValue( Math.max(getMaxValue(), newValue));
					}
				}

			}
		}
	}
		
	
	/**
	 * Returns the value with given pixel offset in the collector tile of the avaraged values in cell buffer.
	 * 
	 * The outer margin is not included.
	 * @param xPixel
	 * @param yPixel
	 */
	public float getValue( int xPixel, int yPixel) {
		// xPixel and yPixel are relative to the unbuffered tile and valid from -50 to
		// pixelTileSize+49.
		return getMultipleValueBuffer().getAveragedValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE);
	}

	/**
	 * Returns the max value with given pixel offset in the collector tile from the cell buffer.
	 * 
	 * The outer margin is not included.
	 * @param xPixel
	 * @param yPixel
	 */
	public float getMaxValue( int xPixel, int yPixel) {
		return getMultipleValueBuffer().getMaxValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE);
	}
	
	/**
	 * Sets the value with given pixel offset in the collector tile as a single value.
	 * 
	 * The outer margin is not included.
	 * @param xPixel
	 * @param yPixel
	 */
	public void setValue( int xPixel, int yPixel, float value) {
		// Buffer coordinates are pixel + 50. Slots 0, 2, 3 and 4 get the value and slot 1 gets
		// 1.0f; setValueToBuffer and postProcessCentralCellValues write the same pattern, so keep
		// them in step.
		getMultipleValueBuffer().setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, 0, value);
		getMultipleValueBuffer().setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, 3, value);
		getMultipleValueBuffer().setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, 2, value);
		getMultipleValueBuffer().setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, 4, value);
		getMultipleValueBuffer().setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, 1, 1.0f);
	}
	
	/**
	 * Returns the value with given pixel offset in the collector tile of the avaraged values in cell buffer.
	 * @param xPixel
	 * @param yPixel
	 */
	public float getValueFromBuffer( int xPixel, int yPixel) {
		return getMultipleValueBuffer().getAveragedValue(xPixel, yPixel);
	}
	/**
	 * Sets the value with given pixel offset in the collector tile as a single value.
	 * @param xPixel
	 * @param yPixel
	 */
	public void setValueToBuffer( int xPixel, int yPixel, float value) {
		// These are raw buffer coordinates from 0 to bufferedTileSize-1, without the border
		// offset.
		getMultipleValueBuffer().setValue(xPixel, yPixel, 0, value);
		getMultipleValueBuffer().setValue(xPixel, yPixel, 3, value);
		getMultipleValueBuffer().setValue(xPixel, yPixel, 2, value);
		getMultipleValueBuffer().setValue(xPixel, yPixel, 4, value);
		getMultipleValueBuffer().setValue(xPixel, yPixel, 1, 1.0f);
	}
		
	/**
	 * Returns true, when given edge is fully inside the buffered collector tile bounds.
	 */
	public boolean isInCollectorBounds(Line line) {

		Point start = line.getStart();
		Point stop = line.getStop();
		
		// Both bounds are exclusive. With pixelTileSize 256 (buffered 356), a point must lie
		// strictly between -50 and 306, and points on the edge count as outside.
		if (start.getX() > -TILE_BORDER_BUFFER_PIXELS_BASE && start.getX() < getBufferedTileSize() - TILE_BORDER_BUFFER_PIXELS_BASE
				&& start.getY() > -TILE_BORDER_BUFFER_PIXELS_BASE && start.getY() < getBufferedTileSize() - TILE_BORDER_BUFFER_PIXELS_BASE
				&& stop.getX() > -TILE_BORDER_BUFFER_PIXELS_BASE && stop.getX() < getBufferedTileSize() - TILE_BORDER_BUFFER_PIXELS_BASE
				&& stop.getY() > -TILE_BORDER_BUFFER_PIXELS_BASE && stop.getY() < getBufferedTileSize() - TILE_BORDER_BUFFER_PIXELS_BASE) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true, when smoothing actions should be performed for values 
	 */
	public boolean needsCentralCellValuesPostProcessing() {
		return needsCentralCellValuesPostProcessing;
	}

	/**
	 * Smooth central cell values.
	 */
	public void postProcessCentralCellValues() {
		// Apply post processing:
		
		// Calculate value by center top, bottom, left, right to make the ends smooth, by averaging.
		
		int maxIterations = maxCentralCellSize;
		// Reads come from the buffer and writes go to tempValues. Each pass therefore averages
		// only the previous pass, and scan order does not change the result.
		float[][] tempValues = new float[data.getBufferedTileSize()][data.getBufferedTileSize()];

		// There is one pass per cell of the largest recorded span, and maxCentralCellSize 0 makes
		// this a no-op. Example: a span of 5 gives five 3x3 averaging passes.
		for (int i = 0; i < maxIterations; i++) {
			
			// The outermost ring is never rewritten, so all 3x3 neighbours stay inside the buffer.
			// That ring keeps its values and feeds the inner cells.
			for (int y = 1; y < getBufferedTileSize() - 1; y++) {
				for (int x = 1; x < getBufferedTileSize() - 1; x++) {
					float center = this.getData().getMultipleValueBuffer().getAveragedValue(x, y);
					float left = this.getData().getMultipleValueBuffer().getAveragedValue(x - 1, y);
					float leftTop = this.getData().getMultipleValueBuffer().getAveragedValue(x - 1, y - 1);
					float top =  this.getData().getMultipleValueBuffer().getAveragedValue(x, y - 1);
					float rightTop = this.getData().getMultipleValueBuffer().getAveragedValue(x + 1, y - 1);
					float right = this.getData().getMultipleValueBuffer().getAveragedValue(x + 1, y);
					float rightBottom = this.getData().getMultipleValueBuffer().getAveragedValue(x + 1, y + 1);
					float bottom =  this.getData().getMultipleValueBuffer().getAveragedValue(x, y + 1);
					float leftBottom = this.getData().getMultipleValueBuffer().getAveragedValue(x - 1, y + 1);
					
					float valueNew = (center + leftTop + rightTop + rightBottom + leftBottom + left + top + right + bottom) / 9.0f;
					tempValues[x][y] = valueNew;
				}
			}
			
			for (int y = 1; y < getBufferedTileSize() - 1; y++) {
				for (int x = 1; x < getBufferedTileSize() - 1; x++) {
					// This is the same slot pattern as setValue: slots 0, 2, 3 and 4 get the value
					// and slot 1 gets 1.0f.
					this.getData().getMultipleValueBuffer().setValue(x, y, 4, tempValues[x][y]);
					this.getData().getMultipleValueBuffer().setValue(x, y, 0, tempValues[x][y]);
					this.getData().getMultipleValueBuffer().setValue(x, y, 2, tempValues[x][y]);
					this.getData().getMultipleValueBuffer().setValue(x, y, 3, tempValues[x][y]);
					this.getData().getMultipleValueBuffer().setValue(x, y, 1, 1f);
				}
			}
			
		}
	}
	
	/**
	 * Smooth values by averaging the samples within the given blur radius.
	 */
	public HeightCollectorTile blur(int blurRadius)
	{
		// Results go to a fresh buffer, so samples always come from the unblurred values. It
		// replaces the old buffer at the end, and this tile is returned for chaining.
		MultiValueCollectorBuffer newMultipleValueBuffer = new MultiValueCollectorBuffer(getBufferedTileSize(), getBufferedTileSize());
		for (int y = 0; y < getBufferedTileSize(); y++) {
			for (int x = 0; x < getBufferedTileSize(); x++) {

				// x range by blur radius
				int leftSmoothIndex = x - blurRadius;
				if (leftSmoothIndex < 0) leftSmoothIndex = 0;
				int rightSmoothIndex = x + blurRadius + 1;
				// Radius 0 averages only the cell itself.
				if (rightSmoothIndex == leftSmoothIndex) rightSmoothIndex = leftSmoothIndex + 1;
				// The upper end is exclusive and clamped to the buffer size, so the window spans
				// x-r..x+r within the buffer, including the last column and row.
				if (rightSmoothIndex > getBufferedTileSize()) rightSmoothIndex = getBufferedTileSize();
				
				// y range by blur radius
				int topSmoothIndex = y - blurRadius;
				if (topSmoothIndex < 0) topSmoothIndex = 0;
				int bottomSmoothIndex = y + blurRadius + 1;
				if (bottomSmoothIndex == topSmoothIndex) bottomSmoothIndex = topSmoothIndex + 1;
				if (bottomSmoothIndex > getBufferedTileSize()) bottomSmoothIndex = getBufferedTileSize();
				
				int sampleSizeX = 1;
				int sampleSizeY = 1;
				float totalValues = 0;
				float counter = 0;
				for (int i = leftSmoothIndex; i < rightSmoothIndex; i += sampleSizeX) {
					for (int j = topSmoothIndex; j < bottomSmoothIndex; j += sampleSizeY) {
						totalValues += getMultipleValueBuffer().getAveragedValue(i, j);
						counter += 1;
					}
				}
				
				if (counter != 0) {
					float smoothedValue = totalValues / counter;
					newMultipleValueBuffer.addValue(x, y, smoothedValue);
				} else {
					// Empty sample range; keep the original value.
					float smoothedValue = getMultipleValueBuffer().getAveragedValue(x, y);
					newMultipleValueBuffer.addValue(x, y, smoothedValue);
				}
			}
		}
		data.setMultipleValueBuffer(newMultipleValueBuffer);
		return this;
	}
	
	public void logBuffer() {
		// This prints slot 0 over the whole buffer.
		logBuffer(0, 0, getMultipleValueBuffer().getXSize(), 0, getMultipleValueBuffer().getYSize());
	}
	public void logBuffer(int z, int xMin, int xMax, int yMin, int yMax) {

		System.out.println("################################################# logBuffer HeightCollectTile");
		for (int y = yMin; y < yMax; y++) {
			StringBuffer rowBuffy = new StringBuffer();
			for (int x = xMin; x < xMax; x++) {
				float value = getMultipleValueBuffer().getValue(x, y, z);
				String lengthFilledValue =String.format("%.5f", value);
				rowBuffy.append(lengthFilledValue);
				rowBuffy.append(", ");
			}
			System.out.println("######################### " + y + ": " + rowBuffy.toString());
		}
	}
	
	public void logCentralCellValue() {
		System.out.println("################################################# logCentralCellValue HeightCollectTile");
		// The array is [x][y], so each printed row walks the first index at a fixed second index.
		for (int y = 0; y < centralCellValues[0].length; y++) {
			StringBuffer rowBuffy = new StringBuffer();
			for (int x = 0; x < centralCellValues.length; x++) {
				if (centralCellValues[x][y] == CELL_VALUE_IS_CENTER) {
					// The printed digits differ from the constants: a center prints "1", a filler
					// "0", and an unset cell a blank.
					rowBuffy.append("1");
				} else if (centralCellValues[x][y] == CELL_VALUE_IS_FILLER) {
					rowBuffy.append("0");
				} else {
					rowBuffy.append(" ");
				}
				rowBuffy.append(", ");
			}
			System.out.println("######################### " + y + ": " + rowBuffy.toString());
		}
		System.out.println("######################### needsCentralCellValuesPostProcessing=" + this.needsCentralCellValuesPostProcessing);
	}
	
	public void logBufferAveraged() {
		logBufferAveraged(0, getMultipleValueBuffer().getXSize(), 0, getMultipleValueBuffer().getYSize());
	}
	
	public void logBufferAveraged(int xMin, int xMax, int yMin, int yMax) {
		System.out.println("################################################# logBuffer HeightCollectTile");
		
		StringBuffer rowBuffy = new StringBuffer();
		for (int x = xMin; x < xMax; x++) {
			String column = String.format("%12s", "" + x);
			rowBuffy.append(column);
			rowBuffy.append(", ");
		}
		System.out.println("#########################  : " + rowBuffy.toString());
		
		for (int y = yMin; y < yMax; y++) {
			rowBuffy = new StringBuffer();
			for (int x = xMin; x < xMax; x++) {
				float value = getMultipleValueBuffer().getAveragedValue(x, y);
				
				String isCentralCellMarker = "  ";
				// centralCellValues is indexed by buffer coordinates, so the ranges passed in must
				// stay within bufferedTileSize.
				if (centralCellValues[x][y] == CELL_VALUE_IS_CENTER) {
					isCentralCellMarker = "x ";
				} else if (centralCellValues[x][y] == CELL_VALUE_IS_FILLER) {
					isCentralCellMarker = "o ";
				}
				
				String lengthFilledValue = isCentralCellMarker + String.format("%10s", String.format("%.5f", value));
				rowBuffy.append(lengthFilledValue );
				rowBuffy.append(", ");
			}
			System.out.println("######################### " + y + ": " + rowBuffy.toString());
		}
	}

}
