// A small stand-in for GeoTools' GeoTiffReader, written for this project: it reads the TIFF image
// through ImageIO (the twelvemonkeys TIFF plugin) and ignores the geo referencing.
package org.geotools.gce.geotiff;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.geotools.coverage.grid.GridCoverage2D;

public class GeoTiffReader {

	private final File file;

	public GeoTiffReader(File file) {
		this.file = file;
	}

	/**
	 * @param parameters ignored
	 * @throws IOException if the file cannot be read or no reader knows its format
	 */
	public GridCoverage2D read(Object[] parameters) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null) {
			throw new IOException("no image reader for " + file);
		}
		return new GridCoverage2D(image);
	}
}
