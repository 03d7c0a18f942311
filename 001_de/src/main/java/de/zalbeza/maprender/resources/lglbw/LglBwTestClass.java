/*
 * Diagnostic routine that opens one fixed GeoTIFF tile path and reports on it to standard output.
 * It reads the tile through GeoTools and prints the largest sample over all pixels. It then reads
 * the tile again through ImageIO, prints its size, and picks a TIFFImageReader from the registered
 * readers to fetch image metadata. For each image that reader returns, it prints the color model,
 * band layout and largest sample. Any exception is printed, and the method then ends the JVM.
 */
package de.zalbeza.maprender.resources.lglbw;

import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReader;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.geotiff.GeoTiffReader;

public class LglBwTestClass {

	public void test() {

		try {
			File imageFile = new File(
					"/home/mapuser/Entwicklung/Projects/Maprender/data/input/lgl-bw/dgm025_32_459_5416_2_bw/dgm025_32_459_5416_1_bw_2020.tif");

			// read the tile via GeoTools
			GeoTiffReader reader2 = new GeoTiffReader(imageFile);
			GridCoverage2D coverage = reader2.read(null);
			Raster raster2 = coverage.getRenderedImage().getData();

			// Starting at 0 means a tile whose samples are all below 0 reports 0.
			double maxValue2 = 0;

			// getPixel fills only the first numBands slots of this reused array and returns it, so
			// for a single-band tile slots 1 to 9 stay 0 and are scanned without changing a
			// maximum that starts at 0.
			double[] inputArray2 = new double[10];
			// Rows form the outer loop; getPixel takes x (column j) before y (row i).
			for (int i = 0; i < raster2.getHeight(); i++) {
				for (int j = 0; j < raster2.getWidth(); j++) {
					double[] pixel = raster2.getPixel(j, i, inputArray2);

					for (int k = 0; k < pixel.length; k++) {
						maxValue2 = Math.max(maxValue2, pixel[k]);
					}
				}
			}
			System.out.println("######################## maxValue2 " + maxValue2);

			// read the tile via ImageIO
			BufferedImage tiff = ImageIO.read(imageFile);

			tiff.toString();
			System.out.println("######################## width: " + tiff.getWidth());
			System.out.println("######################## height: " + tiff.getHeight());

			ImageInputStream iis = ImageIO.createImageInputStream(imageFile);
			// A separate stream feeds the metadata reader, independent of the ImageIO.read call
			// above.
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);

			IIOMetadata genericMetadata = null;
			TIFFImageMetadata tiffMetadata = null;
			ImageReader reader = null;
			// Each TIFFImageReader found is given the stream, and if several are registered the
			// last one is kept.
			while (readers.hasNext()) {
				ImageReader currentReader = readers.next();

				if (currentReader instanceof TIFFImageReader) {
					reader = currentReader;
					// The second argument puts the reader in seek-forward-only mode on the stream.
					reader.setInput(iis, true);
					genericMetadata = reader.getImageMetadata(0);
				}
			}

			// When no TIFFImageReader was found, genericMetadata and reader stay null, the calls
			// on them below throw, and the catch block prints the trace.
			if (genericMetadata instanceof TIFFImageMetadata) {
				tiffMetadata = (TIFFImageMetadata) genericMetadata;
				tiffMetadata.getMetadataFormatNames();

				tiffMetadata.getController();
			}

			tiffMetadata.getTIFFField(324);
			tiffMetadata.getTIFFField(325);

			// readAll with null parameters yields one IIOImage per image starting from index 0,
			// using default read settings.
			Iterator<IIOImage> allImages = reader.readAll(null);
			while (allImages.hasNext()) {
				System.out.println("######################## allImages");

				IIOImage iioImage = allImages.next();

				RenderedImage renderedImage = iioImage.getRenderedImage();

				// Only images that come back as BufferedImage are inspected.
				if (renderedImage instanceof BufferedImage) {
					System.out.println("######################## renderedImage");

					BufferedImage buffImage = (BufferedImage) renderedImage;

					ColorModel colorModel = buffImage.getColorModel();
					System.out.println("######################## colorModel " + colorModel.toString());

					Raster raster = buffImage.getData();

					int height = buffImage.getHeight();
					System.out.println("######################## height " + height);
					double[] inputArray = new double[10];

					System.out.println("######################## raster.getNumBands() " + raster.getNumBands());
					System.out.println(
							"######################## raster.getNumDataElements() " + raster.getNumDataElements());
					System.out.println("######################## raster.getSampleModel() " + raster.getSampleModel());
					// Same scan as for the GeoTools raster, again starting from 0.
					double maxValue = 0;
					new StringBuilder();

					for (int i = 0; i < raster.getHeight(); i++) {
						for (int j = 0; j < raster.getWidth(); j++) {
							double[] pixel = raster.getPixel(j, i, inputArray);

							for (int k = 0; k < pixel.length; k++) {
								maxValue = Math.max(maxValue, pixel[k]);
							}
						}
					}
					System.out.println("######################## maxValue " + maxValue);

					buffImage.toString();

				}

				iioImage.getRaster();

			}

			tiffMetadata.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after both success and a caught exception, so the process ends instead of returning
		// to the caller.
		System.exit(0);
	}
}
