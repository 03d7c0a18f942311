/*
 * Stores each rendered tile in SQLite by encoding its merged base layer as jpg, png or bmp bytes
 * and handing them to SqLiteDbAccessor. On the first request the accessor is built lazily from the
 * request's connector; that step creates missing tables and writes the metadata rows once. The
 * stored zoom range is widened to cover any range already in the info table. Both entry points are
 * synchronized on the instance, so the single shared accessor is set up once and tiles are written
 * one at a time.
 */
package de.zalbeza.maprender.resources.sqlitedb;

import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.request.RenderImage;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.output.IRenderOutputPersister;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.stream.Collectors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Db persister for processing render request data
 */
public class SqLiteDbPersister implements IRenderOutputPersister {

	protected Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Stays null until a connector is found, so every later persistTile call retries the lookup.
	 */
	private SqLiteDbAccessor accessor = null;
	
    /**
     * The canvas is opaque RGB and filled first, so jpg and bmp output carry no alpha.
     */
    private BufferedImage removeAlphaChannel(final BufferedImage alphaImage) {
        final BufferedImage copy = new BufferedImage(alphaImage.getWidth(), alphaImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2d = copy.createGraphics();
        g2d.setColor(Color.WHITE); // transparent areas become white
        g2d.fillRect(0, 0, copy.getWidth(), copy.getHeight());
        g2d.drawImage(alphaImage, 0, 0, null);
        g2d.dispose();
        return copy;
    }

	@Override
	public synchronized void persistTile(RenderRequest renderRequest) {
		// Must run first, because the null check below depends on it.
		initAccessorIfNull(renderRequest);
		if(accessor != null) {
			try {		
				// The cast truncates after subtracting, so zoom 15 gives 2 and zoom 14.5 gives 2
				// as well.
				final double zoom = renderRequest.getZoomInfo().getZoom();
				// the zoom is stored inverted (17 - zoom)
				int zoomInverted = (int)(17-zoom);
				int xIndex = (int)renderRequest.getTileIndex().getX();
				int yIndex = (int)renderRequest.getTileIndex().getY();
				final RenderImage renderImage = renderRequest.getRenderImage();
				renderImage.mergeLayers();
				final RenderConfigurationJob currentJob = renderRequest.getOsmMap().getJob(); 
				final String configuredImageType = currentJob.getOutput().getImageType();
				final String configuredImageQuality = currentJob.getOutput().getQuality();
				String fileType = "png";
				if(configuredImageType != null) fileType = configuredImageType;	
				// Quality is an integer percent and is used only for jpg, divided by 100 below, so
				// "80" becomes 0.8f. A value like "80.5" fails to parse and keeps the default of
				// 100.
				float quality = 100;
				if(configuredImageQuality != null) {
					try {
						quality = Integer.parseInt(configuredImageQuality);
					}
					catch(NumberFormatException e) {
						log.error("persistTile: could not parse the image file quality setting from the output configuration: "+configuredImageQuality+". Using default: "+quality);
					}
				}
				// Format names match case-insensitively, and png is used when no image type is
				// configured.
				if("jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)) {
					// jpg stuff
					BufferedImage alphaLessImage = removeAlphaChannel(renderImage.getBaseLayer().getImage());
					JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
					jpegParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
					jpegParams.setCompressionQuality(quality/100.0f);
					// Uses the first writer ImageIO registers for jpg.
					final ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("jpg").next();
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					final ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
					try {
						writer.setOutput(ios);
						writer.write(null, new IIOImage(alphaLessImage, null, null), jpegParams);
					} finally {
						// The writer and stream are released even when write throws, and baos is
						// read only after ios is closed.
						writer.dispose();
						ios.close();
					}
					byte[] imageBytes = baos.toByteArray();
					// The s column is always 1, and an existing tile at the same x, y and z keeps
					// its old image, because addTile ignores the key conflict.
					accessor.addTile(xIndex,yIndex,zoomInverted,1,imageBytes);
					imageBytes = null;
					baos.close();
				}
				else if("png".equalsIgnoreCase(fileType)) {
					// png stuff
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Png keeps the alpha channel, so no white fill is applied.
					ImageIO.write(renderImage.getBaseLayer().getImage(),"png",bos);
					byte[] imageBytes = bos.toByteArray();
					accessor.addTile(xIndex,yIndex,zoomInverted,1,imageBytes);
					imageBytes = null;
					bos.close();
				}
				else if("bmp".equalsIgnoreCase(fileType)) {
					// bmp output
					BufferedImage alphaLessImage = removeAlphaChannel(renderImage.getBaseLayer().getImage());
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ImageIO.write(alphaLessImage,"bmp",bos);
					byte[] imageBytes = bos.toByteArray();
					accessor.addTile(xIndex,yIndex,zoomInverted,1,imageBytes);
					imageBytes = null;
					bos.close();
				}
				else {
					log.error("persistTile: no valid output format specified. Format was: "+fileType);
				}
			} catch(Exception e) {
				// Any failure drops only this tile and is not rethrown to the renderer.
				log.error("persistTile: an unexpected exception occured. Could not save tile.", e);
			}
		} else {
			log.error("persistTile: Cannot persist to sqlite db.");
		}
	}

	private synchronized void initAccessorIfNull(RenderRequest renderRequest) {
		if(accessor == null) {
			log.info("initAccessorIfNull: initializing sqlite db");
			SqLiteDbConnector connector = (SqLiteDbConnector)renderRequest.getConnectableResourceManager().getConnectableResource(SqLiteDbConnector.class);
			if(connector == null) {
				log.error("initAccessorIfNull: could not initialize accessor, connector was null. Cannot persist to sqlite db.");
				return;
			}
			this.accessor = new SqLiteDbAccessor(connector);
			accessor.initTablesIfNecessary();
			// These extremes make the clamping below a no-op when the info table has no row.
			int existingMinZoom = Integer.MIN_VALUE;
			int existingMaxZoom = Integer.MAX_VALUE;
			SqLiteDbTableInfo tableInfo = accessor.getTableInfo();
			if(tableInfo != null) {
				existingMinZoom = tableInfo.getMinZoom();
				existingMaxZoom = tableInfo.getMaxZoom();
			}			
			// Inverted values are used, so larger means less detail. For a request from zoom 10 to
			// 16 (7 down to 1) and existing info of 9 down to 3, the result is 9 down to 1, the
			// union of both ranges.
			int minZoom = 17-(int)renderRequest.getZoomInfo().getMinZoom();
			int maxZoom = 17-(int)renderRequest.getZoomInfo().getMaxZoom();
			if(existingMinZoom > minZoom) minZoom = existingMinZoom;
			if(existingMaxZoom < maxZoom) maxZoom = existingMaxZoom;
			String bboxString = renderRequest.getRenderConfiguration().getMaprenderConfiguration().getBounds().getBoundingbox();
			// The bounding box center becomes the center_x and center_y stored in the info table.
			BoundingBox bbox = new BoundingBox(bboxString);
			ArrayList<String> zoomStrings = new ArrayList<String>();
			// write the inverted zoom levels from minZoom down to maxZoom
			for(int i=minZoom;i>=maxZoom;i--) zoomStrings.add(""+i);
			// For a range of 9 down to 1 this yields "9;8;7;6;5;4;3;2;1".
			String zooms = zoomStrings.stream().collect(Collectors.joining(";"));
			// Zero is the fallback whenever the provider cannot be read or parsed.
			int provider = 0;
			try {
				// A missing provider or data targets section throws as well, which also falls back to 0.
				String providerString = renderRequest.getRenderConfiguration().getMaprenderConfiguration().getDatatargets().getSqLiteDb().getProvider();
				provider = Integer.parseInt(providerString);
			}
			catch(Exception e) {
				log.error("initAccessorIfNull: provider was not configured or is not a number. Falling back to provider id 0");
			}
			// the locale is always de_DE
			accessor.initMetadataIfNecessary("de_DE",minZoom,maxZoom,
					bbox.getCenter().getX(),bbox.getCenter().getY(),zooms,provider
			);
			// initMetadataIfNecessary runs its delete-and-insert only once per accessor, replacing
			// the single row in each metadata table.
			log.info("initAccessorIfNull: initialized sqlite db");
		}
	}

}
