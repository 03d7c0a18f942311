/*
 * Collects the contour line sequences found for one height and z index, and filters them in place.
 * Sequences enter through addLineSequence; removeSmallLines and removeSmallCyclicLines then prune
 * short ones, and flagStartStopPoints passes the call on to each sequence. getHeightLines returns
 * the live list, so callers read and change the same storage. logBuffer prints a character map of
 * segment endpoints for debugging.
 */
package de.zalbeza.maprender.resources.srtm;

import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.resources.srtm.algos.PointGroupAlgo;

import java.util.ArrayList;

public class SrtmLineHeightContainer {

	private int height = 0;
	private int zIndex = 0;

	private ArrayList<LineSequence> heightLines = new ArrayList<LineSequence>();

	public SrtmLineHeightContainer(int height, int zIndex) {
		this.height = height;
		this.zIndex = zIndex;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return the zIndex
	 */
	public int getzIndex() {
		return zIndex;
	}

	/**
	 * @return the heightLines
	 */
	public ArrayList<LineSequence> getHeightLines() {
		return heightLines;
	}

	/**
	 * @param lineSequence
	 */
	public void addLineSequence(LineSequence lineSequence) {
		// Sequences whose line list is empty are dropped without notice, so every stored sequence
		// has at least one line.
		if (lineSequence.getLines().size() > 0)
			heightLines.add(lineSequence);
	}

	/**
	 * Flag Start/Stop Points of contour lines
	 */
	public void flagStartStopPoints() {
		for (LineSequence lineSequence : heightLines) {
			lineSequence.flagStartStopPoints();
		}
	}

	/**
	 * Remove small contour lines, which are not at the tile border
	 * 
	 * @param minLength
	 * @param tileSize
	 */
	public void removeSmallLines(int minLength, long tileSize) {
		// Walks backwards so that remove(k) only shifts elements that were already visited.
		for (int k = heightLines.size() - 1; k >= 0; k--) {
			if (heightLines.get(k).getLength() < minLength) {
				boolean isAnyPointOnBorder = false;
				for (Point point : heightLines.get(k).getPoints()) {
					// A short sequence is kept as soon as one of its points passes isOnTileBorder;
					// only short sequences with no border point are removed.
					if (PointGroupAlgo.isOnTileBorder(point, tileSize)) {
						isAnyPointOnBorder = true;
						break;
					}
				}
				if (!isAnyPointOnBorder)
					heightLines.remove(k);
			}
		}
	}

	/**
	 * @param minLength
	 */
	public void removeSmallCyclicLines(int minLength) {
		// Non-cyclic sequences are never removed here, whatever their length.
		for (int k = heightLines.size() - 1; k >= 0; k--) {
			if (heightLines.get(k).isCyclic()) {
				if (heightLines.get(k).getLength() < minLength) {
					heightLines.remove(k);
				}
			}
		}
	}

	/**
	 * has this height entry an line around?
	 */
	public boolean hasLines() {
		return heightLines.size() > 0;
	}

	/**
	 * Prints tileSize rows of tileSize characters, with 'x' where a cell equals the start or stop
	 * of any line and a space otherwise; each cell scans every line.
	 */
	public void logBuffer(long tileSize) {
		System.out.println("################################################# logBuffer SrtmLineHeightContainer z=" + zIndex);
		StringBuffer rowBuffy;
		String lengthFilledValue = " ";
		for (int y = 0; y < tileSize; y++) {
			rowBuffy = new StringBuffer();
			for (int x = 0; x < tileSize; x++) {
				lengthFilledValue = " ";
				boolean found = false;
				for (LineSequence lineSequence : heightLines) {
					// Once a match is found, the remaining sequences are skipped; the break only
					// leaves the loop over lines.
					if (!found) {
						for (Line line : lineSequence.getLines()) {
							if ((line.getStart().getX() == x && line.getStart().getY() == y)
									|| (line.getStop().getX() == x && line.getStop().getY() == y)) {
								found = true;
								break;
							}
						}
					}
				}
				if (found)
					lengthFilledValue = "x";
				rowBuffy.append(lengthFilledValue);
			}
			System.out.println("######################### " + y + ": " + rowBuffy.toString());
		}
	}
}
