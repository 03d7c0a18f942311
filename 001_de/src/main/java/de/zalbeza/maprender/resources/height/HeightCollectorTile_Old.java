/*
 * Collects height values for one map tile into a square buffer that extends the tile by a fixed
 * pixel border on every side. Callers pass geographic cells: addValueSimple and addValue project
 * the cell corners through the supplied tile outputter, shift them so the tile's own left/top
 * corner becomes pixel 0, clamp them to the bordered area and add values to the
 * MultiValueCollectorBuffer at indices offset by the border. Both add methods also widen the
 * running minimum and maximum and the largest cell footprint seen so far. getValue and its
 * siblings read back through the same offset, and blur swaps in a box-averaged copy of the buffer.
 */
package de.zalbeza.maprender.resources.height;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.resources.height.buffer.MultiValueCollectorBuffer;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.io.Serializable;

public class HeightCollectorTile_Old implements Serializable {

	private static final long serialVersionUID = -5217612422043428618L;
	// indexes into the surrounding cell heights array (3x3 neighbourhood, row by row)
	public static final int NW = 0;
    public static final int N = 1;
    public static final int NE = 2;
    public static final int W = 3;
    public static final int C = 4;
    public static final int E = 5;
    public static final int SW = 6;
    public static final int S = 7;
    public static final int SE = 8;
    /**
     * Border width in pixels added on each side. With a pixelTileSize of 256 the buffer is 256 + 2
     * * 50 = 356 pixels square, and tile pixel coordinates -50 to 305 map to buffer indices 0 to
     * 355.
     */
    public static final int TILE_BORDER_BUFFER_PIXELS_BASE = 50;
    /**
     * Its left/top corner is the origin that both add methods project to pixels and subtract, and
     * performNeedsExpensiveSmoothingCheck measures its span; latLonCollectFromBox beside it is
     * only stored and returned here.
     */
    private BoundingBox latLonBBox;
    private BoundingBox latLonCollectFromBox;
    private int pixelTileSize;
    /**
     * Side length of the square buffer in both directions, so every buffer index runs from 0 to
     * bufferedTileSize - 1.
     */
    private int bufferedTileSize;
    private MultiValueCollectorBuffer multipleValueBuffer;
    /**
     * Starts false; within this class only performNeedsExpensiveSmoothingCheck turns it on and
     * nothing turns it off again, apart from the restoring constructor.
     */
    private boolean needsExpensiveSmoothing = false;

    /**
     * Both bounds start at opposite extremes so the first added value replaces each; while nothing
     * has been added, min stays above max.
     */
    private float minValue = Float.MAX_VALUE;
    private float maxValue = -java.lang.Float.MAX_VALUE;

    /**
     * Hold -1 until the first add, then the widest and tallest clamped cell footprint in pixels
     * seen so far, never below 1; they are public, so outside code may also write them.
     */
    public int subTileSizeX = -1;
    public int subTileSizeY = -1;

    /**
     * Derives the bordered size from the tile size and allocates an empty buffer; min, max and the
     * sub-tile sizes keep their initial sentinels.
     */
    public HeightCollectorTile_Old(BoundingBox latLonBBox, BoundingBox latLonCollectFromBox, int pixelTileSize) {
        this.latLonBBox = latLonBBox;
        this.latLonCollectFromBox = latLonCollectFromBox;
        this.pixelTileSize = pixelTileSize;
        this.bufferedTileSize = pixelTileSize + (TILE_BORDER_BUFFER_PIXELS_BASE * 2);
        this.multipleValueBuffer = new MultiValueCollectorBuffer(bufferedTileSize, bufferedTileSize);
    }


    /**
     * Restores a tile from its parts and takes the given buffer as is; bufferedTileSize is not
     * checked against the buffer's dimensions or against pixelTileSize, and the sub-tile sizes
     * stay at -1.
     */
    public HeightCollectorTile_Old(BoundingBox latLonBBox, BoundingBox latLonCollectFromBox, int pixelTileSize, int bufferedTileSize, MultiValueCollectorBuffer multipleValueBuffer, boolean needsExpensiveSmoothing,
        float minValue, float maxValue) {
        this.latLonBBox = latLonBBox;
        this.latLonCollectFromBox = latLonCollectFromBox;
        this.pixelTileSize = pixelTileSize;
        this.bufferedTileSize = bufferedTileSize;
        this.multipleValueBuffer = multipleValueBuffer;
        this.needsExpensiveSmoothing = needsExpensiveSmoothing;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }


    public BoundingBox getLatLonBBox() {
        return latLonBBox;
    }


    public int getPixelTileSize() {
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


    public MultiValueCollectorBuffer getMultipleValueBuffer() {
        return multipleValueBuffer;
    }


    /**
     * Divides the tile box span by tileSize to get the degrees covered by one output pixel and
     * raises the flag when either axis reaches a third of the input cell size. Example: a box 0.1
     * degrees wide with tileSize 256 gives 0.000390625 per pixel; an input cell width of 0.001
     * gives a threshold of about 0.000333, so the flag is set. Because the flag is never cleared
     * here, the result stays true after any earlier positive check.
     */
    public boolean performNeedsExpensiveSmoothingCheck(double inputCellWidth, double inputCellHeight, long tileSize) {
        double collectorTileLonLeft = latLonBBox.getLeft();
        double collectorTileLonRight = latLonBBox.getRight();
        double collectorTileLatBottom = latLonBBox.getBottom();
        double collectorTileLatTop = latLonBBox.getTop();
        // Math.abs makes the result independent of which edge holds the larger coordinate.
        double collectorCellWidth = Math.abs(collectorTileLonRight - collectorTileLonLeft) / tileSize;
        double collectorCellHeight = Math.abs(collectorTileLatTop - collectorTileLatBottom) / tileSize;

        // Either axis alone is enough to trigger the flag.
        if (collectorCellWidth >= (inputCellWidth / 3.0) || collectorCellHeight >= (inputCellHeight / 3.0)) {
            needsExpensiveSmoothing = true;
        }
        return needsExpensiveSmoothing;
    }


    public boolean needsExpensiveSmoothing() {
        return needsExpensiveSmoothing;
    }


    /**
     * Spreads one value evenly over every buffer pixel that the cell touches. Left and top are
     * floored and right and bottom are ceiled, so partly covered edge pixels are included.
     */
    public void addValueSimple(double leftLon, double topLat, double rightLon, double bottomLat, double zoom, float value, AbstractMapTileOutput tileOutputter) {

        Point leftTopXYPixel = tileOutputter.getLonLatToPixel(leftLon, topLat, zoom);
        Point rightBottomXYPixel = tileOutputter.getLonLatToPixel(rightLon, bottomLat, zoom);

        double leftX = leftTopXYPixel.getX();
        double rightX = rightBottomXYPixel.getX();
        double topY = leftTopXYPixel.getY();
        double bottomY = rightBottomXYPixel.getY();

        // The tile box's left/top corner is projected at the same zoom, so subtracting it below
        // turns absolute pixels into tile-relative ones where 0 is the first tile pixel and
        // negatives fall into the border.
        Point collectorTileLeftTopXYPixel = tileOutputter.getLonLatToPixel(getLatLonBBox().getLeft(), getLatLonBBox().getTop(), zoom);
        double collectorTileXLeft = collectorTileLeftTopXYPixel.getX();
        double collectorTileYTop = collectorTileLeftTopXYPixel.getY();

        double topPixel = topY - collectorTileYTop;
        double bottomPixel = bottomY - collectorTileYTop;

        double leftPixel = leftX - collectorTileXLeft;
        double rightPixel = rightX - collectorTileXLeft;

        // Example: leftPixel 10.3 and rightPixel 12.6 give indices 10 and 13, so columns 10, 11
        // and 12 are filled.
        int leftCellIndex = (int) Math.floor(leftPixel);

        // Clamping at -50 keeps the later +50 offset from producing a negative buffer index; the
        // left edge is not clamped at the upper end.
        if (leftCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
            leftCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        int rightCellIndex = (int) Math.ceil(rightPixel);

        // A cell whose projected edges both sit on the same integer would cover no column;
        // widening to one pixel makes sure its value still lands. Example: 7.0 and 7.0 give 7 and
        // 8.
        if (rightCellIndex == leftCellIndex) {
            rightCellIndex = leftCellIndex + 1;
        }

        if (rightCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
            rightCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        // The upper clamp, pixelTileSize + 50, becomes buffer index bufferedTileSize, which the
        // loop below uses as an exclusive end.
        if (rightCellIndex > pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE) {
            rightCellIndex = pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        int topCellIndex = (int) Math.floor(topPixel);

        if (topCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
            topCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
        }


        int bottomCellIndex = (int) Math.ceil(bottomPixel);

        if (bottomCellIndex == topCellIndex) {
            bottomCellIndex = topCellIndex + 1;
        }

        if (bottomCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
            bottomCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        if (bottomCellIndex > pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE) {
            bottomCellIndex = pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        // The footprint is measured after clamping, and the max with 1 keeps the recorded size
        // positive even when clamping collapses the width to zero or below.
        int currentCellSizeX = (rightCellIndex - leftCellIndex);
        subTileSizeX = Math.max(subTileSizeX, currentCellSizeX);
        subTileSizeX = Math.max(subTileSizeX, 1);

        int currentCellSizeY = (bottomCellIndex - topCellIndex);
        subTileSizeY = Math.max(subTileSizeY, currentCellSizeY);
        subTileSizeY = Math.max(subTileSizeY, 1);

        // Each covered pixel receives its own addValue and its own min/max update, so a pixel
        // touched by several cells accumulates several values in the buffer.
        for (int yPixelCell = topCellIndex; yPixelCell < bottomCellIndex; yPixelCell++) {
            for (int xPixelCell = leftCellIndex; xPixelCell < rightCellIndex; xPixelCell++) {
                multipleValueBuffer.addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, value);
                minValue = Math.min(minValue, value);
                maxValue = Math.max(maxValue, value);
            }
        }
    }


    /**
     * Fills the cell footprint like addValueSimple, but each pixel gets a weighted blend of the
     * 3x3 neighbourhood heights, indexed by the direction constants, depending on where the pixel
     * sits inside the cell. Both edges use floor here, so the footprint is floor(right) -
     * floor(left) pixels wide.
     */
    public void addValue(double leftLon, double topLat, double rightLon, double bottomLat, double zoom, float value, float[] surroundingCellHeights, AbstractMapTileOutput tileOutputter) {

        Point leftTopXYPixel = tileOutputter.getLonLatToPixel(leftLon, topLat, zoom);
        Point rightBottomXYPixel = tileOutputter.getLonLatToPixel(rightLon, bottomLat, zoom);

        double leftX = leftTopXYPixel.getX();
        double rightX = rightBottomXYPixel.getX();
        double topY = leftTopXYPixel.getY();
        double bottomY = rightBottomXYPixel.getY();

        Point collectorTileLeftTopXYPixel = tileOutputter.getLonLatToPixel(getLatLonBBox().getLeft(), getLatLonBBox().getTop(), zoom);
        double collectorTileXLeft = collectorTileLeftTopXYPixel.getX();
        double collectorTileYTop = collectorTileLeftTopXYPixel.getY();

        double topPixel = topY - collectorTileYTop;
        double bottomPixel = bottomY - collectorTileYTop;

        double leftPixel = leftX - collectorTileXLeft;
        double rightPixel = rightX - collectorTileXLeft;

        // With oversizing at 0 the floored edges are used unchanged; a positive value would grow
        // the footprint by that many pixels on each side.
        int oversizing = 0;

        int leftCellIndex = ((int) Math.floor(leftPixel)) - oversizing;
        // The unclamped copies keep the true cell edges, so positions inside the cell and the cell
        // size below still measure the whole cell when its clamped part is smaller.
        int leftCellIndexWithoutBorders = leftCellIndex;

        if (leftCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
            leftCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        int rightCellIndex = ((int) Math.floor(rightPixel)) + oversizing;
        int rightCellIndexWithoutBorders = rightCellIndex;

        // Both edges are floored, so a cell narrower than one pixel yields equal indices; widening
        // to one column keeps it from vanishing.
        if (rightCellIndex == leftCellIndex) {
            rightCellIndex = leftCellIndex + 1;
        }

        if (rightCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
            rightCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        if (rightCellIndex > pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE) {
            rightCellIndex = pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        int topCellIndex = ((int) Math.floor(topPixel)) - oversizing;
        int topCellIndexWithoutBorders = topCellIndex;

        if (topCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
            topCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        int bottomCellIndex = ((int) Math.floor(bottomPixel)) + oversizing;
        int bottomCellIndexWithoutBorders = bottomCellIndex;

        if (bottomCellIndex == topCellIndex) {
            bottomCellIndex = topCellIndex + 1;
        }

        if (bottomCellIndex < -TILE_BORDER_BUFFER_PIXELS_BASE) {
            bottomCellIndex = -TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        if (bottomCellIndex > pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE) {
            bottomCellIndex = pixelTileSize + TILE_BORDER_BUFFER_PIXELS_BASE;
        }

        // Example: unclamped edges 10 and 14 give a width of 4 and a half width of 2, which sets
        // the interpolation scale below.
        int cellPixelsWidth = Math.abs(rightCellIndexWithoutBorders - leftCellIndexWithoutBorders);
        int cellPixelsHeight = Math.abs(topCellIndexWithoutBorders - bottomCellIndexWithoutBorders);

        int currentCellSizeX = (rightCellIndex - leftCellIndex);
        subTileSizeX = Math.max(subTileSizeX, currentCellSizeX);
        subTileSizeX = Math.max(subTileSizeX, 1);

        int currentCellSizeY = (bottomCellIndex - topCellIndex);
        subTileSizeY = Math.max(subTileSizeY, currentCellSizeY);
        subTileSizeY = Math.max(subTileSizeY, 1);

        for (int yPixelCell = topCellIndex; yPixelCell < bottomCellIndex; yPixelCell++) {
            for (int xPixelCell = leftCellIndex; xPixelCell < rightCellIndex; xPixelCell++) {

                // Position measured from the unclamped left/top edge, so 0 is the first pixel of
                // the cell even when part of it was clipped away.
                float cellPositionX = (xPixelCell - leftCellIndexWithoutBorders);
                float cellPositionY = (yPixelCell - topCellIndexWithoutBorders);

                int xWithBorder = xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE;
                int yWithBorder = yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE;

                // A window of subTileSizeX / 2 + 1 buffer pixels on each side, clamped to 0 and
                // bufferedTileSize. Example: xWithBorder 60 with subTileSizeX 4 gives 57 to 63.
                int leftSmoothIndex = (xWithBorder - subTileSizeX / 2) - 1;

                if (leftSmoothIndex < 0) {
                    leftSmoothIndex = 0;
                }

                int rightSmoothIndex = (xWithBorder + subTileSizeX / 2) + 1;

                if (rightSmoothIndex == leftSmoothIndex) {
                    rightSmoothIndex = leftSmoothIndex + 1;
                }

                if (rightSmoothIndex > bufferedTileSize) {
                    rightSmoothIndex = bufferedTileSize;
                }

                // The same window in y, built from subTileSizeY.
                int topSmoothIndex = (yWithBorder - subTileSizeY / 2) - 1;

                if (topSmoothIndex < 0) {
                    topSmoothIndex = 0;
                }

                int bottomSmoothIndex = (yWithBorder + subTileSizeY / 2) + 1;

                if (bottomSmoothIndex == topSmoothIndex) {
                    bottomSmoothIndex = topSmoothIndex + 1;
                }

                if (bottomSmoothIndex > bufferedTileSize) {
                    bottomSmoothIndex = bufferedTileSize;
                }

                float[] surroundingHeights = surroundingCellHeights;

                float halfCellWidth = (float) cellPixelsWidth / 2.0F;
                float halfCellHeight = (float) cellPixelsHeight / 2.0F;

                // The weight of the cell's own height is 0.5 at an edge and rises linearly to 1.0
                // at the centre. Example: with width 4, positions 0, 1, 2 and 3 give 0.5, 0.75,
                // 1.0 and 0.75.
                float ratioX = 1.0F;
                if (cellPositionX < halfCellWidth) {
                    ratioX = 0.5F + 0.5F * (cellPositionX / halfCellWidth);
                } else {
                    ratioX = 0.5F + 0.5F * ((cellPixelsWidth - cellPositionX) / halfCellWidth);
                }

                // The same falloff across the cell height.
                float ratioY = 1.0F;
                if (cellPositionY < halfCellHeight) {
                    ratioY = 0.5F + 0.5F * (cellPositionY / halfCellHeight);
                } else {
                    ratioY = 0.5F + 0.5F * ((cellPixelsHeight - cellPositionY) / halfCellHeight);
                }

                // The exact centre pixel takes the centre height alone.
                if (cellPositionX == halfCellWidth && cellPositionY == halfCellHeight) {
                    float newValue = surroundingHeights[HeightCollectorTile_Old.C];
                    multipleValueBuffer.addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
                    minValue = Math.min(minValue, newValue);
                    maxValue = Math.max(maxValue, newValue);
                } else if (cellPositionX == halfCellWidth) {
                    if (cellPositionY < halfCellHeight) {
                        float newValue = (surroundingHeights[HeightCollectorTile_Old.C] * ratioY) + surroundingHeights[HeightCollectorTile_Old.N] * (1 - ratioY);
                        multipleValueBuffer.addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
                        minValue = Math.min(minValue, newValue);
                        maxValue = Math.max(maxValue, newValue);
                    } else {
                        float newValue = (surroundingHeights[HeightCollectorTile_Old.C] * ratioY) + surroundingHeights[HeightCollectorTile_Old.S] * (1 - ratioY);
                        multipleValueBuffer.addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
                        minValue = Math.min(minValue, newValue);
                        maxValue = Math.max(maxValue, newValue);
                    }
                } else if (cellPositionY == halfCellHeight) {
                    if (cellPositionX < halfCellWidth) {
                        float newValue = (surroundingHeights[HeightCollectorTile_Old.C] * ratioX) + surroundingHeights[HeightCollectorTile_Old.W] * (1 - ratioX);
                        multipleValueBuffer.addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
                        minValue = Math.min(minValue, newValue);
                        maxValue = Math.max(maxValue, newValue);
                    } else {
                        float newValue = (surroundingHeights[HeightCollectorTile_Old.C] * ratioX) + surroundingHeights[HeightCollectorTile_Old.E] * (1 - ratioX);
                        multipleValueBuffer.addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
                        minValue = Math.min(minValue, newValue);
                        maxValue = Math.max(maxValue, newValue);
                    }
                } else {
                    // Weights are products of the two axis ratios. Example: pixel (1, 1) in a 4x4
                    // cell has ratioX = ratioY = 0.75, giving C 0.5625, N 0.1875, W 0.1875 and NW
                    // 0.0625, which sum to 1.
                    float ratioC = ratioX * ratioY;
                    float ratioN = (1 - ratioY) * ratioX;
                    float ratioE = (1 - ratioX) * ratioY;
                    float ratioS = (1 - ratioY) * ratioX;
                    float ratioW = (1 - ratioX) * ratioY;

                    float ratioNE = (1 - ratioX) * (1 - ratioY);
                    float ratioSE = (1 - ratioX) * (1 - ratioY);
                    float ratioSW = (1 - ratioX) * (1 - ratioY);
                    float ratioNW = (1 - ratioX) * (1 - ratioY);

                    float partC = surroundingHeights[HeightCollectorTile_Old.C] * ratioC;
                    float partN = surroundingHeights[HeightCollectorTile_Old.N] * ratioN;
                    float partE = surroundingHeights[HeightCollectorTile_Old.E] * ratioE;
                    float partS = surroundingHeights[HeightCollectorTile_Old.S] * ratioS;
                    float partW = surroundingHeights[HeightCollectorTile_Old.W] * ratioW;

                    float partNE = surroundingHeights[HeightCollectorTile_Old.NE] * ratioNE;
                    float partSE = surroundingHeights[HeightCollectorTile_Old.SE] * ratioSE;
                    float partSW = surroundingHeights[HeightCollectorTile_Old.SW] * ratioSW;
                    float partNW = surroundingHeights[HeightCollectorTile_Old.NW] * ratioNW;

                    // Positions below half count as north or west. The equal cases were handled
                    // above, so strict comparisons pick the quadrant, and only the four parts
                    // facing that quadrant are summed.
                    if (cellPositionY < halfCellHeight && cellPositionX < halfCellWidth) {
                        // NW
                        float newValue = partC + partN + partW + partNW;
                        multipleValueBuffer.addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
                        minValue = Math.min(minValue, newValue);
                        maxValue = Math.max(maxValue, newValue);
                    } else if (cellPositionY < halfCellHeight && cellPositionX > halfCellWidth) {
                        // NE
                        float newValue = partC + partN + partE + partNE;
                        multipleValueBuffer.addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
                        minValue = Math.min(minValue, newValue);
                        maxValue = Math.max(maxValue, newValue);
                    } else if (cellPositionY > halfCellHeight && cellPositionX > halfCellWidth) {
                        // SE
                        float newValue = partC + partS + partE + partSE;
                        multipleValueBuffer.addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
                        minValue = Math.min(minValue, newValue);
                        maxValue = Math.max(maxValue, newValue);
                    } else if (cellPositionY > halfCellHeight && cellPositionX < halfCellWidth) {
                        // SW
                        float newValue = partC + partS + partW + partSW;
                        multipleValueBuffer.addValue(xPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, yPixelCell + TILE_BORDER_BUFFER_PIXELS_BASE, newValue);
                        minValue = Math.min(minValue, newValue);
                        maxValue = Math.max(maxValue, newValue);
                    }
                }
            }
        }
    }


    /**
     * Takes tile pixel coordinates and adds the border offset, so valid x runs from -50 to
     * pixelTileSize + 49; the result comes from the buffer's averaged value for that pixel.
     */
    public float getValue(int xPixel, int yPixel) {
        return multipleValueBuffer.getAveragedValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE);
    }


    /**
     * Same offset as getValue, reading the buffer's maximum for that pixel.
     */
    public float getMaxValue(int xPixel, int yPixel) {
        return multipleValueBuffer.getMaxValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE);
    }


    /**
     * The direction constants serve here as slot numbers: the value goes into slots 0, 3, 2 and 4,
     * and 1 is written into slot 1, all at the offset pixel.
     */
    public void setValue(int xPixel, int yPixel, float value) {
        multipleValueBuffer.setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, HeightCollectorTile_Old.NW, value);
        multipleValueBuffer.setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, HeightCollectorTile_Old.W, value);
        multipleValueBuffer.setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, HeightCollectorTile_Old.NE, value);
        multipleValueBuffer.setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, HeightCollectorTile_Old.C, value);
        multipleValueBuffer.setValue(xPixel + TILE_BORDER_BUFFER_PIXELS_BASE, yPixel + TILE_BORDER_BUFFER_PIXELS_BASE, HeightCollectorTile_Old.N, 1);
    }


    /**
     * Takes raw buffer coordinates without the border offset, so 0 is the outer edge of the
     * border.
     */
    public float getValueFromBuffer(int xPixel, int yPixel) {
        return multipleValueBuffer.getAveragedValue(xPixel, yPixel);
    }


    /**
     * Same slot writes as setValue, but at raw buffer coordinates.
     */
    public void setValueToBuffer(int xPixel, int yPixel, float value) {
        multipleValueBuffer.setValue(xPixel, yPixel, HeightCollectorTile_Old.NW, value);
        multipleValueBuffer.setValue(xPixel, yPixel, HeightCollectorTile_Old.W, value);
        multipleValueBuffer.setValue(xPixel, yPixel, HeightCollectorTile_Old.NE, value);
        multipleValueBuffer.setValue(xPixel, yPixel, HeightCollectorTile_Old.C, value);
        multipleValueBuffer.setValue(xPixel, yPixel, HeightCollectorTile_Old.N, 1);
    }


    /**
     * Treats the line's coordinates as tile pixels and accepts it only if both endpoints lie
     * strictly inside the bordered area on both axes. With a pixelTileSize of 256 that means
     * greater than -50 and less than 356 - 50 = 306, so a point at exactly -50 is rejected.
     */
    public boolean isInCollectorBounds(Line line) {

        Point start = line.getStart();
        Point stop = line.getStop();

        if (start.getX() > -TILE_BORDER_BUFFER_PIXELS_BASE && start.getX() < bufferedTileSize - TILE_BORDER_BUFFER_PIXELS_BASE && start.getY() > -TILE_BORDER_BUFFER_PIXELS_BASE
            && start.getY() < bufferedTileSize - TILE_BORDER_BUFFER_PIXELS_BASE && stop.getX() > -TILE_BORDER_BUFFER_PIXELS_BASE && stop.getX() < bufferedTileSize - TILE_BORDER_BUFFER_PIXELS_BASE
            && stop.getY() > -TILE_BORDER_BUFFER_PIXELS_BASE && stop.getY() < bufferedTileSize - TILE_BORDER_BUFFER_PIXELS_BASE) {
            return true;
        }
        return false;
    }


    /**
     * Replaces every buffer pixel with the mean of the averaged values in a box from x -
     * blurRadius up to, but not including, x + blurRadius, with the same rule in y. Indices are
     * clamped to 0 and bufferedTileSize - 1. Example: radius 2 at x 10 reads columns 8 to 11; at x
     * 0 it reads only columns 0 and 1. The tile itself is changed and returned, while min and max
     * are left as they were.
     */
    public HeightCollectorTile_Old blur(int blurRadius) {

        MultiValueCollectorBuffer newMultipleValueBuffer = new MultiValueCollectorBuffer(bufferedTileSize, bufferedTileSize);

        for (int y = 0; y < bufferedTileSize; y++) {
            for (int x = 0; x < bufferedTileSize; x++) {

                int leftSmoothIndex = (x - blurRadius);

                if (leftSmoothIndex < 0) {
                    leftSmoothIndex = 0;
                }

                int rightSmoothIndex = (x + blurRadius);

                // A radius of 0 gives equal edges, so the box is widened to the single pixel
                // itself.
                if (rightSmoothIndex == leftSmoothIndex) {
                    rightSmoothIndex = leftSmoothIndex + 1;
                }

                // Clamping the exclusive end to bufferedTileSize - 1 keeps the last column and row
                // out of every box; at radius 0 the last pixel's box becomes empty.
                if (rightSmoothIndex >= bufferedTileSize) {
                    rightSmoothIndex = bufferedTileSize - 1;
                }

                int topSmoothIndex = (y - blurRadius);

                if (topSmoothIndex < 0) {
                    topSmoothIndex = 0;
                }

                int bottomSmoothIndex = (y + blurRadius);

                if (bottomSmoothIndex == topSmoothIndex) {
                    bottomSmoothIndex = topSmoothIndex + 1;
                }

                if (bottomSmoothIndex >= bufferedTileSize) {
                    bottomSmoothIndex = bufferedTileSize - 1;
                }

                int sampleSizeX = 1;
                int sampleSizeY = 1;

                float totalValues = 0.0F;
                float counter = 0.0F;

                for (int i = leftSmoothIndex; i < rightSmoothIndex; i += sampleSizeX) {
                    for (int j = topSmoothIndex; j < bottomSmoothIndex; j += sampleSizeY) {
                        totalValues += multipleValueBuffer.getAveragedValue(i, j);
                        counter++;
                    }
                }

                // An empty box, such as the last column at radius 0, falls back to the pixel's own
                // averaged value instead of dividing by zero.
                if (counter != 0) {
                    float smoothedValue = 0.0F;

                    smoothedValue = totalValues / counter;
                    // The new buffer receives exactly one added value per pixel, holding the
                    // smoothed result.
                    newMultipleValueBuffer.addValue(x, y, smoothedValue);
                } else {
                    float smoothedValue = 0.0F;

                    smoothedValue = multipleValueBuffer.getAveragedValue(x, y);
                    newMultipleValueBuffer.addValue(x, y, smoothedValue);
                }

            }
        }

        // Swapping the buffer only after the full pass means every box reads the unblurred values,
        // never pixels already smoothed in this call.
        this.multipleValueBuffer = newMultipleValueBuffer;
        return this;
    }


    /**
     * Dumps slot 0 of every buffer pixel, passing the full buffer extent in raw buffer
     * coordinates.
     */
    public void logBuffer() {
        logBuffer(0, 0, multipleValueBuffer.getXSize(), 0, multipleValueBuffer.getYSize());
    }


    /**
     * Prints one line per row with the raw value of slot z at each column to five decimals; the
     * ranges are raw buffer coordinates with exclusive upper ends.
     */
    public void logBuffer(int z, int xMin, int xMax, int yMin, int yMax) {
        System.out.println("################################################# logBuffer HeightCollectTile");
        for (int y = yMin; y < yMax; y++) {
            StringBuffer rowBuffy = new StringBuffer();
            for (int x = xMin; x < xMax; x++) {
                float value = multipleValueBuffer.getValue(x, y, z);

                String lengthFilledValue = String.format("%.5f", value);
                rowBuffy.append(lengthFilledValue).append(", ");
            }
            System.out.println("######################### " + y + ": " + rowBuffy.toString());
        }
    }


    /**
     * Dumps the averaged value of every buffer pixel over the full extent.
     */
    public void logBufferAveraged() {
        logBufferAveraged(0, multipleValueBuffer.getXSize(), 0, multipleValueBuffer.getYSize());
    }


    /**
     * Prints a header of column numbers first, then each row's averaged values; both are padded to
     * ten characters so the columns line up.
     */
    public void logBufferAveraged(int xMin, int xMax, int yMin, int yMax) {

        System.out.println("################################################# logBuffer HeightCollectTile");
        StringBuffer rowBuffy = new StringBuffer();
        for (int x = xMin; x < xMax; x++) {
            String column = String.format("%10s", ("" + x));
            rowBuffy.append(column).append(", ");
        }
        System.out.println("#########################  : " + rowBuffy.toString());

        for (int y = yMin; y < yMax; y++) {
            rowBuffy = new StringBuffer();
            for (int x = xMin; x < xMax; x++) {
                float value = multipleValueBuffer.getAveragedValue(x, y);

                String lengthFilledValue = String.format("%10s", String.format("%.5f", value));
                rowBuffy.append(lengthFilledValue).append(", ");
            }
            System.out.println("######################### " + y + ": " + rowBuffy.toString());
        }
    }

}
