package de.zalbeza.maprender.config.xml.osm.compop;

import de.zalbeza.maprender.request.RenderImageLayer;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the per-channel minimum of both layers into the top layer and asks the caller to merge it
 * onto the base.
 */
public class OsmStyleImageCompOpDarken extends AbstractOsmStyleImageCompOp {

	private Logger log = LoggerFactory.getLogger(getClass());

	
	@Override
	public boolean applyCompOp(RenderImageLayer topLayer, RenderImageLayer bottomLayer) {

		BufferedImage topImage = topLayer.getImage();
		WritableRaster topRaster = topImage.getRaster();
		BufferedImage bottomImage = bottomLayer.getImage();
		WritableRaster bottomRaster = bottomImage.getRaster();

		for (int x = 0; x < topImage.getWidth(); x++){
			for (int y = 0; y < topImage.getHeight(); y++){

				float[] topRgba = new float[4];
				float[] bottomRgba = new float[4];
				
				// get top color
				topRgba = topRaster.getPixel(x, y, topRgba);
				
				// get bottom color
				bottomRgba = bottomRaster.getPixel(x, y, bottomRgba);
				
				// take for each channel the lower value of both top- and bottom-pixel
				topRgba[0] = Math.min(topRgba[0], bottomRgba[0]);
				// Alpha (index 3) keeps the top pixel's own value. Example: top (200,50,90) over
				// bottom (100,80,90) becomes (100,50,90).
				topRgba[1] = Math.min(topRgba[1], bottomRgba[1]);
				topRgba[2] = Math.min(topRgba[2], bottomRgba[2]);

				// The result goes into the top raster. The bottom is untouched until the caller
				// merges on a true return.
				topRaster.setPixel(x, y, topRgba);
			}
			
		}

		// merge the darkened top layer back to the bottom layer
		boolean mergeLayerBackToBase = true;

		return mergeLayerBackToBase;
	}
	
	
}
