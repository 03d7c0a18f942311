/*
 * Passes points through unchanged by returning the very array it receives.
 */
package de.zalbeza.maprender.geom;

import java.util.ArrayList;

public class LineFilterSkipPoints extends AbstractLineFilter {
	
	public static final String	FILTER_NAME = "skip-points";
	
	private int pointsToSkip;
	
	public LineFilterSkipPoints(int pointsToSkip) {
		this.pointsToSkip = pointsToSkip;
	}

	/**
	 * Keeps every (pointsToSkip + 1)-th point, starting with the first one
	 */
	@Override
	public Point[] filter(Point[] pointList) {
		
		ArrayList<Point> filteredPoints = new ArrayList<Point>();
		int pointToKeep = this.pointsToSkip + 1;
		
		for (int i = 0 ; i < pointList.length ; i++) {
			// With pointsToSkip 2 the stride is 3, so indexes 0, 3 and 6 survive. The last point
			// is kept only when its index is a multiple of the stride.
			if (i % pointToKeep == 0) {
				filteredPoints.add(pointList[i]);
			}
		}
		
		//copy to array
		Point[] result = filteredPoints.toArray(new Point[filteredPoints.size()]);
		return result;
	}

}
