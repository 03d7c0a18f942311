/*
 * Walks an input folder and rewrites every .tif height file as a copy two pixels wider and taller,
 * whose one-pixel frame holds the touching edge of the neighbouring files. The neighbours come
 * from a fixed 2-by-4 grid of file names; the file's own row and column are parsed from its north
 * and west values. Left and right neighbours wrap around east-west, and each neighbour image is
 * read only while its edge is being copied. Where no neighbour exists in the grid (above the north
 * row, below the south row), the outermost data row is duplicated instead. The result is written
 * as TIFF under the same name into the output folder, which is created if missing.
 */
package de.zalbeza.maprender.resources.gebco;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Looks for Gebco-tiles , that don't have borders and so have a flat border, thus no sufficient
 * data , to read for adjacent tiles and drawing the border
 */
public class GebcoMigrateTileToBorderTile {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Grid of the eight source files, indexed [yIndex][xIndex] by addBorder: row 0 holds the files
	 * with north 90, row 1 those with north 0, and the columns run from west -180 to west 90 in
	 * 90-degree steps.
	 */
	protected static final String[][] gebcoFiles = { { "gebco_2021_n90.0_s0.0_w-180.0_e-90.0.tif", "gebco_2021_n90.0_s0.0_w-90.0_e0.0.tif", "gebco_2021_n90.0_s0.0_w0.0_e90.0.tif",
					"gebco_2021_n90.0_s0.0_w90.0_e180.0.tif" },
			{ "gebco_2021_n0.0_s-90.0_w-180.0_e-90.0.tif", "gebco_2021_n0.0_s-90.0_w-90.0_e0.0.tif",
			"gebco_2021_n0.0_s-90.0_w0.0_e90.0.tif", "gebco_2021_n0.0_s-90.0_w90.0_e180.0.tif" },

	};

	/**
	 * Runs addBorders once with fixed input and output folders.
	 */
	public static void main(String[] args) {
		final String inputFolder = "C:\\Entwicklung\\Projects\\Maprender\\data\\input\\gebco\\gebco_2021_geotiff";
		final String outputFolder = "C:\\Entwicklung\\Projects\\Maprender\\data\\input\\gebco\\gebco_2021_geotiff_bordered";

		GebcoMigrateTileToBorderTile instance = new GebcoMigrateTileToBorderTile();
		instance.addBorders(inputFolder, outputFolder);
	}

	/**
	 * Files.walk visits the input folder itself and every nested path, and each one goes to
	 * addBorder, which ignores anything that is not an existing .tif. A failure of the walk itself
	 * is printed, and "Done" is logged either way.
	 */
	public void addBorders(final String inputFolderString, final String outputFolderString) {
		try {
			File outputFolder = new File(outputFolderString);
			if (outputFolder.exists() == false) {
				outputFolder.mkdirs();
			}
			Path dir = Paths.get(inputFolderString);
			try (Stream<Path> paths = Files.walk(dir)) {
				// The top-level input folder, not the walked file's own directory, is passed on,
				// because neighbour files are looked up there by name.
				paths.forEach(path -> addBorder(inputFolderString, path.toFile(), outputFolder));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.info("Done");
	}

	public void addBorder(final String inputFolder, File inputFile, File outputFolder) {
		// The parsed north and west values decide which grid files become this file's neighbours.
		if (inputFile.exists() && inputFile.getAbsolutePath().endsWith(".tif")) {
			log.info("Start working on " + inputFile.getAbsolutePath());
			String filename = inputFile.getName();
			// The north value starts at character 12 and the west value after "_w"; each runs to
			// the next underscore, e.g. "90.0" and "-180.0" from the n90.0 names.
			String northString = filename.substring(12);
			northString = northString.substring(0, northString.indexOf("_"));
			double north = Double.parseDouble(northString);
			String westString = filename.substring(filename.indexOf("_w") + 2);
			westString = westString.substring(0, westString.indexOf("_"));
			double west = Double.parseDouble(westString);

			// Maps the west value to a grid column: -90 gives 1, 0 gives 2, 90 gives 3, and any
			// other value, including -180, leaves 0. For example, "w0.0" gives xIndex 2.
			int xIndex = 0;
			if (west == -90) {
				xIndex = 1;
			} else if (west == 0) {
				xIndex = 2;
			} else if (west == 90) {
				xIndex = 3;
			}
			// North 0 selects the southern row 1; any other north value, such as 90, keeps row 0.
			int yIndex = 0;
			if (north == 0) {
				yIndex = 1;
			}

			try {
				final BufferedImage bufferedImage = ImageIO.read(inputFile);

				final WritableRaster oldRaster = bufferedImage.getRaster();
				final PixelInterleavedSampleModel oldModel = (PixelInterleavedSampleModel) oldRaster.getSampleModel();
				// Builds a layout with the same data type and band offsets, two pixels larger in
				// each direction and with one pixel per sample step. For example, a 100 by 100
				// source gets a 102 by 102 raster, so both the interior and the frame fit.
				final SampleModel newModel = new PixelInterleavedSampleModel(oldModel.getDataType(), oldModel.getWidth() + 2,
						oldModel.getHeight() + 2, 1, oldModel.getScanlineStride() + 2, oldModel.getBandOffsets());
				final WritableRaster newRaster = Raster.createWritableRaster(newModel, new Point(0, 0));
				// Reusing the source colour model lets the new raster's samples be written out
				// with the same sample type.
				BufferedImage newBufferedImage = new BufferedImage(bufferedImage.getColorModel(), newRaster, false, new Hashtable());

				// Copies every source pixel shifted by (1,1). This leaves column 0, row 0, the
				// last column and the last row free for the frame. The four-float array is only
				// filled for as many bands as the raster has.
				for (int x = 0; x < bufferedImage.getWidth(); x++) {
					for (int y = 0; y < bufferedImage.getHeight(); y++) {
						float[] pixel = new float[4];
						newRaster.setPixel(x + 1, y + 1, oldRaster.getPixel(x, y, pixel));
					}
				}

				// neighbouring columns wrap around at the date line
				int leftIndex = xIndex - 1;
				// Wraps the column neighbours around the date line: xIndex 0 gets left neighbour
				// 3, and xIndex 3 gets right neighbour 0.
				if (leftIndex < 0) {
					leftIndex = gebcoFiles[0].length - 1;
				}
				int rightIndex = xIndex + 1;
				if (rightIndex > gebcoFiles[0].length - 1) {
					rightIndex = 0;
				}

				float[] pixel = new float[4];
				// Northern row: the left and right neighbours come from the same row, and the
				// bottom edge and bottom corners come from the southern row. The top edge has no
				// neighbour and is copied from the first data row.
				if (yIndex == 0) {
					log.info(" - left");
					// The left neighbour's last column fills column 0, one row down. The loop runs
					// over the neighbour's height, so it expects the same height as this file.
					BufferedImage leftImage = ImageIO.read(new File(inputFolder + File.separator + gebcoFiles[yIndex][leftIndex]));
					for (int y = 0; y < leftImage.getHeight(); y++) {
						newRaster.setPixel(0, y + 1, leftImage.getRaster().getPixel(leftImage.getWidth() - 1, y, pixel));
					}
					leftImage = null;

					log.info(" - right");
					BufferedImage rightImage = ImageIO.read(new File(inputFolder + File.separator + gebcoFiles[yIndex][rightIndex]));
					for (int y = 0; y < rightImage.getHeight(); y++) {
						newRaster.setPixel(newRaster.getWidth() - 1, y + 1, rightImage.getRaster().getPixel(0, y, pixel));
					}
					rightImage = null;

					log.info(" - bottom");
					// The southern file in the same column supplies its first row as this file's
					// last row.
					BufferedImage bottomImage = ImageIO.read(new File(inputFolder + File.separator + gebcoFiles[1][xIndex]));
					for (int x = 0; x < bottomImage.getWidth(); x++) {
						newRaster.setPixel(x + 1, newRaster.getHeight() - 1, bottomImage.getRaster().getPixel(x, 0, pixel));
					}
					bottomImage = null;

					log.info(" - bottomLeft");
					BufferedImage bottomLeftImage = ImageIO.read(new File(inputFolder + File.separator + gebcoFiles[1][leftIndex]));
					// Each corner takes one pixel from the diagonal neighbour: here the top-right
					// pixel of the southern file to the left.
					newRaster.setPixel(0, newRaster.getHeight() - 1, bottomLeftImage.getRaster().getPixel(bottomLeftImage.getWidth() - 1, 0, pixel));
					bottomLeftImage = null;

					log.info(" - bottomRight");
					BufferedImage bottomRightImage = ImageIO.read(new File(inputFolder + File.separator + gebcoFiles[1][rightIndex]));
					newRaster.setPixel(newRaster.getWidth() - 1, newRaster.getHeight() - 1, bottomRightImage.getRaster().getPixel(0, 0, pixel));
					bottomRightImage = null;

					// set top border
					log.info(" - top");
					// Must run after the left and right edges are filled. It spans the full width,
					// so the top corners take the values just written into row 1 of the side
					// columns.
					for (int x = 0; x < newRaster.getWidth(); x++) {
						newRaster.setPixel(x, 0, newRaster.getPixel(x, 1, pixel));
					}

				} else {
					// Southern row: mirrors the northern case. The top edge and top corners come
					// from the northern row, and the bottom edge is duplicated from the last data
					// row.
					log.info(" - left");
					BufferedImage leftImage = ImageIO.read(new File(inputFolder + File.separator + gebcoFiles[yIndex][leftIndex]));
					for (int y = 0; y < leftImage.getHeight(); y++) {
						newRaster.setPixel(0, y + 1, leftImage.getRaster().getPixel(leftImage.getWidth() - 1, y, pixel));
					}
					leftImage = null;

					log.info(" - right");
					BufferedImage rightImage = ImageIO.read(new File(inputFolder + File.separator + gebcoFiles[yIndex][rightIndex]));
					for (int y = 0; y < rightImage.getHeight(); y++) {
						newRaster.setPixel(newRaster.getWidth() - 1, y + 1, rightImage.getRaster().getPixel(0, y, pixel));
					}
					rightImage = null;

					log.info(" - top");
					// The northern file in the same column supplies its last row as this file's
					// row 0.
					BufferedImage topImage = ImageIO.read(new File(inputFolder + File.separator + gebcoFiles[0][xIndex]));
					for (int x = 0; x < topImage.getWidth(); x++) {
						newRaster.setPixel(x + 1, 0, topImage.getRaster().getPixel(x, topImage.getHeight() - 1, pixel));
					}
					topImage = null;

					log.info(" - topLeft");
					BufferedImage topLeftImage = ImageIO.read(new File(inputFolder + File.separator + gebcoFiles[0][leftIndex]));
					newRaster.setPixel(0, 0, topLeftImage.getRaster().getPixel(topLeftImage.getWidth() - 1, topLeftImage.getHeight() - 1, pixel));
					topLeftImage = null;

					log.info(" - topRight");
					BufferedImage topRightImage = ImageIO.read(new File(inputFolder + File.separator + gebcoFiles[0][rightIndex]));
					newRaster.setPixel(newRaster.getWidth() - 1, 0, topRightImage.getRaster().getPixel(0, topRightImage.getHeight() - 1, pixel));
					topRightImage = null;

					// set bottom border
					log.info(" - bottom");
					// Runs over the full width after the side edges are set, so the bottom corners
					// copy the side values from the row above.
					for (int x = 0; x < newRaster.getWidth(); x++) {
						newRaster.setPixel(x, newRaster.getHeight() - 1, newRaster.getPixel(x, newRaster.getHeight() - 2, pixel));
					}
				}

				newBufferedImage.flush();
				// The output keeps the input file name; only the folder changes.
				File outputFile = new File(outputFolder + File.separator + filename);
				ImageIO.write(newBufferedImage, "TIFF", outputFile);
				log.info("Saved " + outputFile.getAbsolutePath());

			} catch (Exception e) {
				// Any read or write failure is logged, and only this file is skipped, so the
				// folder walk goes on with the next path.
				log.error("readerGebcoFilePlain: could not load tile file: " + inputFile, e);
			}

		}
	}
}
