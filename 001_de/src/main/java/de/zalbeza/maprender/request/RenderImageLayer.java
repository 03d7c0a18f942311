/*
 * Wraps one square ARGB image together with a Graphics2D that draws into it, set up with quality
 * rendering hints. A layer starts transparent or filled with a background colour, can be replaced
 * from encoded bytes or another image, and is freed with cleanup. The name constants are what
 * RenderImage matches, and LAYER_OPACITY makes it blend the layer with its opacity when merging.
 */
package de.zalbeza.maprender.request;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

public class RenderImageLayer {

    // base layer is required
    public static final String LAYER_BASE = "LAYER_BASE";

    // layer which is available in all rules
    public static final String LAYER_FILTER = "LAYER_FILTER";

    // layer which is threaded as base layer for all other render rules
    public static final String LAYER_BASE_FILTER = "LAYER_BASE_FILTER";

    // layer which will be initialized with ruleComposite
    public static final String LAYER_COMP_OP = "LAYER_COMP_OP";

    // layer which will be initialized with opacity
    public static final String LAYER_OPACITY = "LAYER_OPACITY";

    private String name;
    private BufferedImage image;
    private Graphics2D canvas;
    /**
     * 1.0 draws fully opaque; the value must stay non-null because getOpacity unboxes it.
     */
    private Float opacity = 1.0f;

    public RenderImageLayer(String name, int tileSize) {
        this.name = name;
        // A new TYPE_INT_ARGB image starts with every pixel fully transparent.
        this.image = new BufferedImage(tileSize, tileSize, BufferedImage.TYPE_INT_ARGB);
        this.refreshCanvas();
    }

    public RenderImageLayer(Color backgroundColor, String name, int tileSize) {
        this.name = name;
        this.image = new BufferedImage(tileSize, tileSize, BufferedImage.TYPE_INT_ARGB);
        this.refreshCanvas();
        canvas.setColor(backgroundColor);
        // Fills the whole tile and leaves the canvas colour set to the background colour for any
        // later drawing.
        canvas.fillRect(0, 0, tileSize, tileSize);
    }

    public void refreshCanvas() {
        image.flush();
        // Makes a fresh Graphics2D without disposing the previous one; recreateFromByteArray
        // disposes it before calling.
        canvas = image.createGraphics();
        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, // Anti-alias!
                RenderingHints.VALUE_ANTIALIAS_ON);
        canvas.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, // Alpha-blend!
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        canvas.setRenderingHint(RenderingHints.KEY_DITHERING, // Dithering!
                RenderingHints.VALUE_DITHER_ENABLE);
        canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        canvas.setRenderingHint(RenderingHints.KEY_RENDERING, // Render!
                RenderingHints.VALUE_RENDER_QUALITY);
    }

    public void recreateFromByteArray(byte[] input) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        // ImageIO chooses the decoder from the bytes and returns null when none fits; the decoded
        // image keeps its own size and type instead of the tile size.
        BufferedImage newImage = ImageIO.read(bais);
        bais.close();
        image.flush();
        image = newImage;
        // The old canvas still draws into the replaced image, so it is disposed and a new one is
        // made for the decoded image.
        canvas.dispose();
        refreshCanvas();
    }

    public String getName() {
        return name;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        // Unlike refreshCanvas, this canvas gets no rendering hints, and the previous canvas is
        // not disposed.
        this.canvas = image.createGraphics();
    }

    public Graphics2D getCanvas() {
        return canvas;
    }

    /**
     * The null checks let this run more than once; afterwards getImage and getCanvas return null.
     */
    public void cleanup() {
        if (image != null) {
            image.flush();
            image = null;
        }
        if (canvas != null) {
            canvas.dispose();
            canvas = null;
        }
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(Float opacity) {
        this.opacity = opacity;
    }
}
