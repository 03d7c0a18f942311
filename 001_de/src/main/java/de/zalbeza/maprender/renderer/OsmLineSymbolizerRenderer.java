/*
 * Strokes OSM and KML geometry onto a render layer's canvas with a line symbolizer's color, width,
 * caps, joins and dash pattern. Polygons are drawn ring by ring as closed outlines. KML and
 * Postgres line strings are first converted to tile points, from lat/lon or mercator respectively,
 * and then share the point-array overload, which simplifies the points and draws them segment by
 * segment. Dashed lines carry their dash phase from one segment to the next so the pattern runs
 * on. Color and stroke stay set on the shared canvas after each call.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmLineSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmStyleAccessor;
import de.zalbeza.maprender.datasource.RenderResultSetCache;
import de.zalbeza.maprender.datasource.kml.KmlLineString;
import de.zalbeza.maprender.datasource.osm.PostgresLineString;
import de.zalbeza.maprender.datasource.osm.PostgresPolygon;
import de.zalbeza.maprender.datasource.osm.PostgresPolygonElement;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmLineSymbolizerRenderer extends AbstractSymbolizerRenderer {

	protected Logger log;

	public OsmLineSymbolizerRenderer() {
		log = LoggerFactory.getLogger(this.getClass());
	}


	/**
	 * Each polygon element is converted, simplified and drawn as its own closed AWT polygon; no
	 * dash phase is carried between elements.
	 */
	public void renderLineSymbolizer(OsmLineSymbolizerAccessor lineSymbolizer, RenderImageLayer renderLayer, PostgresPolygon latLonPolygon, double xOffset,
			double yOffset, double zoom, AbstractMapTileOutput tileOutputter,
			GeoCalculator geoCalculator, OsmRuleAccessor rule, RenderResultSetCache resultSetCache) {

		Graphics2D canvas = renderLayer.getCanvas();

		Optional<String> optionalCDataColor = lineSymbolizer.getStrokeCData();
		Color directColor = lineSymbolizer.getStroke();
		Float strokeOpacity = lineSymbolizer.getStrokeOpacity(); 
		Color color = extractColorFromCData(optionalCDataColor, directColor, resultSetCache, strokeOpacity);
		canvas.setColor(color);

		// Round caps are forced whenever the rule's parent style sets an opacity, base image
		// filters or a comp-op.
		boolean useRoundedLineCap = false;
		OsmStyleAccessor style = rule.getParent().getAccessor();
		if (style.getOpacity().isPresent() || style.getBaseImageFilters().size() > 0
				|| style.getCompOp().isPresent()) {
			useRoundedLineCap = true;
		}
		BasicStroke baseStroke = getBasicStroke(lineSymbolizer, useRoundedLineCap);
		canvas.setStroke(baseStroke);

		for (PostgresPolygonElement polygonElement : latLonPolygon.getPolygonElements()) {

			Point[] xyTilePoints = convertMercatorLineStringToTilePoints(polygonElement.getPoints(), xOffset, yOffset, zoom, tileOutputter,
					geoCalculator);
			xyTilePoints = lineSymbolizer.getSimplifyAlgorithmFreshlyInstanced().filter(xyTilePoints);		
			int[][] xyValues = PostgresPolygonElement.getPointsAsIntArray(xyTilePoints);
			
			Polygon xyPolygon = new Polygon(xyValues[0], xyValues[1], xyValues[0].length);
			canvas.draw(xyPolygon);
			xyPolygon = null;
		}
	}

	/**
	 * KML points are lat/lon, so they use the lat/lon converter, which takes no GeoCalculator.
	 */
	public void renderLineSymbolizer(OsmLineSymbolizerAccessor lineSymbolizer, RenderImageLayer renderLayer, KmlLineString kmlLineString, double xOffset,
			double yOffset, double zoom, AbstractMapTileOutput tileOutputter,
			GeoCalculator geoCalculator, OsmRuleAccessor rule, RenderResultSetCache resultSetCache) {

		Point[] xyTilePoints = convertLatLonLineStringToTilePoints(kmlLineString.getPoints(), xOffset, yOffset, zoom, tileOutputter);

		renderLineSymbolizer(lineSymbolizer, renderLayer, xyTilePoints, xOffset, yOffset, zoom,
				tileOutputter, geoCalculator, rule, resultSetCache);
	}


	/**
	 * Postgres line strings hold mercator points and use the mercator converter.
	 */
	public void renderLineSymbolizer(OsmLineSymbolizerAccessor lineSymbolizer, RenderImageLayer renderLayer,
			PostgresLineString mercatorLineString, double xOffset,
			double yOffset, double zoom, AbstractMapTileOutput tileOutputter,
			GeoCalculator geoCalculator, OsmRuleAccessor rule, RenderResultSetCache resultSetCache) {

		Point[] xyTilePoints = convertMercatorLineStringToTilePoints(mercatorLineString.getPoints(), xOffset, yOffset, zoom, tileOutputter,
				geoCalculator);

		renderLineSymbolizer(lineSymbolizer, renderLayer, xyTilePoints, xOffset,
				yOffset, zoom, tileOutputter, geoCalculator, rule, resultSetCache);
	}

	/**
	 * Points are simplified before drawing. Without a dash array each consecutive pair is joined
	 * using integer-truncated coordinates; with one, each drawn segment gets a stroke whose phase
	 * is shifted by the length already drawn. The cap rule matches the polygon overload.
	 */
	public void renderLineSymbolizer(OsmLineSymbolizerAccessor lineSymbolizer, RenderImageLayer renderLayer,
			Point[] xyTilePoints,
			double xOffset, double yOffset, double zoom,
			AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator,
			OsmRuleAccessor rule, RenderResultSetCache resultSetCache) {

		Graphics2D canvas = renderLayer.getCanvas();
		
		Optional<String> optionalCDataColor = lineSymbolizer.getStrokeCData();
		Color directColor = lineSymbolizer.getStroke();
		Float strokeOpacity = lineSymbolizer.getStrokeOpacity();
		Color color = extractColorFromCData(optionalCDataColor, directColor, resultSetCache, strokeOpacity);
		canvas.setColor(color);
		
		boolean useRoundedLineCap = false;
		OsmStyleAccessor style = rule.getParent().getAccessor();
		
		if (style.getOpacity().isPresent() || style.getBaseImageFilters().size() > 0
				|| style.getCompOp().isPresent()) {
			useRoundedLineCap = true;
		}
		
		BasicStroke baseStroke = getBasicStroke(lineSymbolizer, useRoundedLineCap);
		canvas.setStroke(baseStroke);
		 
		// The dash array is summed, so [4, 2] gives 6; for a plain stroke it is 0, and only the
		// dashed branch uses it.
		double patternLength = getPatternLength(baseStroke);
		double totalLineLength = 0.0;

		boolean hasDashPattern = lineSymbolizer.getStrokeDasharray().isPresent();
		
		xyTilePoints = lineSymbolizer.getSimplifyAlgorithmFreshlyInstanced().filter(xyTilePoints);

		if (!hasDashPattern) {
			Point lastRenderedPoint = null;
			for (int i = 0; i < xyTilePoints.length; i++) {
				Point p = xyTilePoints[i];
				if (i == 0) {
					lastRenderedPoint = p;
					continue;
				}
				canvas.drawLine((int) lastRenderedPoint.getX(), (int) lastRenderedPoint.getY(),
						(int) p.getX(), (int) p.getY());
				lastRenderedPoint = p;
			}
		} else {
			Point lastRenderedPoint = null;
			for (int i = 0; i < xyTilePoints.length; i++) {
				Point p = xyTilePoints[i];
				
				if (i == 0) {
					lastRenderedPoint = p;
					continue;
				}
				
				double distanceToLastRenderedPoint = lastRenderedPoint.getDistance(p);
				// Points closer than 1.4 canvas units to the last drawn point are skipped, and
				// their distance folds into the next segment; the final point is drawn regardless,
				// so the line reaches its end.
				if (distanceToLastRenderedPoint >= 1.4 || i == (xyTilePoints.length - 1)) {
					// With pattern [4, 2] and 10 units drawn so far the shift is 10 % 6 = 4, added
					// on top of the configured dash offset.
					double patternShift = totalLineLength % patternLength;
					BasicStroke lineShiftStroke = cloneBasicStroke(baseStroke, (float) patternShift);
					
					canvas.setStroke(lineShiftStroke);
					
					canvas.drawLine((int) lastRenderedPoint.getX(), (int) lastRenderedPoint.getY(),
							(int) p.getX(), (int) p.getY());
					// The length is measured on the unrounded points, while drawLine uses
					// truncated ones.
					totalLineLength += lastRenderedPoint.getDistance(p);
					lastRenderedPoint = p;
				}
			}
		}
	}

	/**
	 * Unknown cap strings keep round caps and unknown join strings keep miter joins; a forced
	 * round cap overrides any configured cap. The dashed stroke uses a miter limit of 1.0, not the
	 * 10 the three-argument constructor uses.
	 */
	private BasicStroke getBasicStroke(OsmLineSymbolizerAccessor lineSymbolizer, boolean useRoundedLineCap) {
		BasicStroke basicStroke;		
		float width = lineSymbolizer.getStrokeWidth();
		
		int lineCap = BasicStroke.CAP_ROUND;
		String lineCapString = lineSymbolizer.getStrokeLinecap();
		if (lineCapString.equalsIgnoreCase("round")) {
			lineCap = BasicStroke.CAP_ROUND;
		} else if (lineCapString.equalsIgnoreCase("square")) {
			lineCap = BasicStroke.CAP_SQUARE;
		} else if (lineCapString.equalsIgnoreCase("butt")) {
			lineCap = BasicStroke.CAP_BUTT;
		}
		if (useRoundedLineCap) {
			lineCap = BasicStroke.CAP_ROUND;
		}
		
		int lineJoin = BasicStroke.JOIN_MITER;
		String lineJoinString = lineSymbolizer.getStrokeLinejoin();
		if (lineJoinString.equalsIgnoreCase("mitre") || lineJoinString.equalsIgnoreCase("miter")) {
			lineJoin = BasicStroke.JOIN_MITER;
		} else if (lineJoinString.equalsIgnoreCase("bevel")) {
			lineJoin = BasicStroke.JOIN_BEVEL;
		} else if (lineJoinString.equalsIgnoreCase("round")) {
			lineJoin = BasicStroke.JOIN_ROUND;
		}
		
		basicStroke = null;
		Optional<float[]> optionalDashPattern = lineSymbolizer.getStrokeDasharray(); 
		if (optionalDashPattern.isPresent()) {
			float dashOffset = lineSymbolizer.getStrokeDashoffset();
			basicStroke = new BasicStroke(width, lineCap, lineJoin, 1.0f, optionalDashPattern.get(), dashOffset);			
		} else {
			basicStroke = new BasicStroke(width, lineCap, lineJoin);
		}
		
		return basicStroke;
	}
	
	private double getPatternLength(BasicStroke basicStroke) {
		float[] patternLength = basicStroke.getDashArray();
		float totalLength = 0;
		if (patternLength != null) {
			for (float length : patternLength) {
				totalLength += length;
			}
		}
		return totalLength;
	}
	
	/**
	 * Copies every stroke property and moves only the dash phase, so the style's dash offset is
	 * kept and the per-segment shift is added to it.
	 */
	private BasicStroke cloneBasicStroke(BasicStroke source, float dynamicOffset) {
		BasicStroke basicStroke = new BasicStroke(source.getLineWidth(), source.getEndCap(), source.getLineJoin(), source.getMiterLimit(),
				source.getDashArray(), source.getDashPhase() + dynamicOffset);
		return basicStroke;
	}
}
