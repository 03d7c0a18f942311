/*
 * Thins SRTM line point groups down to their outer outline. It traces a boundary walk over the
 * cells set in a boolean buffer and discards every group point the walk never visits.
 * removeHullContents picks a start cell and a virtual previous cell for each group.
 * getGroupOuterHull then keeps asking findNextPoint for the next set neighbour in a fixed
 * rotational sweep, and the visited points form the hull. Each removal updates both the group list
 * and buffer layer z, so the two stay in step, and groups with more than two tile border crossings
 * are left unchanged.
 */
package de.zalbeza.maprender.resources.srtm.algos;

import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.buffer.BooleanArrayBuffer;
import de.zalbeza.maprender.resources.srtm.SrtmLinePointsContainer;

import java.util.ArrayList;

public class PointGroupHullFinderAlgo extends PointGroupAlgo {
	
	/**
	 * Selects the sweep direction in findNextPoint: LEFT_HANDED visits neighbour slots in
	 * increasing order 0..7, whose (dx,dy) offsets run (-1,-1), (0,-1), (+1,-1), (+1,0), (+1,+1),
	 * (0,+1), (-1,+1), (-1,0); RIGHT_HANDED visits the same slots in reverse.
	 */
	public static final int LEFT_HANDED=0;
	public static final int RIGHT_HANDED=1;

	
	/**
	 * For every group in the container, chooses a start point by the number of tile border
	 * crossings, traces the hull and deletes non-hull points from both the group and the buffer.
	 */
	public static void removeHullContents(BooleanArrayBuffer cellOnLineBuffer, SrtmLinePointsContainer linePointsContainer, int z, long tileSize) {
		for (ArrayList<Point> group : linePointsContainer.getGroups()) {
			// The crossing count picks the case: 0 means a closed line inside the tile, 1 or 2
			// means the line touches the tile edge; larger counts match no branch.
			ArrayList<Point> tileBorderCrossings=getGroupTileBorderCrossings(group, tileSize);
			if (tileBorderCrossings.size()==0) {
				// For a closed group the walk starts at the leftmost point, with the virtual
				// previous cell directly to its left, so the first sweep begins just past the left
				// slot.
				Point startingPoint=getLeftMostPoint(group);
				Point startCircleScanPoint=new Point(startingPoint.getX()-1, startingPoint.getY());
				PointGroupHull hull=getGroupOuterHull(cellOnLineBuffer, linePointsContainer, group, startingPoint, startCircleScanPoint, PointGroupHullFinderAlgo.RIGHT_HANDED, z, tileSize);
				// Iterates from the end so that remove(k) never shifts the indices still to be
				// visited; contains compares points with equals.
				for (int k=group.size()-1; k>=0; k--) {
					Point currentPoint=group.get(k);
					if (!hull.getHullPoints().contains(currentPoint)) {
						group.remove(k);
						cellOnLineBuffer.setValue((int)currentPoint.getX(), (int)currentPoint.getY(), z, false);
					}
				}							
			} else if (tileBorderCrossings.size()==1) {

				Point startingPoint=tileBorderCrossings.get(0);
				// The virtual previous cell lies just outside the tile, so it can only start the
				// sweep and can never be returned as a hull point.
				Point startCircleScanPoint=getStartpointForBorderCrossing(startingPoint, tileSize);
				PointGroupHull hull=getGroupOuterHull(cellOnLineBuffer, linePointsContainer, group, startingPoint, startCircleScanPoint, PointGroupHullFinderAlgo.RIGHT_HANDED, z, tileSize);
				for (int k=group.size()-1; k>=0; k--) {
					Point currentPoint=group.get(k);
					if (!hull.getHullPoints().contains(currentPoint)) {
						group.remove(k);
						cellOnLineBuffer.setValue((int)currentPoint.getX(), (int)currentPoint.getY(), z, false);
					}
				}
				
			} else if (tileBorderCrossings.size()==2) {
				Point startingPoint=tileBorderCrossings.get(0);
				Point startCircleScanPoint=getStartpointForBorderCrossing(startingPoint, tileSize);
				
				// Traces the line from the same border start in both directions, because it is not
				// known which sweep follows the outer side.
				PointGroupHull hullLeftHanded=getGroupOuterHull(cellOnLineBuffer, linePointsContainer, group, startingPoint, startCircleScanPoint, PointGroupHullFinderAlgo.LEFT_HANDED, z, tileSize);
				PointGroupHull hullRightHanded=getGroupOuterHull(cellOnLineBuffer, linePointsContainer, group, startingPoint, startCircleScanPoint, PointGroupHullFinderAlgo.RIGHT_HANDED, z, tileSize);

				
				// Take the hull with more points
				PointGroupHull longestHull=null;
								
				// On equal sizes the right-handed hull wins.
				if (hullLeftHanded.getHullPoints().size()>hullRightHanded.getHullPoints().size()) {
					longestHull=hullLeftHanded;
				} else {
					longestHull=hullRightHanded;
				}			
				
				// Remove all points not part of the hull
				for (int k=group.size()-1; k>=0; k--) {
					Point currentPoint=group.get(k);
					if (!longestHull.getHullPoints().contains(currentPoint)) {
						group.remove(k);
						cellOnLineBuffer.setValue((int)currentPoint.getX(), (int)currentPoint.getY(), z, false);
					}
				}							
				
				// Remove all multiple used hull points that dont touch at least 3 other
				// points of the hull
				for (int k=0; k<longestHull.getMultipleUsedPoints().size(); k++) {
					Point multipleUsedPoint=(Point)longestHull.getMultipleUsedPoints().get(k);
					int touchingPointsCount=getTouchingPointsCount(longestHull.getHullPoints(), multipleUsedPoint);
					if (touchingPointsCount<3) {
						group.remove(multipleUsedPoint);
						cellOnLineBuffer.setValue((int)multipleUsedPoint.getX(), (int)multipleUsedPoint.getY(), z, false);
					}

				}
				
				
			}
											
		}
		
	}
	
	/**
	 * Counts distinct hull points whose getDistance to referencePoint is below 2, skipping
	 * referencePoint itself; duplicates are counted once because the hull list can repeat points.
	 */
	private static int getTouchingPointsCount(ArrayList<Point> points, Point referencePoint) {
		ArrayList<Point> touchingPoints=new ArrayList<Point>();
		
		for (Point point : points) {
			if (point.equals(referencePoint)) {
				continue;
			}
			if (touchingPoints.contains(point)) {
				continue;					
			}
			if (point.getDistance(referencePoint)<2) {
				touchingPoints.add(point);
			}
		}
		
		return touchingPoints.size();
	}


	/**
	 * Walks from startingPoint, each step feeding the last two cells into findNextPoint. The walk
	 * ends on a null result, on a step straight back to the previous cell (a dead end), or on a
	 * return to startingPoint.
	 */
	private static PointGroupHull getGroupOuterHull(BooleanArrayBuffer cellOnLineBuffer, SrtmLinePointsContainer linePointsContainer, ArrayList<Point> group, Point startingPoint, Point startCircleScanPoint, int leftOrRightHanded, int z, long tileSize) {
		PointGroupHull hull=new PointGroupHull(leftOrRightHanded);
		ArrayList<Point> hullPoints=hull.getHullPoints();
		ArrayList<Point> multipleUsedPoints=hull.getMultipleUsedPoints();
		
		// The start point is added first, and on closure it is appended once more, so a closed
		// hull lists it twice.
		hullPoints.add(startingPoint);
		
		// Starting with the virtual scan point as previous makes the first sweep begin right after
		// it.
		Point previousPoint=startCircleScanPoint;
		Point currentPoint=startingPoint;
		Point nextPoint=null;
		
		do {
			nextPoint=PointGroupHullFinderAlgo.findNextPoint(cellOnLineBuffer, group, currentPoint, previousPoint, z, leftOrRightHanded, tileSize);
			
			// A null result ends the loop through the while condition.
			if (nextPoint!=null) {
				// Turned back to the previous point
				if (nextPoint==previousPoint) {
					break;
				} else {
					// A repeat visit is recorded once, and the start point is never recorded,
					// since reaching it closes the walk.
					if (hullPoints.contains(nextPoint)) {
						if (!multipleUsedPoints.contains(nextPoint)) {
							if (!nextPoint.equals(startingPoint)) {
								multipleUsedPoints.add(nextPoint);
							}
						}											
					}
					hullPoints.add(nextPoint);
					// Compared by reference, like the turn-back test, so this only matches when
					// findPointInGroup returns the same object that was stored as startingPoint.
					if (nextPoint==startingPoint) {
						break;
					}
					// Advances the window: the cell just left becomes the new sweep origin.
					previousPoint=currentPoint;
					currentPoint=nextPoint;
				}
					
			}
			
		} while (nextPoint!=null);
		
		return hull;

	}
		
	// Scans the neighbours of currentPoint twice around, starting after lastPoint; slot 8 of each round is unused
	public static Point findNextPoint(BooleanArrayBuffer cellOnLineBuffer, ArrayList<Point> group, Point currentPoint, Point lastPoint, int z, int leftOrRightHanded, long tileSize) {
				
		// Returns the first set, in-tile neighbour found after lastPoint's slot in the sweep
		// order, resolved to the group's Point object.
		if (leftOrRightHanded==PointGroupHullFinderAlgo.LEFT_HANDED) {
			boolean startPointFound=false;
			// Two rounds of 9 let a sweep that finds lastPoint late wrap around to the slots
			// before it. Because each candidate is tested before the flag is set, lastPoint itself
			// can only be returned in the second round, when no other neighbour is set. For
			// example, with lastPoint at slot 7 and nothing else around, i=7 sets the flag and
			// i=16 returns lastPoint.
			for (int i=0; i<18; i++) {
				int current=i%9;
				if (current==7) {double searchX=currentPoint.getX()-1; double searchY=currentPoint.getY();
							// Cells outside the tile are never returned, but they can still set
							// the flag, which is how the virtual start cell works.
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==6) { double searchX=currentPoint.getX()-1; double searchY=currentPoint.getY()+1; 
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==5) { double searchX=currentPoint.getX(); double searchY=currentPoint.getY()+1; 
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==4) { double searchX=currentPoint.getX()+1; double searchY=currentPoint.getY()+1;
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==3) { double searchX=currentPoint.getX()+1; double searchY=currentPoint.getY();
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==2) { double searchX=currentPoint.getX()+1; double searchY=currentPoint.getY()-1; 
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==1) { double searchX=currentPoint.getX(); double searchY=currentPoint.getY()-1; 
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==0) { double searchX=currentPoint.getX()-1; double searchY=currentPoint.getY()-1;
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
			
				
			}
		
		
		// Right handed
		} else {
			boolean startPointFound=false;
			// Same slot tests as above, but walked from i=17 down to 0, so the sweep runs the
			// opposite way around.
			for (int i=17; i>=0; i--) {
				int current=i%9;
				if (current==7) {double searchX=currentPoint.getX()-1; double searchY=currentPoint.getY();
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==6) { double searchX=currentPoint.getX()-1; double searchY=currentPoint.getY()+1; 
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==5) { double searchX=currentPoint.getX(); double searchY=currentPoint.getY()+1; 
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==4) { double searchX=currentPoint.getX()+1; double searchY=currentPoint.getY()+1;
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==3) { double searchX=currentPoint.getX()+1; double searchY=currentPoint.getY();
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==2) { double searchX=currentPoint.getX()+1; double searchY=currentPoint.getY()-1; 
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==1) { double searchX=currentPoint.getX(); double searchY=currentPoint.getY()-1; 
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
				else if (current==0) { double searchX=currentPoint.getX()-1; double searchY=currentPoint.getY()-1;
							if (isInsideTile(searchX, searchY, tileSize) && startPointFound && cellOnLineBuffer.getValue((int)searchX, (int)searchY, z)) return findPointInGroup(group, searchX, searchY);
							if (lastPoint.hasCoordinates(searchX, searchY)) startPointFound=true;
				}
			
			}
			
		}
		
		// Reached when lastPoint is not one of the eight neighbours, so the flag never sets, or
		// when no set in-tile neighbour follows it within two rounds.
		return null;
		
	}

	/**
	 * Maps a border cell to the neighbour just outside the tile across that border, diagonally
	 * outward for corners. With tileSize 100, (0,37) gives (-1,37), (99,0) gives (100,-1) and
	 * (99,99) gives (100,100). A point not on the border gives null.
	 */
	private static Point getStartpointForBorderCrossing(Point borderPoint, long tileSize) {
		double x=borderPoint.getX();
		double y=borderPoint.getY();
		
		// top left corner
		if (x==0 && y==0) {
			return new Point(-1.0, -1.0);
		}
		// top right corner
		else if (x==tileSize-1 && y==0) {
			return new Point(tileSize, y-1);
		}
		// bottom right corner
		else if (x==tileSize-1 && y==tileSize-1) {
			return new Point(tileSize, tileSize);
		}
		// bottom left corner
		else if (x==0 && y==tileSize-1) {
			return new Point(-1.0, tileSize);
		}
		// top border
		else if (y==0) {
			return new Point(x, -1);
		}
		// right border
		else if (x==tileSize-1) {
			return new Point(tileSize, y);
		}
		// bottom border
		else if (y==tileSize-1) {
			return new Point(x, tileSize);
		}
		// left border
		else if (x==0) {
			return new Point(-1, y);
		}
		
		return null;		
	}
	
	/**
	 * Returns the point with the smallest x; because of <= the last such point in list order wins
	 * ties, and an empty group gives null.
	 */
	private static Point getLeftMostPoint(ArrayList<Point> group) {
		Point leftMostPoint=null;
		if (group.size()>0) {
			leftMostPoint=group.get(0);
			for (Point currentPoint : group) {
				if (currentPoint.getX()<=leftMostPoint.getX()) {
					leftMostPoint=currentPoint;
				}
			}
		}
		return leftMostPoint;
	}

}
