/*
 * Extends the collector buffer and can hold a second collector buffer; getBuffer returns that
 * second buffer's raw array by reading the field named buffer, through reflection, on the
 * superclass of its runtime class.
 */
package de.zalbeza.maprender.resources.srtm.buffer;

import java.lang.reflect.Field;

/**
 * buffer for temporarly storing height, min, max values. 
 * 
 * 
 *
 */
public class TempOldBuffer extends MultipleValueCollectorBuffer {
	private static final long serialVersionUID = -221666014111618296L;
	
	MultipleValueCollectorBuffer data;
	
	public TempOldBuffer(int xSize, int ySize) {
		super(xSize, ySize);
	}
	public TempOldBuffer(int xSize, int ySize, MultipleValueCollectorBuffer data) {
		super(xSize,ySize);
		this.data = data;
	}

	/**
	 * Needs the constructor that sets data, and data's runtime class must directly extend the
	 * class that declares buffer, or the lookup throws.
	 */
	public float[][][] getBuffer() throws Exception {
		Field field1 = data.getClass().getSuperclass().getDeclaredField("buffer");
		field1.setAccessible(true);
		float[][][] buffer = (float[][][]) field1.get(data);
		return buffer;
	}
	
	
}
