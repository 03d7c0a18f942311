package de.zalbeza.maprender.renderer;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Snapshot of the drawing state of a canvas. Each save returns its own snapshot, so saves may nest.
 */
public class CanvasStash {

    private Color color;
    private Paint paint;
    private Stroke stroke;
    private Composite composite;
    private Font font;
    private AffineTransform transform;
    private RenderingHints renderingHints;
    private Shape clip;

    public static CanvasStash saveCanvas(Graphics2D canvas) {
        CanvasStash stash = new CanvasStash();
        stash.color = canvas.getColor();
        stash.paint = canvas.getPaint();
        stash.stroke = canvas.getStroke();
        stash.composite = canvas.getComposite();
        stash.font = canvas.getFont();
        // getTransform, getRenderingHints and getClip return copies
        stash.transform = canvas.getTransform();
        stash.renderingHints = (RenderingHints) canvas.getRenderingHints().clone();
        stash.clip = canvas.getClip();
        return stash;
    }

    public static void restoreCanvas(Graphics2D canvas, CanvasStash stash) {
        // The transform comes back before the clip, since setClip reads the clip in user space.
        canvas.setTransform(stash.transform);
        canvas.setRenderingHints(stash.renderingHints);
        canvas.setColor(stash.color);
        canvas.setPaint(stash.paint);
        canvas.setStroke(stash.stroke);
        canvas.setComposite(stash.composite);
        canvas.setFont(stash.font);
        canvas.setClip(stash.clip);
    }
}
