package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmLayerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmPolygonPatternSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.datasource.osm.PostgresPolygon;
import de.zalbeza.maprender.datasource.osm.PostgresPolygonElement;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.symbols.SymbolsCache;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmPolygonPatternSymbolizerRenderer extends AbstractSymbolizerRenderer {
	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Render the pattern of the filled polygon.
	 * @param polygonPatternSymbolizer
	 * @param renderLayer
	 * @param latLonPolygon
	 * @param xOffset
	 * @param yOffset
	 * @param zoom
	 * @param tileOutputter
	 * @param geoCalculator
	 * @param symbolsCache
	 * @param rule
	 * @param renderRequest
	 * @param layer
	 */
	public void renderPolygonPatternSymbolizer(OsmPolygonPatternSymbolizerAccessor polygonPatternSymbolizer,
			RenderImageLayer renderLayer, PostgresPolygon latLonPolygon, double xOffset, double yOffset, double zoom,
			AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, SymbolsCache symbolsCache, OsmRuleAccessor rule,
			RenderRequest renderRequest, OsmLayerAccessor layer) {
		Graphics2D canvas = renderLayer.getCanvas();

		// define renderopacity
		float opacity = polygonPatternSymbolizer.getOpacity();
		Composite renderOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
		canvas.setComposite(renderOpacity);

		// get buffered image and create paint
		Optional<String> optionalFile = polygonPatternSymbolizer.getFile();
		// A pattern symbolizer without a file is a configuration error and aborts the tile.
		if (!optionalFile.isPresent()) {
			log.error("renderPolygonPatternSymbolizer: no symbol file given");
			throw new RuntimeException("renderPolygonPatternSymbolizer: no symbol file was given. This is most likely a misconfiguration.");
		}
		BufferedImage symbol = symbolsCache.getSymbol(optionalFile.get());
		if (symbol == null) {
			log.error("renderPolygonPatternSymbolizer: no symbol file available: " + optionalFile + ". Skip rendering of tile.");
			throw new RuntimeException("renderPolygonPatternSymbolizer: no symbol file available: " + optionalFile + ". Skip rendering of tile.");
		}

		// The texture is anchored at tile pixel 0/0 with the symbol's own size. The pattern
		// therefore lies on one fixed grid and runs on across neighbouring polygons on the tile.
		TexturePaint texture = new TexturePaint(symbol, new Rectangle(0, 0, symbol.getWidth(), symbol.getHeight()));
		canvas.setPaint(texture);

		// get polygon (child 0)
		Polygon rootPolygon = getPolygonForMercatorElement(geoCalculator, tileOutputter, latLonPolygon.getPolygonElements()[0],
				zoom, xOffset, yOffset);
		Area polygonArea = new Area(rootPolygon);

		// clip the polygon to the bbox
		BoundingBox clipBBox = renderRequest.getBoundingBoxPixel().clone();
		// The bbox grows by its own width, so polygons that reach past the tile edge are still
		// filled there.
		clipBBox.increaseBBox(clipBBox.getWidth()); // draw polygons which are half out of view
		polygonArea = clipAreaToBBox(polygonArea, clipBBox);

		// subtract siblings from parent
		for (int i = 1; i < latLonPolygon.getPolygonElements().length; i++) {
			Polygon subPolygon = getPolygonForMercatorElement(geoCalculator, tileOutputter, latLonPolygon.getPolygonElements()[i],
					zoom, xOffset, yOffset);
			Area subPolygonArea = new Area(subPolygon);
			polygonArea.subtract(subPolygonArea);
		}

		// draw the area
		canvas.fill(polygonArea);
	}

	/**
	 * Converts the mercator coordinates of the serialized polygon to a polygon.
	 * @param geoCalculator
	 * @param tileOutputter
	 * @param mercatorPolygonElement
	 * @param zoom
	 * @param xOffset
	 * @param yOffset
	 * @return
	 */
	private Polygon getPolygonForMercatorElement(GeoCalculator geoCalculator, AbstractMapTileOutput tileOutputter, PostgresPolygonElement mercatorPolygonElement,
			double zoom, double xOffset, double yOffset) {
		// get points as int array from the serialized ones
		Point[] xyTilePoints = convertMercatorLineStringToTilePoints(mercatorPolygonElement.getPoints(), xOffset, yOffset,
				zoom, tileOutputter, geoCalculator);
		int[][] xyValues = PostgresPolygonElement.getPointsAsIntArray(xyTilePoints);
		// Row 0 holds the x values and row 1 the y values. The point count comes from the x row.
		Polygon polygon = new Polygon(xyValues[0], xyValues[1], xyValues[0].length);
		return polygon;
	}

	/**
	 * Clips the polygon to the bbox and returns the shape of the Area.
	 * @param area
	 * @param pixelBBox
	 * @return
	 */
	private Area clipAreaToBBox(Area area, BoundingBox pixelBBox) {
        Rectangle pixelBBoxRect = pixelBBox.getRectangle();
		// Converting the bounding box to an Area
        Area bboxArea = new Area(pixelBBoxRect);
        // intersect changes the given area itself. The returned object is the same instance.
        area.intersect(bboxArea);
		return area;
	}

}
