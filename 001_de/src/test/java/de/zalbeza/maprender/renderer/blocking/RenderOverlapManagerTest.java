/*
 * Each test adds one marker or shield to a fresh manager and asks whether a second item would be
 * blocked. The check is by plain intersection, by spacing between same-named markers, or by shield
 * margin and spacing, and one test asks whether an item lies inside a tile. The four booleans
 * choose which item kinds are checked; as the asserts show, the third covers markers and the
 * fourth shields.
 */
package de.zalbeza.maprender.renderer.blocking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.text.TextRowContainer;

import org.junit.jupiter.api.Test;

/** Overlap blocking between placed markers and shields (10 x 10 pixel boxes, y down; distances between centres). */
class RenderOverlapManagerTest {

	/**
	 * JUnit Jupiter creates a new test instance per test method, so every test starts with an
	 * empty manager.
	 */
	final RenderOverlapManager manager = new RenderOverlapManager();

	static BoundingBox box(double left, double top) {
		// Arguments are left, bottom, right, top; with y down the bottom edge is top + 10.
		return new BoundingBox(left, top + 10, left + 10, top);
	}

	static RenderMarkerItem marker(String text, double left, double top) {
		return new RenderMarkerItem(box(left, top), new Point(left + 5, top + 5), 16, new Point(0, 0), text,
				TextRowContainer.createDummy(text));
	}

	static RenderShieldItem shield(String text, double left, double top) {
		return new RenderShieldItem(box(left, top), new Point(left + 5, top + 5), 16, new Point(0, 0), text,
				TextRowContainer.createDummy(text));
	}

	@Test
	void intersectingItemsBlockOnlyWhereTheirKindIsChecked() {
		manager.addRenderMarkerItem(marker("a", 0, 0));

		// The square at (5, 5) overlaps a's 0 to 10 square from 5 to 10 on both axes, and markers
		// are checked.
		assertTrue(manager.hasOverlappingItems(marker("b", 5, 5), false, false, true, false));
		// The same overlap passes when every kind except markers is checked.
		assertFalse(manager.hasOverlappingItems(marker("b", 5, 5), true, true, false, true));
		// At (20, 20) the squares are apart, so nothing blocks even with all kinds checked.
		assertFalse(manager.hasOverlappingItems(marker("b", 20, 20), true, true, true, true));
	}

	@Test
	void markerSpacingKeepsOnlySameNamedMarkersApart() {
		manager.addRenderMarkerItem(marker("pub", 0, 0));

		// The boxes do not touch, but the centres are 50 apart, within the spacing of 100, and the
		// names match.
		assertTrue(manager.hasOverlappingItemsMarkerSpacing(marker("pub", 50, 0), false, false, true, false, 100, null));
		assertFalse(manager.hasOverlappingItemsMarkerSpacing(marker("bar", 50, 0), false, false, true, false, 100, null));
	}

	@Test
	void shieldMarginKeepsAnyShieldAwayAndSpacingOnlyTheSameText() {
		manager.addRenderShieldItem(shield("B3", 0, 0));

		// The first number works as the spacing for shields of the same text, the second as a
		// margin for any shield. Here the centres are 15 apart, under the margin of 20, so a
		// differently named shield is blocked.
		assertTrue(manager.hasOverlappingItemsShieldSpacing(shield("A1", 15, 0), false, false, false, true, 0, 20, "A1"));
		// At 40 apart the margin of 20 is kept, and the spacing of 100 does not apply because the
		// text differs.
		assertFalse(manager.hasOverlappingItemsShieldSpacing(shield("A1", 40, 0), false, false, false, true, 100, 20, "A1"));
		// The same text as the placed shield brings the spacing of 100 into force, and 40 is less.
		assertTrue(manager.hasOverlappingItemsShieldSpacing(shield("B3", 40, 0), false, false, false, true, 100, 20, "B3"));
	}

	@Test
	void itemsCloserThanFivePixelsToTheTileEdgeAreNotInTheTile() {
		BoundingBox tile = new BoundingBox(0, 256, 256, 0);

		assertTrue(manager.isInTile(marker("a", 10, 10), tile));
		// The box starts at x = 2, within five pixels of the tile's left edge.
		assertFalse(manager.isInTile(marker("a", 2, 10), tile));
	}
}
