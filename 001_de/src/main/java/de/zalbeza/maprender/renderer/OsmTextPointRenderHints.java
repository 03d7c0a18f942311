/*
 * Turns a label's style settings (alignment, dx/dy offsets, line spacing, displacement) and an
 * optional compass placement into pixel bounding boxes, for the whole text and for each row inside
 * it. Alignment strings from the accessor map to codes -1, 0 and 1, with 2 for unset or unknown
 * values. One whole-text variant measures plain strings with font metrics on a scratch canvas,
 * changing that canvas's font; the other reads sizes already stored in TextRow objects. Y grows
 * downward, and BoundingBox is built as left, bottom, right, top. Row boxes take the whole-text
 * box as input and stack downward from its top.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.IOsmTextAccessor;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.text.TextRow;
import de.zalbeza.maprender.renderer.text.TextRowContainer;
import de.zalbeza.maprender.resources.fonts.FontContext;
import de.zalbeza.maprender.resources.fonts.FontsUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmTextPointRenderHints {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/*
	 * Text should be centered at a point
	 * Left center center right
	 */
	public static final int ALIGNMENT_HORIZONTAL_LEFT=-1;
	public static final int ALIGNMENT_HORIZONTAL_MIDDLE=0;
	public static final int ALIGNMENT_HORIZONTAL_RIGHT=1;
	public static final int ALIGNMENT_HORIZONTAL_AUTO=2;

	/*
	 * Text should be centered at a point
	 * Top middle bottom
	 */
	public static final int ALIGNMENT_VERTICAL_TOP=-1;
	public static final int ALIGNMENT_VERTICAL_MIDDLE=0;
	public static final int ALIGNMENT_VERTICAL_BOTTOM=1;
	public static final int ALIGNMENT_VERTICAL_AUTO=2;

	/*
	 * Align multiline text
	 */
	public static final int ALIGNMENT_MULTILINE_LEFT=-1;
	public static final int ALIGNMENT_MULTILINE_MIDDLE=0;
	public static final int ALIGNMENT_MULTILINE_RIGHT=1;
	public static final int ALIGNMENT_MULTILINE_AUTO=2;

	/**
	 * Added to the accessor's line spacing in every row height and box height. Changing it shifts
	 * all stacked rows.
	 */
	public static final int LINE_SPACING_CORRECTION=0;

	/**
	 * The only state. It supplies every style value, and each call reads the values afresh.
	 */
	IOsmTextAccessor genericTextAccessor;


	public OsmTextPointRenderHints(IOsmTextAccessor genericTextAccessor) {
		this.genericTextAccessor=genericTextAccessor;
	}

	/**
	 * All string widths go through here, in pixels, for the font set on the given metrics.
	 */
	public int getStringWidth(String text, FontMetrics fontMetrics) {
		return fontMetrics.stringWidth(text);
	}

	/**
	 * Calculates the bounding box a text row
	 */
	public BoundingBox getTextRowBoundingBox(String rowText, int row, BoundingBox wholeTextBBox, Graphics dummyCanvas, FontContext fontContext) {
		double bboxLeft=0;
		double bboxTop=0;
		double bboxRight=0;
		double bboxBottom=0;
		double textHeight=0;
		double textWidth=0;

		// Each character is measured with the font chosen for that character alone, so a row that
		// mixes scripts can use several fonts. Character widths add up, and the row height is that
		// of the tallest character.
		for(int i=0;i<rowText.length();i++) {
			String currentLetter=""+rowText.charAt(i);
			Font font = FontsUtil.getBestFittingFont(fontContext, currentLetter);
			dummyCanvas.setFont(font);
			FontMetrics fontMetrics = dummyCanvas.getFontMetrics();

			textHeight=Math.max(textHeight, fontMetrics.getHeight());
			textWidth+=getStringWidth(currentLetter, fontMetrics);
		}

		double lineSpacing=genericTextAccessor.getLineSpacing();
		lineSpacing+=LINE_SPACING_CORRECTION;

		// Rows step down by height plus spacing from the whole box's top minus 2. This cancels the
		// +2 that getTextBoundingBox adds to that top at its end, so row 0 starts where the
		// unshifted box started. Example: top 100, height 12, spacing 2 and row 1 give top 112 and
		// bottom 126.
		bboxTop=-2+wholeTextBBox.getTop()+((textHeight+lineSpacing)*row);
		bboxBottom=-2+wholeTextBBox.getTop()+((textHeight+lineSpacing)*(row+1));

		// getMultilineAlignment returns only -1 to 2, so one branch always sets bboxLeft. The
		// value 2 (auto) centres like middle.
		int xAlign=getMultilineAlignment();

		if(xAlign == ALIGNMENT_HORIZONTAL_AUTO) {
			bboxLeft=wholeTextBBox.getCenter().getX() - (textWidth/2);
		} else if(xAlign == ALIGNMENT_MULTILINE_LEFT) {
			bboxLeft=wholeTextBBox.getLeft();
		} else if(xAlign == ALIGNMENT_MULTILINE_MIDDLE) {
			bboxLeft=wholeTextBBox.getCenter().getX()-(textWidth/2);
		} else if(xAlign == ALIGNMENT_MULTILINE_RIGHT) {
			bboxLeft=wholeTextBBox.getRight()-textWidth;
		}
		bboxRight=bboxLeft+textWidth;

		return new BoundingBox(bboxLeft, bboxBottom, bboxRight, bboxTop);
	}

	/**
	 * Places the row the same way as the string version, but uses the height and width stored in
	 * the TextRow, so no canvas or font lookup happens.
	 */
	public BoundingBox getTextRowBoundingBox(TextRow rowText, int row, BoundingBox wholeTextBBox) {
		double bboxLeft=0;
		double bboxTop=0;
		double bboxRight=0;
		double bboxBottom=0;
		double textHeight=0;
		double textWidth=0;

		textHeight=rowText.getStringHeight();
		textWidth=rowText.getStringWidth();

		double lineSpacing=genericTextAccessor.getLineSpacing();
		lineSpacing+=LINE_SPACING_CORRECTION;

		bboxTop=-2+wholeTextBBox.getTop()+((textHeight+lineSpacing)*row);
		bboxBottom=-2+wholeTextBBox.getTop()+((textHeight+lineSpacing)*(row+1));

		int xAlign=getMultilineAlignment();

		if(xAlign == ALIGNMENT_HORIZONTAL_AUTO) {
			bboxLeft=wholeTextBBox.getCenter().getX() - (textWidth/2);
		} else if(xAlign == ALIGNMENT_MULTILINE_LEFT) {
			bboxLeft=wholeTextBBox.getLeft();
		} else if(xAlign == ALIGNMENT_MULTILINE_MIDDLE) {
			bboxLeft=wholeTextBBox.getCenter().getX()-(textWidth/2);
		} else if(xAlign == ALIGNMENT_MULTILINE_RIGHT) {
			bboxLeft=wholeTextBBox.getRight()-textWidth;
		}
		bboxRight=bboxLeft+textWidth;

		return new BoundingBox(bboxLeft, bboxBottom, bboxRight, bboxTop);
	}


	/**
	 * Calculates the bounding box a multiline text
	 */
	public BoundingBox getTextBoundingBox(Point xyOrigin, TextRowContainer rows, String compassPlacement, FontContext fontContext, Graphics dummyCanvas) {
		return getTextBoundingBox(xyOrigin, rows, compassPlacement, null, fontContext, dummyCanvas);
	}

	public BoundingBox getTextBoundingBox(Point xyOrigin, ArrayList<String> rows, String compassPlacement, BoundingBox symbolBBox, FontContext fontContext, Graphics dummyCanvas) {
		double bboxLeft=0;
		double bboxTop=0;
		double bboxRight=0;
		double bboxBottom=0;
		int xAlign;
		int yAlign;
		double dx = genericTextAccessor.getDx();
		double x = xyOrigin.getX();

		double dy = genericTextAccessor.getDy();
		double y = xyOrigin.getY();

		xAlign=getHorizontalAlignment();
		yAlign=getVerticalAlignment();

		// A compass placement overrides the accessor's alignment and zeroes dx. Matching is by
		// substring, with west checked before east and south before north. For example, "nw"
		// aligns left of the anchor, shifted left by the symbol's full width, and on top. A string
		// with neither s nor n centres vertically and drops dy; one with neither w nor e keeps the
		// accessor's horizontal alignment.
		if(compassPlacement!=null) {
			dx=0;
			if(compassPlacement.toLowerCase().contains("w")) {
				xAlign = ALIGNMENT_HORIZONTAL_LEFT;
				yAlign = ALIGNMENT_VERTICAL_MIDDLE;
				if(symbolBBox!=null) {
					dx=-symbolBBox.getWidth();
				}
			} else if(compassPlacement.toLowerCase().contains("e")) {
				xAlign = ALIGNMENT_HORIZONTAL_RIGHT;
				yAlign = ALIGNMENT_VERTICAL_MIDDLE;
				if(symbolBBox!=null) {
					dx=symbolBBox.getWidth();
				}
			}

			if(compassPlacement.toLowerCase().contains("s")) {
				yAlign = ALIGNMENT_VERTICAL_BOTTOM;
			} else if(compassPlacement.toLowerCase().contains("n")) {
				yAlign = ALIGNMENT_VERTICAL_TOP;
			} else {
				yAlign = ALIGNMENT_VERTICAL_MIDDLE;
				dy=0;
			}

		}


		double lineSpacing=genericTextAccessor.getLineSpacing();
		lineSpacing+=LINE_SPACING_CORRECTION;

		double maxRowWidth=0;
		double totalHeight=0;
		double maxDescend=0;

		// Each row gets its own best-fitting font. Width is that of the widest row, height sums
		// row height plus spacing for every row including the last, and descent is the largest
		// seen.
		for(int i=0;i<rows.size();i++) {
			Font font = FontsUtil.getBestFittingFont(fontContext, rows.get(i));
			dummyCanvas.setFont(font);
			FontMetrics fontMetrics = dummyCanvas.getFontMetrics();

			double rowWidth = getStringWidth(rows.get(i), fontMetrics);
			double rowHeight = fontMetrics.getHeight();

			maxRowWidth=Math.max(rowWidth, maxRowWidth);
			totalHeight+=rowHeight+lineSpacing;

			maxDescend=Math.max(maxDescend, fontMetrics.getMaxDescent());
		}

		/*
		 * Calculate bounding box at the position xy
		 */

		x+=dx;

		if(xAlign == ALIGNMENT_HORIZONTAL_AUTO) {
			bboxLeft=x - (maxRowWidth/2);
		} else if(xAlign == ALIGNMENT_HORIZONTAL_LEFT) {
			bboxLeft=x - maxRowWidth;
		} else if(xAlign == ALIGNMENT_HORIZONTAL_MIDDLE) {
			bboxLeft=x-(maxRowWidth/2);
		} else if(xAlign == ALIGNMENT_HORIZONTAL_RIGHT) {
			bboxLeft=x;
		}
		bboxRight=bboxLeft+maxRowWidth + 1;

		// With auto, the sign of dy chooses the side: zero centres, negative places the text
		// above, positive places it below. Example: y 100, dy -5, height 30 and descent 4 give top
		// 69 and bottom 98 before displacement.
		if(yAlign==ALIGNMENT_VERTICAL_AUTO) {
			if(dy==0) {
				bboxTop=y+dy-(totalHeight/2);
			} else if(dy<0) {
				bboxTop=y+dy-totalHeight+maxDescend;
			} else if(dy>0) {
				bboxTop=y+dy-maxDescend;
			}
		} else if(yAlign==ALIGNMENT_VERTICAL_TOP) {
			// Top alignment subtracts dy while the other cases add it, so a positive dy lifts
			// top-aligned text further up.
			bboxTop=y-dy-totalHeight+maxDescend;
		} else if(yAlign==ALIGNMENT_VERTICAL_MIDDLE) {
			bboxTop=y+dy-(totalHeight/2);
		} else if(yAlign==ALIGNMENT_VERTICAL_BOTTOM) {
			bboxTop=y+dy-maxDescend;
		}
		// The -1 here, the +1 on the right edge and the +2 on the top below make the final box
		// totalHeight - 3 high and one pixel wider than the widest row.
		bboxBottom=bboxTop+totalHeight - 1;


		// Displacement moves the whole box after alignment, on both axes, whether or not a compass
		// placement was given.
		Point displacement = genericTextAccessor.getDisplacement();

		bboxTop+=displacement.getY()+2;
		bboxBottom+=displacement.getY();
		bboxLeft+=displacement.getX();
		bboxRight+=displacement.getX();
		return new BoundingBox(bboxLeft, bboxBottom, bboxRight, bboxTop);
	}

	/**
	 * Calculates the bounding box of the whole text in respect of the compass placement.
	 */
	public BoundingBox getTextBoundingBox(Point xyOrigin, TextRowContainer rows, String compassPlacement, BoundingBox symbolBBox, FontContext fontContext, Graphics dummyCanvas) {
		double bboxLeft=0;
		double bboxTop=0;
		double bboxRight=0;
		double bboxBottom=0;
		int xAlign;
		int yAlign;
		double dx = genericTextAccessor.getDx();
		double x = xyOrigin.getX();

		double dy = genericTextAccessor.getDy();
		double y = xyOrigin.getY();

		xAlign=getHorizontalAlignment();
		yAlign=getVerticalAlignment();

		// Compass handling here matches the string-list variant above.
		if(compassPlacement!=null) {
			dx=0;
			if(compassPlacement.toLowerCase().contains("w")) {
				xAlign = ALIGNMENT_HORIZONTAL_LEFT;
				yAlign = ALIGNMENT_VERTICAL_MIDDLE;
				if(symbolBBox!=null) {
					dx=-symbolBBox.getWidth();
				}
			} else if(compassPlacement.toLowerCase().contains("e")) {
				xAlign = ALIGNMENT_HORIZONTAL_RIGHT;
				yAlign = ALIGNMENT_VERTICAL_MIDDLE;
				if(symbolBBox!=null) {
					dx=symbolBBox.getWidth();
				}
			}

			if(compassPlacement.toLowerCase().contains("s")) {
				yAlign = ALIGNMENT_VERTICAL_BOTTOM;
			} else if(compassPlacement.toLowerCase().contains("n")) {
				yAlign = ALIGNMENT_VERTICAL_TOP;
			} else {
				yAlign = ALIGNMENT_VERTICAL_MIDDLE;
				dy=0;
			}

		}


		double lineSpacing=genericTextAccessor.getLineSpacing();
		lineSpacing+=LINE_SPACING_CORRECTION;

		double maxRowWidth=0;
		double totalHeight=0;
		double maxDescent=0;

		// Same steps as the string-list variant, but width, height and descent come from each
		// TextRow, so this loop sets no font on the canvas.
		for(int i=0;i<rows.getTextRows().size();i++) {
			TextRow textRow = (TextRow) rows.getTextRows().get(i);

			double rowWidth = textRow.getStringWidth();
			double rowHeight = textRow.getStringHeight();
			double rowMaxDescent = textRow.getMaxDescent();

			maxRowWidth=Math.max(rowWidth, maxRowWidth);
			totalHeight+=rowHeight+lineSpacing;

			maxDescent=Math.max(maxDescent, rowMaxDescent);
		}

		/*
		 * Calculate bounding box at the position xy
		 */

		x+=dx;

		if(xAlign == ALIGNMENT_HORIZONTAL_AUTO) {
			bboxLeft=x - (maxRowWidth/2);
		} else if(xAlign == ALIGNMENT_HORIZONTAL_LEFT) {
			bboxLeft=x - maxRowWidth;
		} else if(xAlign == ALIGNMENT_HORIZONTAL_MIDDLE) {
			bboxLeft=x-(maxRowWidth/2);
		} else if(xAlign == ALIGNMENT_HORIZONTAL_RIGHT) {
			bboxLeft=x;
		}
		bboxRight=bboxLeft+maxRowWidth + 1;

		if(yAlign==ALIGNMENT_VERTICAL_AUTO) {
			if(dy==0) {
				bboxTop=y+dy-(totalHeight/2);
			} else if(dy<0) {
				bboxTop=y+dy-totalHeight+maxDescent;
			} else if(dy>0) {
				bboxTop=y+dy-maxDescent;
			}
		} else if(yAlign==ALIGNMENT_VERTICAL_TOP) {
			bboxTop=y-dy-totalHeight+maxDescent;
		} else if(yAlign==ALIGNMENT_VERTICAL_MIDDLE) {
			bboxTop=y+dy-(totalHeight/2);
		} else if(yAlign==ALIGNMENT_VERTICAL_BOTTOM) {
			bboxTop=y+dy-maxDescent;
		}
		bboxBottom=bboxTop+totalHeight - 1;


		Point displacement = genericTextAccessor.getDisplacement();

		bboxTop+=displacement.getY()+2;
		bboxBottom+=displacement.getY();
		bboxLeft+=displacement.getX();
		bboxRight+=displacement.getX();
		return new BoundingBox(bboxLeft, bboxBottom, bboxRight, bboxTop);
	}


	/**
	 * Returns the pixel width of the widest piece between wrap characters across all rows, each
	 * piece measured with its own best-fitting font. An empty list gives 0. String.split treats
	 * the wrap character as a regular expression.
	 */
	public int getLongestUnbreakableTextPart(List<String> textRows, FontContext fontContext, Graphics dummyCanvas) {
		int longestUnbreakableWord=0;
		String wrapCharacter=genericTextAccessor.getWrapCharacter();
		for (String textRow : textRows) {
			String[] words = textRow.split(wrapCharacter);
			for (String word : words) {
				Font font = FontsUtil.getBestFittingFont(fontContext, word);
				dummyCanvas.setFont(font);
				FontMetrics fontMetrics = dummyCanvas.getFontMetrics();

				longestUnbreakableWord=Math.max(longestUnbreakableWord, getStringWidth(word, fontMetrics));
			}
		}
		return longestUnbreakableWord;
	}

	/**
	 * Delegates to TextRowContainer.parse with this object's accessor.
	 */
	public TextRowContainer getTextRowContainer(String text, FontContext fontContext, Graphics dummyCanvas, int minimumLineLength) {
		return TextRowContainer.parse(text, genericTextAccessor, fontContext, dummyCanvas, minimumLineLength);
	}

	/**
	 * Matches the raw value without regard to case; null, blank or unrecognised values give auto.
	 * Trimming is used only for the emptiness test, so " left" with a leading space also ends as
	 * auto.
	 */
	public int getHorizontalAlignment() {
		String horizontalAlignment = genericTextAccessor.getHorizontalAlignment();

		if(horizontalAlignment == null || horizontalAlignment.trim().isEmpty()) {
			return ALIGNMENT_HORIZONTAL_AUTO;
		} else {
			if("left".equalsIgnoreCase(horizontalAlignment)) {
				return ALIGNMENT_HORIZONTAL_LEFT;
			} else if("middle".equalsIgnoreCase(horizontalAlignment)) {
				return ALIGNMENT_HORIZONTAL_MIDDLE;
			} else if("right".equalsIgnoreCase(horizontalAlignment)) {
				return ALIGNMENT_HORIZONTAL_RIGHT;
			}
		}
		return ALIGNMENT_HORIZONTAL_AUTO;
	}

	/**
	 * Same scheme for the vertical setting: "top", "middle" or "bottom", otherwise auto.
	 */
	public int getVerticalAlignment() {
		String verticalAlignment = genericTextAccessor.getVerticalAlignment();

		if(verticalAlignment == null || verticalAlignment.trim().isEmpty()) {
			return ALIGNMENT_VERTICAL_AUTO;
		} else {
			if("top".equalsIgnoreCase(verticalAlignment)) {
				return ALIGNMENT_VERTICAL_TOP;
			} else if("middle".equalsIgnoreCase(verticalAlignment)) {
				return ALIGNMENT_VERTICAL_MIDDLE;
			} else if("bottom".equalsIgnoreCase(verticalAlignment)) {
				return ALIGNMENT_VERTICAL_BOTTOM;
			}
		}
		return ALIGNMENT_VERTICAL_AUTO;
	}

	/**
	 * Reads the justify setting, which places rows inside the whole box: "left", "middle" or
	 * "right", otherwise auto.
	 */
	public int getMultilineAlignment() {
		String multilineAlignment = genericTextAccessor.getJustifyAlignment();

		if(multilineAlignment == null || multilineAlignment.trim().isEmpty()) {
			return ALIGNMENT_MULTILINE_AUTO;
		} else {
			if("left".equalsIgnoreCase(multilineAlignment)) {
				return ALIGNMENT_MULTILINE_LEFT;
			} else if("middle".equalsIgnoreCase(multilineAlignment)) {
				return ALIGNMENT_MULTILINE_MIDDLE;
			} else if("right".equalsIgnoreCase(multilineAlignment)) {
				return ALIGNMENT_MULTILINE_RIGHT;
			}
		}
		return ALIGNMENT_MULTILINE_AUTO;
	}
}
