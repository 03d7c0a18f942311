/*
 * Reads tile images back from the base/zoom/x/y tree that FileAccessor lays out, and never creates
 * folders. For a request, it tries png, then jpg, then bmp at the same coordinates, and decodes
 * the first one that exists with ImageIO. Missing folders, missing files and undecodable files all
 * yield an empty Optional.
 */
package de.zalbeza.maprender.resources.file;

import de.zalbeza.maprender.request.RenderRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileLoader extends FileAccessor {

	protected Logger log = LoggerFactory.getLogger(this.getClass());


	public Optional<BufferedImage> loadOsmTile(RenderRequest renderRequest, String baseFolder) {
		// Defaults to verbose logging of missing or unreadable tiles.
		return loadOsmTile(renderRequest, baseFolder, true);
	}


	public Optional<BufferedImage> loadOsmTile(RenderRequest renderRequest, String baseFolder, boolean verbose) {
		log.debug("loadOsmTile: baseFolder=" + baseFolder + ", zoom=" + renderRequest.getZoomInfo().getZoom() + " / tileIndex=" + renderRequest.getTileIndex() + " / bbox" + renderRequest.getBoundingBoxLatLon());

		int zoom = (int) renderRequest.getZoomInfo().getZoom();
		int xIndex = (int) renderRequest.getTileIndex().getX();
		int yIndex = (int) renderRequest.getTileIndex().getY();

		String fileType = "png";
		// An empty result here means a base, zoom or x folder is missing; the y file itself may
		// still be absent even when a value is returned.
		Optional<File> optionalYFile = getFile(baseFolder, zoom, xIndex, yIndex, fileType, false);
		if (!optionalYFile.isPresent()) {
			if (verbose) {
				log.error("loadOsmTile: file is not accessible. Cannot load tile. Base folder is: " +
						baseFolder + ", zoom=" + zoom + ", x=" + xIndex + ", y=" + yIndex);
			}
			return Optional.empty();
		}
		File yFile = optionalYFile.get();
		if (!yFile.exists()) {
			fileType = "jpg";
			// The folders already passed the check above, so these repeated lookups with the same
			// coordinates are expected to return a value for get().
			optionalYFile = getFile(baseFolder, zoom, xIndex, yIndex, fileType, false);
			yFile = optionalYFile.get();
		}
		if (!yFile.exists()) {
			fileType = "bmp";
			optionalYFile = getFile(baseFolder, zoom, xIndex, yIndex, fileType, false);
			yFile = optionalYFile.get();
		}
		if (!yFile.exists()) {
			if (verbose) {
				log.error("loadOsmTile: No fitting image file (png, jpg, bmp) found: " + yFile.getAbsolutePath());
			}
			return Optional.empty();
		}

		Optional<BufferedImage> result = Optional.empty();

		try {
			// ImageIO.read returns null when no registered reader accepts the file, and ofNullable
			// turns that into an empty result.
			result = Optional.ofNullable(ImageIO.read(yFile));
			if (!result.isPresent() && verbose) {
				log.error("loadOsmTile: could not read image file: " + yFile.getAbsolutePath() + ", canRead=" + yFile.canRead());
			}
		} catch(Exception e) {
			// Exceptions are logged even when verbose is false; verbose only silences the
			// missing-file and null-decode messages.
			log.error("loadOsmTile: could not read image file: " + yFile.getAbsolutePath() + ", canRead=" + yFile.canRead(), e);
		}

		return result;
	}

	/**
	 * Loads tile from file.
	 */
	public Optional<BufferedImage> loadOsmTile(String fileString) {
		File osmTileFile = new File(fileString);
		if (!osmTileFile.exists()) {
			log.error("loadOsmTile: file is not accessible. Cannot load tile. File is: " + fileString);
			return Optional.empty();
		}

		Optional<BufferedImage> result = Optional.empty();

		try {
			result = Optional.ofNullable(ImageIO.read(osmTileFile));
		} catch(Exception e) {
			log.error("loadOsmTile: could not read image file: " + osmTileFile.getAbsolutePath() + ", canRead=" + osmTileFile.canRead(), e);
		}

		return result;
	}

}
