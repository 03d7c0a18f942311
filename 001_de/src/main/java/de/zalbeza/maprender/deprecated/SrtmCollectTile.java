package de.zalbeza.maprender.deprecated;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.resources.srtm.buffer.MultipleValueCollectorBuffer;

import java.io.Serializable;

/**
 * Collects elevation values into a square buffer padded by TILE_BORDER_BUFFER_PIXELS_BASE pixels
 * on every side. getValue, setValue and the addValue methods take tile-relative pixels and shift
 * them by the border. getValueFromBuffer and setValueToBuffer take raw buffer indices.
 */
public class SrtmCollectTile implements Serializable {

	private static final long serialVersionUID = -5217612422043428618L;
	
	/**
	 * Tile pixel -50 maps to buffer index 0, and tile pixel pixelTileSize + 49 maps to the last
	 * buffer index.
	 */
	public static final int TILE_BORDER_BUFFER_PIXELS_BASE = 50;
	
	private BoundingBox latLonBBox;
	private BoundingBox latLonCollectFromBox;
	private int pixelTileSize;
	private int bufferedTileSize;

	private MultipleValueCollectorBuffer multipleValueBuffer;
	private boolean needsExpensiveSmoothing = false;
	
	/**
	 * The extremes start inverted so the first added value sets both. Until something is added,
	 * minValue is greater than maxValue.
	 */
	private float minValue = Float.MAX_VALUE;
	private float maxValue = -Float.MAX_VALUE;
	
	/** The largest number of pixels on the x axis that a single SRTM cell has been spread to
	 * (at least one once a value has been added).
	 */
	public int subTileSizeX = -1;

	/** The largest number of pixels on the y axis that a single SRTM cell has been spread to
	 * (at least one once a value has been added).
	 */
	public int subTileSizeY = -1;
	
	private SrtmCollectTile(BoundingBox latLonBBox, BoundingBox latLonCollectFromBox, int pixelTileSize) {
		this.latLonBBox = latLonBBox;
		this.latLonCollectFromBox = latLonCollectFromBox;
		this.pixelTileSize = pixelTileSize;
		// For example, pixelTileSize 256 gives a 356 x 356 buffer.
		this.bufferedTileSize = pixelTileSize + (2 * TILE_BORDER_BUFFER_PIXELS_BASE);
		
		this.multipleValueBuffer = new MultipleValueCollectorBuffer(bufferedTileSize, bufferedTileSize);
		
	}
	
	public BoundingBox getLatLonBBox() {
		return latLonBBox;
	}

	public long getPixelTileSize() {
		return pixelTileSize;
	}

	public int getBufferedTileSize() {
		return bufferedTileSize;
	}

	public BoundingBox getLatLonCollectFromBox() {
		return latLonCollectFromBox;
	}

	public int getSubTileSizeX() {
		return subTileSizeX;
	}

	public int getSubTileSizeY() {
		return subTileSizeY;
	}

	public float getMinValue() {
		return minValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public MultipleValueCollectorBuffer getMultipleValueBuffer() {
		return multipleValueBuffer;
	}

	/** This method checks if this Tile needs expensive smoothing, based on the geographic parameters of 
	 * this tile and the size of a srtm cell.
	 * 
	 * @param srtmCellWidth the width in degree of a SRTM cell for the current tile
	 * @param srtmCellHeight the height in degree of a SRTM cell for the current tile
	 * @param tileSize the SrtmCollectTileSize that is set for the current render process
	 * @return true if the needsExpensiveSmoothing flag is set (the default is false). <br/>
	 * The flag gets set if the width or the height of a render cell 
	 * for this tile is <code>&gt;= (srtmCellWidth / 3)</code> or <code>&gt;= (srtmCellHeight / 3)</code>.
	 */
	public boolean performNeedsExpensiveSmoothingCheck(double srtmCellWidth, double srtmCellHeight, long tileSize) {

		double collectorTileLonLeft = latLonBBox.getLeft(); 
		double collectorTileLonRight = latLonBBox.getRight();
		double collectorTileLatBottom = latLonBBox.getBottom();
		double collectorTileLatTop = latLonBBox.getTop();
		
		// This divides by the tileSize argument, not by pixelTileSize. For example, a 0.3 degree
		// wide tile at tileSize 100 gives 0.003 degrees per cell; with srtmCellWidth 0.009 the
		// threshold is also 0.003, so the flag is set.
		double collectorCellWidth = Math.abs(collectorTileLonRight - collectorTileLonLeft) / tileSize;
		double collectorCellHeight = Math.abs(collectorTileLatTop - collectorTileLatBottom) / tileSize;
		
		// The flag is sticky: once set, a later call never clears it.
		if ( collectorCellWidth >= (srtmCellWidth / 3)  || collectorCellHeight >= (srtmCellHeight / 3) ) {
			this.needsExpensiveSmoothing = true;
		}
		return needsExpensiveSmoothing;
	}

	public boolean needsExpensiveSmoothing() {
		return needsExpensiveSmoothing;
	}

	/** This method collects values into the collector tile without caring about surrounding cells
	 * It only works in the collector buffer range. Values themselfs are coming from the source tile.
	 * It assigns the value to every pixel covered by the srtm cell. 
	 * <br/>
	 * This does not calculate smoothed values of neighbour cells but only handles single values for the affected pixels.
	 * 
	 * @param srtmLeftLon the left border of the srtm cell that holds the given value
	 * @param srtmTopLat the top border of the srtm cell that holds the given value
	 * @param srtmRightLon the right border of the srtm cell that holds the given value
	 * @param srtmBottomLat the bottom border of the srtm cell that holds the given value
	 * @param value the value from the srtm cell that covers this region
	 */
	public void addValueSimple(double srtmLeftLon, double srtmTopLat, double srtmRightLon, double srtmBottomLat, float value) {

		double collectorTileLonLeft = latLonBBox.getLeft(); 
		double collectorTileLonRight = latLonBBox.getRight();
		double collectorTileLatBottom = latLonBBox.getBottom();
		double collectorTileLatTop = latLonBBox.getTop();
		
		// These are degrees per pixel. For example, a 1 degree wide box at pixelTileSize 200 gives
		// 0.005.
		double collectorCellPixelRatioLon = Math.abs(collectorTileLonRight - collectorTileLonLeft) / pixelTileSize;
		double collectorCellPixelRatioLat = Math.abs(collectorTileLatTop - collectorTileLatBottom) / pixelTileSize;

		// draw the given srtm cell values ...
		
		// left is srtmLeftLon - collectorTileLonLeft
		// positive value means we're on the right side
		// negative value means we're on the left side outside our current buffer
		
		int leftSrtmCellIndex = (int) Math.floor( (srtmLeftLon - collectorTileLonLeft) / collectorCellPixelRatioLon);
		// cut the left cell index at the cell index -TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (leftSrtmCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			leftSrtmCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}

		// right is srtmRightLon - collectorTileLonLeft
		// positive value means we're on the right side
		// negative value means we're on the left side outside our current buffer

		int rightSrtmCellIndex = (int) Math.ceil( (srtmRightLon - collectorTileLonLeft) / collectorCellPixelRatioLon);
		// ensure the cell covers at least one pixel in x direction
		if(rightSrtmCellIndex == leftSrtmCellIndex) {
			rightSrtmCellIndex = leftSrtmCellIndex + 1;
		}
		// cut the x-size at the cell index -TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (rightSrtmCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			rightSrtmCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		// or at the cell index pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (rightSrtmCellIndex > pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE) {
			rightSrtmCellIndex = pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE;
		}

		// top is collectorSrtmTileBoundingBox.getTop() - srtmCellTopLat
		// positive value means we're inside the collector range
		// negative value means we're outside the collector range above
		
		int topSrtmCellIndex = (int) Math.floor((collectorTileLatTop - srtmTopLat) / collectorCellPixelRatioLat);
		// cut the top cell index at the cell index -TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (topSrtmCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			topSrtmCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}

		// bottom is collectorSrtmTileBoundingBox.getTop() - srtmCellBottomLat
		// positive value means we're inside the collector range
		// negative value means we're outside the collector range above

		int bottomSrtmCellIndex = (int) Math.ceil((collectorTileLatTop - srtmBottomLat) / collectorCellPixelRatioLat);
		// ensure the cell covers at least one pixel in y direction
		if(bottomSrtmCellIndex == topSrtmCellIndex) {
			bottomSrtmCellIndex = topSrtmCellIndex + 1;
		}
		// cut the y-size at the cell index -TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (bottomSrtmCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			bottomSrtmCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		// or at the cell index pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (bottomSrtmCellIndex > pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE) {
			bottomSrtmCellIndex = pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		
		// paint this srtm cell to get drawn to this collector tile - combine with the existing values

		for (int yPixelSrtmCell = topSrtmCellIndex; yPixelSrtmCell < bottomSrtmCellIndex; ++yPixelSrtmCell) {

			for (int xPixelSrtmCell = leftSrtmCellIndex; xPixelSrtmCell < rightSrtmCellIndex; ++xPixelSrtmCell) {

				multipleValueBuffer.addValue(xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, value);
				// The extremes include values written into the border area.
				minValue = Math.min(minValue, value);
				maxValue = Math.max(maxValue, value);
				
			}			
		}
	}


	/** This method collects values into the collector tile taking care for all nine surrounding cells.
	 * It only works in the collector buffer range. Values themselfs are coming from the source tile.
	 * <br/>
	 * This does calculate smoothed values from the neighbour cells for every pixel covered by the srtm cell.
	 * 
	 * @param srtmLeftLon the left border of the srtm cell that holds the given value
	 * @param srtmTopLat the top border of the srtm cell that holds the given value
	 * @param srtmRightLon the right border of the srtm cell that holds the given value
	 * @param srtmBottomLat the bottom border of the srtm cell that holds the given value
	 * @param value the value from the srtm cell that covers this region
	 * @param srtmSurroundingCellHeights the surrounding neighbour cells of the center cell (including the center cell itself)
	 */
	public void addValue(double srtmLeftLon, double srtmTopLat, double srtmRightLon, double srtmBottomLat, float value, float[] srtmSurroundingCellHeights) {

		// srtmSurroundingCellHeights must hold at least nine values in the 3x3 order listed below.
		// Indices up to 8 are read as soon as a pixel is drawn.
		double collectorTileLonLeft = latLonBBox.getLeft(); 
		double collectorTileLonRight = latLonBBox.getRight();
		double collectorTileLatBottom = latLonBBox.getBottom();
		double collectorTileLatTop = latLonBBox.getTop();
		
		// divide the given coordinates and the length between them by the collectorCellPixelRatio to get the location in the collectorTile context
		double collectorCellPixelRatioLon = Math.abs(collectorTileLonRight - collectorTileLonLeft) / pixelTileSize;
		double collectorCellPixelRatioLat = Math.abs(collectorTileLatTop - collectorTileLatBottom) / pixelTileSize;

		// draw the given srtm cell values ...
		
		// left is srtmLeftLon - collectorTileLonLeft
		// positive value means we're on the right side
		// negative value means we're on the left side outside our current buffer
		
		int leftSrtmCellIndex = (int) Math.floor( (srtmLeftLon - collectorTileLonLeft) / collectorCellPixelRatioLon);
		// The unclipped copies keep the whole SRTM cell's extent. Weighting stays relative to the
		// full cell even when part of it lies outside the buffer.
		int leftSrtmCellIndexWithoutBorders = leftSrtmCellIndex;
		// cut the left cell index at the cell index -TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (leftSrtmCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			leftSrtmCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}

		// right is srtmRightLon - collectorTileLonLeft
		// positive value means we're on the right side
		// negative value means we're on the left side outside our current buffer

		int rightSrtmCellIndex = (int) Math.ceil( (srtmRightLon - collectorTileLonLeft) / collectorCellPixelRatioLon);
		int rightSrtmCellIndexWithoutBorders = rightSrtmCellIndex;
		// ensure the cell covers at least one pixel in x direction
		if(rightSrtmCellIndex == leftSrtmCellIndex) {
			rightSrtmCellIndex = leftSrtmCellIndex + 1;
		}
		// cut the x-size at the cell index -TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (rightSrtmCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			rightSrtmCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		// or at the cell index pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (rightSrtmCellIndex > pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE) {
			rightSrtmCellIndex = pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE;
		}

		// top is collectorSrtmTileBoundingBox.getTop() - srtmCellTopLat
		// positive value means we're inside the collector range
		// negative value means we're outside the collector range above
		
		int topSrtmCellIndex = (int) Math.floor((collectorTileLatTop - srtmTopLat) / collectorCellPixelRatioLat);
		int topSrtmCellIndexWithoutBorders = topSrtmCellIndex;
		// cut the top cell index at the cell index -TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (topSrtmCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			topSrtmCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}

		// bottom is collectorSrtmTileBoundingBox.getTop() - srtmCellBottomLat
		// positive value means we're inside the collector range
		// negative value means we're outside the collector range above

		int bottomSrtmCellIndex = (int) Math.ceil((collectorTileLatTop - srtmBottomLat) / collectorCellPixelRatioLat);
		int bottomSrtmCellIndexWithoutBorders = bottomSrtmCellIndex;
		// ensure the cell covers at least one pixel in y direction
		if(bottomSrtmCellIndex == topSrtmCellIndex) {
			bottomSrtmCellIndex = topSrtmCellIndex + 1;
		}
		// cut the y-size at the cell index -TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (bottomSrtmCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
			bottomSrtmCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		// or at the cell index pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE so that we're inside the buffer
		if (bottomSrtmCellIndex > pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE) {
			bottomSrtmCellIndex = pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE;
		}
		
		// distribute the given srtm cell value pixel wise regarding the sub pixel position within the srtm cell
		// and the neighbour values 
		
		// the value of the center cell is srtmSurroundingCellHeights[4]
		// up cell is srtmSurroundingCellHeights[1]
		// left cell is srtmSurroundingCellHeights[3]
		// right cell is srtmSurroundingCellHeights[5]
		// down cell is srtmSurroundingCellHeights[7]
		// up-right cell is srtmSurroundingCellHeights[2]
		// down-right cell is srtmSurroundingCellHeights[8]
		// down-left cell is srtmSurroundingCellHeights[6]
		// up-left cell is srtmSurroundingCellHeights[0]

		// count the current srtm cells pixel size
		int srtmCellPixelsWidth = Math.abs(rightSrtmCellIndexWithoutBorders - leftSrtmCellIndexWithoutBorders);
		int srtmCellPixelsHeight = Math.abs(topSrtmCellIndexWithoutBorders - bottomSrtmCellIndexWithoutBorders);
		
		// count the current srtm cells sampling ratio
		int currentSrtmCellSizeX = rightSrtmCellIndex - leftSrtmCellIndex;
		subTileSizeX = Math.max(subTileSizeX, currentSrtmCellSizeX);
		// ensure this is at least one
		subTileSizeX = Math.max(subTileSizeX, 1);
		int currentSrtmCellSizeY = bottomSrtmCellIndex - topSrtmCellIndex;
		subTileSizeY = Math.max(subTileSizeY, currentSrtmCellSizeY);
		// ensure this is at least one
		subTileSizeY = Math.max(subTileSizeY, 1);
		
		// paint this srtm cell to get drawn to this collector tile - combine with the existing values

		for (int yPixelSrtmCell = topSrtmCellIndex; yPixelSrtmCell < bottomSrtmCellIndex; ++yPixelSrtmCell) {

			for (int xPixelSrtmCell = leftSrtmCellIndex; xPixelSrtmCell < rightSrtmCellIndex; ++xPixelSrtmCell) {

				// pixel position relative to the unclipped srtm cell origin
				float srtmCellPositionX = xPixelSrtmCell - leftSrtmCellIndexWithoutBorders;
				float srtmCellPositionY = yPixelSrtmCell - topSrtmCellIndexWithoutBorders;

				int xWithBorder = xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE;
				int yWithBorder = yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE;

				int leftSmoothIndex = ( xWithBorder - (subTileSizeX / 2) ) - 1;
				if (leftSmoothIndex < 0)
					leftSmoothIndex = 0;

				int rightSmoothIndex = xWithBorder + (subTileSizeX / 2) + 1;
				if(rightSmoothIndex == leftSmoothIndex)
					rightSmoothIndex = leftSmoothIndex + 1;

				if (rightSmoothIndex > bufferedTileSize)
					rightSmoothIndex = bufferedTileSize;

				int topSmoothIndex = ( yWithBorder - (subTileSizeY / 2) ) - 1;
				if (topSmoothIndex < 0)
					topSmoothIndex = 0;

				int bottomSmoothIndex = yWithBorder + (subTileSizeY / 2) + 1;
				if(bottomSmoothIndex == topSmoothIndex)
					bottomSmoothIndex = topSmoothIndex + 1;

				if (bottomSmoothIndex > bufferedTileSize)
					bottomSmoothIndex = bufferedTileSize;

				// Only the array's values are read here; it is never written.
				float[] surroundingHeights = srtmSurroundingCellHeights;

				// the actually given SRTM cell value is in the middle of the cell while the neighbour and corner cells
				// have their influence near the border lines
				float halfSrtmCellWidth = (float) srtmCellPixelsWidth / 2;
				float halfSrtmCellHeight = (float) srtmCellPixelsHeight / 2;
				
				// represent the x distance as a ratio between 0.5 and 1 - where 0.5 is on the left or right border of a main srtm cell,
				// and 1 is in the middle of a main srtm cell
				float ratioX = (float) 1;
				if (srtmCellPositionX < halfSrtmCellWidth) {
					ratioX = 0.5F + 0.5F * (srtmCellPositionX / halfSrtmCellWidth);
				} else {
					ratioX = 0.5F + 0.5F * ((float) (srtmCellPixelsWidth - srtmCellPositionX) / halfSrtmCellWidth);
				}
				
				// represent the y distance as a ratio between 0.5 and 1 - where 0.5 is on the top or bottom border of a main srtm cell,
				// and 1 is in the middle of a main srtm cell
				float ratioY = (float) 1;
				if (srtmCellPositionY < halfSrtmCellHeight) {
					ratioY = 0.5F + 0.5F * (srtmCellPositionY / halfSrtmCellHeight);
				} else {
					ratioY = 0.5F + 0.5F * ((float) (srtmCellPixelsHeight - srtmCellPositionY) / halfSrtmCellHeight);
				}
				
				// Positions are whole numbers, so these equalities only hold when the cell's pixel
				// size is even. For example, width 10 has its median at 5, while width 9 (half
				// 4.5) never takes the median branches.
				if (srtmCellPositionX == halfSrtmCellWidth && srtmCellPositionY == halfSrtmCellHeight) {

					// center case 

					float newValue = surroundingHeights[4];
					multipleValueBuffer.addValue(xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);

					minValue = Math.min(minValue, newValue);
					maxValue = Math.max(maxValue, newValue);
				
				} else if ( srtmCellPositionX == halfSrtmCellWidth ) {

					// on the vertical median line
										
					if(srtmCellPositionY < halfSrtmCellHeight) {
						
						// the upper half between center and top border

						float newValue = (surroundingHeights[4] * ratioY) + (surroundingHeights[1] * (1 - ratioY));						
						multipleValueBuffer.addValue(xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);

						minValue = Math.min(minValue, newValue);
						maxValue = Math.max(maxValue, newValue);
						
					} else {

						// the lower half between center and bottom border

						float newValue = (surroundingHeights[4] * ratioY) + (surroundingHeights[7] * (1 - ratioY));
						multipleValueBuffer.addValue(xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);

						minValue = Math.min(minValue, newValue);
						maxValue = Math.max(maxValue, newValue);
						
					}
				
				} else if ( srtmCellPositionY == halfSrtmCellHeight ) {

					// on the horizontal median line
					
					if(srtmCellPositionX < halfSrtmCellWidth) {
						
						// the left half between center and left border

						float newValue = (surroundingHeights[4] * ratioX) + (surroundingHeights[3] * (1 - ratioX));
						multipleValueBuffer.addValue(xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);						

						minValue = Math.min(minValue, newValue);
						maxValue = Math.max(maxValue, newValue);
						
					} else {

						// the right half between center and right border

						float newValue = (surroundingHeights[4] * ratioX) + (surroundingHeights[5] * (1 - ratioX));
						multipleValueBuffer.addValue(xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);

						minValue = Math.min(minValue, newValue);
						maxValue = Math.max(maxValue, newValue);
						
					}

				} else {
					// not in the median point and not on one of the median lines:
					// weight the center value and the neighbours of the quadrant we're in by the ratios
					
					float ratioC = ratioX * ratioY;
					float ratioN = (1 - ratioY) * ratioX;
					float ratioE = (1 - ratioX) * ratioY;
					float ratioS = (1 - ratioY) * ratioX;
					float ratioW = (1 - ratioX) * ratioY;
					float ratioNE = (1 - ratioX) * (1 - ratioY);
					float ratioSE = (1 - ratioX) * (1 - ratioY);
					float ratioSW = (1 - ratioX) * (1 - ratioY);
					float ratioNW = (1 - ratioX) * (1 - ratioY);
					
					float partC = surroundingHeights[4] * ratioC;
					float partN = surroundingHeights[1] * ratioN;
					float partE = surroundingHeights[5] * ratioE;
					float partS = surroundingHeights[7] * ratioS;
					float partW = surroundingHeights[3] * ratioW;
					float partNE = surroundingHeights[2] * ratioNE;
					float partSE = surroundingHeights[8] * ratioSE;
					float partSW = surroundingHeights[6] * ratioSW;
					float partNW = surroundingHeights[0] * ratioNW;
					
					// Pixels exactly on a median were handled above. Every remaining pixel
					// satisfies exactly one of these four strict tests.
					if ( srtmCellPositionY < halfSrtmCellHeight && srtmCellPositionX < halfSrtmCellWidth ) {
						
						// upper left case
						
						float newValue = partC + partN + partW + partNW;
						multipleValueBuffer.addValue(xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
					
						minValue = Math.min(minValue, newValue);
						maxValue = Math.max(maxValue, newValue);
						
					} else if ( srtmCellPositionY < halfSrtmCellHeight && srtmCellPositionX > halfSrtmCellWidth ) {
						
						// upper right case
						
						float newValue = partC + partN + partE + partNE;
						multipleValueBuffer.addValue(xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);

						minValue = Math.min(minValue, newValue);
						maxValue = Math.max(maxValue, newValue);
						
					} else if ( srtmCellPositionY > halfSrtmCellHeight && srtmCellPositionX > halfSrtmCellWidth ) {
						
						// lower right case
						
						float newValue = partC + partS + partE + partSE;
						multipleValueBuffer.addValue(xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);

						minValue = Math.min(minValue, newValue);
						maxValue = Math.max(maxValue, newValue);
						
					} else if ( srtmCellPositionY > halfSrtmCellHeight && srtmCellPositionX < halfSrtmCellWidth ) {
						
						// lower left case
						
						float newValue = partC + partS + partW + partSW;						
						multipleValueBuffer.addValue(xPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelSrtmCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
						
						minValue = Math.min(minValue, newValue);
						maxValue = Math.max(maxValue, newValue);
						
					}
					
				}
			}			
		}
		
	}

	/**
	 * Tile-relative: pixel (0, 0) reads buffer index (50, 50). Valid inputs run from -50 to
	 * pixelTileSize + 49.
	 */
	public float getValue(int xPixel, int yPixel) {
		return multipleValueBuffer.getAveragedValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE);
	}

	/**
	 * Tile-relative, shifted by the border in the same way as getValue.
	 */
	public void setValue(int xPixel, int yPixel, float value) {
		
		// set the value four times for the real pixel with it
		multipleValueBuffer.setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, 0, value);
		multipleValueBuffer.setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, 3, value);
		multipleValueBuffer.setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, 2, value);
		multipleValueBuffer.setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, 4, value);

		// set the multiplication factor to one to let this one represent it
		multipleValueBuffer.setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, 1, 1.0F);
		
	}
	
	/**
	 * Raw buffer indices with no border shift. Valid inputs run from 0 to bufferedTileSize - 1.
	 */
	public float getValueFromBuffer(int xPixel, int yPixel) {
		return multipleValueBuffer.getAveragedValue(xPixel, yPixel);
	}

	/**
	 * Raw buffer indices, unlike setValue.
	 */
	public void setValueToBuffer(int xPixel, int yPixel, float value) {
		
		// set the value four times for the real pixel with it
		multipleValueBuffer.setValue(xPixel, yPixel, 0, value);
		multipleValueBuffer.setValue(xPixel, yPixel, 3, value);
		multipleValueBuffer.setValue(xPixel, yPixel, 2, value);
		multipleValueBuffer.setValue(xPixel, yPixel, 4, value);

		// set the multiplication factor to one to let this one represent it
		multipleValueBuffer.setValue(xPixel, yPixel, 1, 1.0F);
		
	}

	/**
	 * Bounds are in tile pixels and strict, so an endpoint exactly at -50 or at pixelTileSize + 50
	 * counts as outside. The area is a rectangle, so two inside endpoints put the whole segment
	 * inside.
	 */
	public boolean isInCollectorBounds(Line line) {
		Point start = line.getStart();
		Point stop = line.getStop();
		if ( start.getX() > -TILE_BORDER_BUFFER_PIXELS_BASE && start.getX() < bufferedTileSize - TILE_BORDER_BUFFER_PIXELS_BASE
				&& start.getY() > -TILE_BORDER_BUFFER_PIXELS_BASE && start.getY() < bufferedTileSize - TILE_BORDER_BUFFER_PIXELS_BASE
				&& stop.getX() > -TILE_BORDER_BUFFER_PIXELS_BASE && stop.getX() < bufferedTileSize - TILE_BORDER_BUFFER_PIXELS_BASE
				&& stop.getY() > -TILE_BORDER_BUFFER_PIXELS_BASE && stop.getY() < bufferedTileSize - TILE_BORDER_BUFFER_PIXELS_BASE
				) {
			return true;
		}
		return false;
	}
	
	/**
	 * Box average over columns x - r .. x + r and the matching rows, clamped to the buffer.
	 * For example, r = 2 at x = 10 averages columns 8 to 12. Radius 0 is widened to the single
	 * pixel itself.
	 */
	public SrtmCollectTile blur(int blurRadius) {
		
		MultipleValueCollectorBuffer newMultipleValueBuffer = new MultipleValueCollectorBuffer(bufferedTileSize, bufferedTileSize);
		
		for (int y = 0; y < bufferedTileSize; ++y) {			
			for (int x = 0; x < bufferedTileSize; ++x) {			

				int leftSmoothIndex = (x - blurRadius);
				if (leftSmoothIndex < 0)
					leftSmoothIndex = 0;

				int rightSmoothIndex = x + blurRadius + 1;
				if(rightSmoothIndex == leftSmoothIndex)
					rightSmoothIndex = leftSmoothIndex + 1;

				// The end index is exclusive, so it is clamped to bufferedTileSize.
				if (rightSmoothIndex > bufferedTileSize)
					rightSmoothIndex = bufferedTileSize;

				int topSmoothIndex = y - blurRadius;
				if (topSmoothIndex < 0)
					topSmoothIndex = 0;

				int bottomSmoothIndex = y + blurRadius + 1;
				if(bottomSmoothIndex == topSmoothIndex)
					bottomSmoothIndex = topSmoothIndex + 1;

				if (bottomSmoothIndex > bufferedTileSize)
					bottomSmoothIndex = bufferedTileSize;

				int sampleSizeX = 1;
				int sampleSizeY = 1;
				
				float totalValues = 0;
				float counter = 0;
				for (int i=leftSmoothIndex; i < rightSmoothIndex; i = i + sampleSizeX) {
					for (int j=topSmoothIndex; j < bottomSmoothIndex; j = j + sampleSizeY) {							
						totalValues = totalValues + multipleValueBuffer.getAveragedValue(i, j);
						++counter;
					}
				}
				// If the window is empty, the pixel keeps its own averaged value.
				if (counter != 0) {
					float smoothedValue = totalValues / counter;
					newMultipleValueBuffer.addValue(x, y, smoothedValue);											
				} else {
					float smoothedValue = multipleValueBuffer.getAveragedValue(x, y);
					newMultipleValueBuffer.addValue(x, y, smoothedValue);											
				}
			}
		}
		
		// All reads came from the old buffer, so already blurred pixels never feed into their
		// neighbours. minValue, maxValue and the sub tile sizes are left unchanged. Returning this
		// allows chaining.
		this.multipleValueBuffer = newMultipleValueBuffer;
		
		return this;
		
	}
	
	public void logBuffer() {
		// Prints slot 0 for the whole buffer.
		logBuffer(0, 0, multipleValueBuffer.getXSize(), 0, multipleValueBuffer.getYSize()); 
	}

	/**
	 * z picks the slot read through getValue. Rows yMin .. yMax-1 and columns xMin .. xMax-1 go to
	 * System.out.
	 */
	public void logBuffer(int z, int xMin, int xMax, int yMin, int yMax) {
		System.out.println("################################################# logBuffer SrtmCollectTile");
		for (int y = yMin; y < yMax; ++y) {
			StringBuffer rowBuffy = new StringBuffer();
			for (int x = xMin; x < xMax; ++x) {
				float value = multipleValueBuffer.getValue(x, y, z);
				String lengthFilledValue = String.format("%.5f", value);
				rowBuffy.append(lengthFilledValue);
				rowBuffy.append(", ");
			}
			System.out.println("######################### " + y + ": " + rowBuffy.toString());
		}
	}

	public void logBufferAveraged() {
		logBufferAveraged(0, multipleValueBuffer.getXSize(), 0, multipleValueBuffer.getYSize()); 
	}
	
	/**
	 * Prints a header row of column numbers first, then one line of averaged values per row.
	 */
	public void logBufferAveraged(int xMin, int xMax, int yMin, int yMax) {
		System.out.println("################################################# logBuffer SrtmCollectTile");
		{
			StringBuffer rowBuffy = new StringBuffer();
			for (int x = xMin; x < xMax; ++x) {
				String column = String.format("%10s", "" + x);
				rowBuffy.append(column);
				rowBuffy.append(", ");
			}
			System.out.println("######################### " + " : " + rowBuffy.toString());
		}
		for (int y = yMin; y < yMax; ++y) {
			StringBuffer rowBuffy = new StringBuffer();
			for (int x = xMin; x < xMax; ++x) {
				float value = multipleValueBuffer.getAveragedValue(x, y);
				String lengthFilledValue = String.format("%10s", String.format("%.5f", value));
				rowBuffy.append(lengthFilledValue);
				rowBuffy.append(", ");
			}
			System.out.println("######################### " + y + ": " + rowBuffy.toString());
		}
	}

	
}
