/*
 * Holds a placed text line for blocking checks: its text rows, anchor, zoom, tile index and
 * description, plus circles that cover the text. The bounds are the union of all the circles'
 * bounding boxes, and adding a circle recomputes them.
 */
package de.zalbeza.maprender.renderer.blocking;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Circle;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.text.TextRowContainer;

import java.util.ArrayList;

public class RenderTextLineItem extends AbstractBlockingItem {

	protected ArrayList<Circle> boundingCircles;

	public RenderTextLineItem(final TextRowContainer textRowContainer, final Point xyAnchor,
			final double zoom,
			final Point tileIndex, final String description) {
		super();
		boundingCircles = new ArrayList<>();
		this.xyAnchor = xyAnchor;
		text = textRowContainer;
		this.zoom = zoom;
		this.tileIndex = tileIndex;
		this.description = description;
	}

	public void addBoundingCircle(final Circle circle) {
		boundingCircles.add(circle);
		// Bounds are rebuilt after every add, so after an add they cover every circle in the list;
		// setBoundingCircles does not rebuild them.
		calculateBounds();
	}

	public ArrayList<Circle> getBoundingCircles() {
		return boundingCircles;
	}

	public void setBoundingCircles(final ArrayList<Circle> boundingCircles) {
		this.boundingCircles = boundingCircles;
	}

	@Override
	public void calculateBounds() {
		// With no circles, bounds keep whatever value they had before.
		if (boundingCircles.size() == 0) {
			return;
		}
		final BoundingBox baseBounds = boundingCircles.get(0).getBoundingBox();
		for (int i = 1; i < boundingCircles.size(); i++) {
			baseBounds.expand(boundingCircles.get(i).getBoundingBox());
		}
		bounds = baseBounds;
	}

	@Override
	public String toString() {
		return "RenderTextLineItem[text=" + text + ", boundingCircles=" + boundingCircles +
				", zoom=" + zoom +
				", xyAnchor=" + xyAnchor +
				", description=" + description + "]";
	}

}
