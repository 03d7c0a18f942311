/*
 * Maps a number to a color on a piecewise-linear gradient defined by ascending stop values, each
 * paired with a color. Stops come either from arrays or from a comma-separated value,color list.
 * getColorFromColorRanges gives the end colors for values at or beyond the first and last stop,
 * and otherwise blends the RGBA channels of the two stops around the value.
 */
package de.zalbeza.maprender.util.color;

import java.awt.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorValueRanges 
{
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * values and colors are parallel arrays, and values must ascend for the segment search to
	 * work.
	 */
	private float[] values = new float[0];
	private Color[] colors = new Color[0];
	/**
	 * Copied from the first and last stop, which are the lowest and highest only because values
	 * ascend.
	 */
	private float minValue = 0f;
	private float maxValue = 0f;
	
	public ColorValueRanges()
	{
	}
	
	/**
	 * Both arrays are kept by reference and must be non-empty and of equal length.
	 */
	public ColorValueRanges(float[] values, Color[] colors)
	{
		this.values = values;
		this.colors = colors;
		minValue = values[0];
		maxValue = values[values.length-1];
	}

	public ColorValueRanges(String colorRanges)
	{
		this.buildColorRangesFromString(colorRanges);
	}
	
	public void buildColorRangesFromString(String colorRanges)
	{
		// Tokens alternate value and color, e.g. 0,#000000,100,#ffffff gives two stops; colors
		// therefore must not contain commas, which rules out rgb(...) forms, and an odd trailing
		// token is dropped by the integer division.
		String[] rangesArray = colorRanges.split(",");
		int rangesCount = rangesArray.length/2;
		// With fewer than two pairs, the previous arrays and bounds are left as they were.
		if(rangesCount < 2) {
			log.error("buildColorRangesFromString: the color-ranges parameter only contained one entry but at least two are needed.");
			return;
		} else {
			values = new float[rangesCount];
			colors = new Color[rangesCount];
			for(int i=0; i<rangesCount; i++) {
				values[i] = Float.parseFloat(rangesArray[i*2].trim());
				// A color string that ColorUtil does not recognize stores null here.
				colors[i] = ColorUtil.getColorFromString(rangesArray[i*2+1].trim());
			}
			
			minValue = values[0];
			maxValue = values[values.length-1];
		}
	}
	
	public float[] getValues() {
		return values;
	}

	public Color[] getColors() {
		return colors;
	}

	public float getMinValue() {
		return minValue;
	}

	public float getMaxValue() {
		return maxValue;
	}
	
	public Color getColorFromColorRanges(double value)
	{
		return this.getColorFromColorRanges((float)value);
	}
	
	public Color getColorFromColorRanges(float value)
	{
		int minIndex = 0;
		int maxIndex = 0;
		
		if(value <= values[0])
			return colors[0];
		else if(value >= values[values.length-1])
			return colors[colors.length-1];
		else {
			for(int i=0; i<values.length-1; i++) {
				// A value equal to an interior stop falls in the segment that ends there, which
				// gives factor 1 and exactly that stop's color.
				if(value > values[i] && value <= values[i+1]) {
					minIndex = i;
					maxIndex = i+1;
					break;
				}
			}
		}

		double slopeMin = values[minIndex];
		double slopeMax = values[maxIndex];
		
		double slopeDistance = slopeMax - slopeMin;
		double groundedSlope = value - slopeMin;
		// factor is the position inside the segment, e.g. stops 0 and 100 with value 25 give 0.25.
		double factor = groundedSlope / slopeDistance;
		
		
		Color colorMin = colors[minIndex];
		float[] rgbaMin = new float[4];
		rgbaMin[0] = colorMin.getRed();
		rgbaMin[1] = colorMin.getGreen();
		rgbaMin[2] = colorMin.getBlue();
		rgbaMin[3] = colorMin.getAlpha();
		
		Color colorMax = colors[maxIndex];
		float[] rgbaMax = new float[4];
		rgbaMax[0] = colorMax.getRed();
		rgbaMax[1] = colorMax.getGreen();
		rgbaMax[2] = colorMax.getBlue();
		rgbaMax[3] = colorMax.getAlpha();
		
		// Each channel moves linearly from the lower color to the upper one and is then scaled to
		// 0–1; e.g. black to white at factor 0.25 gives 63.75/255, which is 0.25.
		float newRed = (float) ((colorMin.getRed() + (colorMax.getRed() - colorMin.getRed()) * factor)/255);
		float newGreen = (float) ((colorMin.getGreen() + (colorMax.getGreen() - colorMin.getGreen()) * factor)/255);
		float newBlue = (float) ((colorMin.getBlue() + (colorMax.getBlue() - colorMin.getBlue()) * factor)/255);
		float newAlpha = (float) ((colorMin.getAlpha()  + (colorMax.getAlpha() - colorMin.getAlpha()) * factor)/255);
		
		return new Color(newRed, newGreen, newBlue, newAlpha);
	}
	
	
	
}
