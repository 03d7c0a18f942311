package de.zalbeza.maprender.config.xml.osm.compop;

import de.zalbeza.maprender.request.RenderImageLayer;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces the bottom layer's alpha with the inverse of the top layer's alpha. The top layer is
 * only read, and nothing is merged.
 */
public class OsmStyleImageCompOpInvertOpacity extends AbstractOsmStyleImageCompOp {

	private Logger log = LoggerFactory.getLogger(getClass());


	
	// configuration is only defined with 'invertOpacity' for this class so nothing
	// further to parse
	public OsmStyleImageCompOpInvertOpacity(String configuration) {
		
	}


	/**
	 * applies operator on top-layer and returns true if topLayer should be added onto baseLayer -
	 * otherwise when returning false you have to take care about merging the changes to base-layer yourself
	 * 
	 * @param topLayer
	 * @param bottomLayer
	 * @return
	 */
	@Override
	public boolean applyCompOp(RenderImageLayer topLayer, RenderImageLayer bottomLayer) {

		BufferedImage topImage = topLayer.getImage();
		WritableRaster topRaster = topImage.getRaster();
		BufferedImage bottomImage = bottomLayer.getImage();
		WritableRaster bottomRaster = bottomImage.getRaster();

		// The loop runs over the top image's size, so the bottom raster must be at least as large.
		for (int x = 0; x < topImage.getWidth(); x++){
			for (int y = 0; y < topImage.getHeight(); y++){

				// get top opacity value
				float[] topRgba = new float[4];
				topRgba = topRaster.getPixel(x, y, topRgba);

				float topOpacity = topRgba[3];

				// get bottom color
				float[] bottomRgba = new float[4];
				bottomRgba = bottomRaster.getPixel(x, y, bottomRgba);

				// set bottom-pixel's opacity-value to the inverted top-pixel's opacity-value
				bottomRgba[3] = (255f - topOpacity );

				// This assumes alpha runs from 0 to 255. The bottom's previous alpha is discarded.
				// Top alpha 255 gives 0 (hidden), 0 gives 255 (opaque), and 64 gives 191.
				bottomRaster.setPixel(x, y, bottomRgba);
			}

		}

		// do not merge top back to bottom layer when we applied invertion of alpha channel
		boolean mergeLayerBackToBase = false;

		return mergeLayerBackToBase;
	}


}
