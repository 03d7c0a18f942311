/*
 * Draws the line strings of a KML file named by a KML symbolizer onto a render layer, handing each
 * one to the line or polygon symbolizer renderer. renderKml loads the file through the request's
 * KML file cache. It then either fills the closed rings that touch the request's lat/lon bounding
 * box as shadowed polygons, or strokes every line string in that box with the KML file's own line
 * style. No KML string is painted here; each is wrapped in a freshly built OSM symbolizer and
 * passed to the existing renderers.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.OsmKmlSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmLineSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmPolygonSymbolizer;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmKmlSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmLayerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.datasource.kml.KmlLineString;
import de.zalbeza.maprender.datasource.osm.PostgresPolygonElement;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.kml.KmlFile;
import de.zalbeza.maprender.resources.kml.KmlFileCache;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.awt.Polygon;
import java.util.List;
import java.util.Optional;

import net.opengis.kml._2.LineStyleType;
import net.opengis.kml._2.StyleType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmKmlSymbolizerRenderer extends AbstractSymbolizerRenderer {

	protected Logger log;

	public OsmKmlSymbolizerRenderer() {
		log = LoggerFactory.getLogger(this.getClass());
	}

	/**
	 * The symbolizer's shadow flag picks the branch. A missing file name is a configuration error
	 * and throws, while a file the cache cannot supply only skips this tile's KML.
	 */
	public void renderKml(RenderRequest renderRequest,
			OsmKmlSymbolizerAccessor kmlSymbolizer, RenderImageLayer renderLayer,
			double xOffset, double yOffset, double zoom,
			AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator,
			OsmRuleAccessor rule, OsmLayerAccessor layer) {
		
		OsmLineSymbolizerRenderer lineSymbolizerRenderer = new OsmLineSymbolizerRenderer();
		OsmPolygonSymbolizerRenderer polygonSymbolizerRenderer= new OsmPolygonSymbolizerRenderer();
		
		BoundingBox boundingBoxLatLon = renderRequest.getBoundingBoxLatLon();

		Optional<String> optionalKmlFileName = kmlSymbolizer.getFile();
		double adjustWidth = kmlSymbolizer.getAdjustWidth();
		Boolean shadow = kmlSymbolizer.getShadow();

		if (!optionalKmlFileName.isPresent()) {
			log.warn("renderKml: no kml file is given. This is most likely a misconfiguration.");
			throw new RuntimeException("renderKml: no kml file was given. This is most likely a misconfiguration.");
		}

		KmlFileCache kmlFileCache = renderRequest.getKmlFileCache();
		Optional<KmlFile> optionalKmlFile = kmlFileCache.getKmlFile(optionalKmlFileName.get());

		// A file name the request's cache cannot resolve (its loader has logged why) draws nothing.
		if (!optionalKmlFile.isPresent()) {
			log.warn("renderKml: no KML file available: "
					+ optionalKmlFileName + ". Skip kml rendering of tile.");
			return;
		}		
		KmlFile kmlFile = optionalKmlFile.get();
		
		// Shadow mode draws only closed strings, as polygons; open strings are ignored in this
		// branch.
		if (shadow) {
			List<KmlLineString> kmlLineStrings = kmlFile.getKmlLineStrings();
			for (KmlLineString kmlLineString : kmlLineStrings) {
				
				if (!kmlLineString.isClosedPolygon()) {
					continue;
				}

				if (!kmlLineString.isInBoundingBoxLatLon(boundingBoxLatLon)) {
					continue;
				}

				// A new polygon symbolizer is built for each string, copying fill, fill opacity,
				// the shadow settings and the identifier from the KML symbolizer; no stroke is
				// copied.
				OsmPolygonSymbolizer osmPolygonSymbolizer = new OsmPolygonSymbolizer();
				OsmKmlSymbolizer symbolizer = kmlSymbolizer.getSymbolizer();
				osmPolygonSymbolizer.setFill(symbolizer.getFill());
				osmPolygonSymbolizer.setFillOpacity(symbolizer.getFillOpacity());
				osmPolygonSymbolizer.setShadow(symbolizer.getShadow());
				osmPolygonSymbolizer.setShadowColor(symbolizer.getShadowColor());
				osmPolygonSymbolizer.setShadowDirection(symbolizer.getShadowDirection());
				osmPolygonSymbolizer.setShadowOffset(symbolizer.getShadowOffset());
				osmPolygonSymbolizer.setShadowRadius(symbolizer.getShadowRadius());
				osmPolygonSymbolizer.setIdentifier(symbolizer.getIdentifier());
				polygonSymbolizerRenderer.renderPolygonSymbolizer(osmPolygonSymbolizer.getAccessor(), renderLayer, kmlLineString,
						xOffset, yOffset, zoom, tileOutputter, geoCalculator,
						rule, renderRequest, layer);
			}
		} else {
			List<KmlLineString> kmlLineStrings = kmlFile.getKmlLineStrings();
			// Line mode strokes every string in the bounding box, open or closed, styled by the
			// KML style its styleUrl points to.
			for (KmlLineString kmlLineString : kmlLineStrings) {

				if (!kmlLineString.isInBoundingBoxLatLon(boundingBoxLatLon)) {
					continue;
				}

				StyleType style = kmlFile.findStyle(kmlLineString.getStyleUrl());
				LineStyleType lineStyleType = style.getLineStyle();
				
				String color = lineStyleType.getColor();
				if (color == null) {
					// A missing KML color falls back to opaque black.
					color = "ff000000";
				}
				
				// A missing width counts as one unit before adjustWidth is added.
				Double width = lineStyleType.getWidth();
				if (width == null) {
					width = 1.0;
				}
				
				// Each string gets its own line symbolizer parented to the current rule. Width 2.0
				// with adjustWidth 0.5 becomes stroke width "2.5". The color must have eight hex
				// digits: "80ff0000" (alpha 80, blue ff, green 00, red 00) becomes "#0000ff80", a
				// half-transparent blue.
				OsmLineSymbolizer osmLineSymbolizer = new OsmLineSymbolizer();
				osmLineSymbolizer.setIdentifier("OsmKmlSymbolizer");
				osmLineSymbolizer.setParent(rule.getOsmRule());
				osmLineSymbolizer.setStrokeWidth("" + (width + adjustWidth));
				// KML writes aabbggrr, ColorUtil reads #rrggbbaa.
				osmLineSymbolizer.setStroke("#" + color.substring(6, 8) + color.substring(4, 6) + color.substring(2, 4) + color.substring(0, 2));
				// The KML overload converts lat/lon points to tile points; no result-set cache is
				// passed.
				lineSymbolizerRenderer.renderLineSymbolizer(osmLineSymbolizer.getAccessor(), renderLayer, kmlLineString, 
						xOffset, yOffset, zoom, tileOutputter, geoCalculator, rule, null);
			}
		}
	}

	/**
	 * Projects the string's points with the mercator converter and packs them into an AWT polygon,
	 * the first int array holding the x values and the second the y values.
	 */
	private Polygon getPolygonForKmlLineString(GeoCalculator geoCalculator, AbstractMapTileOutput tileOutputter, KmlLineString kmlLineString, double zoom, double xOffset,
			double yOffset) {
		Point[] xyTilePoints = convertMercatorLineStringToTilePoints(kmlLineString.getPoints(), xOffset, yOffset, zoom, tileOutputter, geoCalculator);
		int[][] xyValues = PostgresPolygonElement.getPointsAsIntArray(xyTilePoints);
		Polygon polygon = new Polygon(xyValues[0], xyValues[1], xyValues[0].length);
		return polygon;
	}

}
