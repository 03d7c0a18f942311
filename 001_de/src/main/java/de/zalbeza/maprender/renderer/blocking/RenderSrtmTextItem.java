/*
 * Turns an already laid out text line item into an entry for the separate SRTM text list kept by
 * RenderOverlapManager.
 */
package de.zalbeza.maprender.renderer.blocking;

import de.zalbeza.maprender.geom.Circle;

import java.util.ArrayList;

public class RenderSrtmTextItem extends AbstractBlockingItem {

    protected ArrayList<Circle> boundingCircles = new ArrayList<Circle>();

    public RenderSrtmTextItem(RenderTextLineItem textLineItem) {
        this.xyAnchor = textLineItem.getXyAnchor();
        this.text = textLineItem.getText();
        this.zoom = textLineItem.getZoom();
        this.tileIndex = textLineItem.getTileIndex();
        this.description = textLineItem.getDescription();
        // The circle list and bounds are taken from the line item by reference and bounds is not
        // recomputed; boundingBoxes is left empty.
        this.boundingCircles = textLineItem.getBoundingCircles();
        this.bounds = textLineItem.getBounds();
    }

    @Override
    public String toString() {
        return "RenderSrtmTextItem[text=" + text + ", zoom=" + zoom + ", xyAnchor=" + xyAnchor +
                ", description=" + description + "]";
    }
}
