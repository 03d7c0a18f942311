/*
 * Fills a map polygon onto a render layer, optionally with a blurred drop shadow. Element 0 of the
 * polygon is the outer ring and later elements are holes. Each element is projected to pixels and
 * turned into an AWT Area; the ring is clipped to an enlarged request box and the holes are
 * subtracted. Without a shadow the area is filled straight onto the layer's canvas. With one, the
 * shadow and the polygon are painted on a separate padded layer, which is blurred and then merged
 * back.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmLayerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmPolygonSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.datasource.kml.KmlLineString;
import de.zalbeza.maprender.datasource.osm.PostgresPolygon;
import de.zalbeza.maprender.datasource.osm.PostgresPolygonElement;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.util.color.ColorUtil;
import de.zalbeza.maprender.util.filter.BlurFilter;
import de.zalbeza.maprender.util.filter.ShadowFilter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmPolygonSymbolizerRenderer extends AbstractSymbolizerRenderer {

	protected Logger log = LoggerFactory.getLogger(this.getClass());


	/**
	 * Wraps the KML line string in a PostgresPolygon and delegates to the overload below, so both
	 * inputs share one drawing path.
	 */
	public void renderPolygonSymbolizer(OsmPolygonSymbolizerAccessor polygonSymbolizer,
			RenderImageLayer renderLayer, KmlLineString kmlLineString, double xOffset, double yOffset,
			double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule,
			RenderRequest renderRequest, OsmLayerAccessor layer) {
		PostgresPolygon latLonPolygon = new PostgresPolygon(kmlLineString);
		renderPolygonSymbolizer(polygonSymbolizer, renderLayer, latLonPolygon, xOffset, yOffset, zoom, tileOutputter,
				geoCalculator, rule, renderRequest, layer);

	}

	public void renderPolygonSymbolizer(OsmPolygonSymbolizerAccessor polygonSymbolizer,
			RenderImageLayer renderLayer, PostgresPolygon latLonPolygon, double xOffset, double yOffset,
			double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule,
			RenderRequest renderRequest, OsmLayerAccessor layer) {
		// A polygon with no elements draws nothing; past this check element 0 is always present.
		if (latLonPolygon.getPolygonElements().length == 0) {
			return;
		}

		Graphics2D canvas = renderLayer.getCanvas();

		Color fillColor = polygonSymbolizer.getFill();
		float fillOpacity = polygonSymbolizer.getFillOpacity();
		fillColor = ColorUtil.getColor(fillColor, fillOpacity);

		Boolean shadow = polygonSymbolizer.getShadow();
		Color shadowColor = polygonSymbolizer.getShadowColor();
		int shadowDirection = polygonSymbolizer.getShadowDirection();
		int shadowOffset = polygonSymbolizer.getShadowOffset();
		int shadowRadius = polygonSymbolizer.getShadowRadius();

		// Only the outer ring is clipped; the holes are subtracted later in each branch.
		Polygon rootPolygon = getPolygonForMercatorElement(geoCalculator, tileOutputter,
				latLonPolygon.getPolygonElements()[0], zoom, xOffset, yOffset);
		Area polygonArea = new Area(rootPolygon);

		// The box is cloned so that growing it leaves the request's own box unchanged. It is grown
		// by an amount set by its width, so edges lying just outside the tile survive the clip.
		BoundingBox clipBBox = renderRequest.getBoundingBoxPixel().clone();
		clipBBox.increaseBBox(clipBBox.getWidth());
		polygonArea = clipAreaToBBox(polygonArea, clipBBox);

		// The shadow layer is the tile size plus the radius on each side, for example 256 + 2 × 8
		// = 272 for radius 8. Everything drawn on it is shifted by (radius, radius) so the blur
		// has room at the edges.
		if (shadow) {
			// Create new layer for shadowed canvas
			RenderImageLayer shadowLayer = renderRequest.getRenderImage().createLayer(
					"render-polygon-shadow-canvas",
					renderRequest.getTileOutputter().getTileSize() + (2 * shadowRadius));
			Graphics2D shadowCanvas = shadowLayer.getCanvas();
			shadowCanvas.setColor(shadowColor);

			// Subtract the holes from the base polygon
			Area shadowPolygonArea = (Area) polygonArea.clone();
			// The shadow works on its own copy, so polygonArea still holds only the outer ring
			// afterwards.
			for (int i = 1; i < latLonPolygon.getPolygonElements().length; i++) {
				Polygon subPolygon = getPolygonForMercatorElement(geoCalculator, tileOutputter,
						latLonPolygon.getPolygonElements()[i], zoom, xOffset, yOffset);
				Area shadowSubPolygonArea = new Area(subPolygon);
				shadowPolygonArea.subtract(shadowSubPolygonArea);
			}

			// Rotate and move to target position
			AffineTransform transform = new AffineTransform();
			// Rotate, shift up, rotate back moves the shape by the offset in the direction of the
			// angle, counted from straight up. Angle 0 moves it offset pixels up; angle 90 moves
			// it right, since rotating (0, -offset) by 90° gives (offset, 0). The last translate
			// adds the padding.
			transform.rotate(Math.toRadians(shadowDirection));
			transform.translate(0.0, -shadowOffset);
			transform.rotate(Math.toRadians(-shadowDirection));
			transform.translate(shadowRadius, shadowRadius);
			shadowPolygonArea.transform(transform);
			shadowCanvas.fill(shadowPolygonArea);

			// Apply Blur
			ShadowFilter shadowFilter = new ShadowFilter(shadowRadius);
			BlurFilter blurFilter = new BlurFilter(shadowRadius);
			// The shadow filter and then the blur filter yield a new image that replaces the
			// layer's image.
			BufferedImage bluredImage = shadowFilter.filter(shadowLayer.getImage(), null);
			bluredImage = blurFilter.filter(bluredImage, null);
			shadowLayer.setImage(bluredImage);

			// Render polygon in final size on top of shadow
			shadowCanvas = shadowLayer.getCanvas();
			// The canvas is fetched again after setImage, so drawing lands on the blurred image.
			shadowCanvas.setColor(fillColor);
			// The SRC composite writes the fill's pixels, alpha included, instead of blending
			// them, so the shadow does not show through beneath a translucent fill.
			shadowCanvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
			for (int i = 1; i < latLonPolygon.getPolygonElements().length; i++) {
				Polygon subPolygon = getPolygonForMercatorElement(geoCalculator, tileOutputter,
						latLonPolygon.getPolygonElements()[i], zoom, xOffset, yOffset);
				Area subPolygonArea = new Area(subPolygon);
				polygonArea.subtract(subPolygonArea);
			}
			// Move to real polygon position
			transform = new AffineTransform();
			transform.translate(shadowRadius, shadowRadius);
			polygonArea.transform(transform);
			// The polygon gets the same padding shift but no offset, so it sits at its true place.
			// The padded layer is then merged onto renderLayer using the same radius.
			shadowCanvas.fill(polygonArea);

			// Merge shadow to canvas
			renderRequest.getRenderImage().mergeToLayer(shadowLayer, renderLayer, shadowRadius);

		} else {
			canvas.setColor(fillColor);

			// Subtract the holes from the base polygon
			for (int i = 1; i < latLonPolygon.getPolygonElements().length; i++) {
				Polygon subPolygon = getPolygonForMercatorElement(geoCalculator, tileOutputter,
						latLonPolygon.getPolygonElements()[i], zoom, xOffset, yOffset);
				Area subPolygonArea = new Area(subPolygon);
				polygonArea.subtract(subPolygonArea);
			}
			canvas.fill(polygonArea);
		}
	}

	private Area clipAreaToBBox(Area area, BoundingBox pixelBBox) {
		Rectangle pixelBBoxRect = pixelBBox.getRectangle();
		Area bboxArea = new Area(pixelBBoxRect);
		area.intersect(bboxArea);
		return area;
	}

	/**
	 * Builds a blank image with the source's color model, grown by the radius on every side and
	 * truncated to int: a width of 256 with radius 2.5 gives 261.
	 */
	public BufferedImage createLargerImage(BufferedImage src, float radius) {
		ColorModel dstCM = src.getColorModel();
		return new BufferedImage(dstCM,
				dstCM.createCompatibleWritableRaster((int) (src.getWidth() + 2 * radius),
						(int) (src.getHeight() + 2 * radius)),
				dstCM.isAlphaPremultiplied(), null);
	}

	/**
	 * Converts a web mercator polygon element to a java Polygon. TODO: Method is
	 * duplicated in OsmPolygonTileSymbolizerRenderer!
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

	/**
	 * A width of 0 gives the thinnest line the device can draw, with round caps and miter joins.
	 */
	private BasicStroke getBasicStroke() {
		float width = 0.0f;
		int lineCap = BasicStroke.CAP_ROUND;
		int lineJoin = BasicStroke.JOIN_MITER;
		BasicStroke basicStroke = new BasicStroke(width, lineCap, lineJoin);

		return basicStroke;
	}

}
