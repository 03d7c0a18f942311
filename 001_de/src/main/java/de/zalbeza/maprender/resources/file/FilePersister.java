/*
 * Writes a rendered tile to disk under the job's output folder as base/zoom/x/y.type, using
 * FileAccessor to build the path and create folders. persistTile checks that file output is
 * configured. persistOsmTileFile then reads type and quality from the job, merges the image layers
 * into the base layer and encodes it as png, jpg/jpeg or bmp, dropping the alpha channel for the
 * latter two. Failures are logged and never thrown, so a bad tile does not stop the caller.
 */
package de.zalbeza.maprender.resources.file;

import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.request.RenderImage;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.output.IRenderOutputPersister;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Optional;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePersister extends FileAccessor implements IRenderOutputPersister {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Output an already rendered tile to a file, ftp, etc. Must be synchronized for multi-threaded rendering environments!
	 */
	@Override
	public synchronized void persistTile(RenderRequest renderRequest) {
		// The lock is this persister instance, so threads sharing one instance write one tile at a
		// time; separate instances do not block each other.
		log.debug("persistTile: zoom=" + renderRequest.getZoomInfo().getZoom() + " / tileIndex=" + renderRequest.getTileIndex() + " / bbox" + renderRequest.getBoundingBoxLatLon());

		// Is "file" an output? Then store/persist it:
		if (renderRequest.getOsmMap().getJob().getOutput().getFile() != null) {
			persistOsmTileFile(renderRequest);
			// Is ftp an additional output?
			if (renderRequest.getOsmMap().getJob().getOutput().getFtp() != null) {
				// FTP output is only considered when file output is configured as well.
				persistOsmTileFtp(renderRequest);
			}
		}
		else {
			// This could be a misconfiguration.
			log.debug("persistTile: no file output is configured. This is likely a misconfiguration.");
		}
	}

	public void persistOsmTileFile(RenderRequest renderRequest) {
		log.debug("persistOsmTileFile: zoom=" + renderRequest.getZoomInfo().getZoom() + " / tileIndex=" + renderRequest.getTileIndex() + " / bbox" + renderRequest.getBoundingBoxLatLon());

		String baseFolder = renderRequest.getOsmMap().getJob().getOutput().getFile().getFolder();
		int zoom = (int) renderRequest.getZoomInfo().getZoom();
		int xIndex = (int) renderRequest.getTileIndex().getX();
		int yIndex = (int) renderRequest.getTileIndex().getY();

		RenderConfigurationJob currentJob = renderRequest.getOsmMap().getJob();

		String configuredImageType = currentJob.getOutput().getImageType();
		String configuredImageQuality = currentJob.getOutput().getQuality();
		String fileType = "png";
		if (configuredImageType != null) {
			fileType = configuredImageType;
		}
		// An image type of none, in any letter case, skips writing entirely, before any folder is
		// created.
		if ("none".equalsIgnoreCase(fileType)) {
			return;
		}
		// Quality is a percentage: a configured 85 becomes 0.85 for the JPEG encoder, while a
		// non-integer value such as 85.5 keeps the default 100. Png and bmp ignore it.
		float quality = 100;
		if (configuredImageQuality != null) {
			try {
				quality = Integer.parseInt(configuredImageQuality);
			} catch (NumberFormatException e) {
				log.error("persistOsmTileFile: could not parse the image file quality setting from the output configuration: " + configuredImageQuality + ". Using default: " + quality);
			}
		}

		// Folders are created as needed here, unlike the read-only lookups in FileLoader.
		Optional<File> optionalYFile = getFile(baseFolder, zoom, xIndex, yIndex, fileType, true);
		File yFile = null;
		if (optionalYFile.isPresent()) {
			yFile = optionalYFile.get();
		}
		else {
			log.error("persistOsmTile: file is not accessible. Cannot save tile. Base folder is: " + baseFolder);
			return;
		}
		if (yFile.exists()) {
			yFile.delete();
			log.debug("persistOsmTile: deleted old file: " + yFile.getAbsolutePath());
		}

		// First merge all layers into the base layer:
		RenderImage renderImage = renderRequest.getRenderImage();
		// Merging must come first, because only the base layer's image is encoded below.
		renderImage.mergeLayers();

		try {
			if ("png".equalsIgnoreCase(fileType)) {
				ImageIO.write(renderImage.getBaseLayer().getImage(), "png", yFile);
			}
			else if ("jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)) {
				// JPG does not support an alpha channel, so it is removed.
				BufferedImage alphaLessImage = removeAlphaChannel(renderImage.getBaseLayer().getImage());

				// Prepare all necessary objects for JPG image writing:
				JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
				jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				jpegParams.setCompressionQuality(quality / 100f);
				// Takes the first JPEG writer that ImageIO has registered; the finally block
				// disposes it and closes the stream even when writing fails.
				ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpg").next();
				FileImageOutputStream fos = new FileImageOutputStream(yFile);
				try {
					writer.setOutput(fos);

					writer.write(null, new IIOImage(alphaLessImage, null, null), jpegParams);
				} finally {
					writer.dispose();
					fos.close();
				}
			}
			else if ("bmp".equalsIgnoreCase(fileType)) {
				BufferedImage alphaLessImage = removeAlphaChannel(renderImage.getBaseLayer().getImage());
				ImageIO.write(alphaLessImage, "bmp", yFile);
			}
			log.debug("persistOsmTile: saved tile file: " + yFile.getAbsolutePath());
		} catch(Exception e) {
			log.error("persistOsmTile: could not write tile file: " + yFile.getAbsolutePath(), e);
		}
	}

	public void persistOsmTileFtp(RenderRequest renderRequest) {
		log.debug("persistOsmTileFtp: zoom=" + renderRequest.getZoomInfo().getZoom() + " / tileIndex=" + renderRequest.getTileIndex() + " / bbox" + renderRequest.getBoundingBoxLatLon());
	}

	/**
	 * Removes the ALPHA channel from a BufferedImage, which is needed for JPG export.
	 */
	private BufferedImage removeAlphaChannel(BufferedImage alphaImage) {
		// TYPE_INT_RGB has no alpha channel, so transparency cannot be carried over and is only
		// blended onto the background.
		BufferedImage copy = new BufferedImage(
				alphaImage.getWidth(),
				alphaImage.getHeight(),
				BufferedImage.TYPE_INT_RGB);

		// Copy image to a new image so that the alpha channel
		// Is removed (if any)
		Graphics2D g2d = copy.createGraphics();

		// First fill a white background:
		g2d.setColor(Color.WHITE);
		// Without the white fill, the new image's pixels start black, so transparent areas would
		// turn black. With it, a fully transparent pixel ends up white, and a half-transparent
		// pure red one ends up about (255, 128, 128).
		g2d.fillRect(0, 0, copy.getWidth(), copy.getHeight());

		// Then apply the image:
		g2d.drawImage(alphaImage, 0, 0, null);

		// Done filling.
		g2d.dispose();
		return copy;
	}
}
