/*
 * Blocking footprint of a placed marker, built from one box and optionally the line the marker
 * belongs to, which RenderOverlapManager uses when deciding spacing between same-text markers.
 */
package de.zalbeza.maprender.renderer.blocking;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.text.TextRowContainer;

public class RenderMarkerItem extends AbstractBlockingItem {

    /**
     * Stays null when the first constructor is used; getOverlappingMarkers then never takes the
     * connected-line branch for this marker.
     */
    private LineSequence lineOfMarker = null;

    public RenderMarkerItem(BoundingBox markerBBox, Point xyAnchor, double zoom, Point tileIndex,
                            String description, TextRowContainer text) {
        // Goes through addBoundingBox so bounds is computed before the constructor returns and
        // getDistance yields a real distance.
        addBoundingBox(markerBBox.clone());
        this.xyAnchor = xyAnchor;
        this.zoom = zoom;
        this.tileIndex = tileIndex;
        this.description = description;
        this.text = text;
    }

    public RenderMarkerItem(BoundingBox markerBBox, Point xyAnchor, double zoom, Point tileIndex,
                            String description, LineSequence lineOfMarker, TextRowContainer text) {
        addBoundingBox(markerBBox.clone());
        this.xyAnchor = xyAnchor;
        this.zoom = zoom;
        this.tileIndex = tileIndex;
        this.description = description;
        this.text = text;
        this.lineOfMarker = lineOfMarker;
    }

    public LineSequence getLineOfMarker() {
        return lineOfMarker;
    }

    public void setLineOfMarker(LineSequence lineOfMarker) {
        this.lineOfMarker = lineOfMarker;
    }

    @Override
    public String toString() {
        return "RenderMarkerItem[zoom=" + zoom + ", boundingBoxes=" + boundingBoxes + " xyAnchor=" + xyAnchor +
                ", description=" + description + "]";
    }
}
