/*
 * Checks the line filters on five fixed points: Visvalingam-Whyatt reached by name and built
 * directly, the fallback to no filtering, and point skipping.
 */
package de.zalbeza.maprender.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The line filters a line symbolizer simplifies its pixel points with. */
class LineFilterTest {

	/**
	 * B lies just 1 off the segment A to C, so A, B, C forms the smallest triangle.
	 */
	static final Point A = new Point(0, 0), B = new Point(10, 1), C = new Point(20, 0), D = new Point(30, 10), E = new Point(40, 0);

	@Test
	void visvalingamWhyattDropsPointsOfSmallTrianglesAndKeepsTheEnds() {
		// triangle areas: A,B,C 10; A,C,D 100; C,D,E 100; tolerance 50 * 0.01 per unit
		Point[] line = { A, B, C, D, E };

		// Scale 5000 gives tolerance 50, above B's area of 10 but below 100, so only B goes. At
		// 20000 the tolerance of 200 removes every middle point.
		assertArrayEquals(new Point[] { A, C, D, E }, AbstractLineFilter.getLineFilter(Optional.of("Visvalingam-Whyatt"), 5000).filter(line));
		assertArrayEquals(new Point[] { A, E }, new LineFilterVisvalingamWhyatt(20000).filter(line));
		// A single point comes back unchanged.
		assertArrayEquals(new Point[] { A }, new LineFilterVisvalingamWhyatt(1).filter(new Point[] { A }));
	}

	@Test
	void unknownOrMissingFilterNamesDoNotFilter() {
		// A name the factory does not know falls back to no filtering, the same as an empty
		// Optional.
		assertInstanceOf(LineFilterNoFiltering.class, AbstractLineFilter.getLineFilter(Optional.of("douglas"), 1));
		assertInstanceOf(LineFilterNoFiltering.class, AbstractLineFilter.getLineFilter(Optional.empty(), 1));
	}

	@Test
	void skipPointsKeepsEveryNthPoint() {
		// With 2, two points are skipped after each kept one, so indices 0 and 3 survive and the
		// last point, E, is not kept.
		assertArrayEquals(new Point[] { A, D }, new LineFilterSkipPoints(2).filter(new Point[] { A, B, C, D, E }));
	}
}
