package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmMarkersSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.datasource.osm.PostgresLineString;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.renderer.blocking.RenderMarkerItem;
import de.zalbeza.maprender.renderer.blocking.RenderOverlapManager;
import de.zalbeza.maprender.renderer.text.TextRowContainer;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.symbols.SymbolsCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmMarkersSymbolizerRenderer extends AbstractSymbolizerRenderer {
	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Render the markers for the given point coordinate.
	 * @param markerSymbolizer
	 * @param renderLayer
	 * @param xyTilePixel
	 * @param zoom
	 * @param tileOutputter
	 * @param geoCalculator
	 * @param symbolsCache
	 * @param renderRequest
	 * @param rule
	 */
	public void renderMarkersSymbolizer(OsmMarkersSymbolizerAccessor markerSymbolizer,
			RenderImageLayer renderLayer, Point xyTilePixel, double zoom, AbstractMapTileOutput tileOutputter,
			GeoCalculator geoCalculator, SymbolsCache symbolsCache, RenderRequest renderRequest, OsmRuleAccessor rule) {
		Graphics2D canvas = renderLayer.getCanvas();

		// get variables
		boolean isWidthSet = markerSymbolizer.isWidthSet();
		boolean isHeightSet = markerSymbolizer.isHeightSet();
		boolean isFillSet = markerSymbolizer.isFillSet();
		boolean isStrokeSet = markerSymbolizer.isStrokeSet();
		double width = markerSymbolizer.getWidth();
		double height = markerSymbolizer.getHeight();
		float strokeWidth = markerSymbolizer.getStrokeWidth();
		// The diameter is only used for the ellipse. The ellipse is only drawn when drawEllipse
		// sets it from width.
		double diameter = -1; // -1 denotes no diameter
		boolean drawEllipse = false;
		boolean forgetPlacement = markerSymbolizer.getIgnorePlacement();

		// ensure that width and height are equal, if one of them is missing
		if ((isWidthSet) && (!isHeightSet)) { diameter = width; height = width; }
		if ((!isWidthSet) && (isHeightSet)) { diameter = height; width = height; }
		// if strokeWidth == 0 and fill is set, draw Ellipse instead of rect
		if ((strokeWidth == 0f) && (isFillSet)) { diameter = width; drawEllipse = true; }

		// define renderopacity
		float opacityFill = markerSymbolizer.getOpacity();
		// The fill opacity stays on the canvas. The stroke in renderEllipse replaces it with the
		// stroke opacity after filling.
		Composite renderOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacityFill);
		canvas.setComposite(renderOpacity);

		// define basic stroke
		canvas.setStroke(getBasicStroke(markerSymbolizer));

		// define fill
		Color colorFill = markerSymbolizer.getFill();
		// Without fill, the canvas keeps whatever colour it already had.
		if (isFillSet) canvas.setColor(colorFill);

		// check if we have a file in the record
		Optional<String> optionalFile = markerSymbolizer.getFile();
		if (optionalFile.isPresent()) {
			renderImage(renderRequest, markerSymbolizer, symbolsCache, geoCalculator, canvas, xyTilePixel, null, false,
					zoom, width, height, diameter, optionalFile.get(), isWidthSet, isHeightSet, drawEllipse, forgetPlacement, isFillSet, 0, null);
		} else {
			renderEllipse(renderRequest, markerSymbolizer, canvas, xyTilePixel, zoom,
					width, height, diameter, drawEllipse, forgetPlacement, isFillSet, isStrokeSet, 0, null);
		}
	}

	/**
	 * Render the markers for the given linestring.
	 * @param markerSymbolizer
	 * @param renderLayer
	 * @param mercatorLineString
	 * @param xOffset
	 * @param yOffset
	 * @param zoom
	 * @param tileOutputter
	 * @param geoCalculator
	 * @param symbolsCache
	 * @param renderRequest
	 * @param rule
	 */
	public void renderMarkersSymbolizer(OsmMarkersSymbolizerAccessor markerSymbolizer,
			RenderImageLayer renderLayer, PostgresLineString mercatorLineString, double xOffset, double yOffset, double zoom,
			AbstractMapTileOutput tileOutputter,  GeoCalculator geoCalculator, SymbolsCache symbolsCache, RenderRequest renderRequest,
			OsmRuleAccessor rule) {
		Graphics2D canvas = renderLayer.getCanvas();

		// get variables
		double spacing = markerSymbolizer.getSpacing();
		// The spacing is given in style units and is scaled to pixels for the current zoom.
		double zoomScaleMultiplicator = getZoomScaleMultiplicatorTextLine(zoom);
		double pixelSpacing = spacing * zoomScaleMultiplicator;
		boolean isWidthSet = markerSymbolizer.isWidthSet();
		boolean isHeightSet = markerSymbolizer.isHeightSet();
		boolean isFillSet = markerSymbolizer.isFillSet();
		boolean isStrokeSet = markerSymbolizer.isStrokeSet();
		double width = markerSymbolizer.getWidth();
		double height = markerSymbolizer.getHeight();
		float strokeWidth = markerSymbolizer.getStrokeWidth();
		double diameter = -1; // -1 denotes no diameter
		boolean drawEllipse = false;
		boolean forgetPlacement = markerSymbolizer.getIgnorePlacement();

		// ensure that width and height are equal, if one of them is missing
		if ((isWidthSet) && (!isHeightSet)) { diameter = width; height = width; }
		if ((!isWidthSet) && (isHeightSet)) { diameter = height; width = height; }
		// if strokeWidth == 0 and fill is set, draw Ellipse instead of rect
		if ((strokeWidth == 0f) && (isFillSet)) { diameter = width; drawEllipse = true; }

		// define renderopacity
		float opacityFill = markerSymbolizer.getOpacity();
		Composite renderOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacityFill);
		canvas.setComposite(renderOpacity);

		// define basic stroke
		canvas.setStroke(getBasicStroke(markerSymbolizer));

		// define fill
		Color colorFill = markerSymbolizer.getFill();
		if (isFillSet) canvas.setColor(colorFill);

		// get latLonPoints as xy tile values
		Point[] xyTilePoints = convertMercatorLineStringToTilePoints(mercatorLineString.getPoints(), xOffset, yOffset,
				zoom, tileOutputter, geoCalculator);

		// skip markers outside of the enlarged pixel bbox
		BoundingBox clipBBox = renderRequest.getBoundingBoxPixel();
		clipBBox.increaseBBox(tileOutputter.getTileSize());

		// Get lines
		LineSequence lineSequence = new LineSequence(xyTilePoints);

		// Get next render point iterator, starting at half the spacing, with the marker size as gap
		LineSequence.NextPointOnLineIterator<Point> nextRenderPointIterator =
				lineSequence.getIterator((pixelSpacing / 2) - 1, Math.max(width, height));

		// iterate over all markers
		while (nextRenderPointIterator.hasNext()) {
			Point xyTilePixel = nextRenderPointIterator.next();

			// if no point returned, continue
			if (xyTilePixel == null) continue;
			// Points outside the enlarged pixel bbox are dropped before the overlap check, so they
			// never block markers on this tile.
			if (!clipBBox.contains(xyTilePixel)) continue;

			// get current line
			int currentLineIndex = nextRenderPointIterator.getCurrentLineIndex();
			// The segment that holds the point sets the marker's rotation in renderImage.
			Line currentLine = (Line) nextRenderPointIterator.getIteratorLines().get(currentLineIndex);

			// check if we have a file in the record
			Optional<String> optionalFile = markerSymbolizer.getFile();
			if (optionalFile.isPresent()) {
				renderImage(renderRequest, markerSymbolizer, symbolsCache, geoCalculator, canvas, xyTilePixel, currentLine, true,
						zoom, width, height, diameter, optionalFile.get(), isWidthSet, isHeightSet, drawEllipse, forgetPlacement,
						isFillSet, pixelSpacing, lineSequence);
			} else {
				renderEllipse(renderRequest, markerSymbolizer, canvas, xyTilePixel,
						zoom, width, height, diameter, drawEllipse, forgetPlacement, isFillSet, isStrokeSet, pixelSpacing, lineSequence);
			}
		}
	}

	/**
	 * Render the symbol given in the file argument.
	 * If drawOnNullNull is true, the image is painted at 0/0 and then rotated.
	 * @param renderRequest
	 * @param markerSymbolizer
	 * @param symbolsCache
	 * @param geoCalculator
	 * @param canvas
	 * @param xyTilePixel
	 * @param currentLine
	 * @param drawOnNullNull
	 * @param zoom
	 * @param width
	 * @param height
	 * @param diameter
	 * @param file
	 * @param isWidthSet
	 * @param isHeightSet
	 * @param drawEllipse
	 * @param forgetPlacement
	 * @param isFillSet
	 * @param pixelSpacing
	 * @param lineSequence
	 */
	private void renderImage(RenderRequest renderRequest, OsmMarkersSymbolizerAccessor markerSymbolizer, SymbolsCache symbolsCache, GeoCalculator geoCalculator, Graphics2D canvas, Point xyTilePixel, Line currentLine, boolean drawOnNullNull,
			double zoom, double width, double height, double diameter, String file, boolean isWidthSet, boolean isHeightSet,
			boolean drawEllipse, boolean forgetPlacement, boolean isFillSet, double pixelSpacing, LineSequence lineSequence) {
		// get variables
		BufferedImage symbol = symbolsCache.getSymbol(file);

		// if no image given, throw!
		if (symbol == null) {
			log.error("renderImage: no symbol file available: " + file + ". Skip rendering of tile.");
			// A missing symbol aborts the whole tile, not just this marker.
			throw new RuntimeException("renderImage: no symbol file available: " + file + ". Skip rendering of tile.");
		}

		// use the symbol size if neither width nor height is set
		if ((isWidthSet == false) && (isHeightSet == false)) {
			// Without a configured size, the marker takes the symbol's own pixel size for the
			// rectangle and the overlap box.
			width = symbol.getWidth();
			height = symbol.getHeight();
		}

		// define vars
		Shape renderShape = null;

		// draw rectangle / ellipse
		// TODO: throw error if diameter still -1
		Rectangle rectangleShape = new Rectangle(
				(int) (xyTilePixel.getX() - width / 2), (int) (xyTilePixel.getY() - height / 2),
				(int) width, (int) height);
		Ellipse2D ellipseShape = new Ellipse2D.Double(
				xyTilePixel.getX() - diameter / 2, xyTilePixel.getY() - diameter / 2,
				diameter, diameter);

		// try to add it to overlap manager
			BoundingBox markerBBox = new BoundingBox(new Point(rectangleShape.getMinX(), rectangleShape.getMinY()), Math.max(width, height), Math.max(width, height));
			TextRowContainer dummyContainer;
			dummyContainer = TextRowContainer.createDummy(markerSymbolizer.toString());
			RenderMarkerItem renderMarkerItem = new RenderMarkerItem(markerBBox, xyTilePixel, zoom, renderRequest.getTileIndex(), markerSymbolizer.toString(),
					lineSequence, dummyContainer);
			RenderOverlapManager allOverlapManager = renderRequest.getRenderOverlapManager();
			// Overlap is tested before anything is drawn, so a rejected marker leaves no pixels
			// and no entry behind.
			if (allOverlapManager.hasOverlappingItemsMarkerSpacing(renderMarkerItem, true, true, true, true,
					pixelSpacing, lineSequence)) {
				return;
			}
			// With ignore-placement the marker is still checked against others, but it is not
			// registered. Later markers may therefore overlap it.
			if (forgetPlacement == false) {
				allOverlapManager.addRenderMarkerItem(renderMarkerItem);
			}

		// if image is to be rotated, then draw at 0/0 first
		if (drawOnNullNull == true) {
			// Line markers are rebuilt around 0/0 because the canvas is translated to the marker
			// point and rotated before filling. Only the line variant passes true here, and it
			// always passes a currentLine with it.
			rectangleShape = new Rectangle(
					(int) (0 - width / 2), (int) (0 - height / 2),
					(int) width, (int) height);
			ellipseShape = new Ellipse2D.Double(
					0 - diameter / 2, 0 - diameter / 2,
					diameter, diameter);
		}

		if (drawEllipse == true) { // draw the ellipse
			renderShape = ellipseShape;
		} else { // draw the rectangle
			renderShape = rectangleShape;
		}

		// mask with fill color if requested
		BufferedImage maskedSymbol = symbol;
		if (isFillSet) {
			Color colorFill = markerSymbolizer.getFill();
			maskedSymbol = getMaskedSymbol(symbol, colorFill);
		}

		// draw using a texture
		TexturePaint texture = new TexturePaint(maskedSymbol, rectangleShape);
		canvas.setPaint(texture);

		// Point markers have no line, so they are filled at their absolute tile position without
		// rotation.
		if (currentLine != null) {
			double rotateDegrees = geoCalculator.getRotation(
					currentLine.getStart().getX(), currentLine.getStart().getY(), currentLine.getStop().getX(), currentLine.getStop().getY());
			// shift odd heights by one pixel when the rotation exceeds +/-180 degrees
				if (height % 2 == 1) {
					if ((rotateDegrees > 180) || (rotateDegrees < -180)) {
						renderShape = new Rectangle(
								(int) (0 - width / 2), (int) (0 - height / 2 - 1),
								(int) width, (int) height);
					}
				}

			canvas.translate(xyTilePixel.getX(), xyTilePixel.getY());
			canvas.rotate(Math.toRadians(rotateDegrees));

			// render
			canvas.fill(renderShape);

			// Rotate back first and then translate back, the reverse order of 297-298. This puts
			// the canvas transform back for the next marker on the same canvas.
			canvas.rotate(Math.toRadians(-rotateDegrees));
			canvas.translate(-xyTilePixel.getX(), -xyTilePixel.getY());
		} else {
			canvas.fill(renderShape);
		}
	}

	/**
	 * Render the given ellipse or rectangle with the given parameters.
	 * @param renderRequest
	 * @param markerSymbolizer
	 * @param canvas
	 * @param xyTilePixel
	 * @param zoom
	 * @param width
	 * @param height
	 * @param diameter
	 * @param drawEllipse
	 * @param forgetPlacement
	 * @param isFillSet
	 * @param isStrokeSet
	 * @param pixelSpacing
	 * @param lineSequence
	 */
	private void renderEllipse(RenderRequest renderRequest, OsmMarkersSymbolizerAccessor markerSymbolizer,
			Graphics2D canvas, Point xyTilePixel, double zoom,
			double width, double height, double diameter,
			boolean drawEllipse, boolean forgetPlacement, boolean isFillSet, boolean isStrokeSet,
			double pixelSpacing, LineSequence lineSequence) {
		// define vars
		Shape renderShape = null;

		// draw rectangle / ellipse
		// TODO: throw error if diameter still -1
		Rectangle rectangleShape = new Rectangle(
				(int) (xyTilePixel.getX() - width / 2), (int) (xyTilePixel.getY() - height / 2),
				(int) width, (int) height);
		Ellipse2D ellipseShape = new Ellipse2D.Double(
				xyTilePixel.getX() - diameter / 2, xyTilePixel.getY() - diameter / 2,
				diameter, diameter);

		// try to add it to overlap manager
		BoundingBox markerBBox = new BoundingBox(rectangleShape, true);
		if (drawEllipse == true) { // draw the ellipse
			renderShape = ellipseShape;
		} else { // draw the rectangle
			markerBBox.increaseBBox(0);
			renderShape = rectangleShape;
		}
		TextRowContainer dummyContainer;
		dummyContainer = TextRowContainer.createDummy(markerSymbolizer.toString());
		RenderMarkerItem renderMarkerItem = new RenderMarkerItem(markerBBox, xyTilePixel, zoom, renderRequest.getTileIndex(), markerSymbolizer.toString(),
				lineSequence, dummyContainer);
		RenderOverlapManager allOverlapManager = renderRequest.getRenderOverlapManager();
		if (allOverlapManager.hasOverlappingItemsMarkerSpacing(renderMarkerItem, true, true, true, true,
				pixelSpacing, lineSequence)) {
			return;
		}
		if (forgetPlacement == false) {
			allOverlapManager.addRenderMarkerItem(renderMarkerItem);
		}

		// fill the shape
		if (isFillSet) {
			canvas.fill(renderShape);
		}

		// stroke the shape
		if (isStrokeSet) {
			Color colorStroke = markerSymbolizer.getStroke();
			canvas.setColor(colorStroke);
			float opacityStroke = markerSymbolizer.getStrokeOpacity();
			Composite renderOpacityStroke = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacityStroke);
			canvas.setComposite(renderOpacityStroke);

			canvas.draw(renderShape);
		}
	}

	/**
	 * Create a BasicStroke with the given parameters.
	 * @param markerSymbolizer
	 * @return
	 */
	private BasicStroke getBasicStroke(OsmMarkersSymbolizerAccessor markerSymbolizer) {
		float width = markerSymbolizer.getStrokeWidth();
		// Round caps and joins give rectangle corners a rounded outline.
		BasicStroke basicStroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		return basicStroke;
	}

}
