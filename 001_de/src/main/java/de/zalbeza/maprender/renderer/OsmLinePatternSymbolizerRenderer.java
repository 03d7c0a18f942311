/*
 * Strokes a line string with a repeated bitmap instead of a solid color, walking it segment by
 * segment. Each segment is drawn in a rotated frame so the symbol image runs along it. The length
 * drawn so far shifts the texture, so the pattern continues across vertices instead of restarting.
 * The opacity composite set on the layer's canvas stays in effect after the call.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmLinePatternSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.datasource.osm.PostgresLineString;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.symbols.SymbolsCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmLinePatternSymbolizerRenderer extends AbstractSymbolizerRenderer {

	protected Logger log;

	public OsmLinePatternSymbolizerRenderer() {
		log = LoggerFactory.getLogger(this.getClass());
	}

	/**
	 * Needs a symbol file in the symbolizer and that file in the symbols cache; if either is
	 * missing the call throws. With fewer than two points nothing is drawn.
	 */
	public void renderLinePatternSymbolizer(OsmLinePatternSymbolizerAccessor linePatternSymbolizer,
			RenderImageLayer renderLayer,
			PostgresLineString mercatorLineString, double xOffset,
			double yOffset, double zoom, AbstractMapTileOutput tileOutputter,
			GeoCalculator geoCalculator, SymbolsCache symbolsCache,
			OsmRuleAccessor rule) {

		Graphics2D canvas = renderLayer.getCanvas();

		float opacity = linePatternSymbolizer.getOpacity();
		Composite renderOpacity = AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, opacity);
		canvas.setComposite(renderOpacity);

		if (!linePatternSymbolizer.getFile().isPresent()) {
			log.error("renderLinePatternSymbolizer: no symbol file given.");
			throw new RuntimeException("renderLinePatternSymbolizer: no symbol file was given. This is most likely a misconfiguration.");
		}

		Point[] xyTilePoints = convertMercatorLineStringToTilePoints(
				mercatorLineString.getPoints(), xOffset, yOffset, zoom,
				tileOutputter, geoCalculator);

		BufferedImage symbol = symbolsCache.getSymbol(linePatternSymbolizer
				.getFile().get());

		

		if (symbol == null) {
			log.error("renderLinePatternSymbolizer: no symbol file available: "
					+ linePatternSymbolizer.getFile()
					+ ". Skip rendering of tile.");
			throw new RuntimeException("renderLinePatternSymbolizer: no symbol file available: "
					+ linePatternSymbolizer.getFile()
					+ ". Skip rendering of tile.");
		}

		double symbolWidth = symbol.getWidth();

		double lineLength = 0.0;
		for (int i = 0; i < xyTilePoints.length; i++) {
			if (i < xyTilePoints.length - 1) {
				Point p = xyTilePoints[i];
				Point p2 = xyTilePoints[i + 1];
				
				double rotation = geoCalculator.getRotation(p.getX(), p.getY(), p2.getX(), p2.getY());
				double length = geoCalculator.getNewXLengthAfterRotationToXAxis(p.getX(), p.getY(), p2.getX(), p2.getY());
				
				// Example: a 16-wide symbol after segments of 10 and 9 gives 19 % 16 = 3, so the
				// texture starts at x = -3 and the image picks up where the previous segment
				// stopped; the y of minus half the height centres the image on the line.
				double currentTextureOffset = lineLength % symbolWidth;
				
				TexturePaint texture = new TexturePaint(symbol, new Rectangle((int) -currentTextureOffset, -symbol.getHeight()/2,
                        symbol.getWidth(), symbol.getHeight()));
				
				canvas.setPaint(texture);
				// The stroke width equals the symbol height, so one copy of the image spans the
				// stroke across.
				canvas.setStroke(getBasicStroke(symbol.getHeight()));
				
				// Drawing along the x axis from the origin keeps the texture aligned with the
				// segment. Rotate and translate are undone in reverse order so the next segment
				// starts from the untransformed canvas.
				canvas.translate(p.getX(), p.getY());
				canvas.rotate(Math.toRadians(rotation));
				
				// The drawn length is truncated to whole units, while lineLength keeps the
				// fractional part for the next texture offset.
				canvas.drawLine(0, 0, (int) length, 0);
				
				canvas.rotate(Math.toRadians(-rotation));
				canvas.translate(-p.getX(), -p.getY());
				
				lineLength += length;
			}
		}

	}

	/**
	 * Butt caps end each segment exactly at its endpoints, so neighbouring segments do not
	 * overlap.
	 */
	private BasicStroke getBasicStroke(float strokeWidth) {
		
		int lineCap = BasicStroke.CAP_BUTT;
		int lineJoin = BasicStroke.JOIN_ROUND;
		
		BasicStroke basicStroke = new BasicStroke(strokeWidth, lineCap, lineJoin);
		return basicStroke;
	}	

}
