/*
 * Holds the state of one height collector tile as a serializable bean: two lat/lon bounding boxes,
 * the pixel and buffered tile sizes, the multi-value buffer, a smoothing flag, the value range and
 * the sub-tile sizes. The persister writes and reads whole instances of this type with FST inside
 * a zip file. Every non-transient field is therefore part of the cached form, and its type has to
 * be serializable for that to work.
 */
package de.zalbeza.maprender.resources.height;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.resources.height.buffer.MultiValueCollectorBuffer;

import java.io.Serializable;

public class HeightCollectorTileData implements Serializable
{
	/**
	 * Fixed stream version id for Java serialization; changing it stops standard serialization
	 * from reading streams written with the old id.
	 */
	private static final long serialVersionUID = -8123460846421500708L;

	private BoundingBox latLonBBox;
	
	private BoundingBox latLonCollectFromBox;
	
	private int pixelTileSize;
	
	private int bufferedTileSize;
	
	private MultiValueCollectorBuffer multipleValueBuffer;
	
	private boolean needsExpensiveSmoothing = false;
	
	/**
	 * Starts at the largest float and maxValue at its negation, so until they are set min exceeds
	 * max, and any real value is below the min and above the max.
	 */
	private float minValue = Float.MAX_VALUE;
	
	private float maxValue = -Float.MAX_VALUE;
	

	/**
	 * Both sub-tile sizes start at -1 until set, and are public fields as well as being reachable
	 * through the accessors below.
	 */
	public int subTileSizeX = -1;

	public int subTileSizeY = -1;
	

	public BoundingBox getLatLonBBox() {
		return latLonBBox;
	}

	public void setLatLonBBox(BoundingBox latLonBBox) {
		this.latLonBBox = latLonBBox;
	}

	public BoundingBox getLatLonCollectFromBox() {
		return latLonCollectFromBox;
	}

	public void setLatLonCollectFromBox(BoundingBox latLonCollectFromBox) {
		this.latLonCollectFromBox = latLonCollectFromBox;
	}

	public int getPixelTileSize() {
		return pixelTileSize;
	}

	public void setPixelTileSize(int pixelTileSize) {
		this.pixelTileSize = pixelTileSize;
	}

	public int getBufferedTileSize() {
		return bufferedTileSize;
	}

	public void setBufferedTileSize(int bufferedTileSize) {
		this.bufferedTileSize = bufferedTileSize;
	}
	
	public MultiValueCollectorBuffer getMultipleValueBuffer() {
		return multipleValueBuffer;
	}

	public void setMultipleValueBuffer(MultiValueCollectorBuffer multipleValueBuffer) {
		this.multipleValueBuffer = multipleValueBuffer;
	}

	public boolean isNeedsExpensiveSmoothing() {
		return needsExpensiveSmoothing;
	}

	public void setNeedsExpensiveSmoothing(boolean needsExpensiveSmoothing) {
		this.needsExpensiveSmoothing = needsExpensiveSmoothing;
	}
	
	public float getMinValue() {
		return minValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}
	
	public int getSubTileSizeX() {
		return subTileSizeX;
	}

	public void setSubTileSizeX(int subTileSizeX) {
		this.subTileSizeX = subTileSizeX;
	}

	public int getSubTileSizeY() {
		return subTileSizeY;
	}

	public void setSubTileSizeY(int subTileSizeY) {
		this.subTileSizeY = subTileSizeY;
	}


}
