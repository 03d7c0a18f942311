package de.zalbeza.maprender.resources.file;

import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.request.RenderImage;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.output.IRenderOutputPersister;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Optional;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementation of saving a tile into a 'big image' for a given zoom level
 */
public class TilesAsImagePersister extends FileAccessor implements IRenderOutputPersister {
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /** 
     * cache for 'big' images about to collect all tiles in one image for a zoom level
     * key is zoom level
     */
    private static LinkedHashMap<Integer, BufferedImage> bigImagesForZoom = new LinkedHashMap<Integer, BufferedImage>();

    /**
     * save the tile into one 'big' image for the actual zoom level
     * Remark: The renderRequest to be saved is spawned out by the tile threads and therefore could be unsorted in rendering and saving.
     *   Therefore we have a fixed position of each tile inside the 'big' image using the complete calculated space for the zoom level.
     */
    @Override
    public synchronized void persistTile(RenderRequest renderRequestToSave) {

        String baseFolder = renderRequestToSave.getOsmMap().getJob().getOutput().getImage().getFolder();
        // Zoom is truncated to an int and used both as the cache key and in the file location, so
        // fractional zooms of the same whole level share one image.
        int zoom = (int) renderRequestToSave.getZoomInfo().getZoom();
        RenderConfigurationJob currentJob = renderRequestToSave.getOsmMap().getJob();
        // Make configured image type available and fallback to 'png'.
        String configuredImageType = currentJob.getOutput().getImageType();
        String configuredImageQuality = currentJob.getOutput().getQuality();
        // Without a configured image type the big image is written as png.
        String fileType = "png";
        if (configuredImageType != null) {
            fileType = configuredImageType;
        }
        float quality = 100f;
        if (configuredImageQuality != null) {
            try {
                // Quality is read as a whole number on a 0 to 100 scale; a value like "85.5" fails
                // to parse and the default of 100 stays.
                quality = Integer.parseInt(configuredImageQuality);
            } catch (NumberFormatException nfe) {
                log.error("persistTile: could not parse the image file quality setting from the output configuration: " + configuredImageQuality + ". Using default: "+quality);
            }
        }

        // Passing true asks for a missing folder to be created; an empty result ends this call
        // before the cache is touched.
        Optional<File> optionalZoomLevelFile = this.getFile(baseFolder, zoom, fileType, true /* to create the folder if missing */);
        File zoomLevelFile = null;
        if (optionalZoomLevelFile.isPresent()) {
            zoomLevelFile = optionalZoomLevelFile.get();
        } else {
            log.error("persistTile: file is not accessible. Cannot save tile. Base folder is: " + baseFolder);
            return;
        }

        AbstractMapTileOutput tileOutputter = renderRequestToSave.getTileOutputter();

        // get the bounding box calculated based on the zoom level (without looking at the current request tile itself!!!!!)
        BoundingBox zoomBounds = new BoundingBox(renderRequestToSave.getRenderConfiguration().getMaprenderConfiguration().getBounds().getBoundingbox());
        // The grid comes from the configured bounds, never from this request's tile, so every tile
        // of a zoom level maps onto the same fixed grid whatever order the threads deliver them
        // in.
        BoundingBox minMaxTileIndexBoundingBox = tileOutputter.getMinMaxTileBoundingBox(zoomBounds, zoom);
        int tileIndexLeft = (int) minMaxTileIndexBoundingBox.getLeft();
        int tileIndexRight = (int) minMaxTileIndexBoundingBox.getRight();
        int tileIndexTop = (int) minMaxTileIndexBoundingBox.getTop();
        int tileIndexBottom = (int) minMaxTileIndexBoundingBox.getBottom();

        // get image for zoom
        BufferedImage bigImage = null;
        // The cache is static and keyed only by zoom, so the image built for the first tile of a
        // level is reused by every later tile of that level, and its size is fixed from then on.
        if (bigImagesForZoom.containsKey(zoom)) {
            // already in cache
            bigImage = bigImagesForZoom.get(zoom);
        } else {
            if (zoomLevelFile.exists()) {
                // not in cache but exisiting
                try {
                    bigImage = ImageIO.read(zoomLevelFile);
                    if (bigImage == null) {
                        log.error("persistTile: could not decode the bigimage file: " + zoomLevelFile.getAbsolutePath());
                        return;
                    }
                    bigImagesForZoom.put(zoom, bigImage);
                } catch (IOException e) {
                    log.error("persistTile: could not read the bigimage file: " + zoomLevelFile.getAbsolutePath(), e);
                    return;
                }
            } else {
                // not cache and not existing
                // create new image with zoom level bounds
                int tileCountWidth = tileIndexRight - tileIndexLeft + 1;
                int tileCountHeight = tileIndexBottom - tileIndexTop + 1;
                // Index ranges are inclusive: left 10 and right 13 give 4 tiles, and with a tile
                // size of 256 that is 1024 pixels wide.
                int pixelWidth = tileCountWidth * tileOutputter.getTileSize();
                int pixelHeight = tileCountHeight * tileOutputter.getTileSize();
                // ARGB keeps areas that no tile has covered yet transparent in png output.
                bigImage = new BufferedImage(pixelWidth, pixelHeight, BufferedImage.TYPE_INT_ARGB);
                bigImagesForZoom.put(zoom, bigImage);
            }
        }

        // get the tile image from the request
        RenderImage renderImage = renderRequestToSave.getRenderImage();
        // Merging must run before the base layer is read, because only the base layer's image is
        // copied below.
        renderImage.mergeLayers();  // !!!
        BufferedImage tileImage = renderImage.getBaseLayer().getImage();

        // copy the small image into the big one (that is maybe not empty from a previous invocation of this method)
        copyIntoBigImage(bigImage, tileImage, renderRequestToSave, tileIndexLeft, tileIndexTop);

        // delete the old file, which was read back above if it was not cached
        if (zoomLevelFile.exists()) {
            zoomLevelFile.delete();
            log.debug("persistTile: deleted old file: " + zoomLevelFile.getAbsolutePath());
        }

        // save the big image
        try {
            // Only png, jpg or jpeg, and bmp are written, matched ignoring case; any other type
            // writes no file.
            if ("png".equalsIgnoreCase(fileType)) {
                // output of a png tile
                ImageIO.write(bigImage, "png", zoomLevelFile);
            } else if ("jpg".equalsIgnoreCase(fileType) || "jpeg".equalsIgnoreCase(fileType)) {
                // Jpg does not support alpha layer. Therefore we use the 'remove alpha' copy.
                BufferedImage alphaLessImage = removeAlphaChannel(bigImage);
                JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
                jpegParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
                // Maps the 0 to 100 setting onto the 0.0 to 1.0 range the writer expects, e.g. 85
                // becomes 0.85.
                jpegParams.setCompressionQuality(quality/100f);

                // Takes the first jpg writer ImageIO offers; the explicit compression mode set
                // above is what makes the quality value take effect.
                final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
                final FileImageOutputStream fos = new FileImageOutputStream(zoomLevelFile);
                try {
                    writer.setOutput(fos);
                    writer.write(null, new IIOImage(alphaLessImage, null, null), jpegParams);
                } finally {
                    fos.close();
                    writer.dispose();
                }

            } else if ("bmp".equalsIgnoreCase(fileType)) {
                // Bmp does not support alpha layer. Therefore we use the 'remove alpha' copy.
                BufferedImage alphaLessImage = removeAlphaChannel(bigImage);
                ImageIO.write(alphaLessImage, "bmp", zoomLevelFile);
            }
            log.debug("persistTile: saved tile file: " + zoomLevelFile.getAbsolutePath());
        } catch (Exception e) {
            log.error("persistTile: could not write tile file: " + zoomLevelFile.getAbsolutePath(), e);
        }
    }

    /**
     * copy the tile image into the big image at its position within the zoom level bounding box
     */
    private void copyIntoBigImage(BufferedImage bigImage, BufferedImage tileImage, RenderRequest renderRequestToSave, int tileIndexLeft, int tileIndexTop) {
        // calculate the left and top padding of the small image regarding to the big one in pixels
        Point tileIndex = renderRequestToSave.getTileIndex();
        // Offsets count from the grid's top-left tile: tile x 12 with left index 10 gives 2 tiles,
        // which at tile size 256 places the tile at pixel 512.
        int tilePaddingX = (int) tileIndex.getX() - tileIndexLeft; // 0...n
        int tilePaddingY = (int) tileIndex.getY() - tileIndexTop; // 0...n
        int pixelPaddingX = tilePaddingX * renderRequestToSave.getTileOutputter().getTileSize();
        int pixelPaddingY = tilePaddingY * renderRequestToSave.getTileOutputter().getTileSize();

        Graphics2D canvas = bigImage.createGraphics();
        canvas.drawImage(tileImage, pixelPaddingX, pixelPaddingY, null);
        canvas.dispose();
    }

    /**
     * Removed an alpha channel (i.e. copy into a new image) to make e.g. jpg possible
     */
    private BufferedImage removeAlphaChannel(BufferedImage alphaImage) {
        // RGB has no alpha, which the jpg and bmp output need.
        BufferedImage copy = new BufferedImage(alphaImage.getWidth(), alphaImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = copy.createGraphics();
        // Fill background because otherwise alpha channel is replaced by black
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, copy.getWidth(), copy.getHeight());
        // Drawn over white with the default source-over rule, so transparent pixels end up white
        // and partly transparent ones are blended with white.
        g2d.drawImage(alphaImage, 0, 0, null);
        g2d.dispose();
        return copy;
    }

}
