/*
 * Removes SRTM line cells that add nothing to a line's shape, judging each point only by which of
 * its eight buffer neighbours are set. removeUnneccessaryPoints uses the neighbour count and the
 * ring from getClockwiseSurroundingPointsRing to drop isolated cells and cells whose neighbours
 * stay connected without them. Each removal also clears the buffer cell, so later decisions see
 * the thinned line.
 */
package de.zalbeza.maprender.resources.srtm.algos;

import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.buffer.BooleanArrayBuffer;
import de.zalbeza.maprender.resources.srtm.SrtmLinePointsContainer;

public class PointGroupRemoveUnneccessaryPointsAlgo extends PointGroupAlgo {

	public static void removeUnneccessaryPoints(BooleanArrayBuffer cellOnLineBuffer, SrtmLinePointsContainer linePointsContainer, int z) {
		
		// Runs from the last index down. Because each removal clears its buffer cell at once,
		// points checked later see the thinned neighbourhood, so the outcome depends on this
		// order.
		for (int i=linePointsContainer.getPoints().size()-1; i>=0; i--) {
			Point currentPoint=(Point)linePointsContainer.getPoints().get(i);
			int surroundingPoints=getSurroundingPointsCount(cellOnLineBuffer, currentPoint, z);
			if (surroundingPoints==0) {
				// Completely isolated point, remove
				linePointsContainer.removePoint(currentPoint);
				cellOnLineBuffer.setValue((int)currentPoint.getX(), (int)currentPoint.getY(), z, false);
			} else if (surroundingPoints==1) {
				// only 1 surrounding point, dont remove! is end point
			} else if (surroundingPoints==2) {
			
				// check if surrounding points touch each other
				// if do not touch, leave here
				boolean hasUnconnectedSurroundingPoints=hasUnconnectedSurroundingPoints(currentPoint, z, cellOnLineBuffer);					
				// With two neighbours, the point goes only if they form one run and no two are
				// ring-adjacent. Top and right (slots 1 and 3) touch each other diagonally, so the
				// corner point goes. Top and top-right (slots 1 and 2) keep it, and top and bottom
				// (slots 1 and 5) also keep it, as two separate runs.
				if (!hasUnconnectedSurroundingPoints) {
					boolean hasDirectlyTouchingSurroundingPoints=hasDirectlyTouchingSurroundingPoints(currentPoint, z, cellOnLineBuffer);
					if (!hasDirectlyTouchingSurroundingPoints) {
						// remove point
						linePointsContainer.removePoint(currentPoint);
						cellOnLineBuffer.setValue((int)currentPoint.getX(), (int)currentPoint.getY(), z, false);
					}
				}
				
			} else if (surroundingPoints>2) {
				// check if surrounding points touch each other
				// if do not touch, leave here
				boolean hasUnconnectedSurroundingPoints=hasUnconnectedSurroundingPoints(currentPoint, z, cellOnLineBuffer);					
				// With three or more neighbours, any single connected run makes the point
				// removable; top, top-right and right (slots 1, 2 and 3) give 2 flicks and the
				// point goes.
				if (!hasUnconnectedSurroundingPoints) {
					// remove point
					linePointsContainer.removePoint(currentPoint);
					cellOnLineBuffer.setValue((int)currentPoint.getX(), (int)currentPoint.getY(), z, false);
				}
			}
						
			
		}
		
	}
	
		
	/**
	 * Counts flicks, the ends of runs of set ring slots, and reports true when there are at least
	 * two separate runs.
	 */
	public static boolean hasUnconnectedSurroundingPoints(Point center, int z, BooleanArrayBuffer cellOnLineBuffer) {
		boolean hasUnconnectedSurroundingPoints=false;
		boolean[] clockwiseSurroundingPointsRing=getClockwiseSurroundingPointsRing(center, z, cellOnLineBuffer);
				
		int valueFlicks=0;
		
		for (int i=0; i<8; i++) {
			// Upper left corner
			if (i==0 && clockwiseSurroundingPointsRing[i]) {
				// A corner slot touches only the two edge slots beside it, so each empty one ends
				// its run.
				if (!clockwiseSurroundingPointsRing[1]) {
					valueFlicks++;
				}
				if (!clockwiseSurroundingPointsRing[7]) {
					valueFlicks++;
				}
			}
			// upper right corner
			else if (i==2 && clockwiseSurroundingPointsRing[i]) {
				if (!clockwiseSurroundingPointsRing[1]) {
					valueFlicks++;
				}
				if (!clockwiseSurroundingPointsRing[3]) {
					valueFlicks++;
				}						
			}
			// lower right corner
			else if (i==4 && clockwiseSurroundingPointsRing[i]) {
				if (!clockwiseSurroundingPointsRing[3]) {
					valueFlicks++;
				}
				if (!clockwiseSurroundingPointsRing[5]) {
					valueFlicks++;
				}						
			}
			// lower left corner
			else if (i==6 && clockwiseSurroundingPointsRing[i]) {
				if (!clockwiseSurroundingPointsRing[5]) {
					valueFlicks++;
				}
				if (!clockwiseSurroundingPointsRing[7]) {
					valueFlicks++;
				}
			}
			// top border
			else if (i==1 && clockwiseSurroundingPointsRing[i]) {
				// An edge slot is diagonally adjacent to the next edge slot, so a run only ends on
				// a side where both the corner and the next edge slot are empty.
				if (!clockwiseSurroundingPointsRing[0] && !clockwiseSurroundingPointsRing[7]) {
					valueFlicks++;
				}
				if (!clockwiseSurroundingPointsRing[2] && !clockwiseSurroundingPointsRing[3]) {
					valueFlicks++;
				}						
			}
			// right border
			else if (i==3 && clockwiseSurroundingPointsRing[i]) {
				if (!clockwiseSurroundingPointsRing[1] && !clockwiseSurroundingPointsRing[2]) {
					valueFlicks++;
				}
				if (!clockwiseSurroundingPointsRing[4] && !clockwiseSurroundingPointsRing[5]) {
					valueFlicks++;
				}						
			}
			// bottom border
			else if (i==5 && clockwiseSurroundingPointsRing[i]) {
				if (!clockwiseSurroundingPointsRing[3] && !clockwiseSurroundingPointsRing[4]) {
					valueFlicks++;
				}
				if (!clockwiseSurroundingPointsRing[6] && !clockwiseSurroundingPointsRing[7]) {
					valueFlicks++;
				}							
			}
			// left border
			else if (i==7 && clockwiseSurroundingPointsRing[i]) {
				if (!clockwiseSurroundingPointsRing[0] && !clockwiseSurroundingPointsRing[1]) {
					valueFlicks++;
				}
				if (!clockwiseSurroundingPointsRing[5] && !clockwiseSurroundingPointsRing[6]) {
					valueFlicks++;
				}							
			}
			
		}
				
		// One run gives 2 flicks and an empty or full ring gives 0. Top and bottom alone (slots 1
		// and 5) give 4, so the neighbours are unconnected.
		if (valueFlicks>=4) {
			hasUnconnectedSurroundingPoints=true;
		}
		return hasUnconnectedSurroundingPoints;		
		
	}

	// Slot 8 repeats slot 0 so the ring can be checked pairwise without wrapping
	public static boolean[] getClockwiseSurroundingPointsRing(Point center, int z, BooleanArrayBuffer cellOnLineBuffer) {
		// Slot order 0..7 is top-left, top, top-right, right, bottom-right, bottom, bottom-left,
		// left, taking y-1 as up.
		boolean[] clockwiseSurroundingPointsRing=new boolean[9];
		for (int i=-1; i<=1; i++) {
			for (int j=-1; j<=1; j++) {
				if (i==0 && j==0) continue;
				
				// i is the x offset and j the y offset; the sum is cast to int after adding.
				int x=(int)(center.getX()+i);
				int y=(int)(center.getY()+j);
				
				// Neighbours beyond the buffer edges stay false.
				if (x<0 || y<0) continue;
				if (x>=cellOnLineBuffer.getXSize()) continue;
				if (y>=cellOnLineBuffer.getYSize()) continue;

				if (cellOnLineBuffer.getValue(x, y, z)) {

					if (i==-1 && j==-1) {
						clockwiseSurroundingPointsRing[0]=true;
						clockwiseSurroundingPointsRing[8]=true;
					}
					else if (i==0 && j==-1) clockwiseSurroundingPointsRing[1]=true;
					else if (i==1 && j==-1) clockwiseSurroundingPointsRing[2]=true;
					else if (i==1 && j==0) clockwiseSurroundingPointsRing[3]=true;
					else if (i==1 && j==1) clockwiseSurroundingPointsRing[4]=true;
					else if (i==0 && j==1) clockwiseSurroundingPointsRing[5]=true;
					else if (i==-1 && j==1) clockwiseSurroundingPointsRing[6]=true;
					else if (i==-1 && j==0) {
						clockwiseSurroundingPointsRing[7]=true;
					}
								
				} 
			}
		}
		
		return clockwiseSurroundingPointsRing;
	}

	
	public static boolean hasDirectlyTouchingSurroundingPoints(Point center, int z, BooleanArrayBuffer cellOnLineBuffer) {
		// check if two neighbouring positions of the ring are both set
		boolean[] clockwiseSurroundingPointsRing=getClockwiseSurroundingPointsRing(center, z, cellOnLineBuffer);
		// Running up to index 8 includes the pair (7,8), which checks left against top-left
		// through the copied slot and closes the ring.
		for (int i=1; i<clockwiseSurroundingPointsRing.length; i++) {
			if (clockwiseSurroundingPointsRing[i] && clockwiseSurroundingPointsRing[i-1]) {
				return true;
			}
		}
		return false;
	}

	
}
