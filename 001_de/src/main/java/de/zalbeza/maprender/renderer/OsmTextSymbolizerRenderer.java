/*
 * Draws map feature labels onto a tile canvas, either as rows of text around one pixel point or as
 * letters laid one by one along a line or polygon outline. The polygon overload reduces its input
 * to a line string, which is converted to tile pixel points, so every line label ends in the
 * Point[] overload. That overload proposes anchor points along the line; for each one,
 * renderTextOnLine asks calculatePositioningHints whether the letters fit, read upright and avoid
 * collisions, and then renderWordOnLine draws them. Placed labels are registered with the
 * request's RenderOverlapManager (point labels only when overlap is not allowed), and that shared
 * state keeps later labels away from earlier ones.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmTextSymbolizerAccessor;
import de.zalbeza.maprender.datasource.RenderResultSetCache;
import de.zalbeza.maprender.datasource.osm.PostgresLineString;
import de.zalbeza.maprender.datasource.osm.PostgresPolygon;
import de.zalbeza.maprender.datasource.osm.PostgresPolygonElement;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Circle;
import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.renderer.blocking.RenderOverlapManager;
import de.zalbeza.maprender.renderer.blocking.RenderSrtmTextItem;
import de.zalbeza.maprender.renderer.blocking.RenderTextItem;
import de.zalbeza.maprender.renderer.blocking.RenderTextLineItem;
import de.zalbeza.maprender.renderer.text.TextRow;
import de.zalbeza.maprender.renderer.text.TextRowContainer;
import de.zalbeza.maprender.renderer.text.TextRowEntry;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.fonts.FontContext;
import de.zalbeza.maprender.resources.fonts.FontsUtil;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its only field is the logger; every label's data arrives through parameters, and the shared
 * overlap manager comes from the RenderRequest.
 */
public class OsmTextSymbolizerRenderer extends AbstractSymbolizerRenderer {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Renders a label as one or more rows anchored at xyTilePixel. The text is resolved from the
     * result set, split into rows and given a bounding box. If that box overlaps any registered
     * item, the label is dropped before anything is drawn. Otherwise each row is drawn twice:
     * first as a halo outline when a halo stroke exists, then as filled glyphs, so the fill lies
     * over the halo outline.
     */
    public void renderTextSymbolizer(OsmTextSymbolizerAccessor textSymbolizer, RenderImageLayer renderLayer, Point xyTilePixel,
                                     double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator,
                                     RenderResultSetCache resultSetCache, RenderRequest renderRequest, OsmRuleAccessor rule) {
        Graphics2D canvas = renderLayer.getCanvas();
        // A child Graphics used only for font measurement while splitting rows and sizing the box;
        // it is disposed on every return path below.
        Graphics dummyCanvas = canvas.create();

        FontContext fontContext = new FontContext(renderRequest, textSymbolizer);
        // Passed to getTextRowContainer as its minimum line length when the text is broken into
        // rows.
        int minimumLineLength = 4;

        String textValue = extractText(textSymbolizer.getValue(), resultSetCache);
        // Null or whitespace-only values produce no label and register nothing with the overlap
        // manager.
        if (textValue == null || textValue.isBlank()) {
            dummyCanvas.dispose();
            return;
        }

        // With allowOverlap set, the label is still tested against existing items below but is not
        // registered, so later labels may be drawn over it.
        boolean forgetPlacement = textSymbolizer.getAllowOverlap();
        Color colorHalo = textSymbolizer.getHaloFill();
        Color color = textSymbolizer.getFill();
        // The stroke is applied to the shared canvas once and is used by every canvas.draw in the
        // halo pass; an empty Optional skips the halo pass entirely.
        Optional<BasicStroke> textHaloStroke = getTextHaloStroke(textSymbolizer.getHaloRadius());
        if (textHaloStroke.isPresent()) {
            canvas.setStroke(textHaloStroke.get());
        }

        OsmTextPointRenderHints textPointRenderHints = new OsmTextPointRenderHints(textSymbolizer);

        // TODO: ist der Text im Koordinatensystem bounds gedreht?
        TextRowContainer textRows =
            textPointRenderHints.getTextRowContainer(textValue, fontContext, dummyCanvas, minimumLineLength);
        // The box of all rows, placed relative to xyTilePixel, is what both the overlap check and
        // the per-row boxes below are derived from.
        BoundingBox textBBox = textPointRenderHints.getTextBoundingBox(xyTilePixel, textRows, null, fontContext, dummyCanvas);
        RenderTextItem renderTextItem = new RenderTextItem(textBBox, xyTilePixel, textRows, zoom, renderRequest.getTileIndex(),
            textRows, textSymbolizer.toString());

        RenderOverlapManager allOverlapManager = renderRequest.getRenderOverlapManager();

        // Tests the box against every kind of registered item (all four flags true); any hit drops
        // the label.
        if (allOverlapManager.hasOverlappingItems(renderTextItem, true, true, true, true)) {
            dummyCanvas.dispose();
            return;
        }

        if (!forgetPlacement) {
            allOverlapManager.addRenderTextItem(renderTextItem);
        }

        int fontType = textSymbolizer.getFaceStyle();

        // Each row gets its own box from its index inside textBBox, and its letters start at that
        // box's left edge.
        for (int i = 0; i < textRows.getTextRows().size(); i++) {

            TextRow textRow = textRows.getTextRows().get(i);

            BoundingBox rowBBox = textPointRenderHints.getTextRowBoundingBox(textRow, i, textBBox);
            // Saves the face style in effect at row start, because the halo pass changes fontType
            // as it walks the entries and the fill pass must replay the same switches from the
            // same start.
            int rowFontType = fontType;

            if (textHaloStroke.isPresent()) {
                canvas.setColor(colorHalo);
                double leftX = rowBBox.getLeft();
                for (int k = 0; k < textRow.getTextRowEntries().size(); k++) {
                    TextRowEntry entry = textRow.getTextRowEntries().get(k);
                    // type 1 entries only switch the face style
                    if (entry.getType() == 1) {
                        // fontType is not reset between rows, so a style switch carries into the
                        // following rows.
                        fontType = entry.getFaceStyle();
                        continue;
                    }
                    // The parsed text of an entry depends on the row's wrap character.
                    String entryText = entry.getParsedText(textRow.getWrapCharacter());
                    // Letters are drawn one at a time because each may resolve to a different font
                    // from getBestFittingFont. The advance is that font's stringWidth for the
                    // letter, so in a row starting at x 10 with letters 7 and 9 pixels wide, the
                    // third letter starts at x 26.
                    for (int t = 0; t < entryText.length(); t++) {
                        String currentLetter = "" + entryText.charAt(t);
                        // The per-letter face style is set on a clone rather than on fontContext
                        // itself.
                        FontContext dummyFontContext = fontContext.clone();
                        dummyFontContext.setFaceStyle(fontType);
                        Font font = FontsUtil.getBestFittingFont(dummyFontContext, currentLetter);
                        canvas.setFont(font);
                        FontMetrics fontMetrics = canvas.getFontMetrics();
                        GlyphVector glyphVector = font.createGlyphVector(canvas.getFontRenderContext(), currentLetter);
                        float getDescend = fontMetrics.getMaxDescent();
                        // The glyph baseline sits the font's maximum descent above the row box's
                        // bottom, so descenders stay inside the box.
                        Shape textShape = glyphVector.getOutline((float) leftX, (float) rowBBox.getBottom() - getDescend);
                        canvas.draw(textShape);
                        int letterWidth = fontMetrics.stringWidth(currentLetter);
                        leftX += letterWidth;
                    }
                }
            }

            // The fill pass repeats the halo pass walk, restarting the face style from rowFontType
            // so the style switches line up with the halo.
            canvas.setColor(color);
            fontType = rowFontType;
            double leftX = rowBBox.getLeft();
            for (int k = 0; k < textRow.getTextRowEntries().size(); k++) {
                TextRowEntry entry = textRow.getTextRowEntries().get(k);
                if (entry.getType() == 1) {
                    fontType = entry.getFaceStyle();
                    continue;
                }
                String entryText = entry.getParsedText(textRow.getWrapCharacter());
                for (int t = 0; t < entryText.length(); t++) {
                    String currentLetter = "" + entryText.charAt(t);
                    FontContext dummyFontContext = fontContext.clone();
                    dummyFontContext.setFaceStyle(fontType);
                    Font font = FontsUtil.getBestFittingFont(dummyFontContext, currentLetter);
                    canvas.setFont(font);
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

        dummyCanvas.dispose();
    }

    /**
     * Labels a polygon along its boundary. It returns early unless a vertex of the first polygon
     * element lies in the enlarged mercator box, then passes that element's points as a line
     * string to the line-string overload. Other polygon elements are not labelled here.
     */
    public void renderTextSymbolizer(OsmTextSymbolizerAccessor textSymbolizer, RenderImageLayer renderLayer, PostgresPolygon mercatorPolygon,
                                     double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter,
                                     GeoCalculator geoCalculator, RenderResultSetCache resultSetCache, RenderRequest renderRequest,
                                     OsmRuleAccessor rule) {

        boolean isPolygonLineInBounds = isPolygonLineInBoundingBox(renderRequest.getBoundingBoxMercator(), mercatorPolygon);
        if (!isPolygonLineInBounds) return;

        PostgresPolygonElement basePolygon = mercatorPolygon.getPolygonElements()[0];
        PostgresLineString mercatorLineString = basePolygon.getAsLineString();

        renderTextSymbolizer(textSymbolizer, renderLayer, mercatorLineString, xOffset, yOffset, zoom, tileOutputter, geoCalculator,
            resultSetCache, renderRequest, rule);
    }

    /**
     * Drops lines with no vertex in the enlarged request box, converts mercator coordinates to
     * tile pixels using the offsets and zoom, and forwards the result to the Point[] overload as a
     * regular label rather than a height label.
     */
    public void renderTextSymbolizer(OsmTextSymbolizerAccessor textSymbolizer, RenderImageLayer renderLayer, PostgresLineString mercatorLineString,
                                     double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter,
                                     GeoCalculator geoCalculator, RenderResultSetCache resultSetCache, RenderRequest renderRequest,
                                     OsmRuleAccessor rule) {

        boolean isLineStringInBoundingBox = isLineStringInBoundingBox(renderRequest.getBoundingBoxMercator(), mercatorLineString);
        if (!isLineStringInBoundingBox) return;

        Point[] xyTilePoints = convertMercatorLineStringToTilePoints (mercatorLineString.getPoints(), xOffset, yOffset, zoom,
            tileOutputter, geoCalculator);

        // The largest allowed rotation change, in degrees, between adjacent letters;
        // calculatePositioningHints compares it against maxSingleRotationDiff.
        double maxSingleCharRotation = 20;
        boolean isSrtmText = false;

        renderTextSymbolizer(textSymbolizer, renderLayer, xyTilePoints, xOffset, yOffset, zoom, tileOutputter, geoCalculator,
            resultSetCache, renderRequest, rule, maxSingleCharRotation, isSrtmText);
    }

    /**
     * Places repeated copies of a label along a pixel polyline. The text is merged into one row,
     * the line is offset by dy, and an iterator proposes anchor points at a fixed interval.
     * renderTextOnLine tries each anchor inside the clip box and either draws and registers the
     * label or skips it. Two passes with different start offsets add candidates; labels placed in
     * the first pass are already registered when the second pass tests for collisions.
     */
    public void renderTextSymbolizer(OsmTextSymbolizerAccessor textSymbolizer, RenderImageLayer renderLayer, Point[] xyTilePoints,
                                     double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter,
                                     GeoCalculator geoCalculator, RenderResultSetCache resultSetCache, RenderRequest renderRequest,
                                     OsmRuleAccessor rule, double maxSingleCharRotation, boolean isHeightText) {
        Graphics2D canvas = renderLayer.getCanvas();

        FontContext fontContext = new FontContext(renderRequest, textSymbolizer);

        String textValue = null;
        // Height labels take the symbolizer value directly as a String instead of resolving it
        // through the result set.
        if (isHeightText) {
            textValue = (String) textSymbolizer.getValue().get();
        } else {
            textValue = extractText(textSymbolizer.getValue(), resultSetCache);
        }

        if (textValue == null || textValue.isBlank()) return;

        double repeatDistance = textSymbolizer.getRepeatDistance();
        double spacing = textSymbolizer.getSpacing();
        float haloRadius = textSymbolizer.getHaloRadius();

        Color colorHalo = textSymbolizer.getHaloFill();
        double dy = textSymbolizer.getDy();
        double zoomScaleMultiplicator = getZoomScaleMultiplicatorTextLine(zoom);
        // Spacing is scaled with zoom, while repeatDistance is used unchanged as a pixel interval.
        double pixelSpacing = spacing * zoomScaleMultiplicator;

        double pixelRepeating = repeatDistance;

        Optional<BasicStroke> textHaloStroke = getTextHaloStroke(haloRadius);

        Color color = textSymbolizer.getFill();

        // One font is chosen for the whole text. It sets the default border distance and the
        // canvas font whose metrics size the second-pass offset, while the letters themselves are
        // measured later per face style.
        Font font = FontsUtil.getBestFittingFont(fontContext, textValue);

        double borderDistance = textSymbolizer.getBorderDistance();

        boolean skipTextDirectionAdjustment = textSymbolizer.getSkipTextDirectionAdjustment();

        Graphics dummyCanvas = canvas.create();
        // Line labels use a single row, so the parsed rows are merged and getMaxRowWidth then
        // gives the full text width.
        TextRowContainer textRowContainer = TextRowContainer.parse(textValue, textSymbolizer, fontContext, dummyCanvas, 0);
        textRowContainer.mergeToSingleLine(fontContext, dummyCanvas);
        dummyCanvas.dispose();

        double textLength = textRowContainer.getMaxRowWidth();

        // A border distance of zero falls back to the font size, so a 12 point font gives a border
        // distance of 12.
        if (borderDistance == 0) {
            borderDistance = font.getSize();
        }

        canvas.setFont(font);

        RenderOverlapManager allOverlapManager = renderRequest.getRenderOverlapManager();
        BoundingBox clipBBox = renderRequest.getBoundingBoxPixel();
        // Candidate anchors are accepted up to one tile size outside the request's pixel box, so
        // anchors just beyond the tile can still be tried.
        clipBBox.increaseBBox(tileOutputter.getTileSize());

        LineSequence baseLineSequence = new LineSequence(xyTilePoints);
        // Shifts the polyline sideways by dy; all placement below works on this shifted copy.
        LineSequence lineSequence = baseLineSequence.shiftLines(dy, false);

        double lineLength = lineSequence.getLength();
        // Centers the text for the first pass: a 300 pixel line and 100 pixel text give offset
        // 100, so the text spans 100 to 200. Text longer than the line makes the offset negative,
        // and it is reset to 0.
        double initialCenterTextOffset = lineLength / 2.0 - textLength / 2.0;

        if (initialCenterTextOffset < 0 || initialCenterTextOffset >= lineLength) {
            initialCenterTextOffset = 0;
        }

        // first pass, starting with the text centered on the line
        LineSequence.NextPointOnLineIterator<Point> nextRenderPointIterator =
            lineSequence.getIterator(pixelRepeating > 0 ? pixelRepeating : textLength / 4, initialCenterTextOffset);

        // The step between anchors is repeatDistance, or a quarter of the text width when
        // repeatDistance is zero or negative, so 100 pixel text tries an anchor every 25 pixels.
        while (nextRenderPointIterator.hasNext()) {
            Point xyTilePixel = nextRenderPointIterator.next();

            // Anchors outside the enlarged clip box are skipped before any measuring.
            if (!clipBBox.contains(xyTilePixel)) continue;

            renderTextOnLine(renderRequest, canvas, nextRenderPointIterator, xyTilePixel, textRowContainer, zoom, font, color, colorHalo, textHaloStroke,
                geoCalculator, pixelSpacing, borderDistance, allOverlapManager, renderLayer, maxSingleCharRotation, isHeightText, fontContext,
                skipTextDirectionAdjustment);
        }

        // second pass, starting one letter width into the line
        double secondaryOffset = canvas.getFontMetrics().stringWidth("" + textValue.charAt(0));
        // The offset uses the whole-text font set on the canvas above, which gives anchors the
        // centered pass did not try; collisions with labels from the first pass decide which of
        // them survive.
        nextRenderPointIterator =
            lineSequence.getIterator(pixelRepeating > 0 ? pixelRepeating : textLength / 4, secondaryOffset);

        while (nextRenderPointIterator.hasNext()) {
            Point xyTilePixel = nextRenderPointIterator.next();

            if (!clipBBox.contains(xyTilePixel)) continue;

            renderTextOnLine(renderRequest, canvas, nextRenderPointIterator, xyTilePixel, textRowContainer, zoom, font, color, colorHalo, textHaloStroke,
                geoCalculator, pixelSpacing, borderDistance, allOverlapManager, renderLayer, maxSingleCharRotation, isHeightText, fontContext,
                skipTextDirectionAdjustment);
        }
    }

    /**
     * Tries to place one label with its first letter at the iterator's current point. It computes
     * positioning hints, retries them on the reversed line when most letters would read upside
     * down, and gives up on any failed check. On success it draws a halo pass and a fill pass onto
     * a temporary tile-sized layer, registers the label, and merges the layer into renderLayer.
     */
    private void renderTextOnLine(RenderRequest renderRequest, Graphics2D canvas, LineSequence.NextPointOnLineIterator<Point> nextRenderPointIterator,
                                  Point xyTilePixel, TextRowContainer textRowContainer, double zoom, Font font, Color color, Color colorHalo,
                                  Optional<BasicStroke> textHaloStroke, GeoCalculator geoCalculator, double pixelSpacing, double borderDistance,
                                  RenderOverlapManager allOverlapManager, RenderImageLayer renderLayer, double maxSingleCharRotation,
                                  boolean isHeightText, FontContext fontContext, boolean skipTextDirectionAdjustment) {
        RenderTextLineItem renderTextItem =
            new RenderTextLineItem(textRowContainer, xyTilePixel, zoom, renderRequest.getTileIndex(), textRowContainer.getFullText());
        AbstractMapTileOutput tileOutputter = renderRequest.getTileOutputter();

        double charShiftRotationThreshold = 5.0;
        // no shifting atm
        double charShiftDistance = 0;
        TextLinePositioningHints positioningHints =
            calculatePositioningHints(renderRequest, canvas, nextRenderPointIterator, textRowContainer, pixelSpacing, charShiftRotationThreshold,
                charShiftDistance, maxSingleCharRotation, borderDistance, fontContext);

        // For reversed text, the walk restarts at the point after the last letter and runs
        // backward, and the label is dropped if that placement fails any check. This check runs
        // even when skipTextDirectionAdjustment is set; that flag only changes where
        // renderWordOnLine starts drawing.
        if (positioningHints.needsInversion) {
            LineSequence.NextPointOnLineIterator<Point> invertedNextRenderPointIterator = nextRenderPointIterator.clone();

            invertedNextRenderPointIterator.setStartLineIndex(positioningHints.lastLetterNextLineIndex);

            invertedNextRenderPointIterator.setDirection(Line.Direction.BACKWARD);
            invertedNextRenderPointIterator.setStartPoint(positioningHints.lastLetterNextPoint);

            TextLinePositioningHints invertedPositioningHints =
                calculatePositioningHints(renderRequest, canvas, invertedNextRenderPointIterator, textRowContainer, pixelSpacing, charShiftRotationThreshold,
                    charShiftDistance, maxSingleCharRotation, borderDistance, fontContext);

            if (!invertedPositioningHints.canPlaceOnLine ||
                    invertedPositioningHints.hasCollision ||
                    invertedPositioningHints.toMuchSingleRotation ||
                    invertedPositioningHints.toMuchTotalRotation ||
                    invertedPositioningHints.hasTileCrossing) {
                return;
            }
        }

        // Height labels are also dropped when the overlap manager reports a collision with another
        // height label at pixelSpacing.
        if (isHeightText) {
            if (positioningHints.hasSrtmCollision) {
                return;
            }
        }

        // The forward hints must pass as well; the inverted hints above only add a further
        // requirement.
        if (!positioningHints.canPlaceOnLine ||
                positioningHints.hasCollision ||
                positioningHints.toMuchSingleRotation ||
                positioningHints.toMuchTotalRotation ||
                positioningHints.hasTileCrossing) {
            return;
        }

        // Drawing goes to a fresh layer, so the rotate, translate and stroke changes are made on
        // its canvas rather than on renderLayer's. The result is merged only after the label is
        // registered.
        RenderImageLayer tempLayer = renderRequest.getRenderImage().createLayer("render-text-line-canvas", tileOutputter.getTileSize());
        Graphics2D tempCanvas = tempLayer.getCanvas();
        tempCanvas.setFont(font);
        tempCanvas.setColor(color);

        if (textHaloStroke.isPresent()) {
            tempCanvas.setStroke(textHaloStroke.get());
        }

        // The halo pass covers all letters before the fill pass, so no letter's halo is painted
        // over a neighbour's fill.
        renderWordOnLine(renderRequest, tempCanvas, nextRenderPointIterator, textRowContainer, color, colorHalo, textHaloStroke,
                geoCalculator, positioningHints, renderTextItem, charShiftRotationThreshold, charShiftDistance, false, fontContext,
                skipTextDirectionAdjustment);

        // Only the fill pass records one bounding circle per letter on renderTextItem, which is
        // registered right below.
        renderWordOnLine(renderRequest, tempCanvas, nextRenderPointIterator, textRowContainer, color, colorHalo, textHaloStroke,
                geoCalculator, positioningHints, renderTextItem, charShiftRotationThreshold, charShiftDistance, true, fontContext,
                skipTextDirectionAdjustment);

        // Height labels are registered as SRTM items, so later height labels test against them
        // through hasOverlappingSrtmTextItems; other labels are registered as text line items.
        if (isHeightText) {
            allOverlapManager.addRenderSrtmTextItem(new RenderSrtmTextItem(renderTextItem));
        } else {
            allOverlapManager.addRenderTextLineItem(renderTextItem);
        }

        renderRequest.getRenderImage().mergeToLayer(tempLayer, renderLayer);
    }

    /**
     * Draws the single row of the label letter by letter along the line. A letter iterator walks
     * the line by each letter's width, and each letter is rotated to the direction of the segment
     * its start point lies on. With isSecondPlainRenderRun false it paints the halo; otherwise it
     * paints the fill and adds a bounding circle per letter.
     */
    private void renderWordOnLine(RenderRequest renderRequest, Graphics2D canvas,
                                  LineSequence.NextPointOnLineIterator<Point> nextRenderPointIterator, TextRowContainer textRowContainer,
                                  Color color, Color colorHalo, Optional<BasicStroke> textHaloStroke, GeoCalculator geoCalculator,
                                  TextLinePositioningHints positioningHints, RenderTextLineItem renderTextItem,
                                  double charShiftRotationThreshold, double charShiftDistance, boolean isSecondPlainRenderRun,
                                  FontContext fontContext, boolean skipTextDirectionAdjustment) {

        LineSequence.NextPointOnLineIterator<Point> letterPointIterator = nextRenderPointIterator.createLetterIterator();

        // When the hints call for inversion, drawing starts at the point after the last letter and
        // walks backward, so the text runs in the opposite direction along the line.
        if (positioningHints.needsInversion && !skipTextDirectionAdjustment) {
            letterPointIterator.setStartLineIndex(positioningHints.lastLetterNextLineIndex);
            letterPointIterator.setDirection(Line.Direction.BACKWARD);
            letterPointIterator.setStartPoint(positioningHints.lastLetterNextPoint);
        }

        // This first call, with width 0, is made before any letter is measured; the loop
        // overwrites its result.
        Point nextLetterStartPoint = letterPointIterator.next(0);

        double currentLetterWidth = 0;

        // Rendering of a single word

        int fontType = fontContext.getFaceStyle();
        // Only row 0 is drawn, because the caller merged the container into a single row.
        TextRow textRow = textRowContainer.getTextRows().get(0);

        canvas.setColor(colorHalo);

        for (int k = 0; k < textRow.getTextRowEntries().size(); k++) {
            TextRowEntry entry = textRow.getTextRowEntries().get(k);
            if (entry.getType() == 1) {
                fontType = entry.getFaceStyle();
                continue;
            }
            String entryText = entry.getParsedText(textRow.getWrapCharacter());
            for (int t = 0; t < entryText.length(); t++) {
                String currentLetter = "" + entryText.charAt(t);
                FontContext dummyFontContext = fontContext.clone();
                dummyFontContext.setFaceStyle(fontType);
                Font font = FontsUtil.getBestFittingFont(dummyFontContext, currentLetter);
                canvas.setFont(font);
                FontMetrics fontMetrics = canvas.getFontMetrics();

                double letterWidth = canvas.getFontMetrics().stringWidth(currentLetter) + 0.0;
                double letterHeight = canvas.getFontMetrics().getAscent() + canvas.getFontMetrics().getDescent();
                currentLetterWidth = letterWidth;

                // Get a Line to the next Letter in the Line
                Point currentLetterStartPoint = letterPointIterator.getCurrentPoint();
                // The letter is placed at the current point, and the iterator then advances by the
                // letter's width. A null next point means the line ran out, and the letter is
                // skipped.
                int currentLetterStartLineIndex = letterPointIterator.getCurrentLineIndex();
                nextLetterStartPoint = letterPointIterator.next(currentLetterWidth);

                if (nextLetterStartPoint != null) {
                    Line currentLine = letterPointIterator.getIteratorLines().get(currentLetterStartLineIndex);
                    // The rotation comes from the whole segment the letter starts on, not from the
                    // chord to the next letter, so a letter crossing a vertex keeps its start
                    // segment's direction.
                    double rotation = geoCalculator.getRotation(currentLine.getStart().getX(),
                            currentLine.getStart().getY(), currentLine.getStop().getX(), currentLine.getStop().getY());

                    // Translate, rotate, draw, then undo both in reverse order, so the transform
                    // is back where it was for the next letter.
                    canvas.translate(currentLetterStartPoint.getX(), currentLetterStartPoint.getY());
                    canvas.rotate(Math.toRadians(rotation));

                    GlyphVector glyphVector = font.createGlyphVector(canvas.getFontRenderContext(), currentLetter);
                    float getDescend = fontMetrics.getMaxDescent();
                    // The outline is built at y equal to the maximum descent in the rotated frame,
                    // so the baseline lies that far from the line point on the letter's local
                    // downward side.
                    Shape textShape = glyphVector.getOutline(0, getDescend);
                    // The first run strokes the halo when a stroke exists and also fills the glyph
                    // in halo color; the second run fills in the text color on top.
                    if (!isSecondPlainRenderRun) {
                        if (textHaloStroke.isPresent()) {
                            canvas.setColor(colorHalo);
                            canvas.draw(textShape);
                        }
                        canvas.setColor(colorHalo);
                        canvas.fill(textShape);
                    } else {
                        canvas.setColor(color);
                        canvas.fill(textShape);
                    }
                    canvas.rotate(Math.toRadians(-rotation));
                    canvas.translate(-currentLetterStartPoint.getX(), -currentLetterStartPoint.getY());

                    if (isSecondPlainRenderRun) {
                        // The center lies half a letter width along x from the start point, and
                        // the radius is half the larger of width and height: a 10 by 14 pixel
                        // letter at (50, 20) gives center (55, 20) and radius 7.
                        Circle letterCircle = new Circle(
                                currentLetterStartPoint.getX() + (letterWidth / 2.0),
                                currentLetterStartPoint.getY(),
                                Math.max(letterWidth, letterHeight) / 2.0);
                        renderTextItem.addBoundingCircle(letterCircle);
                    }
                }
            }
        }
    }

    /**
     * Treats directions strictly between 90 and 270 degrees, or between -90 and -270, as upside
     * down. Values above 360 are reduced once, so 370 becomes 10 and is readable. 180 and -180 are
     * not readable, while exactly 90, 270, -90 and -270 count as readable.
     */
    private boolean isRotationReadable(double rotation) {

        if (rotation > 360) {
            rotation -= 360;
        }

        if (rotation >= 0) {
            if (rotation > 90 && rotation < 270) {
                return false;
            } else {
                return true;
            }
        }

        if (rotation < -90 && rotation > -270) {
            return false;
        }

        return true;
    }

    /**
     * Dry-runs the placement renderWordOnLine would make, on a throwaway Graphics and a scratch
     * item, and collects what renderTextOnLine decides on. That covers whether every letter fits
     * on the line, how much the direction turns between letters, whether most letters are upside
     * down, whether the letter points cross the tile border, and whether the letter circles
     * collide with registered items. Nothing is drawn or registered.
     */
    private TextLinePositioningHints calculatePositioningHints(RenderRequest renderRequest, Graphics2D baseCanvas,
                                                               LineSequence.NextPointOnLineIterator<Point> basePointIterator,
                                                               TextRowContainer textRowContainer, double pixelSpacing,
                                                               double charShiftRotationThreshold, double charShiftDistance,
                                                               double maxSingleCharRotation, double borderDistance,
                                                               FontContext fontContext) {
        TextLinePositioningHints hints = new TextLinePositioningHints();
        RenderOverlapManager allOverlapManager = renderRequest.getRenderOverlapManager();
        AbstractMapTileOutput tileOutputter = renderRequest.getTileOutputter();
        GeoCalculator geoCalculator = renderRequest.getGeoCalculator();

        Point xyTilePixel = basePointIterator.getCurrentPoint();
        Point tileIndex = renderRequest.getTileIndex();
        double zoom = renderRequest.getZoomInfo().getZoom();

        Graphics dummyCanvas = baseCanvas.create();
        LineSequence.NextPointOnLineIterator<Point> letterPointIterator = basePointIterator.createLetterIterator();

        // A scratch item that holds the measured letter circles; its empty name is passed to the
        // overlap queries below.
        RenderTextLineItem tempRenderTextItem =
            new RenderTextLineItem(textRowContainer, xyTilePixel, zoom, tileIndex, "");

        // Counts letters whose segment reads upright versus upside down; the majority decides
        // needsInversion.
        int orientationOk = 0;
        int orientationNotOk = 0;

        double maxSingleRotationDiff = 0;
        double maxTotalRotationDiff = 0;
        double lastRotation = 0;

        double maxLetterWidth = 0;

        ArrayList<Point> xyPoints = new ArrayList<>();
        // Collects the start point plus the end point of each letter that fits, forming the
        // polyline used by the chord-rotation and border checks.
        xyPoints.add(letterPointIterator.next(0));

        int fontType = fontContext.getFaceStyle();
        TextRow textRow = textRowContainer.getTextRows().get(0);

        for (int k = 0; k < textRow.getTextRowEntries().size(); k++) {
            TextRowEntry entry = textRow.getTextRowEntries().get(k);
            if (entry.getType() == 1) {
                fontType = entry.getFaceStyle();
                continue;
            }
            String entryText = entry.getParsedText(textRow.getWrapCharacter());
            for (int t = 0; t < entryText.length(); t++) {

                String currentLetter = "" + entryText.charAt(t);
                FontContext dummyFontContext = fontContext.clone();
                dummyFontContext.setFaceStyle(fontType);
                Font font = FontsUtil.getBestFittingFont(dummyFontContext, currentLetter);
                dummyCanvas.setFont(font);
                FontMetrics fontMetrics = dummyCanvas.getFontMetrics();

                double letterWidth = fontMetrics.stringWidth(currentLetter);
                double letterHeight = fontMetrics.getAscent() + fontMetrics.getDescent();

                maxLetterWidth = Math.max(maxLetterWidth, letterWidth);

                // Get a Line to the next Letter in the Line
                Point currentLetterStartPoint = letterPointIterator.getCurrentPoint();
                int currentLetterStartLineIndex = letterPointIterator.getCurrentLineIndex();
                // Advancing by the letter width returns null once the line is exhausted; that sets
                // canPlaceOnLine to false and breaks out of the current entry's letters.
                Point nextLetterStartPoint = letterPointIterator.next(letterWidth);
                int nextLetterStartLineIndex = letterPointIterator.getCurrentLineIndex();

                if (nextLetterStartPoint != null) {
                    xyPoints.add(nextLetterStartPoint);
                }

                if (nextLetterStartPoint == null) {
                    hints.canPlaceOnLine = false;
                    break;
                } else {
                    // Each letter that fits overwrites these fields, so after the loop they
                    // describe the last letter placed; renderTextOnLine uses lastLetterNextPoint
                    // and its line index as the start of the backward walk.
                    hints.lastLetterNextPoint = nextLetterStartPoint;
                    hints.lastLetterNextLineIndex = nextLetterStartLineIndex;
                    hints.lastLetterPoint = currentLetterStartPoint;
                    hints.lastLetterLineIndex = currentLetterStartLineIndex;
                }

                Circle letterCircle = new Circle(
                        currentLetterStartPoint.getX() + (letterWidth / 2.0),
                        currentLetterStartPoint.getY(),
                        Math.max(letterWidth, letterHeight) / 2.0);
                tempRenderTextItem.addBoundingCircle(letterCircle);


                Line currentLine = letterPointIterator.getIteratorLines().get(currentLetterStartLineIndex);
                double rotation = geoCalculator.getRotation(currentLine.getStart().getX(),
                        currentLine.getStart().getY(), currentLine.getStop().getX(), currentLine.getStop().getY());

                // t counts letters within the current entry, so this branch runs at the start of
                // every text entry and restarts the rotation comparison there.
                if (t == 0) {
                    lastRotation = rotation;

                    hints.firstLetterLineIndex = currentLetterStartLineIndex;
                    hints.firstLetterPoint = currentLetterStartPoint;
                } else {
                    // Differences are taken on normalized angles, so 350 and 10 compare as -10 and
                    // 10, a difference of 20 rather than 340.
                    double normalizedLastRotation = getNormalizedRotation(lastRotation);
                    double normalizedRotation = getNormalizedRotation(rotation);

                    double rotationDiff = Math.abs(normalizedLastRotation - normalizedRotation);
                    // The total sums every letter-to-letter change, while the single value keeps
                    // only the largest one.
                    maxTotalRotationDiff += rotationDiff;
                    maxSingleRotationDiff = Math.max(maxSingleRotationDiff, rotationDiff);

                    lastRotation = rotation;
                }

                if (isRotationReadable(rotation)) {
                    orientationOk++;
                } else {
                    orientationNotOk++;
                }
            }

        }

        // Integer.MIN_VALUE marks that no rotation has been seen yet
        double normalizedLastRotation = Integer.MIN_VALUE;
        // Second measure, using the direction of the chord between consecutive letter points,
        // which can differ from the segment direction when a letter spans a vertex. Only the
        // single maximum is updated here.
        for (int i = 1; i < xyPoints.size(); i++) {
            Point startPoint = xyPoints.get(i - 1);
            Point endPoint = xyPoints.get(i);

            double rotation = geoCalculator.getRotation(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY());
            if (normalizedLastRotation == Integer.MIN_VALUE) {
                normalizedLastRotation = getNormalizedRotation(rotation);
            } else {
                double normalizedRotation = getNormalizedRotation(rotation);
                double rotationDiff = Math.abs(normalizedLastRotation - normalizedRotation);
                normalizedLastRotation = normalizedRotation;
                maxSingleRotationDiff = Math.max(maxSingleRotationDiff, rotationDiff);
            }

        }

        // If the letter points cross the pixel box's border (checked with the tile size),
        // renderTextOnLine rejects the label.
        if (renderRequest.getBoundingBoxPixel().hasBorderCrossing(xyPoints, tileOutputter.getTileSize())) {
            hints.hasTileCrossing = true;
        }

        if (renderRequest.getBoundingBoxPixel().isCloseToBorder(xyPoints, tileOutputter.getTileSize(), borderDistance)) {
            hints.isCloseToBorder = true;
        }

        // Ties keep the forward direction: 2 upright and 2 upside-down letters do not invert.
        if (orientationNotOk > orientationOk) {
            hints.needsInversion = true;
        }

        // Two collision tests feed hasCollision: one against text line items with the same name at
        // pixelSpacing, and one against every kind of registered item.
        if (allOverlapManager.hasOverlappingTextLineItemsWithSameName(tempRenderTextItem, pixelSpacing)) {
            hints.hasCollision = true;
        }

        if (allOverlapManager.hasOverlappingItems(tempRenderTextItem, true, true, true, true)) {
            hints.hasCollision = true;
        }

        // The SRTM result is kept separate because renderTextOnLine only acts on it for height
        // labels.
        if (allOverlapManager.hasOverlappingSrtmTextItems(new RenderSrtmTextItem(tempRenderTextItem), pixelSpacing)) {
            hints.hasSrtmCollision = true;
        }

        hints.maxSingleRotationDiff = maxSingleRotationDiff;
        // With the line-string default of 20, a 25 degree change between any two adjacent letters
        // rejects the label.
        if (maxSingleRotationDiff > maxSingleCharRotation) {
            hints.toMuchSingleRotation = true;
        }

        hints.maxTotalRotationDiff = maxTotalRotationDiff;
        // Total turning above 100 degrees rejects the label; six letter-to-letter changes of 20
        // degrees each sum to 120.
        if (maxTotalRotationDiff > 100) {
            hints.toMuchTotalRotation = true;
        }

        dummyCanvas.dispose();
        return hints;
    }

    /**
     * Applies at most one correction of 360: 270 becomes -90 and -200 becomes 160, while values
     * beyond 540 or below -540 stay outside -180..180.
     */
    private double getNormalizedRotation(double rotation) {
        double normalizedRotation = rotation;
        if (normalizedRotation > 180) {
            normalizedRotation = normalizedRotation - 360;
        } else if (normalizedRotation < -180) {
            normalizedRotation = normalizedRotation + 360;
        }
        return normalizedRotation;
    }

    /**
     * The result record of calculatePositioningHints. The boolean flags are the pass/fail checks
     * that renderTextOnLine reads, and the point and index fields mark where the measured letters
     * start and end on the iterator's lines.
     */
    public class TextLinePositioningHints {
        boolean canPlaceOnLine = true;
        boolean hasCollision = false;
        boolean hasSrtmCollision = false;
        boolean needsInversion = false;
        boolean toMuchSingleRotation = false;
        boolean toMuchTotalRotation = false;
        double maxSingleRotationDiff = 0;
        double maxTotalRotationDiff = 0;
        boolean hasTileCrossing = false;
        boolean isCloseToBorder = false;

        /**
         * Points stay null and line indices stay -1 until a letter has been measured;
         * lastLetterNextPoint is the end of the last letter that fit.
         */
        Point firstLetterPoint = null;
        Point lastLetterPoint = null;
        Point lastLetterNextPoint = null;
        int firstLetterLineIndex = -1;
        int lastLetterLineIndex = -1;
        int lastLetterNextLineIndex = -1;
    }

    /**
     * Returns true when at least one vertex of the first polygon element lies inside the request's
     * mercator box enlarged by its own width and height; the enlargement is applied to a clone of
     * that box.
     */
    private boolean isPolygonLineInBoundingBox (BoundingBox mercatorBBox, PostgresPolygon mercatorPolygon) {
        PostgresPolygonElement basePolygon = mercatorPolygon.getPolygonElements()[0];

        BoundingBox doubleSizeBBox = mercatorBBox.clone();
        doubleSizeBBox.increaseBBox(mercatorBBox.getWidth(), mercatorBBox.getHeight());

        for (Point point : basePolygon.getPoints()) {
            if (doubleSizeBBox.contains(point)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the same vertex test as for polygons to each point of the line string; an empty
     * point list returns false.
     */
    private boolean isLineStringInBoundingBox (BoundingBox mercatorBBox, PostgresLineString mercatorLineString) {
        BoundingBox doubleSizeBBox = mercatorBBox.clone();
        doubleSizeBBox.increaseBBox(mercatorBBox.getWidth(), mercatorBBox.getHeight());

        for (Point point : mercatorLineString.getPoints()) {
            if (doubleSizeBBox.contains(point)) {
                return true;
            }
        }

        return false;
    }
}
