/*
 * Collects several float samples per (x, y) cell and keeps per-cell statistics in five z layers of
 * the inherited three-dimensional buffer: running sum, sample count, minimum, maximum and average.
 * Each addValue call updates all five layers of one cell, so the getters read finished statistics
 * and do no computation themselves.
 */
package de.zalbeza.maprender.resources.srtm.buffer;

import de.zalbeza.maprender.renderer.buffer.FloatArrayBuffer;

/**
 * 
 * same as FloatArrayBuffer but with different value mode.
 * 
 * 
 *
 */

public class MultipleValueCollectorBuffer extends FloatArrayBuffer {
	private static final long serialVersionUID = 544900357418537432L;
	
	/**
	 * Z layer positions used by every accessor below; the public constructor allocates exactly
	 * five layers, one for each index.
	 */
	public static final int Z_INDEX_ADDED_VALUES = 0;
	public static final int Z_INDEX_VALUES_COUNT = 1;
	public static final int Z_INDEX_MIN_VALUE    = 2;
	public static final int Z_INDEX_MAX_VALUE    = 3;
	public static final int Z_INDEX_AVERAGE_VALUE = 4;
	
	/**
	 * Lets subclasses choose the layer count; any depth below five would break addValue, which
	 * writes all five indices.
	 */
	protected MultipleValueCollectorBuffer(int xSize, int ySize, int zSize) {
		super(xSize, ySize, zSize);
	}
	
	public MultipleValueCollectorBuffer(int xSize, int ySize) {
		super(xSize,ySize,5);
	}
	
	public void addValue(int x, int y, float value) {
		// *** store added value ***
		super.addValue(x, y, Z_INDEX_ADDED_VALUES, value);
		
		// *** store number of values ***
		super.addValue(x, y, Z_INDEX_VALUES_COUNT, 1f);
		// The count is read back after it is incremented, so the first sample of a cell sees 1
		// here.
		float valuesCount = super.getValue(x, y, Z_INDEX_VALUES_COUNT);
		
		// *** min and max available?
		if (valuesCount == 1f) {
			super.setValue(x, y, Z_INDEX_MIN_VALUE, value);
			super.setValue(x, y, Z_INDEX_MAX_VALUE, value);
			
		} else {
			float oldMinValue = getMinValue(x, y);
			float oldMaxValue = getMaxValue(x, y);
			super.setValue(x, y, Z_INDEX_MIN_VALUE, Math.min(oldMinValue, value));
			super.setValue(x, y, Z_INDEX_MAX_VALUE, Math.max(oldMaxValue, value));
		}
		
		// **** make average computation
		float addedValues = super.getValue(x, y, Z_INDEX_ADDED_VALUES);
		// The average is recomputed from sum and count on each call; for samples 2, 4 and 9 the
		// sum is 15, the count 3 and the stored average 5.
		super.setValue(x, y, Z_INDEX_AVERAGE_VALUE, addedValues / valuesCount);
	}

	public float getAveragedValue(int x, int y) {
		return super.getValue(x, y, Z_INDEX_AVERAGE_VALUE);
	}

	public float getMaxValue(int x, int y) {
		return super.getValue(x, y, Z_INDEX_MAX_VALUE);
	}

	public float getMinValue(int x, int y) {
		return super.getValue(x, y, Z_INDEX_MIN_VALUE);
	}

	@Override
	public void logBuffer(int z, int xMin, int xMax, int yMin, int yMax) {
		System.out.println("################################################# logBuffer ");
		for (int y=yMin;y<yMax;y++) {
			StringBuffer rowBuffy = new StringBuffer();
			for (int x=xMin;x<xMax;x++) {
				// The array is indexed [y][x][z], and both loops stop before xMax and yMax, which
				// are exclusive.
				float value = buffer[y][x][z];
				String roundedValue = String.format("%.5f", value);
				String lengthFilledValue  = String.format("%1$10s", roundedValue);
				rowBuffy.append(lengthFilledValue);
				rowBuffy.append (", ");
			} 
			System.out.println("######################### "+ rowBuffy.toString());
		}
	}

}
