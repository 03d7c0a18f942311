package de.zalbeza.maprender.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The line sequences that text, shields and markers are laid out along. */
class LineSequenceTest {

	static LineSequence sequence(double... xy) {
		List<Point> points = new ArrayList<>();
		for (int i = 0; i < xy.length; i += 2) {
			points.add(new Point(xy[i], xy[i + 1]));
		}
		return new LineSequence(points);
	}

	static void assertPoints(LineSequence sequence, double... xy) {
		Point[] points = sequence.getPoints();
		assertEquals(xy.length / 2, points.length, sequence.toString());
		for (int i = 0; i < points.length; i++) {
			assertEquals(xy[2 * i], points[i].getX(), 0.01, sequence.toString());
			assertEquals(xy[2 * i + 1], points[i].getY(), 0.01, sequence.toString());
		}
	}

	@Test
	void shiftedLinesJoinAtTheirCornersAndLoopsAreCutOff() {
		// the outer side of a single corner: both shifted lines meet at (11, -1)
		assertPoints(sequence(0, 0, 10, 0, 10, 10).shiftLines(1, true), 0, -1, 11, -1, 11, 10);
		// the third line crosses the first and the fourth crosses the cut first line again
		assertPoints(sequence(0, 0, 10, 0, 10, 10, 5, -5, 5, 5).shiftLines(0.001, true), 0, -0.001, 5.001, -0.001, 5.001, 5);
	}

	@Test
	void iteratorReachesAPointBeyondAShortLastLine() {
		LineSequence.NextPointOnLineIterator<Point> iterator = sequence(0, 0, 10, 0, 17, 0).getIterator(8, 0);
		List<Point> points = new ArrayList<>();
		while (iterator.hasNext()) {
			points.add(iterator.next());
		}
		assertArrayEquals(new Point[] { new Point(0, 0), new Point(8, 0), new Point(16, 0) }, points.toArray());
	}

	@Test
	void thinningOutLeavesTheSequenceAsItWas() {
		LineSequence sequence = sequence(0, 0, 10, 0, 10, 10, 20, 10);
		assertPoints(sequence.thinOut(2), 0, 0, 10, 10, 20, 10);
		assertPoints(sequence, 0, 0, 10, 0, 10, 10, 20, 10);
	}
}
