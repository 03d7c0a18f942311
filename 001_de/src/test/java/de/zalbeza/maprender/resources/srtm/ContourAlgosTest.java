/*
 * Drives the point-group steps that turn a grid of marked height cells into contour lines. The
 * cells helper fills a square BooleanArrayBuffer from rows of '#' and '.', copies the marked cells
 * into an SrtmLinePointsContainer and groups them, so every test starts from grouped points. Each
 * algorithm then changes the buffer and the container together, and cells() prints the buffer back
 * for comparison. The last test chains thinning, dead-end removal and hull finding in that order,
 * and then builds line sequences.
 */
package de.zalbeza.maprender.resources.srtm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.renderer.buffer.BooleanArrayBuffer;
import de.zalbeza.maprender.resources.srtm.algos.PointGroupDeadendRemoverAlgo;
import de.zalbeza.maprender.resources.srtm.algos.PointGroupFinderAlgo;
import de.zalbeza.maprender.resources.srtm.algos.PointGroupHullFinderAlgo;
import de.zalbeza.maprender.resources.srtm.algos.PointGroupRemoveUnneccessaryPointsAlgo;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The point-group algorithms the contour lines rest on, on cells marked as in
 * OsmHeightLinesSymbolizerRenderer: grouping, thinning, dead-end removal, hull finding and the line
 * built from what is left.
 */
class ContourAlgosTest {

	/**
	 * Both fields are set by cells(String...), which each test calls before anything that reads
	 * them.
	 */
	BooleanArrayBuffer buffer;
	SrtmLinePointsContainer points;

	/** Marks the '#' cells of the rows (x along a row, y down the rows) on one contour height. */
	void cells(String... rows) {
		// The side length is the row count, so every row needs at least that many characters; the
		// third dimension holds the single height, index 0.
		buffer = new BooleanArrayBuffer(rows.length, rows.length, 1);
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows.length; x++) {
				buffer.setValue(x, y, 0, rows[y].charAt(x) == '#');
			}
		}
		points = new SrtmLinePointsContainer(100, rows.length);
		points.addPoints(buffer, 0);
		PointGroupFinderAlgo.groupTouchingPoints(points);
	}

	/** The buffer as rows again. */
	String cells() {
		StringBuilder rows = new StringBuilder();
		for (int y = 0; y < buffer.getYSize(); y++) {
			for (int x = 0; x < buffer.getXSize(); x++) {
				rows.append(buffer.getValue(x, y, 0) ? '#' : '.');
			}
			rows.append('\n');
		}
		return rows.toString();
	}

	@Test
	void touchingPointsGroupAcrossDiagonals() {
		// (0,0), (1,0) and (2,1) form one group of three through a diagonal, and (5,3), (5,4) and
		// (6,4) form the second group, which holds (6,4).
		cells("##......", "..#.....", "........", ".....#..", ".....##.", "........", "........", "........");
		assertEquals(2, points.getGroups().size());
		assertEquals(3, points.getGroups().get(0).size());
		assertEquals(points.getGroups().get(1), points.getTouchingGroup(6, 4));
	}

	@Test
	void thinningKeepsALineAndDropsIsolatedPoints() {
		cells("........", ".####...", ".####...", ".####...", "........", "......#.", "........", "........");
		PointGroupRemoveUnneccessaryPointsAlgo.removeUnneccessaryPoints(buffer, points, 0);
		// The four-by-three block thins to an L of five cells, and the lone cell at (6,5)
		// disappears.
		assertEquals("........\n..###...\n.#......\n.#......\n........\n........\n........\n........\n", cells());
		assertEquals(5, points.getPoints().size());
	}

	@Test
	void deadEndsGoButLinesToTheTileBorderStay() {
		cells("........", "........", "........", "########", "...#....", "...#....", "........", "........");
		// The row crosses all eight columns to both borders and stays, while the stub at (3,4) and
		// (3,5) ends inside the tile and goes; 8 is the grid size.
		PointGroupDeadendRemoverAlgo.removeDeadendLines(buffer, points, 0, 8);
		assertEquals("........\n........\n........\n########\n........\n........\n........\n........\n", cells());
		assertEquals(8, points.getPoints().size());
	}

	@Test
	void hullLeavesTheOutlineOfAFilledGroup() {
		cells("........", ".#####..", ".#####..", ".#####..", ".#####..", "........", "........", "........");
		// The five-by-four block loses its three-by-two inside: 20 - 6 leaves the 14 outline
		// cells.
		PointGroupHullFinderAlgo.removeHullContents(buffer, points, 0, 8);
		assertEquals("........\n.#####..\n.#...#..\n.#...#..\n.#####..\n........\n........\n........\n", cells());
		assertEquals(14, points.getGroups().get(0).size());
	}

	@Test
	void aThickRingBecomesOneClosedContourLine() {
		cells("..........", ".########.", ".########.", ".##....##.", ".##....##.", ".########.", ".########.", "..........",
				"..........", "..........");
		PointGroupRemoveUnneccessaryPointsAlgo.removeUnneccessaryPoints(buffer, points, 0);
		PointGroupDeadendRemoverAlgo.removeDeadendLines(buffer, points, 0, 10);
		PointGroupHullFinderAlgo.removeHullContents(buffer, points, 0, 10);
		assertEquals("..........\n..####....\n.#....#...\n.#.....#..\n..#....#..\n...####...\n"
				+ "..........\n..........\n..........\n..........\n", cells());
		List<LineSequence> lines = points.buildLineSequenceFromPoints(100, 0).getHeightLines();
		assertEquals(1, lines.size());
		List<Line> segments = lines.get(0).getLines();
		// The 14 cells left above give 14 segments, and the last one ends where the first starts,
		// which closes the ring.
		assertEquals(14, segments.size());
		assertEquals(segments.get(0).getStart(), segments.get(13).getStop());
	}
}
