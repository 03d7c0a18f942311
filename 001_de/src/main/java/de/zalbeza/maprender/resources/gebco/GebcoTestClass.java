/*
 * Reads one fixed TIFF and prints its width and height. It then opens the file again as an image
 * stream and selects the TIFFImageReader among the registered readers to fetch image 0's metadata.
 * Finally it iterates over every image in the file and reads the first pixel of each decoded
 * BufferedImage. Apart from the two printed sizes, the results of the calls are discarded. The
 * method always ends by terminating the JVM, whether it succeeded or failed.
 */
package de.zalbeza.maprender.resources.gebco;

import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReader;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

public class GebcoTestClass {

	public void test() {
		try {
			File imageFile = new File("C:\\Entwicklung\\Projects\\Maprender\\data\\input\\gebco\\gebco_2021_geotiff\\gebco_2021_n0.0_s-90.0_w0.0_e90.0.tif");
			BufferedImage tiff = ImageIO.read(imageFile);
			tiff.toString();
			System.out.println("######################## width: "+tiff.getWidth());
			System.out.println("######################## height: "+tiff.getHeight());
			
			ImageInputStream iis = ImageIO.createImageInputStream(imageFile);
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);

			IIOMetadata genericMetadata = null;
			TIFFImageMetadata tiffMetadata = null;
			ImageReader reader = null;
			// The last TIFFImageReader found is kept and bound to the stream. If none is
			// registered, reader and metadata stay null.
			while (readers.hasNext()) {
				ImageReader currentReader = readers.next();
				if (currentReader instanceof TIFFImageReader) {
					reader = currentReader;
					reader.setInput(iis, true);
					genericMetadata = reader.getImageMetadata(0);
				}
			}
			if (genericMetadata instanceof TIFFImageMetadata) {
				tiffMetadata = (TIFFImageMetadata) genericMetadata;

				tiffMetadata.getMetadataFormatNames();
				tiffMetadata.getController();
				tiffMetadata.toString();
			}

			// image read
			Iterator<IIOImage> allImages = reader.readAll(null);
			while (allImages.hasNext()) {
				IIOImage iioImage = allImages.next();
				iioImage.toString();

				RenderedImage renderedImage = iioImage.getRenderedImage();
				if (renderedImage instanceof BufferedImage) {
					BufferedImage buffImage = (BufferedImage)  renderedImage;
					buffImage.getColorModel();
					Raster raster = buffImage.getData();
					buffImage.getHeight();
					// The array is larger than any band count the raster is expected to have;
					// getPixel fills only the first numBands entries.
					double[] inputArray = new double[20];
					raster.getPixel(0, 0, inputArray);
					buffImage.toString();
				}				
				iioImage.getRaster();
			}
			tiffMetadata.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exits the JVM after both success and a caught exception.
		System.exit(0);
	}

}
