package de.zalbeza.maprender.resources.height.buffer;

import de.zalbeza.maprender.renderer.buffer.FloatArrayBuffer;

public class MultiValueCollectorBuffer extends FloatArrayBuffer{

	private static final long serialVersionUID = -4121747032923292455L;
	
	// z-Indexes
	public static final int Z_INDEX_ADDED_VALUES   = 0;
	public static final int Z_INDEX_VALUES_COUNT   = 1;
	public static final int Z_INDEX_MIN_VALUE      = 2;
	public static final int Z_INDEX_MAX_VALUE      = 3;
	public static final int Z_INDEX_AVERAGE_VALUE  = 4;

	
	/**
	 * Constructor
	 */
	protected MultiValueCollectorBuffer(int xSize, int ySize, int zSize) 
	{
		// Init super class with buffer-size sent by super class 
		super(xSize, ySize, zSize);
	}
	
	
	/**
	 * Constructor
	 */
	public MultiValueCollectorBuffer(int xSize, int ySize) 
	{
		// Init super class with buffer-size sent by super class 
		super(xSize, ySize, 5);
	}

	
	public void addValue(int x, int y, float value)
	{
		// Store simple sum of values
		super.addValue(x, y, Z_INDEX_ADDED_VALUES, value);
		
		// Add a plus one to the counter that keeps track of the number of values at the given x/y-Position
		super.addValue(x, y, Z_INDEX_VALUES_COUNT, 1);
		
		// As we now added a plus one to the given position, the getValue() gets the incremented value
		float valuesCount = super.getValue(x, y, Z_INDEX_VALUES_COUNT);
		
		// When the counter is one, we know that this is the first value (because we added the plus one before and return now with the incremented value).
		// So we can take the value and store it as new minimum and maximum
		if( valuesCount == 1){
			
			super.setValue(x, y, Z_INDEX_MIN_VALUE, value);
			super.setValue(x, y, Z_INDEX_MAX_VALUE, value);
		}
		// When the counter is greater than one, we can check if we have a new minimum or maximum value that needs to be stored as previous values exist
		else{
			float oldMinValue = getMinValue(x, y);
			float oldMaxValue = getMaxValue(x, y);
			
			super.setValue(x, y, Z_INDEX_MIN_VALUE, Math.min(oldMinValue, value));
			super.setValue(x, y, Z_INDEX_MAX_VALUE, Math.max(oldMaxValue, value));
		}
				
		// Now store a new average value, calculated with the sum of all currently added values and the number of added values
		// Retrieve current sum value to calculate new average
		float addedValues = super.getValue(x, y, Z_INDEX_ADDED_VALUES);
		// Calculate and store new average
		super.setValue(x, y, Z_INDEX_AVERAGE_VALUE, addedValues/valuesCount);
	}	
	
	
	public float getAveragedValue(int x, int y)
	{
		// Directly return the value stored for the average
		return super.getValue(x, y, Z_INDEX_AVERAGE_VALUE);
	}
	
	public float getMaxValue(int x, int y)
	{
		// Directly return the value stored for the maximal value
		return super.getValue(x, y, Z_INDEX_MAX_VALUE);
	}

	public float getMinValue(int x, int y)
	{
		// Directly return the value stored for the minimal value
		return super.getValue(x, y, Z_INDEX_MIN_VALUE);
	}
	
	public float[][][] getBuffer()
	{
		// Returns the internal array itself, so writes to it change this buffer.
		return buffer;
	}
	
	public void setBuffer(float[][][] buffer) 
	{
		// The array is indexed [y][x][z], and z must hold the five layers above.
		this.buffer = buffer;
	}
	

	@Override
	public void logBuffer(int z, int xMin, int xMax, int yMin, int yMax)
 
	{
		System.out.println("################################################# logBuffer MultiValueCollectorBuffer");
		// Both max bounds are exclusive. Each value is printed with 5 decimals, right-aligned to
		// 10 characters.
		for (int y = yMin; y < yMax; y++)
		{
			StringBuffer rowBuffy = new StringBuffer(); 
			
			for (int x = xMin; x < xMax; x++)
			{
				float value = buffer[y][x][z];
				String roundedValue = String.format("%.5f", value);
				String lengthFilledValue = String.format("%1$10s", roundedValue);
						
				rowBuffy.append(lengthFilledValue);
				rowBuffy.append(", ");
			}
			
			System.out.println("######################### " + rowBuffy.toString());
		}
	}
	
}
