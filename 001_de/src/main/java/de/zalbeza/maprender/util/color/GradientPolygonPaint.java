/*
 * Paints polylines made of ColorLine segments, each colored by a linear gradient from its start
 * color to its stop color, then softened with a blur. The Paint hands each fill a fresh
 * GradientPolygonPaintContext, which renders all segments into an off-screen ARGB image once, in
 * its constructor. getRaster then serves rectangles of that image by absolute device coordinates.
 */
package de.zalbeza.maprender.util.color;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;

public class GradientPolygonPaint implements Paint {

	private ArrayList<ColorLine> colorLines;
	private double lineWidth;

	public GradientPolygonPaint(ArrayList<ColorLine> colorLines, double lineWidth) {
		this.colorLines = colorLines;
		this.lineWidth = lineWidth;
	}

	/**
	 * Returns TRANSLUCENT as soon as any segment's start or stop color has alpha below 255. An
	 * empty list gives OPAQUE.
	 */
	public int getTransparency() {
		boolean hasTransparancy = false;
		for (int i = 0; i < colorLines.size(); i++) {
			if (colorLines.get(i).getColorStart().getAlpha() != 255) {
				hasTransparancy = true;
				break;
			} else if (colorLines.get(i).getColorStop().getAlpha() != 255) {
				hasTransparancy = true;
				break;
			}
		}
		return (hasTransparancy ? Transparency.TRANSLUCENT : Transparency.OPAQUE);
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		// A new context is built on every call, so every segment is drawn and blurred again for
		// every fill.
		return new GradientPolygonPaintContext(cm, deviceBounds, userBounds, colorLines, xform, lineWidth);
	}

	public class GradientPolygonPaintContext implements PaintContext {

		private ColorModel cm;
		private Graphics2D graphics;
		private ArrayList<ColorLine> colorLines;
		private BufferedImage buff;
		private Rectangle deviceBounds;
		private Rectangle2D userBounds;
		private double lineWidth;
		private BasicStroke basicStroke;
		private WritableRaster rasterBuffer;

		public GradientPolygonPaintContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
				ArrayList<ColorLine> colorLines, AffineTransform xform, double lineWidth) {
			this.cm = cm;
			this.colorLines = colorLines;
			this.deviceBounds = deviceBounds;
			this.userBounds = userBounds;
			this.lineWidth = lineWidth;

			// Widened by one pixel beyond lineWidth, with round caps and joins so consecutive
			// segments meet without gaps.
			this.basicStroke = new BasicStroke(
				(float) this.lineWidth + 1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND
			);
			createRaster();
		}

		public void dispose() {
			if (buff != null) {
				buff.flush();
				buff = null;
			}

			if (graphics != null) {
				graphics.dispose();
				graphics = null;
			}

			if (rasterBuffer != null) {
				rasterBuffer = null;
			}

			this.colorLines = null;
			this.basicStroke = null;
			this.cm = null;
		}

		public ColorModel getColorModel() {
			return ColorModel.getRGBdefault();
		}

		/**
		 * Draws the segments and blurs them, leaving the result in buff and rasterBuffer.
		 */
		private void createRaster() {
			// Create the buffer image

			buff = new BufferedImage(
				(int) (deviceBounds.getX() + deviceBounds.getWidth()),
				(int) (deviceBounds.getY() + deviceBounds.getHeight()),
				BufferedImage.TYPE_INT_ARGB
			);

			graphics = (Graphics2D) buff.getGraphics();
			graphics.setStroke(basicStroke);
			// With DST_ATOP, a pixel that is still empty takes the new stroke's color. Where an
			// opaque stroke crosses an opaque pixel drawn earlier, the earlier color is kept.
			graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_ATOP));

			// Set the gradient paint line by line

			for (int i = 0; i < colorLines.size(); i++) {
				ColorLine colorLine = colorLines.get(i);
				// Segment endpoints are used as device pixels and are truncated to int for
				// drawLine.
				float xStartCorrected = (float) colorLine.getStart().getX();
				float yStartCorrected = (float) colorLine.getStart().getY();
				float xStopCorrected  = (float) colorLine.getStop().getX();
				float yStopCorrected  = (float) colorLine.getStop().getY();

				GradientPaint grad = new GradientPaint(
					xStartCorrected, yStartCorrected, colorLine.getColorStart(),
					xStopCorrected,  yStopCorrected, colorLine.getColorStop()
				);

				graphics.setPaint(grad);
				graphics.drawLine(
					(int) xStartCorrected, (int) yStartCorrected,
					(int) xStopCorrected, (int) yStopCorrected
				);
			}
			buff.flush();

			// Apply the blur filter

			int blurSize = 5;

			float imageDataElement     = 0.036363635f;
			float imageDataElementMid  = 0.049999997f;
			float imageDataElementMid2 = 0.057142857142857f;

			// Image blur data
			float[] imageData = new float[] {
			    imageDataElement,     imageDataElement,    imageDataElement,    imageDataElement,    imageDataElement,
			    imageDataElement,     imageDataElementMid, imageDataElementMid, imageDataElementMid, imageDataElement,
			    imageDataElement,     imageDataElementMid, imageDataElementMid2, imageDataElementMid, imageDataElement,
			    imageDataElement,     imageDataElementMid, imageDataElementMid, imageDataElementMid, imageDataElement,
			    imageDataElement,     imageDataElement,    imageDataElement,    imageDataElement,    imageDataElement
			};

			// Image blur kernel
			Kernel kernel = new Kernel(blurSize, blurSize ,imageData);
			// EDGE_NO_OP copies a two-pixel border unchanged, because the 5x5 kernel cannot be
			// centered there. Passing null as the destination makes filter return a new image.
			ConvolveOp blurFilter = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
			BufferedImage blurredImage = blurFilter.filter(buff, null);
			buff = blurredImage;

			// Create the raster

			rasterBuffer = buff.getRaster();

		}

		public Raster getRaster(int x, int y, int w, int h) {

			if (rasterBuffer == null) {
				createRaster();
			}

			// The child shares data with the blurred image, renumbered so that (x, y) becomes (0,
			// 0). The request must lie inside the image, which holds for any rectangle within
			// deviceBounds.
			return rasterBuffer.createChild(x, y, w, h, 0, 0, null);
		}
	}
}
