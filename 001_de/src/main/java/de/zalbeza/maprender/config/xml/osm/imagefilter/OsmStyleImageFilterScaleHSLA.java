/*
 * Remaps the hue, saturation, lightness and alpha of every pixel into configured sub-ranges. The
 * constructor parses eight comma-separated floats into min/max bounds. applyFilter converts each
 * pixel to HSLA through HslColor, scales each channel with scaleValue, converts it back and writes
 * it into the layer's raster in place. The setters change the bounds for later applyFilter calls.
 */
package de.zalbeza.maprender.config.xml.osm.imagefilter;

import de.zalbeza.maprender.request.RenderImageLayer;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmStyleImageFilterScaleHSLA extends AbstractOsmStyleImageFilter {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	// HSLA values
	private float hueMin = 0f;
	/**
	 * A min of 0 and max of 1 leave a channel unchanged, but the constructor overwrites all eight
	 * fields.
	 */
	private float hueMax = 1f;
	private float saturationMin = 0f;
	private float saturationMax = 1f;
	private float lightnessMin = 0f;
	private float lightnessMax = 1f;
	private float alphaMin = 0f;
	private float alphaMax = 1f;

	public OsmStyleImageFilterScaleHSLA(String configuration) {

		// set HSLA-values
		parseConfiguration(configuration);
	}

	public void parseConfiguration(String configuration) {

		// Entries after the eighth are ignored. Fewer than eight throw
		// ArrayIndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException. In
		// both cases the fields parsed before it keep their new values.
		String parts[] = configuration.split(",");

		// more than 8 entries are most likely a config error
		if (parts.length > 8)
			log
					.error("parseConfiguration: config contained more than 8 entries which is most likely an error: "
							+ configuration);

		// set HSLA-values
		hueMin = Float.parseFloat(parts[0]);
		hueMax = Float.parseFloat(parts[1]);
		saturationMin = Float.parseFloat(parts[2]);
		saturationMax = Float.parseFloat(parts[3]);
		lightnessMin = Float.parseFloat(parts[4]);
		lightnessMax = Float.parseFloat(parts[5]);
		alphaMin = Float.parseFloat(parts[6]);
		alphaMax = Float.parseFloat(parts[7]);
	}

	@Override
	public void applyFilter(RenderImageLayer renderImageLayer) {

		// image data
		BufferedImage image = renderImageLayer.getImage();
		WritableRaster raster = image.getRaster();

		// loop image
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {

				// get rgba value
				float rgba[] = new float[4];
				rgba = raster.getPixel(x, y, rgba);

				// convert rgba to hsla
				float hsla[] = HslColor.fromRGBA0255(rgba);

				// scale value accordingly
				hsla[0] = scaleValue(hsla[0], hueMin, hueMax, 360f);
				hsla[1] = scaleValue(hsla[1], saturationMin, saturationMax,
						100f);
				hsla[2] = scaleValue(hsla[2], lightnessMin, lightnessMax, 100f);
				hsla[3] = scaleValue(hsla[3], alphaMin, alphaMax, 255f);

				// convert to RGBA
				float newRGBA[] = HslColor.toRGBA0255(hsla);

				// set pixel value
				raster.setPixel(x, y, newRGBA);
			}
		}
	}

	// scale value to 0-1 range
	// and back to hsla range	
	private float scaleValue(float value, float scaleMin, float scaleMax,
			float maxValue) {

		// scale value to 0-1 scale
		value /= maxValue;

		// map linearly into the range scaleMin..scaleMax
		float scaledValue = (scaleMin + value * (scaleMax - scaleMin));

		// ensure value is not out of range
		if (scaledValue < 0f)
			scaledValue = 0f;
		else if (scaledValue > 1f)
			scaledValue = 1f;

		// back to scale
		scaledValue *= maxValue;

		return scaledValue;
	}

	// #### GETTER and SETTER ####

	public float getHueMin() {
		return hueMin;
	}

	public void setHueMin(float hueMin) {
		this.hueMin = hueMin;
	}

	public float getHueMax() {
		return hueMax;
	}

	public void setHueMax(float hueMax) {
		this.hueMax = hueMax;
	}

	public float getSaturationMin() {
		return saturationMin;
	}

	public void setSaturationMin(float saturationMin) {
		this.saturationMin = saturationMin;
	}

	public float getSaturationMax() {
		return saturationMax;
	}

	public void setSaturationMax(float saturationMax) {
		this.saturationMax = saturationMax;
	}

	public float getLightnessMin() {
		return lightnessMin;
	}

	public void setLightnessMin(float lightnessMin) {
		this.lightnessMin = lightnessMin;
	}

	public float getLightnessMax() {
		return lightnessMax;
	}

	public void setLightnessMax(float lightnessMax) {
		this.lightnessMax = lightnessMax;
	}

	public float getAlphaMin() {
		return alphaMin;
	}

	public void setAlphaMin(float alphaMin) {
		this.alphaMin = alphaMin;
	}

	public float getAlphaMax() {
		return alphaMax;
	}

	public void setAlphaMax(float alphaMax) {
		this.alphaMax = alphaMax;
	}

}
