package de.zalbeza.maprender.geom;

public class LineFilterVisvalingamWhyatt extends AbstractLineFilter {
	
	public static final String	FILTER_NAME = "visvalingam-whyatt";
	
	private double areaTolerance;

	public LineFilterVisvalingamWhyatt(double areaTolerance) {
		// The given tolerance is scaled by 0.01, so 5 becomes an area of 0.05.
		this.areaTolerance = 0.01 * areaTolerance;
	}
	
	@Override
	public Point[] filter(Point[] pointList) {

		Point[] tempCollector		    = new Point[pointList.length];
		int 	tempCollectorCounter	= 0;
		
		Point	lastValidPoint			= null;
		Point	mediumPoint				= null;
		Point	endPoint				= null;
		
		
		/**
		 * Walk along the whole point list
		 */
		for (int i = 0; i < pointList.length; i++) {
			
			/**
			 * The first and the last point are always included
			 */
			if (i == 0 || i == pointList.length-1) {
				// Index 0 and the last index are always kept, and a single-point list adds its
				// point once.
				tempCollector[tempCollectorCounter++] = pointList[i];
				lastValidPoint	= pointList[i];
			}
			
			/**
			 * For all others perform area calculation
			 */
			else {
				mediumPoint 	= pointList[i];
				// i+1 stays in range because the last index is handled by the branch above.
				endPoint		= pointList[i+1];
				
				/**
				 * Calculate the area of the triangle of last kept, current and
				 * next point
				 */
				Triangle triangle = new Triangle(lastValidPoint, mediumPoint, endPoint);
				// The triangle uses the last kept point, not the previous input point, so a run of
				// dropped points widens its base.
				double area = triangle.getArea();
				
				/**
				 * Check if the the area is smaller than the tolerated area, then
				 * exclude this point
				 */
				if (area > this.areaTolerance) {
					// A point whose area equals the tolerance is dropped too.
					tempCollector[tempCollectorCounter++] = mediumPoint;
					lastValidPoint = mediumPoint;
				}

			}
		}

		/**
		 * Copy valid points in correct point array
		 */
		Point[] result = new Point[tempCollectorCounter];
		for (int i = 0; i < tempCollectorCounter; i++) {
			result[i] = tempCollector[i];
		}
		
		return result;

	}
	
}
