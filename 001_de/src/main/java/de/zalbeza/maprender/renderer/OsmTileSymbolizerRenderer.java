package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmTileSymbolizerAccessor;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.file.FileLoader;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws a pre-rendered map tile, loaded from the configured folder, onto the layer canvas. It is
 * its own ImageObserver for drawImage.
 */
public class OsmTileSymbolizerRenderer extends AbstractSymbolizerRenderer implements ImageObserver {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * renders tiles onto the raster
     */
    public void renderTileImage(RenderRequest renderRequest, OsmTileSymbolizerAccessor tileSymbolizer,
                                RenderImageLayer renderLayer, double xOffset, double yOffset, double zoom,
                                AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule) {

        Optional<String> optionalBaseFolder = tileSymbolizer.getFolder();
        Optional<Float> opacity = tileSymbolizer.getOpacity();
        Optional<Boolean> optionalMockMissing = tileSymbolizer.getMockMissing();

        // a base folder is required to load the tile image
        if (!optionalBaseFolder.isPresent()) {
            log.warn("renderTileImage: no base folder for the tiles is given. This is most likely a misconfiguration.");
            throw new RuntimeException("renderTileImage: no base folder for the tiles is given. This is most likely a misconfiguration.");
        }

        FileLoader fileLoader = new FileLoader();
        // An absent mockMissing setting counts as false. By default a missing tile file therefore
        // ends the render with an exception.
        boolean mockMissing = optionalMockMissing.isPresent() ? (optionalMockMissing.get().booleanValue()) : (false);
        boolean verbose = !mockMissing; // if we mock missing tiles, we do not need to output verbose error messages
        // Load errors are only logged verbosely when missing tiles are not mocked.
        Optional<BufferedImage> optionalTileImage = fileLoader.loadOsmTile(renderRequest, optionalBaseFolder.get(), verbose);

        if (optionalTileImage.isPresent()) {
            BufferedImage tileImage = optionalTileImage.get();
            Graphics2D canvas = renderLayer.getCanvas();
            // copy via canvas to a) support composition / opacity through AlphaComposite and b) not change the image
            // ("raster") of the renderLayer in any way
            if (opacity.isPresent()) {
                // AlphaComposite only accepts alpha from 0.0 to 1.0. A configured opacity outside
                // that range throws IllegalArgumentException here.
                Composite renderOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity.get().floatValue());
                // The composite stays set on the layer's canvas after this call, so later drawing
                // on the same canvas uses it as well.
                canvas.setComposite(renderOpacity);
            }
            // The tile is drawn unscaled, with its top-left corner at the canvas origin.
            canvas.drawImage(tileImage, 0, 0, this);
        } else {
            // if there is no image for a given tile, it can mean there is no tile for the given
            // coordinates or that there was an error.
            // If we report an error and the user wanted this, throw an exception,
            // else "silently" ignore it
            if (!mockMissing) {
                throw new RuntimeException("renderTileImage: could not render tile due to missing input file");
            }
        }
    }

    /**
     * New image data is therefore available, but in this case, we can just ignore it.
     */
    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // A BufferedImage is already fully loaded, so drawImage paints it at once and this
        // callback has nothing to wait for.
        return (true);
    }
}
