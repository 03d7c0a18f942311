/*
 * Resolves a tile's integer latitude and longitude to a height-data file name through a
 * configurable pattern, then reads that file, plain or from a zip archive, into a BufferedImage
 * handed to the tile. loadTile drives the path: getTileFileName builds the name, getJaxaFile
 * prefixes the normalised folder, and readerJaxaFile picks the plain or zip reader by the zipped
 * flag. A missing file yields null, or a mocked buffer of the configured size when mocking is
 * enabled. isTileFileExisting applies the same naming rule without reading anything.
 */
package de.zalbeza.maprender.resources.jaxa;

import de.zalbeza.maprender.resources.height.ITile;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaxaTileLoader {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private String folder;
	private String filePattern;

	private boolean zipped;
	
	private boolean mockMissingTiles;
	private int tileSizeForMock;

	public JaxaTileLoader(String folder, String filePattern, Boolean zipped, Boolean mockMissingTiles, Integer tileSizeForMock) {
		this.folder = folder;
		this.filePattern = filePattern;
		
		// Backslashes become slashes, and pairs are replaced first so that a doubled separator
		// yields one slash rather than two; the folder must be non-null.
		this.folder = this.folder.replaceAll("\\\\\\\\", "/");
		this.folder = this.folder.replaceAll("\\\\", "/");
		
		// The trailing slash lets getJaxaFile join folder and file name by plain concatenation.
		if (!this.folder.endsWith("/")) {
			this.folder += "/";
		}
		
		if (zipped != null) {
			this.zipped = zipped;
		} else {
			this.zipped = false;
		}
		
		if (mockMissingTiles != null) {
			this.mockMissingTiles = mockMissingTiles;
		} else {
			this.mockMissingTiles = false;
		}
		
		if (tileSizeForMock != null) {
			this.tileSizeForMock = tileSizeForMock;
		} else {
			// -1 is the size passed to setMockedRawBuffer when no mock size is configured.
			this.tileSizeForMock = -1;
		}
	}

	/**
	 * Fills the given tile in place and returns it, or returns null when the file is missing and
	 * mocking is off, or when the image cannot be decoded.
	 */
	public JaxaTile loadTile(JaxaTile unloadedTile) {
		String tileName = getTileFileName(unloadedTile);
		// The name up to its first dot selects the zip entry, so the pattern must produce a dot;
		// for example S005E009.zip gives S005E009.
		String tileNameWithoutEnding = tileName.substring(0, tileName.indexOf("."));
		File jaxaFile = getJaxaFile(tileName);
		if (!jaxaFile.exists()) {
			if (mockMissingTiles) {
				log.info("loadTile: mocking missing JAXA tile file: " + tileName);
				unloadedTile.setMockedRawBuffer(tileSizeForMock, tileName);
				log.debug("loadTile: mocked missing tile file");
				return unloadedTile;
			} else {
				log.warn("loadTile: the required JAXA tile file does not exist: " + jaxaFile.getAbsolutePath());
				return null;	
			}
		}
		log.info("loadTile: loading raw JAXA tile " + tileName);
		BufferedImage bufferedImage = readerJaxaFile(jaxaFile, tileNameWithoutEnding);
		if (bufferedImage == null) {
			log.warn("loadTile: the required JAXA tile file could not be loaded, buffer was null: " + jaxaFile.getAbsolutePath());
			return null;
		}
		unloadedTile.setRawBuffer(bufferedImage, tileName);
		jaxaFile = null;
		bufferedImage = null;
		log.debug("loadTile: loaded JAXA tile " + tileName);
		return unloadedTile;
	}

	/**
	 * Hemisphere letters come from the signs and the absolute values are zero-padded to three
	 * digits; with a pattern such as [NS][lat][EW][lon].zip, lat -5 and lon 9 give S005E009.zip.
	 */
	private String getTileFileName(ITile unloadedTile) {
		int lon = unloadedTile.getLon();
		int lat = unloadedTile.getLat();
		
		String northSouth = "";
		if (lat >= 0) {
			northSouth = "N";
		} else {
			northSouth = "S";
			lat = -lat;
		}
		String eastWest = "";
		if (lon >= 0) {
			eastWest = "E";
		} else {
			eastWest = "W";
			lon = -lon;
		}
		String latFormatted = fillNumber(lat, 3);
		String lonFormatted = fillNumber(lon, 3);

		String tileName = filePattern.replaceAll("\\[lat\\]", "" + latFormatted);
		tileName = tileName.replaceAll("\\[lon\\]", "" + lonFormatted);
		tileName = tileName.replaceAll("\\[NS\\]", "" + northSouth);
		tileName = tileName.replaceAll("\\[EW\\]", "" + eastWest);
		return tileName;
	}

	private File getJaxaFile(String tileFileName) {
		return new File(folder + tileFileName);
	}

	public boolean isTileFileExisting(ITile unloadedTile) {
		String tileName = getTileFileName(unloadedTile);
		File jaxaFile = getJaxaFile(tileName);
		if (jaxaFile.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pads with leading zeros to at least length digits; longer numbers keep all their digits.
	 */
	private String fillNumber(int number, int length) {
		String result = String.format("%0" + length + "d", number);
		return result;
	}

	private BufferedImage readerJaxaFile(File jaxaFile, String latLonFilename) {
		if (zipped) {
			return readerJaxaFileZip(jaxaFile, latLonFilename);	
		} else {
			return readerJaxaFilePlain(jaxaFile);
		}
	}
	
	private BufferedImage readerJaxaFilePlain(File jaxaFile) {
		BufferedImage result = null;
		if (jaxaFile.exists() ) {
			try {
				result = ImageIO.read(jaxaFile);
			} catch (Exception e) {
				log.error("readerJaxaFilePlain: could not load tile file: " + jaxaFile,  e);
			}
		}
		return result;
	}
	
	/**
	 * Scans entries in order and decodes the first whose lower-cased name ends with the
	 * lower-cased tile name plus _dsm.tif, e.g. n047e009_dsm.tif; returns null if none matches or
	 * on any exception, which is logged.
	 */
	private BufferedImage readerJaxaFileZip(File jaxaFile, String latLonFilename) {
		BufferedImage result = null;
		byte[] allBytes = null;
		if (jaxaFile.exists() ) {
			try (FileInputStream fis = new FileInputStream(jaxaFile);
					BufferedInputStream bis = new BufferedInputStream(fis);){
				
				ZipEntry entry = null;
				try (ZipInputStream stream = new ZipInputStream(bis);){
					// only the first entry ending with "<latLon>_dsm.tif" is read
					while ((entry = stream.getNextEntry()) != null) {
						String entryLowercase = entry.getName().toLowerCase();
						String fileEnding = latLonFilename.toLowerCase() + "_dsm.tif";
						if (entryLowercase.endsWith(fileEnding)) {
							// readAllBytes stops at the end of the current entry, because
							// ZipInputStream signals end of stream at each entry boundary.
							allBytes = stream.readAllBytes();
							try (ByteArrayInputStream bais = new ByteArrayInputStream(allBytes);) {
								result = ImageIO.read(bais);
								break;
							}
						}
					}
				}
					
			} catch (Exception e) {
				log.error("readerJaxaFileZip: could not load tile file: " + jaxaFile,  e);
			}
		}
		return result;
	}
}
