/*
 * Fills a polygon on a render layer with a repeating image tile loaded from a configured folder.
 * The outer ring (element 0) and the holes (later elements) are projected to pixels and combined
 * into one Area. That Area is filled with a texture paint at the configured opacity. A missing
 * folder or a missing tile image stops rendering with a RuntimeException.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmLayerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmPolygonTileSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.datasource.kml.KmlLineString;
import de.zalbeza.maprender.datasource.osm.PostgresPolygon;
import de.zalbeza.maprender.datasource.osm.PostgresPolygonElement;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.file.FileLoader;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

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

public class OsmPolygonTileSymbolizerRenderer extends AbstractSymbolizerRenderer {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Wraps the KML line string in a PostgresPolygon and delegates to the overload below.
	 */
	public void renderPolygonTileSymbolizer(OsmPolygonTileSymbolizerAccessor polygonTileSymbolizer,
			RenderImageLayer renderLayer, KmlLineString kmlLineString, double xOffset, double yOffset,
			double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule,
			RenderRequest renderRequest, OsmLayerAccessor layer) {
		PostgresPolygon latLonPolygon = new PostgresPolygon(kmlLineString);
		renderPolygonTileSymbolizer(polygonTileSymbolizer, renderLayer, latLonPolygon, xOffset, yOffset, zoom,
				tileOutputter, geoCalculator, rule, renderRequest, layer);

	}

	public void renderPolygonTileSymbolizer(OsmPolygonTileSymbolizerAccessor polygonTileSymbolizer,
			RenderImageLayer renderLayer, PostgresPolygon latLonPolygon, double xOffset, double yOffset,
			double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule,
			RenderRequest renderRequest, OsmLayerAccessor layer) {
		// Returns before any file is read, so an empty polygon never needs a tile folder or image.
		if (latLonPolygon.getPolygonElements().length == 0) {
			return;
		}

		Graphics2D canvas = renderLayer.getCanvas();

		// AlphaComposite.getInstance rejects an opacity outside 0 to 1 with an
		// IllegalArgumentException.
		float opacity = polygonTileSymbolizer.getOpacity();
		Optional<String> optionalBaseFolder = polygonTileSymbolizer.getFolder();
		// A missing folder is logged and then thrown, so the caller sees the failure and no fill
		// is drawn.
		if (!optionalBaseFolder.isPresent()) {
			log.warn(
					"renderPolygonTileSymbolizer: no base folder for the tiles is given. This is most likely a misconfiguration.");
			throw new RuntimeException(
					"renderPolygonTileSymbolizer: no base folder for the tiles is given. This is most likely a misconfiguration.");
		}
		// The tile is looked up from the render request and the folder; if no image comes back,
		// the method throws below.
		FileLoader fileLoader = new FileLoader();
		Optional<BufferedImage> optionalTileImage = fileLoader.loadOsmTile(renderRequest,
				optionalBaseFolder.get());
		if (!optionalTileImage.isPresent()) {
			log.warn("renderPolygonTileSymbolizer: no tile found. This is most likely a misconfiguration.");
			throw new RuntimeException(
					"renderPolygonTileSymbolizer: no tile found. This is most likely a misconfiguration.");
		}

		// Set opacity
		Composite renderOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				opacity);
		// The composite and the texture paint stay set on the shared canvas after this method
		// returns, so later drawing on renderLayer uses them unless they are reset. The texture
		// rectangle starts at (0, 0) with the image's size, so a 256 × 256 image repeats every 256
		// pixels from the canvas origin, wherever the polygon lies.
		canvas.setComposite(renderOpacity);

		// bufferedImage->texture
		// create texture paint
		TexturePaint texture = new TexturePaint(optionalTileImage.get(),
				new Rectangle(0, 0, optionalTileImage.get().getWidth(), optionalTileImage.get().getHeight()));
		// set new fill style
		canvas.setPaint(texture);

		// Generate fill polygon from first element
		Polygon rootPolygon = getPolygonForMercatorElement(geoCalculator, tileOutputter,
				latLonPolygon.getPolygonElements()[0], zoom, xOffset, yOffset);
		// Unlike the plain polygon renderer, this area is not clipped to the request box.
		Area polygonArea = new Area(rootPolygon);

		// Subtract the holes from the base polygon
		for (int i = 1; i < latLonPolygon.getPolygonElements().length; i++) {
			Polygon subPolygon = getPolygonForMercatorElement(geoCalculator, tileOutputter,
					latLonPolygon.getPolygonElements()[i], zoom, xOffset, yOffset);
			Area subPolygonArea = new Area(subPolygon);
			polygonArea.subtract(subPolygonArea);
		}
		// Holes are left unpainted and show whatever the layer already held there.
		canvas.fill(polygonArea);
	}

	/**
	 * Converts a web mercator polygon element to a java Polygon. TODO: Method is
	 * duplicated in OsmPolygonSymbolizerRenderer!
	 */
	private Polygon getPolygonForMercatorElement(GeoCalculator geoCalculator, AbstractMapTileOutput tileOutputter,
			PostgresPolygonElement mercatorPolygonElement, double zoom, double xOffset, double yOffset) {

		// Convert line string to user specific pixel coordinates
		Point[] xyTilePoints = convertMercatorLineStringToTilePoints(
				mercatorPolygonElement.getPoints(), xOffset, yOffset, zoom, tileOutputter, geoCalculator);

		// Create Polygon from integer points
		int[][] xyValues = PostgresPolygonElement.getPointsAsIntArray(xyTilePoints);
		// xyValues[0] holds the x and xyValues[1] the y coordinates; the point count is taken from
		// the x array.
		Polygon polygon = new Polygon(xyValues[0], xyValues[1], xyValues[0].length);
		return polygon;
	}
}
