/*
 * Keeps a polyline as an ordered list of Line segments made from consecutive point pairs, and
 * derives other polylines from it: parallel offsets, thinned, inverted or joined sequences. The
 * inner iterator walks a private copy of the segments in fixed or caller-given steps, carrying
 * leftover distance over segment ends. Its first step uses the offset instead of the distance.
 * hasNext and getPointFromCurrentPosition only peek, while both next methods move the current
 * point and line index.
 */
package de.zalbeza.maprender.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LineSequence {

	/**
	 * Segments in path order; after parse each stop is the very Point object used as the next
	 * segment's start, so consecutive segments touch exactly.
	 */
	private ArrayList<Line>	lines;

	/**
	 * Used by the methods below that build a sequence and then assign its lines list directly.
	 */
	private LineSequence() {
		lines = new ArrayList<Line>();
	}

	public LineSequence(Point[] points) {
		lines = new ArrayList<Line>();
		parse(Arrays.asList(points));
	}

	public LineSequence(List<Point> pointList) {
		lines = new ArrayList<Line>();
		parse(pointList);
	}

	/**
	 * Appends to the existing lines, and numbers the new segments from 0 on every call; n points
	 * give n-1 segments and fewer than two give none. Example: A,B,C gives A-B with index 0 and
	 * B-C with index 1, sharing B.
	 */
	public void parse(List<Point> pointList) {
		Point startPoint = null;
		int indexCounter = 0;
		for (Point point : pointList) {
			if (startPoint == null) {
				startPoint = point;
			} else {
				Line newLine = new Line(startPoint, point);
				newLine.setOptionalLineIndex(indexCounter);
				lines.add(newLine);
				startPoint = point;
				indexCounter++;
			}
		}
	}

	/**
	 * The iterator clones every line, so it keeps its own segments, and direction changes on it
	 * leave this sequence alone.
	 */
	public de.zalbeza.maprender.geom.LineSequence.NextPointOnLineIterator<Point> getIterator(
			double distance, double offset) {
		return new NextPointOnLineIterator<Point>(lines, distance, offset);
	}

	public ArrayList<Line> getLines() {
		return lines;
	}

	/**
	 * Assumes the segments are chained, so n segments give n+1 points: the first start, then every
	 * stop.
	 */
	public Point[] getPoints() {
		if (lines.size() == 0) {
			return new Point[0];
		}
		Point[] result = new Point[lines.size() + 1];
		result[0] = lines.get(0).getStart();

		for (int i = 0; i < lines.size(); i++) {
			Line line = lines.get(i);
			result[i + 1] = line.getStop();
		}

		return result;
	}

	public double getLength() {
		double length = 0;
		for (Line line : lines) {
			length += line.getLength();
		}
		return length;
	}

	/**
	 * True when any endpoint of one sequence equals any endpoint of the other, using exact double
	 * comparison; both sequences need at least one line, since getStart and getStop return null
	 * when empty.
	 */
	public boolean connected(LineSequence otherLineSequence) {
		double otherStartX = otherLineSequence.getStart().getX();
		double otherStartY = otherLineSequence.getStart().getY();
		double otherStopX = otherLineSequence.getStop().getX();
		double otherStopY = otherLineSequence.getStop().getY();
		double thisStartX = getStart().getX();
		double thisStartY = getStart().getY();
		double thisStopX = getStop().getX();
		double thisStopY = getStop().getY();

		if (otherStartX == thisStartX && otherStartY == thisStartY)
			return true;
		if (otherStopX == thisStopX && otherStopY == thisStopY)
			return true;
		if (otherStartX == thisStopX && otherStartY == thisStopY)
			return true;
		if (otherStopX == thisStartX && otherStopY == thisStartY)
			return true;

		return false;
	}

	/**
	 * Needs at least one line; compares first start and last stop exactly, with no tolerance.
	 */
	public boolean isCyclic() {
		double startX = lines.get(0).getStart().getX();
		double startY = lines.get(0).getStart().getY();
		double stopX = lines.get(lines.size() - 1).getStop().getX();
		double stopY = lines.get(lines.size() - 1).getStop().getY();

		if (startX == stopX && startY == stopY)
			return true;

		return false;
	}

	public Point getStart() {
		if (lines != null && lines.size() > 0)
			return lines.get(0).getStart();
		else
			return null;
	}

	public Point getStop() {
		if (lines != null && lines.size() > 0)
			return lines.get(lines.size() - 1).getStop();
		else
			return null;
	}

	/**
	 * Shifts every segment: the range is 0 inclusive to size exclusive.
	 */
	public LineSequence shiftLines(double distance, boolean leftOrRight) {
		return shiftLines(0, lines.size(), distance, leftOrRight);
	}

	/**
	 * Shifts lines in lineSequence from lineIndexStart to lineIndexStop
	 * 
	 * @param lineIndexStart
	 *            : Startindex of first line to shift
	 * @param lineIndexStop
	 *            : Stopindex of last line to shift
	 * @param distance
	 *            : Distance for shifting lines
	 * @param leftOrRight
	 *            : On which side of lines should shift be done?
	 * 
	 */
	public LineSequence shiftLines(int lineIndexStart, int lineIndexStop, double distance,
			boolean leftOrRight) {

		// With zero distance this same instance is returned, not a copy, so changes to the result
		// also change this sequence.
		if (distance == 0) {
			return this;
		}

		ArrayList<Line> newLines = new ArrayList<Line>();

		// lineIndexStop is exclusive; segments for which getParallelLine gives null are dropped,
		// and each kept copy keeps its source segment's index.
		for (int i = lineIndexStart; i < lineIndexStop; i++) {
			Line line = lines.get(i);
			Line newLine = line.getParallelLine(distance, leftOrRight);
			if (newLine != null) {
				newLine.optionalLineIndex = line.optionalLineIndex;
				newLines.add(newLine);
			}
		}

		// get intersection for all shifted lines
		for (int i = 0; i < newLines.size() - 1; i++) {
			Line firstLine = newLines.get(i);
			Line secondLine = newLines.get(i + 1);
			// Adjacent offset segments no longer meet after shifting, so each pair is trimmed or
			// stretched to the point where they cross; separate clones keep the two lines from
			// sharing one Point.
			Point intersection = firstLine.getIntersection(secondLine);
			if (intersection != null) {
				// cut both lines at the intersection point
				firstLine.setStop(intersection.clone());
				secondLine.setStart(intersection.clone());
			}
		}
		
		// remove hooks between determined intersectionpoints
		for (int i = 1; i < newLines.size(); i++) {
			
			Line firstLine = newLines.get(i);
			
			// Looks back at no more than the ten previous segments for one that this segment
			// crosses within both extents, which marks a loop formed by the offset, for example on
			// the inner side of a tight bend.
			int jStartIndex = Math.max(0, i - 10);
			for (int j = jStartIndex; j < i;j++) {
				Line secondLine = newLines.get(j);
			
				Point intersection = firstLine.getIntersectionBetweenStartStop(secondLine);
				
				if (intersection != null) {
					secondLine.setStop(intersection.clone());
					firstLine.setStart(intersection.clone());
					// Removes the segments between j and i from the highest index down, so
					// removals do not shift indices still to be removed.
					for (int k = i-1; k > j; k--) {
						newLines.remove(k);
					}
					// After removal the current segment sits at index j+1; the loop increment then
					// moves on to the one after it. Example: i=5, j=2 removes 4 and 3, sets i to
					// 3, and the loop continues at 4.
					i = j + 1;
					break;
				}
			}
		}

		// remove redundant lines
		for (int i = 1; i < newLines.size(); i++) {
			Line first = newLines.get(i - 1);
			Line second = newLines.get(i);

			Line shortcut = new Line(first.getStart(), second.getStop());

			// Two segments that fold back on themselves are merged. Example: lengths 10 and 10
			// with a shortcut of 4 give 16 < 20, so the first segment is stretched to the second's
			// stop.
			if (shortcut.getLength() * 4 < first.getLength() + second.getLength()) {
				// remove second line and extend first to new stop point
				first.setStop(second.getStop());
				newLines.remove(i);
			}

		}

		// The result is a new sequence; the segments of this one are not changed.
		LineSequence newLineSequence = new LineSequence();
		newLineSequence.lines = newLines;

		return newLineSequence;

	}

	/**
	 * Non-static inner class, so each instance belongs to a LineSequence instance; it reads and
	 * changes only its own iteratorLines.
	 */
	public class NextPointOnLineIterator<T> implements java.util.Iterator<Point> {

		ArrayList<Line>			iteratorLines;

		/**
		 * Position from which the next step is measured; null until first use, then taken from the
		 * current line's start.
		 */
		Point					currentStartPoint;

		int						currentStartLineIndex	= 0;
		double					distance				= 0;
		double					offset					= 0;
		/**
		 * Counts calls to next; while zero, the offset is used in place of the distance.
		 */
		double					iterationCounter		= 0;
		Line.Direction			direction				= Line.Direction.FORWARD;

		private NextPointOnLineIterator() {
		}

		@Override
		public de.zalbeza.maprender.geom.LineSequence.NextPointOnLineIterator<T> clone() {
			// Lines are cloned, but the current point is the same object as in this iterator.
			NextPointOnLineIterator<T> clone = new NextPointOnLineIterator<T>();
			clone.iteratorLines = new ArrayList<Line>();
			Iterator<Line> linesIterator = iteratorLines.iterator();
			while (linesIterator.hasNext()) {
				Line line = (Line) linesIterator.next();
				clone.iteratorLines.add(line.clone());
			}
			clone.currentStartLineIndex = this.currentStartLineIndex;
			clone.currentStartPoint = this.currentStartPoint;
			clone.distance = this.distance;
			clone.offset = this.offset;
			clone.iterationCounter = this.iterationCounter;
			clone.direction = this.direction;
			return clone;
		}

		public NextPointOnLineIterator(ArrayList<Line> iteratorLines, double distance, double offset) {
			this.iteratorLines = new ArrayList<Line>();
			Iterator<Line> linesIterator = iteratorLines.iterator();
			while (linesIterator.hasNext()) {
				Line line = (Line) linesIterator.next();
				this.iteratorLines.add(line.clone());
			}

			if (iteratorLines != null && iteratorLines.size() > 0) {

				currentStartLineIndex = 0;

			}
			this.distance = distance;
			this.offset = offset;
		}

		/**
		 * Changing direction reverses the segment list, so forward stepping along the list then
		 * follows the opposite way.
		 */
		public void setDirection(Line.Direction direction) {
			if (this.direction != direction) {
				invertIterator();
			}
			this.direction = direction;
		}

		private void invertIterator() {

			iteratorLines = Line.invertLines(iteratorLines);
			if (this.currentStartPoint != null) {
				// Mirrors the index into the reversed list, e.g. index 1 of 5 lines becomes 3;
				// when no start point is set yet the index stays as it was.
				this.currentStartLineIndex = iteratorLines.size() - currentStartLineIndex - 1;
			}

		}

		public void setStartPoint(Point startPoint) {
			currentStartPoint = startPoint;
		}

		public void setStartLineIndex(int startLineIndex) {
			this.currentStartLineIndex = startLineIndex;
		}

		public double getDistance() {
			return distance;
		}

		public Point getCurrentPoint() {
			return currentStartPoint;
		}

		public int getCurrentLineIndex() {
			return currentStartLineIndex;
		}

		public ArrayList<Line> getIteratorLines() {
			return iteratorLines;
		}

		/**
		 * Peeks only: the line index and current point are not moved, except that a null point is
		 * first set to the current line's start.
		 */
		public Point getPointFromCurrentPosition(double distance) {

			Line currentLine = iteratorLines.get(currentStartLineIndex);

			if (currentStartPoint == null) {
				currentStartPoint = currentLine.getStart();
			}

			Point nextPoint = currentLine.getPointAfterLength(currentStartPoint, distance,
					direction);

			if (nextPoint == null) {

				// The part of the step left after reaching this segment's stop carries into the
				// following segments.
				double restDistance = distance
						- currentLine.getDistance(currentStartPoint, currentLine.getStop());
				nextPoint = findNextPointInNextLineSegment(currentStartLineIndex + 1, restDistance,
						true);

			}

			return nextPoint;

		}

		@Override
		public boolean hasNext() {
			// Sets the start point lazily here as well, so a hasNext call before next fixes the
			// starting position.
			if (currentStartPoint == null) {
				if (iteratorLines.size() > 0) {
					currentStartPoint = iteratorLines.get(0).getStart();
				} else {
					return false;
				}
			}
			double currentDistance = distance;
			if (iterationCounter == 0) {
				currentDistance = offset;
			}

			Line currentLine = iteratorLines.get(currentStartLineIndex);

			if (currentLine.isNextPointOnLine(currentStartPoint, currentDistance)) {
				return true;
			}

			// Example: the current point is 3 units before the stop and the step is 5, so 2 units
			// are looked for in the following segments without moving.
			double restDistance = currentDistance
					- currentLine.getDistance(currentStartPoint, currentLine.getStop());
			Point nextPoint = findNextPointInNextLineSegment(currentStartLineIndex + 1,
					restDistance, true);

			if (nextPoint != null) {
				return true;
			}

			return false;

		}

		@Override
		public Point next() {
			// When no point is found it returns null rather than throwing; the position stays, but
			// the counter still increases, so the offset is used only once.
			Line currentLine = iteratorLines.get(currentStartLineIndex);

			if (currentStartPoint == null) {
				currentStartPoint = currentLine.getStart();
			}
			double currentDistance = distance;
			if (iterationCounter == 0) {
				currentDistance = offset;
			}

			Point nextPoint = currentLine.getPointAfterLength(currentStartPoint, currentDistance,
					direction);

			if (nextPoint == null) {
				double restDistance = currentDistance
						- currentLine.getDistance(currentStartPoint, currentLine.getStop());
				nextPoint = findNextPointInNextLineSegment(currentStartLineIndex + 1, restDistance,
						false);
			}

			if (nextPoint != null) {
				currentStartPoint = nextPoint;
			}

			iterationCounter++;
			return nextPoint;
		}

		/**
		 * Steps by the caller's distance; the configured distance and offset are not used.
		 */
		public Point next(double nextDistance) {
			Line currentLine = iteratorLines.get(currentStartLineIndex);

			if (currentStartPoint == null) {
				currentStartPoint = currentLine.getStart();
			}
			if (iterationCounter == 0) {
				/*
				 * do not move first point because offset could be 0 so point
				 * would not be in the distance and letters would be rendered in
				 * one spot
				 */
				iterationCounter++;
				return currentStartPoint;
			}

			// Every call after the first moves by nextDistance from the current point.
			Point nextPoint = currentLine.getPointAfterLength(currentStartPoint, nextDistance,
					direction);

			if (nextPoint == null) {
				double restDistance = nextDistance
						- currentLine.getDistance(currentStartPoint, currentLine.getStop());
				nextPoint = findNextPointInNextLineSegment(currentStartLineIndex + 1, restDistance,
						false);
			}

			if (nextPoint != null) {
				currentStartPoint = nextPoint;
			}

			iterationCounter++;
			return nextPoint;
		}

		/**
		 * Skips whole segments shorter than the remaining distance and measures the rest from the
		 * start of the first segment long enough. Example: rest 7 with segments of 4 and 5 skips
		 * the first and returns the point 3 into the second. Returns null past the end; the line
		 * index moves only when justPeek is false.
		 */
		public Point findNextPointInNextLineSegment(int nextLineIndex, double restDistance,
				boolean justPeek) {

			while (nextLineIndex < iteratorLines.size() && nextLineIndex >= 0) {

				Line nextLine = iteratorLines.get(nextLineIndex);
				double lineSegmentLength = nextLine.getLength();

				if (lineSegmentLength < restDistance) {
					restDistance -= lineSegmentLength;
					nextLineIndex++;
					continue;
				}

				Point nextPoint = null;

				nextPoint = nextLine.getPointAfterLength(nextLine.getStart(), restDistance,
						direction);
				if (!justPeek)
					currentStartLineIndex = nextLineIndex;

				return nextPoint;
			}

			return null;
		}

		/**
		 * Copy placed at the current point and line, with a cloned point, distance and offset 0
		 * and the counter reset, so its first next(double) returns the current point and later
		 * calls take per-call distances.
		 */
		public de.zalbeza.maprender.geom.LineSequence.NextPointOnLineIterator<Point> createLetterIterator() {

			NextPointOnLineIterator<Point> newInstance = new NextPointOnLineIterator<Point>();

			newInstance.iteratorLines = new ArrayList<Line>();
			Iterator<Line> linesIterator = iteratorLines.iterator();
			while (linesIterator.hasNext()) {
				Line line = (Line) linesIterator.next();
				newInstance.iteratorLines.add(line.clone());
			}

			if (currentStartPoint != null)
				newInstance.currentStartPoint = currentStartPoint.clone();
			else
				newInstance.currentStartPoint = null;

			newInstance.currentStartLineIndex = currentStartLineIndex;
			newInstance.distance = 0;
			newInstance.offset = 0;
			newInstance.iterationCounter = 0;

			return newInstance;

		}

	}

	@Override
	public LineSequence clone() {

		ArrayList<Line> clonedLines = new ArrayList<Line>();

		for (int i = 0; i < lines.size(); i++) {
			clonedLines.add(lines.get(i).clone());
		}

		LineSequence clone = new LineSequence();
		clone.lines = clonedLines;

		return clone;
	}

	/**
	 * linesToSkip must be positive, since it is the modulus. Keeps every linesToSkip-th segment of
	 * all but the last, always adds the last, then makes each kept segment end at the next one's
	 * start. Example: 6 segments and 2 keep 0, 2, 4 and 5.
	 */
	public LineSequence thinOut(int linesToSkip) {

		LineSequence clone;

		if (lines.size() >= 2) {

			clone = new LineSequence();
			ArrayList<Line> clonedLines = new ArrayList<Line>();

			for (int i = 0; i < lines.size() - 1; i++) {
				if (i % linesToSkip == 0) {
					clonedLines.add(lines.get(i).clone());
				}
			}

			// re-add last line
			clonedLines.add(lines.get(lines.size() - 1).clone());

			// reconnect the kept lines, each ending at the start of the next one
			for (int i = 0; i < clonedLines.size() - 1; i++) {
				Line currentLine = clonedLines.get(i);
				Line nextLine = clonedLines.get(i + 1);
				Point correctiveStopPoint = nextLine.getStart();
				// The stop becomes the same Point object as the next segment's start, not a copy.
				currentLine.setStop(correctiveStopPoint);
			}

			clone.lines = clonedLines;

		} else {
			clone = this.clone();
		}

		return clone;

	}

	public LineSequence invert() {

		LineSequence inverted = new LineSequence();

		ArrayList<Line> invertedLines = new ArrayList<Line>();

		/*
		 * First point of first line is last start point, each previous line is
		 * start point, so go through lines in reverse order and just insert
		 * inverted line segments
		 */
		for (int i = lines.size() - 1; i >= 0; i--) {
			// Segments are read from last to first and their endpoints swapped, using cloned
			// points, so the result has no points in common with this sequence.
			Line currentLine = lines.get(i);
			Line invertedLine = new Line(currentLine.getStop().clone(), currentLine.getStart()
					.clone());
			invertedLines.add(invertedLine);

		}

		inverted.lines = invertedLines;

		return inverted;
	}

	/**
	 * Insert another linesequence before current linesequence
	 * 
	 * @param newPrependedLineSequence
	 */
	public void prepend(LineSequence newPrependedLineSequence) {

		// Both sequences need at least one segment; a new connecting segment joins the other's
		// stop to this start, and the other's Line objects are added as they are, not copied.
		ArrayList<Line> newLines = new ArrayList<Line>();
		newLines.addAll(newPrependedLineSequence.getLines());
		Line connectLine = new Line(newPrependedLineSequence.getStop(), getStart());
		newLines.add(connectLine);
		newLines.addAll(this.getLines());

		lines = newLines;

	}

	/**
	 * Insert another linesequence after current linesequence
	 * 
	 * @param newAppendedLineSequence
	 */
	public void append(LineSequence newAppendedLineSequence) {

		// As in prepend, but this sequence's stop is joined to the other's start and the other's
		// segments follow.
		ArrayList<Line> newLines = new ArrayList<Line>();
		newLines.addAll(this.getLines());
		Line connectLine = new Line(this.getStop(), newAppendedLineSequence.getStart());
		newLines.add(connectLine);
		newLines.addAll(newAppendedLineSequence.getLines());

		lines = newLines;

	}

	/**
	 * Marks the first start "start" and the last stop "stop" and clears the flag on every other
	 * endpoint; with one segment only the "start" mark is set.
	 */
	public void flagStartStopPoints() {

		for (int i = 0; i < lines.size(); i++) {
			Line currentLine = lines.get(i);
			
			if(i==0) {
				currentLine.getStart().setOptionalFlag("start");
				currentLine.getStop().setOptionalFlag("");
			}
			else if(i==lines.size()-1) {
				currentLine.getStart().setOptionalFlag("");
				currentLine.getStop().setOptionalFlag("stop");
			}
			else {
				currentLine.getStart().setOptionalFlag("");
				currentLine.getStop().setOptionalFlag("");
			}
		}
	}

	@Override
	public String toString() {

		// Each segment is followed by a comma, including the last.
		StringBuffer buffy = new StringBuffer();
		buffy.append("LineSequence[");
		for (Line line : lines) {
			buffy.append(line);
			buffy.append(",");
		}
		buffy.append("]");

		return buffy.toString();
	}
}
