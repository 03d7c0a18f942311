package de.zalbeza.maprender.config.xml.osm.compop;

import de.zalbeza.maprender.config.xml.osm.imagefilter.HslColor;
import de.zalbeza.maprender.request.RenderImageLayer;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shifts the bottom layer's hue, saturation and luminocity by how far the top pixel's alpha lies
 * above or below mediumOpacity. Separate scales apply above and below it.
 */
public class OsmStyleImageCompOpOpacityToHSL extends AbstractOsmStyleImageCompOp {

	private Logger log = LoggerFactory.getLogger(getClass());

	private float mediumOpacity = 0;

	private float lowHueScale = 0;
	private float highHueScale = 0;
	private float lowSaturationScale = 0;
	private float highSaturationScale = 0;
	private float lowLuminocityScale = 0;
	private float highLuminocityScale = 0;



	/**
	 * Parsing happens here, so a malformed configuration fails at construction rather than when
	 * rendering.
	 */
	public OsmStyleImageCompOpOpacityToHSL(String configuration) {

		parseConfiguration(configuration);
	}



	/**
	 * parses 'mediumOpacity value' and 'hue-, saturation-, luminocity-, hue-, saturation- and luminocity-scale' values from
	 * configuration-string
	 *
	 * @param compOpString is the configuration-string for this filter (including filter-name - i.e.
	 * 'opacityToHSL(mediumOpacity,lowHueScale,...)')
	 */
	public void parseConfiguration(String compOpString){

		// retrieve configuration string from 'opacityToHSL(configuration)'-string
		String configuration = compOpString.substring("opacityToHSL(".length(), compOpString.length()-1);

		// parse value out of configuration string
		String[] parts = configuration.split(",");

		// The substring above drops the last character, expected to be ')'. A wrong part count
		// only logs and parsing continues. Fewer than seven parts then throws
		// ArrayIndexOutOfBoundsException, and extra parts are ignored.
		if (configuration == null || configuration.trim().length() == 0 || parts.length != 7){
			log.error("parseConfiguration: no configuration or wrong configuration given which is most likely an error: "+configuration);
		}

		// Order: mediumOpacity, low/high hue, low/high saturation, low/high luminocity. A
		// non-numeric value throws NumberFormatException.
		mediumOpacity = Float.parseFloat(parts[0]);

		// hue
		lowHueScale = Float.parseFloat(parts[1]);
		highHueScale = Float.parseFloat(parts[2]);

		// saturation
		lowSaturationScale = Float.parseFloat(parts[3]);
		highSaturationScale = Float.parseFloat(parts[4]);

		// luminocity
		lowLuminocityScale = Float.parseFloat(parts[5]);
		highLuminocityScale = Float.parseFloat(parts[6]);
		
	}



	@Override
	public boolean applyCompOp(RenderImageLayer topLayer, RenderImageLayer bottomLayer) {

		BufferedImage topImage = topLayer.getImage();
		WritableRaster topRaster = topImage.getRaster();
		BufferedImage bottomImage = bottomLayer.getImage();
		WritableRaster bottomRaster = bottomImage.getRaster();

		for (int x = 0; x < topImage.getWidth(); x++){
			for (int y = 0; y < topImage.getHeight(); y++){

				// get top opacity value
				float[] topRgba = new float[4];
				topRgba = topRaster.getPixel(x, y, topRgba);

				// get bottom color
				float[] bottomRgba = new float[4];
				bottomRgba = bottomRaster.getPixel(x, y, bottomRgba);

				// convert RGBA to HSL
				float[] bottomHsla = HslColor.fromRGBA0255(bottomRgba);

				float bottomHue = bottomHsla[0];
				float bottomSaturation = bottomHsla[1];
				float bottomLuminocity = bottomHsla[2];

				float topOpacity = topRgba[3];

				// Example: mediumOpacity 128 and top alpha 200 give a shift of 72. With
				// highLuminocityScale 0.5, luminocity drops by 36. Below medium the shift is
				// negative, so positive low scales raise the values.
				float alphaShift = (topOpacity - mediumOpacity);

				// A shift of exactly zero takes this branch but changes nothing.
				if (alphaShift >= 0){

					float newHue = bottomHue - (alphaShift * highHueScale);
					newHue =  Math.max(0, newHue);
					// Hue is clamped to 0..359, not wrapped around. Saturation and luminocity are
					// clamped to 0..100.
					newHue = Math.min(359, newHue);
					bottomHsla[0] = newHue;

					// saturation
					float newSaturation = bottomSaturation - (alphaShift * highSaturationScale);
					newSaturation =  Math.max(0, newSaturation);
					newSaturation = Math.min(100, newSaturation);
					bottomHsla[1] = newSaturation;

					// luminocity
					float newLuminocity = bottomLuminocity - (alphaShift * highLuminocityScale);
					newLuminocity =  Math.max(0, newLuminocity);
					newLuminocity = Math.min(100, newLuminocity);
					bottomHsla[2] = newLuminocity;
				}
				else if (alphaShift < 0){
					float newHue = bottomHue - (alphaShift * lowHueScale);
					newHue =  Math.max(0, newHue);
					newHue = Math.min(359, newHue);
					bottomHsla[0] = newHue;

					// saturation
					float newSaturation = bottomSaturation - (alphaShift * lowSaturationScale);
					newSaturation =  Math.max(0, newSaturation);
					newSaturation = Math.min(100, newSaturation);
					bottomHsla[1] = newSaturation;

					// luminocity
					float newLuminocity = bottomLuminocity - (alphaShift * lowLuminocityScale);
					newLuminocity =  Math.max(0, newLuminocity);
					newLuminocity = Math.min(100, newLuminocity);
					bottomHsla[2] = newLuminocity;
				}

				// convert from HSL to RGB
				float[] newRGBA = HslColor.toRGBA0255(bottomHsla);

				// write altered pixel back to raster
				bottomRaster.setPixel(x, y, newRGBA);
			}
			
		}

		// do not merge top back to bottom layer since there is nothing to merge - we do alters
		// directly on bottom-layer itself
		boolean mergeLayerBackToBase = false;

		return mergeLayerBackToBase;
	}

}
