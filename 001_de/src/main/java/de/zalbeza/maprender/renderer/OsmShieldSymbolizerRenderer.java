/*
 * Draws road-style shields: a symbol image with a text label painted over it, either once at a
 * single tile pixel or repeatedly along a line geometry. Both public entry points resolve the
 * label text, colors, halo stroke and opacity from the symbolizer, then ask an OsmTextBoxLayouter
 * for the text rows and box before drawing anything. Each shield is registered with the request's
 * RenderOverlapManager, so later symbolizers in the same request can avoid it. The line variant
 * also picks a symbol file whose width and height indices best match the padded text box's aspect
 * ratio.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmShieldSymbolizerAccessor;
import de.zalbeza.maprender.datasource.RenderResultSetCache;
import de.zalbeza.maprender.datasource.osm.PostgresLineString;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.renderer.blocking.RenderMarkerItem;
import de.zalbeza.maprender.renderer.blocking.RenderOverlapManager;
import de.zalbeza.maprender.renderer.blocking.RenderShieldItem;
import de.zalbeza.maprender.renderer.text.TextRow;
import de.zalbeza.maprender.renderer.text.TextRowContainer;
import de.zalbeza.maprender.renderer.text.TextRowEntry;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.fonts.FontContext;
import de.zalbeza.maprender.resources.fonts.FontsUtil;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.symbols.SymbolsCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmShieldSymbolizerRenderer extends AbstractSymbolizerRenderer {
	
	/**
	 * Padding added around the text box in the line variant before the box is used to pick the
	 * symbol size and the default repeat step; the point variant does not use these values.
	 */
	public static final double SHIELD_TEXT_PADDING_WIDTH = 6.0;
	public static final double SHIELD_TEXT_PADDING_HEIGHT = 4.0;
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Renders one shield centered on xyTilePixel, with the symbol drawn at its natural size. It
	 * returns without drawing when the text is blank or the layouter finds no placement, and
	 * throws when the symbol file is not configured or not in the cache. The canvas stroke,
	 * composite, color, paint and font are left as the last draw set them.
	 */
	public void renderShieldSymbolizer(OsmShieldSymbolizerAccessor shieldSymbolizer, RenderImageLayer renderLayer, Point xyTilePixel, double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, SymbolsCache symbolsCache, RenderResultSetCache resultSetCache, RenderRequest renderRequest, OsmRuleAccessor rule) {
		Graphics2D canvas = renderLayer.getCanvas();
	    Graphics dummyCanvas = canvas.create();
	    int minimumLineLength = 4; // Minimum space between vertices required for placing the text box
	    RenderOverlapManager allOverlapManager = renderRequest.getRenderOverlapManager();
	    String textValue = extractText(shieldSymbolizer.getValue(), resultSetCache);
	    if (textValue == null || textValue.isBlank()) {
	    	dummyCanvas.dispose();
    		return;
    	}
    	Color colorHalo = shieldSymbolizer.getHaloFill();
		boolean isFillSet = shieldSymbolizer.isFillSet();
		boolean isForbidBorderPlacement = shieldSymbolizer.isForbidBorderPlacement();
		double spacing = shieldSymbolizer.getSpacing();
		double margin = shieldSymbolizer.getMargin();
		// Spacing is scaled by the zoom multiplier, while the margin is used unscaled as a pixel
		// value.
		double zoomScaleMultiplicator = getZoomScaleMultiplicator(zoom, 1.05);
		double pixelSpacing = spacing * zoomScaleMultiplicator;
		double pixelMargin = margin;
		// The halo stroke is optional; its presence alone decides whether the halo pass runs for
		// each text row below.
		Optional<BasicStroke> textHaloStroke = getTextHaloStroke(shieldSymbolizer.getHaloRadius());
		if (textHaloStroke.isPresent()) {
			canvas.setStroke(textHaloStroke.get());
		}
		Composite renderOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shieldSymbolizer.getOpacity().floatValue());
		canvas.setComposite(renderOpacity);
		Optional<String> optionalCDataFill = shieldSymbolizer.getFillCData();
		Color directColor = shieldSymbolizer.getFill();
		// The fill color comes from the CDATA expression when one is given, with the direct fill
		// color passed along as well; it is set on the canvas here only when a fill is configured,
		// but the text fill pass below always uses it.
		Color colorFill = extractColorFromCData(optionalCDataFill, directColor, resultSetCache, 1.0f);
		if (isFillSet) {
			canvas.setColor(colorFill);
		} 
    	Optional<String> optionalFile = shieldSymbolizer.getFile();
    	if (!optionalFile.isPresent()) {
    		dummyCanvas.dispose();
    		log.error("renderShieldSymbolizer: no symbol file given");
    		throw new RuntimeException("renderShieldSymbolizer: no symbol file was given. This is most likely a misconfiguration.");
    	}
    	BufferedImage symbol = symbolsCache.getSymbol(optionalFile.get());
    	if (symbol == null) {
    		dummyCanvas.dispose();
    		log.error("renderShieldSymbolizer: no symbol file available: "+optionalFile+". Skip rendering of tile.");
    		throw new RuntimeException("renderShieldSymbolizer: no symbol file available: "+optionalFile+". Skip rendering of tile.");
    	}
    	BufferedImage maskedSymbol = symbol;
    	int width = symbol.getWidth();
		int height = symbol.getHeight();
		// Centers the symbol on the pixel using integer halving, so an odd width such as 25 shifts
		// it left by 12 pixels rather than 12.5.
		Rectangle rectangleShapeTexture = new Rectangle((int)(xyTilePixel.getX() - width / 2), (int) (xyTilePixel.y - height / 2), width, height);
		BoundingBox symbolBoundingBox = new BoundingBox(rectangleShapeTexture, true);
	    
    	OsmTextBoxLayouter textBoxLayouter = new OsmTextBoxLayouter();
    	textBoxLayouter.init(renderRequest, shieldSymbolizer, canvas, zoom);
    	// The layouter records its results internally; the getters below are only read once it
    	// reports that a placement was found.
    	boolean foundPlacement = textBoxLayouter.calculateBestFittingPosition(textValue, xyTilePixel, pixelSpacing, pixelMargin, shieldSymbolizer.getPlacements(), symbolBoundingBox, minimumLineLength, isForbidBorderPlacement, renderRequest.getBoundingBoxPixel());
    	
	   	if (!foundPlacement) {
	   		dummyCanvas.dispose();
			return;
	   	}
	   	
	   	OsmTextPointRenderHints textPointRenderHints = textBoxLayouter.getFoundTextPointRenderingHints();
	   	TextRowContainer textRows = textBoxLayouter.getTextRowContainer();
	   	BoundingBox textBBox = textBoxLayouter.getFoundBoundingBox();
	   	FontContext adjustedFontContext = textBoxLayouter.getFontContext();
	   	
	   	RenderMarkerItem renderMarkerItem = new RenderMarkerItem(symbolBoundingBox, xyTilePixel, zoom, renderRequest.getTileIndex(), textValue, textRows);
	   	RenderShieldItem renderShieldItem = textBoxLayouter.getFoundRenderShieldItem();
	   	
    	// Both the shield and the marker are registered before drawing, so any later overlap check
    	// in this request sees them.
    	allOverlapManager.addRenderShieldItem(renderShieldItem);
    	allOverlapManager.addRenderMarkerItem(renderMarkerItem);
    	
    	// The anchor rectangle equals the image size and position, so the symbol's origin lines up
    	// with the rectangle and the image appears exactly once, unscaled.
    	TexturePaint texture = new TexturePaint(maskedSymbol, rectangleShapeTexture);
    	canvas.setPaint(texture);
    	canvas.fill(rectangleShapeTexture); // Fill with texture
		
		int fontType = shieldSymbolizer.getFaceStyle();
		// Each row is drawn twice: first the optional halo outlines, then the filled glyphs on
		// top, so the fill covers the inner half of the halo stroke.
		for (int i = 0; i < textRows.getTextRows().size(); i++) {
			TextRow textRow = textRows.getTextRows().get(i);
    		BoundingBox rowBBox = textPointRenderHints.getTextRowBoundingBox(textRow, i, textBBox);
    		// Saves the face style in effect at the row start, so the fill pass can restart from
    		// it after the halo pass has applied this row's style switches.
    		int rowFontType = fontType;
			if (textHaloStroke.isPresent()) {
				canvas.setColor(colorHalo);
		    	double leftX = rowBBox.getLeft();
				for (int k = 0; k < textRow.getTextRowEntries().size(); k++) {
					TextRowEntry entry = textRow.getTextRowEntries().get(k);
					// Entries of type 1 carry only a face-style switch that applies to the letters
					// after them; other entries carry text.
					if (entry.getType() == 1) {
						fontType = entry.getFaceStyle();
			    	} else {
			    		String entryText = entry.getParsedText(textRow.getWrapCharacter());
				    	for (int t = 0; t < entryText.length(); t++) {
				    		String currentLetter = ""+entryText.charAt(t);
				    		// A clone is changed so the face style of the shared layouter font
				    		// context stays untouched; a font is then chosen for each single
				    		// letter.
				    		FontContext dummyFontContext = adjustedFontContext.clone();
					    	dummyFontContext.setFaceStyle(fontType);
				    		Font font = FontsUtil.getBestFittingFont(dummyFontContext, currentLetter);
				    		canvas.setFont(font); // <- this also sets the font size correctly
				    		FontMetrics fontMetrics = canvas.getFontMetrics();
				    		GlyphVector glyphVector = font.createGlyphVector(canvas.getFontRenderContext(), currentLetter);
				    		float getDescend = fontMetrics.getMaxDescent();
				    		// The halo outline is shifted left by half the halo radius, and the
				    		// baseline sits at the row bottom minus the maximum descent so
				    		// descenders stay inside the row box.
				    		Shape textShape = glyphVector.getOutline((float) leftX - (shieldSymbolizer.getHaloRadius().floatValue() / 2.0f), (float) rowBBox.getBottom() - getDescend);
				    		canvas.draw(textShape);
				    		int letterWidth = fontMetrics.stringWidth(currentLetter);
				    		// Letters are advanced by their individual string widths, so no
				    		// kerning between neighbouring letters is applied.
				    		leftX += letterWidth;
					    }
			    	}
		    	}
			}
				// This fill pass runs whether or not a halo was drawn; the face style it leaves
				// behind carries over as the starting style of the next row.
				canvas.setColor(colorFill);
				fontType = rowFontType;
		    	double leftX = rowBBox.getLeft();
				for (int k = 0; k < textRow.getTextRowEntries().size(); k++) {
					TextRowEntry entry = textRow.getTextRowEntries().get(k);
					if (entry.getType() == 1) {
						fontType = entry.getFaceStyle();
			    	} else {
			    		String entryText = entry.getParsedText(textRow.getWrapCharacter());
				    	for (int t = 0; t < entryText.length(); t++) {
				    		String currentLetter = ""+entryText.charAt(t);
				    		FontContext dummyFontContext = adjustedFontContext.clone();
					    	dummyFontContext.setFaceStyle(fontType);
				    		Font font = FontsUtil.getBestFittingFont(dummyFontContext, currentLetter);
				    		canvas.setFont(font); // <- this also sets the font size correctly
				    		FontMetrics fontMetrics = canvas.getFontMetrics();
				    		GlyphVector glyphVector = font.createGlyphVector(canvas.getFontRenderContext(), currentLetter);
				    		float getDescend = fontMetrics.getMaxDescent();
				    		Shape textShape = glyphVector.getOutline((float) leftX, (float) rowBBox.getBottom() - getDescend);
				    		canvas.fill(textShape);
				    		int letterWidth = fontMetrics.stringWidth(currentLetter);
				    		leftX += letterWidth;
					    }
			    	}
		    	}
			}
		dummyCanvas.dispose();
		}
	
	/**
	 * Renders shields repeatedly along a line given in mercator coordinates. The symbol file name
	 * is chosen from [width]/[height] placeholders sized to the padded text box. Positions come
	 * from a line iterator, and drawing stops at the first position that conflicts with an
	 * existing item. When no symbol file is configured, nothing is drawn and no error is raised.
	 */
	public void renderShieldSymbolizer(OsmShieldSymbolizerAccessor shieldSymbolizer, RenderImageLayer renderLayer, PostgresLineString mercatorLineString, double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, SymbolsCache symbolsCache, RenderResultSetCache resultSetCache, RenderRequest renderRequest, OsmRuleAccessor rule) {
		Graphics2D canvas = renderLayer.getCanvas();
	    int minimumLineLength = 0; // Minimum space between vertices required for placing the text box
	    String textValue = extractText(shieldSymbolizer.getValue(), resultSetCache);
    	if (textValue == null || textValue.isBlank()) {
    		return;
    	}
    	Color colorHalo = shieldSymbolizer.getHaloFill();
		boolean isFillSet = shieldSymbolizer.isFillSet();
		boolean isForbidBorderPlacement = shieldSymbolizer.isForbidBorderPlacement();
		double spacing = shieldSymbolizer.getSpacing();
		double repeatDistance = shieldSymbolizer.getRepeatDistance();
		double margin = shieldSymbolizer.getMargin();
		double zoomScaleMultiplicator = getZoomScaleMultiplicator(zoom, 1.05);
		double pixelSpacing = spacing * zoomScaleMultiplicator;
		// A repeat distance of zero or less after scaling makes the iterator below step by the
		// text box radius instead.
		double pixelRepeating = repeatDistance * zoomScaleMultiplicator;
		double pixelMargin = margin;
		Optional<BasicStroke> textHaloStroke = getTextHaloStroke(shieldSymbolizer.getHaloRadius());
		if (textHaloStroke.isPresent()) {
			canvas.setStroke(textHaloStroke.get());
		}
		Composite renderOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shieldSymbolizer.getOpacity().floatValue());
		canvas.setComposite(renderOpacity);
		Optional<String> optionalCDataFill = shieldSymbolizer.getFillCData();
		Color directColor = shieldSymbolizer.getFill();
		Color colorFill = extractColorFromCData(optionalCDataFill, directColor, resultSetCache, 1.0f);
		if (isFillSet) {
			canvas.setColor(colorFill);
		} 
	    OsmTextBoxLayouter textBoxLayouter = new OsmTextBoxLayouter();
    	textBoxLayouter.init(renderRequest, shieldSymbolizer, canvas, zoom);
    	// The text is laid out at the origin only to get its rows and box size, because each copy
    	// is later centered on a point along the line.
    	textBoxLayouter.calculateBestFittingPosition(textValue, new Point(0.0, 0.0), pixelSpacing, pixelMargin, shieldSymbolizer.getPlacements(), minimumLineLength, isForbidBorderPlacement, renderRequest.getBoundingBoxPixel());
		OsmTextPointRenderHints textPointRenderHints = textBoxLayouter.getFoundTextPointRenderingHints();
	   	TextRowContainer textRows = textBoxLayouter.getTextRowContainer();
	   	BoundingBox textBBox = textBoxLayouter.getFoundBoundingBox();
	   	FontContext adjustedFontContext = textBoxLayouter.getFontContext();
	    // Extend the text box by the shield padding
	    textBBox.increaseBBox(SHIELD_TEXT_PADDING_WIDTH, SHIELD_TEXT_PADDING_HEIGHT);

    	// Projects the line's mercator points into tile pixel coordinates, which the iterator then
    	// walks.
    	Point[] xyTilePoints = convertMercatorLineStringToTilePoints(mercatorLineString.getPoints(), xOffset, yOffset, zoom, tileOutputter, geoCalculator);
    	LineSequence lineSequence = new LineSequence(xyTilePoints);
    	// The step is the scaled repeat distance when positive, otherwise the padded box radius,
    	// so shields of a big label sit further apart by default.
    	LineSequence.NextPointOnLineIterator<Point> nextShieldRenderPointIterator = lineSequence.getIterator(pixelRepeating > 0.0 ? pixelRepeating : textBBox.getRadius(), pixelMargin);

    	// Width and height are taken while the box is still padded; the box itself is then shrunk
    	// back, so the text rows are laid out within the unpadded size.
    	double textBBoxWidth = textBBox.getWidth();
    	double textBBoxHeight = textBBox.getHeight();
    	textBBox.decreaseBBox(SHIELD_TEXT_PADDING_WIDTH, SHIELD_TEXT_PADDING_HEIGHT);
    	
    	// One pixel is taken off each padded dimension before choosing the symbol's width and
    	// height indices.
    	Point bestFittingSymbolWidthHeight = getBestFittingSymbolWidthHeight(textBBoxWidth - 1, textBBoxHeight - 1);
    	Optional<String> optionalFile = shieldSymbolizer.getFile();
    	if (optionalFile.isPresent()) {
	    	String symbolFileName = getWidthHeightSymbolFileName(optionalFile.get(), bestFittingSymbolWidthHeight);
	    	BufferedImage symbol = symbolsCache.getSymbol(symbolFileName); // e.g. highway_shield_[width]x[height].svg -> highway_shield_3x1.svg
		    
		    while (nextShieldRenderPointIterator.hasNext()) {
		    	Point xyTilePixel = nextShieldRenderPointIterator.next();
		    	// The same box object is moved to each position; the row boxes computed below are
		    	// relative to its new center.
		    	textBBox.centerTo(xyTilePixel);
		    	RenderShieldItem renderShieldItem = new RenderShieldItem(textBBox, xyTilePixel, zoom, renderRequest.getTileIndex(), shieldSymbolizer.toString(), textRows);
		    	RenderOverlapManager allOverlapManager = renderRequest.getRenderOverlapManager();
				// A spacing conflict ends the whole line with return, not just this position, so
				// no later shields on this line are drawn.
				if (allOverlapManager.hasOverlappingItemsShieldSpacing(renderShieldItem, true, true, true, true, pixelSpacing, pixelMargin, textValue)) {
					return;
				}
				// With border placement forbidden, a shield not inside the tile is skipped without
				// being registered, and the iteration continues.
				if (isForbidBorderPlacement && !allOverlapManager.isInTile(renderShieldItem, renderRequest.getBoundingBoxPixel())) continue;
				
				allOverlapManager.addRenderShieldItem(renderShieldItem);
		    	
		    	double effectiveSymbolWidthHeightRation = symbol.getWidth() / (double)symbol.getHeight();
				BufferedImage maskedSymbol = symbol;
				// The height follows the chosen symbol's aspect ratio rather than the text: a
				// 60x20 symbol (ratio 3) with a padded width of 47 gives floor(47 / 3) = 15.
				textBBoxHeight = Math.floor(textBBoxWidth / effectiveSymbolWidthHeightRation); // adapt height to the symbol's aspect ratio
		    	double rectX = xyTilePixel.getX() - textBBoxWidth/2.0;
				double rectY = xyTilePixel.getY() - textBBoxHeight/2.0;
				Rectangle rectangleShape = new Rectangle((int)rectX, (int)rectY, (int)textBBoxWidth, (int)textBBoxHeight);
				// The texture anchor is one pixel smaller than the filled area, so the image is
				// scaled to that size and the last column and row start the next repeat of the
				// texture.
				Rectangle rectangleShapeTexture = new Rectangle((int)rectX, (int)rectY, (int)textBBoxWidth-1, (int)textBBoxHeight-1);
		    	TexturePaint texture = new TexturePaint(maskedSymbol, rectangleShapeTexture);
		    	canvas.setPaint(texture);
		    	canvas.fill(rectangleShape); // Fill with texture
		    	
				// The face style restarts from the symbolizer's style at each position, so
				// switches from one shield do not leak into the next.
				int fontType = shieldSymbolizer.getFaceStyle();
				for (int i = 0; i < textRows.getTextRows().size(); i++) {
					TextRow textRow = textRows.getTextRows().get(i);
		    		BoundingBox rowBBox = textPointRenderHints.getTextRowBoundingBox(textRow, i, textBBox);
		    		int rowFontType = fontType;
					if (textHaloStroke.isPresent()) {
						canvas.setColor(colorHalo);
				    	double leftX = rowBBox.getLeft();
						for (int k = 0; k < textRow.getTextRowEntries().size(); k++) {
							TextRowEntry entry = textRow.getTextRowEntries().get(k);
							if (entry.getType() == 1) {
								fontType = entry.getFaceStyle();
					    	} else {
					    		String entryText = entry.getParsedText(textRow.getWrapCharacter());
						    	for (int t = 0; t < entryText.length(); t++) {
						    		String currentLetter = ""+entryText.charAt(t);
						    		FontContext dummyFontContext = adjustedFontContext.clone();
							    	dummyFontContext.setFaceStyle(fontType);
						    		Font font = FontsUtil.getBestFittingFont(dummyFontContext, currentLetter);
						    		canvas.setFont(font); // <- this also sets the font size correctly
						    		FontMetrics fontMetrics = canvas.getFontMetrics();
						    		GlyphVector glyphVector = font.createGlyphVector(canvas.getFontRenderContext(), currentLetter);
						    		float getDescend = fontMetrics.getMaxDescent();
						    		Shape textShape = glyphVector.getOutline((float) leftX - (shieldSymbolizer.getHaloRadius().floatValue() / 2.0f), (float) rowBBox.getBottom() - getDescend);
						    		canvas.draw(textShape);
						    		int letterWidth = fontMetrics.stringWidth(currentLetter);
						    		leftX += letterWidth;
							    }
					    	}
				    	}
					}
						// As in the point variant, the fill pass always runs and restarts from the
						// row's saved face style.
						canvas.setColor(colorFill);
						fontType = rowFontType;
				    	double leftX = rowBBox.getLeft();
						for (int k = 0; k < textRow.getTextRowEntries().size(); k++) {
							TextRowEntry entry = textRow.getTextRowEntries().get(k);
							if (entry.getType() == 1) {
								fontType = entry.getFaceStyle();
					    	} else {
					    		String entryText = entry.getParsedText(textRow.getWrapCharacter());
						    	for (int t = 0; t < entryText.length(); t++) {
						    		String currentLetter = ""+entryText.charAt(t);
						    		FontContext dummyFontContext = adjustedFontContext.clone();
							    	dummyFontContext.setFaceStyle(fontType);
						    		Font font = FontsUtil.getBestFittingFont(dummyFontContext, currentLetter);
						    		canvas.setFont(font); // <- this also sets the font size correctly
						    		FontMetrics fontMetrics = canvas.getFontMetrics();
						    		GlyphVector glyphVector = font.createGlyphVector(canvas.getFontRenderContext(), currentLetter);
						    		float getDescend = fontMetrics.getMaxDescent();
						    		Shape textShape = glyphVector.getOutline((float) leftX, (float) rowBBox.getBottom() - getDescend);
						    		canvas.fill(textShape);
						    		int letterWidth = fontMetrics.stringWidth(currentLetter);
						    		leftX += letterWidth;
							    }
					    	}
				    	}
					}
				}
		    }
    	}
	
	/**
	 * Candidate shield sizes in pixels; the selection loop is hard-coded to 11 widths and 4
	 * heights, so both lengths must stay in step with it.
	 */
	private double shieldSizeWidthMappings[] = { 16, 22, 28, 34, 40, 47, 53, 59, 65, 71, 78 }; // 11
	private double shieldSizeHeightMappings[] = { 18, 30, 42, 54 }; // 4
	
	// Returns the 1-based width and height indices of the shield size whose aspect ratio is closest to the given one
	private Point getBestFittingSymbolWidthHeight(double width, double height) {
		double ratio = width / height;
		double bestFitRatioDiff = Double.MAX_VALUE;
		int bestFitWidth = -1, bestFitHeight = -1;
		for (int i = 1; i <= 11; i++) {
			for (int j = 1; j <= 4; j++) {
				double currentRatio = shieldSizeWidthMappings[i-1] / shieldSizeHeightMappings[j-1];
				double currentRatioDiff = Math.max(currentRatio, ratio) - Math.min(currentRatio, ratio);
				if (currentRatioDiff < bestFitRatioDiff) {
					bestFitRatioDiff = currentRatioDiff;
					bestFitWidth = i;
					bestFitHeight = j;
				}
			}
		}
		return new Point(bestFitWidth, bestFitHeight);
	}

	/**
	 * Substitutes every literal [width] and [height] placeholder with the integer indices, e.g.
	 * (9, 2) turns shield_[width]x[height].png into shield_9x2.png; a name without placeholders is
	 * returned unchanged.
	 */
	private String getWidthHeightSymbolFileName(String symbolFileNameWithPlaceholders, Point bestFittingSymbolWidthHeight) {
		String symbolFileName = symbolFileNameWithPlaceholders.replaceAll("\\[width\\]", (int)bestFittingSymbolWidthHeight.getX()+"").replaceAll("\\[height\\]", (int)bestFittingSymbolWidthHeight.getY()+"");
		return symbolFileName;
	}
}
