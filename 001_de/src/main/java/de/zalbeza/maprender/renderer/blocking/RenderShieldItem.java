/*
 * Blocking footprint of a placed shield, one box plus its text, which RenderOverlapManager
 * compares by intersection, bounds margin and same-text spacing.
 */
package de.zalbeza.maprender.renderer.blocking;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.text.TextRowContainer;

public class RenderShieldItem extends AbstractBlockingItem {

    public RenderShieldItem(BoundingBox shieldBBox, Point xyAnchor, double zoom, Point tileIndex,
                            String description, TextRowContainer textRowContainer) {
        // addBoundingBox fills bounds at once, which the margin check in getOverlappingShields
        // reads directly.
        addBoundingBox(shieldBBox.clone());
        this.xyAnchor = xyAnchor;
        this.zoom = zoom;
        this.tileIndex = tileIndex;
        this.description = description;
        this.text = textRowContainer;
    }

    @Override
    public String toString() {
        return "RenderShieldItem[text=" + text + ", zoom=" + zoom + ", boundingBoxes=" + boundingBoxes + ", xyAnchor=" +
                xyAnchor + ", description=" + description + "]";
    }
}
