package de.zalbeza.maprender.config.xml.osm.compop;

import de.zalbeza.maprender.request.RenderImageLayer;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears the bottom layer's alpha wherever the top layer is visible. The top layer is only read
 * and never merged.
 */
public class OsmStyleImageCompOpCutOutOpacity extends AbstractOsmStyleImageCompOp {

	private Logger log = LoggerFactory.getLogger(getClass());


	public OsmStyleImageCompOpCutOutOpacity(String configuration) {
		// configuration is only defined with 'cutOutOpacity' string so we do not have to parse
		// nothing further
	}
	
	
	@Override
	public boolean applyCompOp(RenderImageLayer topLayer, RenderImageLayer bottomLayer) {

		BufferedImage topImage = topLayer.getImage();
		WritableRaster topRaster = topImage.getRaster();
		BufferedImage bottomImage = bottomLayer.getImage();
		WritableRaster bottomRaster = bottomImage.getRaster();

		// The loop runs over the top image's size, so the bottom raster must be at least as large.
		for (int x = 0; x < topImage.getWidth(); x++){
			for (int y = 0; y < topImage.getHeight(); y++){

				// get top color
				float[] topRgba = new float[4];
				topRgba = topRaster.getPixel(x, y, topRgba);

				float topOpacity = topRgba[3];

				// get bottom color
				float[] bottomRgba = new float[4];
				bottomRgba = bottomRaster.getPixel(x, y, bottomRgba);

				// when top-pixel has any opacity, then set bottom-pixel to fully
				// transparent
				if (topOpacity > 0){
					bottomRgba[3] = 0.0f;
				}

				bottomRaster.setPixel(x, y, bottomRgba);
			}

		}

		// do not merge top back to bottom layer - the cut-out is applied directly on the bottom layer
		boolean mergeLayerBackToBase = false;

		return mergeLayerBackToBase;
	}
	
	
}
