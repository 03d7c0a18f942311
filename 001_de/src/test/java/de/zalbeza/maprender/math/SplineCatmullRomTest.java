/*
 * Checks that SplineCatmullRom.interpolate puts the given points at fixed steps and keeps both
 * ends.
 */
package de.zalbeza.maprender.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Contour smoothing: the spline passes through the given points and keeps both ends. */
class SplineCatmullRomTest {

	@Test
	void splinePassesThroughItsPointsAndEndpoints() {
		List<Coordinate> points = List.of(new Coordinate(0, 0), new Coordinate(10, 10), new Coordinate(20, 0));
		// With 4 steps per segment, 3 points give 2 segments of 4 plus the final point: 9
		// coordinates, with the inputs at indices 0, 4 and 8.
		List<Coordinate> spline = SplineCatmullRom.interpolate(points, 4);

		assertEquals(9, spline.size());
		assertEquals(points.get(0), spline.get(0));
		assertEquals(points.get(1), spline.get(4));
		assertEquals(points.get(2), spline.get(8));
	}

	@Test
	void twoPointsGiveTheStraightLine() {
		// Two points make one segment, so there are 5 coordinates, and index 2 lies halfway at (4,
		// 2).
		List<Coordinate> spline = SplineCatmullRom.interpolate(List.of(new Coordinate(0, 0), new Coordinate(8, 4)), 4);

		assertEquals(5, spline.size());
		assertEquals(new Coordinate(4, 2), spline.get(2));
		assertEquals(new Coordinate(8, 4), spline.get(4));
	}
}
