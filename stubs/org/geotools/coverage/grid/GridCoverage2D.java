// A small stand-in for GeoTools' GridCoverage2D, written for this project: it only holds the image
// that GeoTiffReader read.
package org.geotools.coverage.grid;

import java.awt.image.RenderedImage;

public class GridCoverage2D {

	private final RenderedImage image;

	public GridCoverage2D(RenderedImage image) {
		this.image = image;
	}

	public RenderedImage getRenderedImage() {
		return image;
	}
}
