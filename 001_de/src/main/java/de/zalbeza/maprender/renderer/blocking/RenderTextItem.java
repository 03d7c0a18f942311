/*
 * Blocking footprint of a placed text label, one box plus the label text; the two constructors
 * differ only in whether the rows come as a list of strings or as a TextRowContainer.
 */
package de.zalbeza.maprender.renderer.blocking;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.text.TextRowContainer;

import java.util.ArrayList;

public class RenderTextItem extends AbstractBlockingItem {

    /**
     * Set only by the first constructor; the second leaves it null, so getTextRows returns null
     * there.
     */
    ArrayList<String> textRows;
    /**
     * Set only by the second constructor; the first leaves it null, so getTextRowContainer returns
     * null there.
     */
    private TextRowContainer textRowContainer;

    public RenderTextItem(BoundingBox textBBox, Point xyAnchor, ArrayList<String> textRows, double zoom,
                          Point tileIndex, TextRowContainer text, String description) {
        // addBoundingBox fills bounds, so getDistance against other items yields a real distance
        // rather than Double.MAX_VALUE.
        addBoundingBox(textBBox.clone());
        this.xyAnchor = xyAnchor;
        this.textRows = textRows;
        this.zoom = zoom;
        this.tileIndex = tileIndex;
        this.description = description;
        this.text = text;
    }

    public RenderTextItem(BoundingBox textBBox, Point xyAnchor, TextRowContainer textRows, double zoom,
                          Point tileIndex, TextRowContainer text, String description) {
        // The textRows parameter lands in textRowContainer, while the separate text argument
        // becomes the text read by the overlap checks.
        addBoundingBox(textBBox.clone());
        this.xyAnchor = xyAnchor;
        this.textRowContainer = textRows;
        this.zoom = zoom;
        this.tileIndex = tileIndex;
        this.description = description;
        this.text = text;
    }

    public ArrayList<String> getTextRows() {
        return textRows;
    }

    public void setTextRows(ArrayList<String> textRows) {
        this.textRows = textRows;
    }

    public TextRowContainer getTextRowContainer() {
        return this.textRowContainer;
    }

    public void setTextRowContainer(TextRowContainer textRowContainer) {
        this.textRowContainer = textRowContainer;
    }

    @Override
    public String toString() {
        return "RenderTextItem[text=" + text + ", textRows=" + textRows + ", zoom=" + zoom + ", boundingBoxes=" +
                boundingBoxes + ", xyAnchor=" + xyAnchor + ", description=" + description + "]";
    }
}
