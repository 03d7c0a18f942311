/*
 * Holds the screen-space footprint of a placed map label or symbol and answers whether two such
 * footprints clash. Each item keeps a list of boxes whose combined extent is cached in bounds and
 * refreshed by every call in this class that changes the list. intersects compares box lists, or
 * circle lists when either side is a RenderTextLineItem, while getDistance compares only the
 * cached bounds. Subclasses fill the remaining fields in their constructors, and
 * RenderOverlapManager reads them when deciding whether a new item fits.
 */
package de.zalbeza.maprender.renderer.blocking;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.text.TextRowContainer;

import java.util.ArrayList;

public abstract class AbstractBlockingItem {

    protected TextRowContainer text;

    protected Point xyAnchor;

    /**
     * Boxes making up the footprint; adding one through addBoundingBox keeps bounds current, but
     * changing the list returned by getBoundingBoxes does not.
     */
    protected ArrayList<BoundingBox> boundingBoxes = new ArrayList<BoundingBox>();

    /**
     * Combined extent of boundingBoxes, computed by calculateBounds; stays null until at least one
     * box has been added.
     */
    protected BoundingBox bounds;

    protected double zoom;

    protected Point tileIndex;

    protected String description;

    public void addBoundingBox(BoundingBox boundingBox) {
        boundingBoxes.add(boundingBox);
        calculateBounds();
    }

    public ArrayList<BoundingBox> getBoundingBoxes() {
        return boundingBoxes;
    }

    /**
     * Recomputes bounds at once; a null list fails inside calculateBounds, and an empty list
     * leaves the previous bounds in place.
     */
    public void setBoundingBoxes(ArrayList<BoundingBox> boundingBoxes) {
        this.boundingBoxes = boundingBoxes;
        calculateBounds();
    }

    public BoundingBox getBounds() {
        return bounds;
    }

    public TextRowContainer getText() {
        return text;
    }

    public void setText(TextRowContainer text) {
        this.text = text;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public Point getTileIndex() {
        return tileIndex;
    }

    public void setTileIndex(Point tileIndex) {
        this.tileIndex = tileIndex;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Point getXyAnchor() {
        return xyAnchor;
    }

    public void setXyAnchor(Point xyAnchor) {
        this.xyAnchor = xyAnchor;
    }

    /**
     * Does nothing for an empty list, so bounds keeps its previous value, null if never set.
     */
    public void calculateBounds() {
        if (boundingBoxes.size() == 0) {
            return;
        }

        // expand is called on a clone rather than on the first stored box; with three boxes the
        // result is box 0 expanded by box 1 and then by box 2.
        bounds = boundingBoxes.get(0).clone();
        for (int i = 1; i < boundingBoxes.size(); i++) {
            bounds.expand(boundingBoxes.get(i));
        }
    }

    /**
     * Tests every pair of shapes and returns true at the first hit. A RenderTextLineItem
     * contributes its boundingCircles and its boundingBoxes are not consulted; any other item
     * contributes its boundingBoxes. An empty shape list on either side gives false.
     */
    public boolean intersects(AbstractBlockingItem other) {
        if (this instanceof RenderTextLineItem thisInstance) {
            if (other instanceof RenderTextLineItem otherItem) {
                for (int i = 0; i < thisInstance.boundingCircles.size(); i++) {
                    for (int j = 0; j < otherItem.boundingCircles.size(); j++) {
                        if (thisInstance.boundingCircles.get(i).intersects(otherItem.boundingCircles.get(j))) {
                            return true;
                        }
                    }
                }
            } else {
                // other is no text line item
                for (int i = 0; i < thisInstance.boundingCircles.size(); i++) {
                    for (int j = 0; j < other.boundingBoxes.size(); j++) {
                        if (thisInstance.boundingCircles.get(i).intersects(other.boundingBoxes.get(j))) {
                            return true;
                        }
                    }
                }
            }
        } else {
            // this is no text line item
            if (other instanceof RenderTextLineItem otherItem) {
                for (int i = 0; i < boundingBoxes.size(); i++) {
                    for (int j = 0; j < otherItem.boundingCircles.size(); j++) {
                        if (boundingBoxes.get(i).intersects(otherItem.boundingCircles.get(j))) {
                            return true;
                        }
                    }
                }
            } else {
                // neither is line text item
                for (int i = 0; i < boundingBoxes.size(); i++) {
                    for (int j = 0; j < other.boundingBoxes.size(); j++) {
                        if (boundingBoxes.get(i).intersects(other.boundingBoxes.get(j))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns Double.MAX_VALUE when either side has no bounds, so such an item never falls below
     * any spacing threshold used in RenderOverlapManager.
     */
    public double getDistance(AbstractBlockingItem other) {
        if ((bounds != null) && (other.bounds != null)) {
            return bounds.getDistance(other.bounds);
        } else {
            return Double.MAX_VALUE;
        }
    }
}
