/*
 * Holds the grid cells flagged for one contour height and turns grouped cells into polylines.
 * addPoint and addPoints record each cell in a list and in pointMap, where a cell keeps its own
 * point in slot C and its eight neighbours in the direction slots, so neighbour tests such as
 * isStubble are plain array reads. removePoint undoes both and drops the point's group entry.
 * buildLineSequenceFromPoints walks each list in groups, chains neighbouring points into polylines
 * and packs them into a new SrtmLineHeightContainer. Point coordinates must lie in 0..size-1,
 * because they index pointMap directly.
 */
package de.zalbeza.maprender.resources.srtm;

import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.buffer.BooleanArrayBuffer;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrtmLinePointsContainer {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Direction indices run clockwise from NW (0) to W (7) and index the third dimension of
	 * pointMap; C (8) is the cell's own slot, and isStubble depends on this circular order.
	 */
	public final static int NW = 0;
	public final static int N = 1;
	public final static int NE = 2;
	public final static int E = 3;
	public final static int SE = 4;
	public final static int S = 5;
	public final static int SW = 6;
	public final static int W = 7;
	public final static int C = 8;

	private int height = 0;
	private int size = 0;
	private ArrayList<Point> points = new ArrayList<Point>();
	/**
	 * pointMap[x][y][d] holds the point lying in direction d from cell (x, y) for d below 8, or
	 * the point at (x, y) itself for d = C, or null; the constructor replaces the empty initial
	 * array.
	 */
	private Point[][][] pointMap = new Point[0][0][0];
	/**
	 * groupedPoints maps a point to its group list, and groups is what buildLineSequenceFromPoints
	 * consumes; the class never adds to either, so their contents arrive through the objects the
	 * getters return.
	 */
	private HashMap<Point, ArrayList<Point>> groupedPoints = new HashMap<Point, ArrayList<Point>>();
	private ArrayList<ArrayList<Point>> groups = new ArrayList<ArrayList<Point>>();

	public SrtmLinePointsContainer(int height, long size) {
		this.height = height;
		this.size = (int) size;
		// The grid has size*size cells of nine references each, so memory grows with the square of
		// size.
		pointMap = new Point[this.size][this.size][9];
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return the points
	 */
	public ArrayList<Point> getPoints() {
		return points;
	}

	/**
	 * 
	 * 0 1 2 7 8 3 6 5 4
	 * 
	 * @param point
	 */
	public void addPoint(Point point) {

		points.add(point);

		// Coordinates are truncated to int and used as indices without checks, so x or y outside
		// 0..size-1 throws ArrayIndexOutOfBoundsException.
		pointMap[(int) point.getX()][(int) point.getY()][8] = point;

		// Each neighbour cell stores this point in the slot that points back at it: cell (x-1,
		// y-1) sees it to its SE (4), and smaller y counts as north. The bounds checks skip
		// neighbours outside the grid.
		if (point.getX() > 0 && point.getY() > 0) {
			pointMap[(int) point.getX() - 1][(int) point.getY() - 1][4] = point;
		}
		if (point.getY() > 0) {
			pointMap[(int) point.getX()][(int) point.getY() - 1][5] = point;
		}
		if (point.getX() < (size - 1) && point.getY() > 0) {
			pointMap[(int) point.getX() + 1][(int) point.getY() - 1][6] = point;
		}

		if (point.getX() > 0) {
			pointMap[(int) point.getX() - 1][(int) point.getY()][3] = point;
		}
		if (point.getX() < (size - 1)) {
			pointMap[(int) point.getX() + 1][(int) point.getY()][7] = point;
		}

		if (point.getX() > 0 && point.getY() < (size - 1)) {
			pointMap[(int) point.getX() - 1][(int) point.getY() + 1][2] = point;
		}
		if (point.getY() < (size - 1)) {
			pointMap[(int) point.getX()][(int) point.getY() + 1][1] = point;
		}
		if (point.getX() < (size - 1) && point.getY() < (size - 1)) {
			pointMap[(int) point.getX() + 1][(int) point.getY() + 1][0] = point;
		}

	}

	/**
	 * 
	 * @param point
	 */
	public void removePoint(Point point) {
		// Clears the same slots that addPoint wrote, without checking which point they currently
		// hold.
		points.remove(point);
		pointMap[(int) point.getX()][(int) point.getY()][8] = null;
		if (point.getX() > 0 && point.getY() > 0) {
			pointMap[(int) point.getX() - 1][(int) point.getY() - 1][4] = null;
		}
		if (point.getY() > 0) {
			pointMap[(int) point.getX()][(int) point.getY() - 1][5] = null;
		}
		if (point.getX() < (size - 1) && point.getY() > 0) {
			pointMap[(int) point.getX() + 1][(int) point.getY() - 1][6] = null;
		}

		if (point.getX() > 0) {
			pointMap[(int) point.getX() - 1][(int) point.getY()][3] = null;
		}
		if (point.getX() < (size - 1)) {
			pointMap[(int) point.getX() + 1][(int) point.getY()][7] = null;
		}

		if (point.getX() > 0 && point.getY() < (size - 1)) {
			pointMap[(int) point.getX() - 1][(int) point.getY() + 1][2] = null;
		}
		if (point.getY() < (size - 1)) {
			pointMap[(int) point.getX()][(int) point.getY() + 1][1] = null;
		}
		if (point.getX() < (size - 1) && point.getY() < (size - 1)) {
			pointMap[(int) point.getX() + 1][(int) point.getY() + 1][0] = null;
		}

		// If the point maps to a group list, it is taken out of that list as well as losing its
		// own key.
		if (groupedPoints.get(point) != null)
			groupedPoints.get(point).remove(point);
		groupedPoints.remove(point);
	}

	/**
	 * add Points to Spatial Grid
	 * 
	 * @param cellOnLineBuffer
	 * @param z
	 */
	public void addPoints(BooleanArrayBuffer cellOnLineBuffer, int z) {
		// Scans layer z row by row and adds a new Point for each true cell; the buffer must be no
		// larger than size in either axis.
		for (int y = 0; y < cellOnLineBuffer.getYSize(); y++) {
			for (int x = 0; x < cellOnLineBuffer.getXSize(); x++) {
				if (cellOnLineBuffer.getValue(x, y, z)) {
					addPoint(new Point(x, y));
				}
			}
		}
	}

	/**
	 * is a Point outside of a hillside? or an peak point? or a point without
	 * neighbour?
	 * 
	 * @param point
	 * @return
	 */
	public boolean isStubble(Point point) {
		// Reads only the cell's own slots, so it works for any in-range cell, occupied or not.
		int x = (int) point.getX();
		int y = (int) point.getY();
		int longestSpace = 0;
		int spaceCount = 0;
		int pointCount = 0;
		// walk the 8 neighbours twice to find the longest gap around the cell
		for (int i = 0; i < 8 + 9; i++) {
			// pointCount counts occupied neighbour slots on the first pass only.
			if (i < 8 && pointMap[x][y][i] != null) {
				pointCount++;
			}
			if (i != C) {
				// i runs from 0 to 16 and skips 8, so z visits 0..7 twice, and a gap that wraps
				// from W (7) to NW (0) is counted as one run.
				int z = i % 9;
				if ((pointMap[x][y][z] == null)) {
					spaceCount++;
					longestSpace = Math.max(longestSpace, spaceCount);
				} else {
					spaceCount = 0;
				}
			}
		}
		// Example: with only N, NE and E occupied, the run SE..NW gives 5 empties and pointCount
		// is 3, so the result is true. Two adjacent neighbours give a gap of 6, and one or no
		// neighbour gives 7 or more, so both return true. With N and E (gap 5, count 2), N and S,
		// or any four neighbours, the result is false.
		if ((longestSpace == 5 && pointCount == 3) || longestSpace > 5)
			return true;
		return false;
	}

	/**
	 * get a group of touching (next to each other) points for a reference
	 * 
	 * @param referencePoint
	 * @return
	 */
	public ArrayList<Point> getTouchingGroup(Point referencePoint) {
		return getTouchingGroup((int) referencePoint.getX(), (int) referencePoint.getY());
	}

	/**
	 * get a group of touching (next to each other) points for a reference
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public ArrayList<Point> getTouchingGroup(int x, int y) {
		// Scans the keys by coordinates instead of using a map lookup, so the query point need not
		// be the stored key. It returns the live group list, or null when nothing matches; if
		// several keys share coordinates, the one returned depends on HashMap iteration order.
		for (Point key : groupedPoints.keySet()) {
			if (key.getX() == x && key.getY() == y)
				return groupedPoints.get(key);
		}
		return null;
	}

	/**
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public Point findPoint(int x, int y) {
		// Linear scan in insertion order; returns the first point with exactly these coordinates,
		// or null.
		for (Point point : points) {
			if (point.getX() == x && point.getY() == y)
				return point;
		}
		return null;
	}

	/**
	 * 
	 * @param height
	 * @param z
	 * @return
	 */
	public SrtmLineHeightContainer buildLineSequenceFromPoints(int height, int z) {
		// The new container takes the height and z passed in, not this.height.
		SrtmLineHeightContainer heightLineContainer = new SrtmLineHeightContainer(height, z);
		Point startPoint = null;
		Point currentPoint = null;
		Point lineStart = null;
		Point lineStop = null;
		
		double diagDist = Math.sqrt(2);

		for (ArrayList<Point> groupPoints : groups) {
			// Works on a copy so that groups stays intact; the closing step below still reads the
			// full original group.
			ArrayList<Point> group = new ArrayList<Point>(groupPoints);

			if (group.size() > 0) {

				// here only using a simple algo to ride over a
				// point group and building a
				// skeleton/polyline from neighbour to neighbour

				while (group.size() > 0) {
					startPoint = group.get(group.size() - 1);
					group.remove(group.size() - 1);

					ArrayList<Point> line = new ArrayList<Point>();
					line.add(startPoint);

					// Grows the line greedily: a point within diagDist of the line's first point
					// is prepended, otherwise one near its last point is appended. While the line
					// holds one point, any point near it is appended.
					for (int i = group.size() - 1; i >= 0; i--) {
						lineStart = line.get(0);
						lineStop = line.get(line.size() - 1);
						currentPoint = group.get(i);

						if (line.size() == 1) {
							if (lineStart.getDistance(currentPoint) <= diagDist) {
								line.add(currentPoint);
								group.remove(i);
								// Setting i to group.size(), followed by the loop's i--, restarts
								// the scan from the new end, so the line keeps growing until a
								// full pass attaches nothing.
								i = group.size();
							}
						} else if (lineStart.getDistance(currentPoint) <= diagDist) {
							line.add(0, currentPoint);
							group.remove(i);
							i = group.size();
						} else if (lineStop.getDistance(currentPoint) <= diagDist) {
							line.add(currentPoint);
							group.remove(i);
							i = group.size();
						}
					}

					Point firstPoint = line.get(0);
					Point lastPoint = line.get(line.size() - 1);
					Point secondPoint = null;
					Point secondLastPoint = null;
					Point checkPoint = null;
					double distanceStartEnd = firstPoint.getDistance(lastPoint);

					// A line whose ends are less than 2 apart is closed by repeating its first
					// point at the end. A two-point line always lands here, because its points
					// were joined within sqrt(2) of each other.
					if (distanceStartEnd < 2) {
						// here seems to be an missing point -> close them
						line.add(firstPoint);
					} else if (line.size() > 2) {
						// For a longer open line, each end is extended by the first point of the
						// original group that lies closer than 2 to it, excluding that end and its
						// inner neighbour. The candidate may already belong to this line or to
						// another line of the group, and the exclusions compare references.
						secondPoint = line.get(1);
						secondLastPoint = line.get(line.size() - 2);
						for (int i = 0; i < groupPoints.size(); i++) {
							checkPoint = groupPoints.get(i);
							if (checkPoint != secondLastPoint && checkPoint != lastPoint) {
								if (checkPoint.getDistance(lastPoint) < 2) {
									// here seems to be an missing point ->
									// close them
									line.add(checkPoint);
									break;
								}
							}
						}
						// Same search for the first end; the match is prepended.
						for (int i = 0; i < groupPoints.size(); i++) {
							checkPoint = groupPoints.get(i);
							if (checkPoint != secondPoint && checkPoint != firstPoint) {
								if (checkPoint.getDistance(firstPoint) < 2) {
									// here seems to be an missing point ->
									// close them
									line.add(0, checkPoint);
									break;
								}
							}
						}
					}

					// found an line
					LineSequence lineSequence = new LineSequence(line);
					// addLineSequence drops the sequence if it has no lines.
					heightLineContainer.addLineSequence(lineSequence);
				}
			}
		}

		return heightLineContainer;
	}

	/**
	 * @return the groups
	 */
	public ArrayList<ArrayList<Point>> getGroups() {
		return groups;
	}

	/**
	 * @return the pointMap
	 */
	public Point[][][] getPointMap() {
		// Returns the live array, so changes made through it alter neighbour lookups.
		return pointMap;
	}

	/**
	 * @return the groupedPoints
	 */
	public HashMap<Point, ArrayList<Point>> getGroupedPoints() {
		return groupedPoints;
	}

	/**
	 * print a small spatial map of one height value.
	 */
	public void logBuffer(int xMin, int xMax, int yMin, int yMax) {
		System.out.println("################################################# logBuffer ");
		StringBuffer rowBuffy;
		String lengthFilledValue = " ";
		// Prints rows yMin..yMax-1 and columns xMin..xMax-1, with 'x' where a stored point has
		// exactly those coordinates; each cell scans the whole points list.
		for (int y = yMin; y < yMax; y++) {
			rowBuffy = new StringBuffer();
			for (int x = xMin; x < xMax; x++) {
				lengthFilledValue = " ";
				for (Point point : points) {
					if (point.getX() == x && point.getY() == y) {
						lengthFilledValue = "x";
						break;
					}
				}
				rowBuffy.append(lengthFilledValue);
			}
			System.out.println("######################### " + rowBuffy.toString());
		}
	}

	/**
	 * print a small region of the spatial map with point and filled values.
	 * 
	 * @param point
	 *            a point of tile and height for specify point and height.
	 */
	public void logCellMap(Point point) {
		int x = (int) point.getX();
		int y = (int) point.getY();
		// Prints the cell's nine slots as a 3x3 block in compass layout, with each stored point's
		// coordinates right-aligned to three characters and empty slots shown as blank brackets.
		Point[] cell = pointMap[x][y];
		System.out.println("################################################# logCellMap ");
		String cellNW = "[   ,   ]", cellN = "[   ,   ]", cellNE = "[   ,   ]", //
				cellW = "[   ,   ]", cellC = "[   ,   ]", cellE = "[   ,   ]", //
				cellSW = "[   ,   ]", cellS = "[   ,   ]", cellSE = "[   ,   ]";
		if (cell[NW] != null) {
			cellNW = "[" + String.format("%3s", "" + (int) cell[NW].getX()) + "," + String.format("%3s", "" + (int) cell[NW].getY()) + "]";
		}
		if (cell[N] != null) {
			cellN = "[" + String.format("%3s", "" + (int) cell[N].getX()) + "," + String.format("%3s", "" + (int) cell[N].getY()) + "]";
		}
		if (cell[NE] != null) {
			cellNE = "[" + String.format("%3s", "" + (int) cell[NE].getX()) + "," + String.format("%3s", "" + (int) cell[NE].getY()) + "]";
		}
		System.out.println("######################### " + cellNW + cellN + cellNE);
		if (cell[W] != null) {
			cellW = "[" + String.format("%3s", "" + (int) cell[W].getX()) + "," + String.format("%3s", "" + (int) cell[W].getY()) + "]";
		}
		if (cell[C] != null) {
			cellC = "[" + String.format("%3s", "" + (int) cell[C].getX()) + "," + String.format("%3s", "" + (int) cell[C].getY()) + "]";
		}
		if (cell[E] != null) {
			cellE = "[" + String.format("%3s", "" + (int) cell[E].getX()) + "," + String.format("%3s", "" + (int) cell[E].getY()) + "]";
		}
		System.out.println("######################### " + cellW + cellC + cellE);
		if (cell[SW] != null) {
			cellSW = "[" + String.format("%3s", "" + (int) cell[SW].getX()) + "," + String.format("%3s", "" + (int) cell[SW].getY()) + "]";
		}
		if (cell[S] != null) {
			cellS = "[" + String.format("%3s", "" + (int) cell[S].getX()) + "," + String.format("%3s", "" + (int) cell[S].getY()) + "]";
		}
		if (cell[SE] != null) {
			cellSE = "[" + String.format("%3s", "" + (int) cell[SE].getX()) + "," + String.format("%3s", "" + (int) cell[SE].getY()) + "]";
		}
		System.out.println("######################### " + cellSW + cellS + cellSE);

	}
}
