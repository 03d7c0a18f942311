package de.zalbeza.maprender.geom;

public class LineFilterNoFiltering extends AbstractLineFilter {

	@Override
	public Point[] filter(Point[] pointList) {
		// Returns the same array instance, not a copy.
		return pointList;
	}
}
