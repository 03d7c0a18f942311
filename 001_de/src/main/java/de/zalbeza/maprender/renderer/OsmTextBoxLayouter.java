/*
 * Finds a spot for a point label where it clashes with nothing already placed, and keeps the
 * chosen layout in fields that callers read through the getters afterwards. init must run first:
 * it stores the request, text accessor, canvas and zoom, and builds the starting font context.
 * calculateBestFittingPosition turns the optional comma-separated placement string into a list.
 * With a list it tries each placement at shrinking font sizes; without one it tests a single
 * layout at the current font. Each attempt measures on a copy of the canvas that is disposed
 * before returning, and each attempt overwrites the output fields, so after false they may hold a
 * rejected layout.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.IOsmTextAccessor;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.blocking.RenderMarkerItem;
import de.zalbeza.maprender.renderer.blocking.RenderOverlapManager;
import de.zalbeza.maprender.renderer.blocking.RenderShieldItem;
import de.zalbeza.maprender.renderer.text.TextRowContainer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.fonts.FontContext;
import de.zalbeza.maprender.resources.fonts.FontsUtil;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Optional;

public class OsmTextBoxLayouter {
	private RenderRequest renderRequest;
	private IOsmTextAccessor genericTextAccessor;
	private Graphics canvas;
	private double zoom;

	/*
	 * Outputs
	 */
	private BoundingBox foundBoundingBox = null;
	private TextRowContainer textRowContainer = null;
	private OsmTextPointRenderHints foundTextPointRenderingHints = null;
	private RenderShieldItem foundRenderShieldItem = null;
	/**
	 * This is both input and output. The compass search replaces it with the last size it tried,
	 * which is the fitting size on success, so a later call through the simple path lays out at
	 * that size.
	 */
	private FontContext fontContext = null;

	public void init(RenderRequest renderRequest, IOsmTextAccessor genericTextAccessor, Graphics2D canvas, double zoom) {
		this.renderRequest=renderRequest;
		this.genericTextAccessor=genericTextAccessor;
		this.canvas = canvas;
		this.zoom=zoom;

		// Built from the request and accessor here. The layout methods need init first, because
		// renderRequest and canvas are still null until then.
		fontContext = new FontContext(renderRequest, genericTextAccessor);
	}

	/**
	 * An empty Optional leads to the simple path. A present string, even an empty one, gives at
	 * least one entry because "".split(",") returns one empty string, so it goes to the compass
	 * search. There an empty placement keeps the accessor's horizontal alignment and centres
	 * vertically.
	 */
	public boolean calculateBestFittingPosition(String textValue, Point xyTilePixel, double pixelSpacing, final double pixelMargin, Optional<String> optionalPlacements, BoundingBox symbolBBox, int minimumLineLength, boolean isForbidBorderPlacement, BoundingBox tileBBox) {
		String[] placements = getPlacements(optionalPlacements);
		final boolean tryPlacements = placements != null && placements.length > 0;
		if(tryPlacements) {
			return calculateBestFittingPositionCompass(textValue, xyTilePixel, pixelSpacing, pixelMargin, placements, symbolBBox, minimumLineLength, isForbidBorderPlacement, tileBBox);
		} else {
			return calculateBestFittingPositionSimple(textValue, xyTilePixel, pixelSpacing, pixelMargin, minimumLineLength, isForbidBorderPlacement, tileBBox);
		}
	}

	/**
	 * Passing null for the symbol box skips the anchor test, and west or east placements are not
	 * shifted by a symbol width.
	 */
	public boolean calculateBestFittingPosition(String textValue, Point xyTilePixel, double pixelSpacing, final double pixelMargin, Optional<String> optionalPlacements, int minimumLineLength, boolean isForbidBorderPlacement, BoundingBox tileBBox) {
		return calculateBestFittingPosition(textValue, xyTilePixel, pixelSpacing, pixelMargin, optionalPlacements, null, minimumLineLength, isForbidBorderPlacement, tileBBox);
	}

	private boolean calculateBestFittingPositionCompass(String textValue, Point xyTilePixel, double pixelSpacing, final double pixelMargin, String[] placements, BoundingBox symbolBBox, int minimumLineLength, boolean isForbidBorderPlacement, BoundingBox tileBBox) {

		// Fonts are set on this copy only, so the caller's canvas keeps its font. Every return
		// path disposes the copy.
		Graphics dummyCanvas = canvas.create();

		RenderOverlapManager allOverlapManager = renderRequest.getRenderOverlapManager();
		/*
		 * Check if labelPoint is in a blocked area
		 */
		TextRowContainer dummyContainer = TextRowContainer.createDummy(genericTextAccessor.toString());
		// The anchor is tested before any text layout. A blocked anchor, or one outside the tile
		// when border placement is forbidden, rejects every placement and size. Line shields pass no
		// symbol box, so they have no anchor to test.
		RenderMarkerItem tempMarkerItem=symbolBBox==null ? null : new RenderMarkerItem(symbolBBox, xyTilePixel, zoom, renderRequest.getTileIndex(), genericTextAccessor.toString(), dummyContainer);

		if(tempMarkerItem!=null && allOverlapManager.hasOverlappingItems(tempMarkerItem, true, true, true, true)) {
			dummyCanvas.dispose();
			return false;
		} else if(tempMarkerItem!=null && isForbidBorderPlacement && !allOverlapManager.isInTile(tempMarkerItem, tileBBox)) {
			dummyCanvas.dispose();
			return false;
		}


		/*
		 * Try with different text placements and font sizes
		 */
		double initialFontSize = genericTextAccessor.getSize();
		double currentFontSize = initialFontSize;
		// Every placement is tried at one size before the size shrinks by one point, so placement
		// order outranks size. A start size of 8 tries 8, 7 and 6; a start size of 5 or less tries
		// nothing and returns false.
		while(currentFontSize > 5) {
			FontContext fontsizeAdjustedFontContext = new FontContext(fontContext, currentFontSize);
			Font font = FontsUtil.getBestFittingFont(fontsizeAdjustedFontContext, textValue);
			dummyCanvas.setFont(font);

			for(int compassIndex=0;compassIndex<placements.length;compassIndex++) {
				String currentCompass = placements[compassIndex];
				foundTextPointRenderingHints = new OsmTextPointRenderHints(genericTextAccessor);
				// Rows are parsed with the size-adjusted context so that their measured widths and
				// heights match the font under test.
				textRowContainer = TextRowContainer.parse(textValue, genericTextAccessor, fontsizeAdjustedFontContext, dummyCanvas, minimumLineLength);

				foundBoundingBox = foundTextPointRenderingHints.getTextBoundingBox(xyTilePixel, textRowContainer, currentCompass, symbolBBox, fontsizeAdjustedFontContext, dummyCanvas);


				foundRenderShieldItem = new RenderShieldItem(foundBoundingBox, xyTilePixel, zoom, renderRequest.getTileIndex(), genericTextAccessor.toString(), textRowContainer);

				// Stored before the test so that, on success, getFontContext returns the size that
				// fit.
				fontContext = fontsizeAdjustedFontContext;

				// Only collision and spacing are checked here. The tile-border rule was applied to
				// the anchor marker above, not to this label box.
				if(allOverlapManager.hasOverlappingItemsShieldSpacing(foundRenderShieldItem, true, true, true, true, pixelSpacing, pixelMargin, textValue)) {
					// Next compass point
				} else {
					dummyCanvas.dispose();
					return true;
				}
			}

			// Reduce Fontsize
			currentFontSize-=1;
		}

		dummyCanvas.dispose();
		return false;
	}

	/**
	 * A single attempt at the current font context with no compass placement. Unlike the compass
	 * path, the tile-border rule is applied to the label box itself.
	 */
	private boolean calculateBestFittingPositionSimple(String textValue, Point xyTilePixel, double pixelSpacing, final double pixelMargin, int minimumLineLength, boolean isForbidBorderPlacement, BoundingBox tileBBox) {

		Graphics dummyCanvas = canvas.create();

		foundTextPointRenderingHints = new OsmTextPointRenderHints(genericTextAccessor);
		textRowContainer = TextRowContainer.parse(textValue, genericTextAccessor, fontContext, dummyCanvas, minimumLineLength);

		// A null compass means the accessor's own alignments and dx/dy offsets decide the
		// position, and no symbol box shifts it.
		foundBoundingBox = foundTextPointRenderingHints.getTextBoundingBox(xyTilePixel, textRowContainer, null, fontContext, dummyCanvas);


		foundRenderShieldItem = new RenderShieldItem(foundBoundingBox, xyTilePixel, zoom, renderRequest.getTileIndex(), genericTextAccessor.toString(), textRowContainer);

		/*
		 * Check if labelPoint is in a blocked area
		 */
		RenderOverlapManager allOverlapManager = renderRequest.getRenderOverlapManager();
		if(allOverlapManager.hasOverlappingItemsShieldSpacing(foundRenderShieldItem, true, true, true, true, pixelSpacing, pixelMargin, textValue)) {
			dummyCanvas.dispose();
			return false;
		} else if(isForbidBorderPlacement && !allOverlapManager.isInTile(foundRenderShieldItem, tileBBox)) {
			dummyCanvas.dispose();
			return false;
		}

		dummyCanvas.dispose();
		return true;
	}

	/**
	 * Splits on commas and trims each part, keeping the order, which is the order the compass
	 * search tries them: "ne, sw" gives ["ne", "sw"]. An empty Optional gives null.
	 */
	public String[] getPlacements(Optional<String> placements) {
		if(placements.isPresent()) {
			String[] parts=placements.get().split(",");
			for(int i=0;i<parts.length;i++) {
				parts[i]=parts[i].trim();
			}
			return parts;
		} else {
			return null;
		}
	}

	/**
	 * Each getter returns the latest attempt's result. All are null before the first attempt,
	 * except the font context, which init sets.
	 */
	public BoundingBox getFoundBoundingBox() {
		return foundBoundingBox;
	}

	public OsmTextPointRenderHints getFoundTextPointRenderingHints() {
		return foundTextPointRenderingHints;
	}

	public TextRowContainer getTextRowContainer() {
		return textRowContainer;
	}

	public RenderShieldItem getFoundRenderShieldItem() {
		return foundRenderShieldItem;
	}

	public FontContext getFontContext() {
		return fontContext;
	}


}
