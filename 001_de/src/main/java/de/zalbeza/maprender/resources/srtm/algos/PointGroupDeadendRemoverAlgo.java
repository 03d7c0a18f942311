/*
 * Prunes dead-end branches from each line point group. For every group, points with a single
 * neighbour in the container's point map are taken as endpoints. From each endpoint not on the
 * tile border the code walks inward, collecting points until it reaches a junction or a point with
 * no neighbours. Collected points are removed from the container and cleared in layer z of the
 * buffer. A final pass removes leftover stubble, and groups left empty are dropped.
 */
package de.zalbeza.maprender.resources.srtm.algos;

import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.buffer.BooleanArrayBuffer;
import de.zalbeza.maprender.resources.srtm.SrtmLinePointsContainer;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointGroupDeadendRemoverAlgo extends PointGroupAlgo {

  protected static Logger log = LoggerFactory.getLogger(PointGroupDeadendRemoverAlgo.class);

  public static void removeDeadendLines(BooleanArrayBuffer cellOnLineBuffer, SrtmLinePointsContainer linePointsContainer, int z, long tileSize) {
    int groupCounter = 0;
    for (int i=linePointsContainer.getGroups().size()-1; i>=0; i--) {

      ArrayList<Point> group = linePointsContainer.getGroups().get(i);

      ArrayList<Point> endpoints = getAllPointsWithOnlyOneNeighbor(group, linePointsContainer);

      while (endpoints.size()>0) {
        Point currentPoint = endpoints.get(0);
        ArrayList<Point> pointsToDelete = new ArrayList<Point>();

        // only remove non tile border point deadends
        boolean removedPoint;
        if (!isOnTileBorder(currentPoint, tileSize)) {
          do {
            ArrayList<Point> surroundingPoints = getSurroundingPoints(linePointsContainer.getPointMap(), currentPoint);
            // The walk goes on while the current point has one or two neighbours; example: in
            // chain A-B-C where C has three neighbours, A and B are collected and C stays.
            if (surroundingPoints.size() > 0 && surroundingPoints.size() < 3) {
              removedPoint = false;
              for (int k=0; k<surroundingPoints.size(); k++) {
                Point pointToCheck = surroundingPoints.get(k);

                if (!isOnTileBorder(pointToCheck, tileSize)) {
                  // A neighbour already collected is the point just left, so skipping it keeps the
                  // walk moving forward.
                  if (!pointsToDelete.contains(surroundingPoints.get(k))) {
                    pointsToDelete.add(currentPoint);
                    currentPoint = surroundingPoints.get(k);
                    removedPoint = true;
                  }
                } else {
                  // A border neighbour is never stepped onto; the current point is still marked
                  // for deletion.
                  pointsToDelete.add(currentPoint);
                }
              }
            } else {
              // Reached at a junction or an isolated point; if nothing was collected yet, the
              // current point itself is deleted.
              if (pointsToDelete.size() == 0) {
                pointsToDelete.add(currentPoint);
              }
              break;
            }
          } while (removedPoint);

          for (Point point:pointsToDelete) {
            // Each deleted point is also dropped from endpoints so the outer loop doesn't pick it
            // up again.
            endpoints.remove(point);
            linePointsContainer.removePoint(point);
            cellOnLineBuffer.setValue((int)point.getX(), (int)point.getY(), z, false);
          }

        } else {
          // Border endpoints stay in the container; taking them off the list lets the loop move
          // on.
          endpoints.remove(currentPoint);
        }
      }

      // remove remaining stubble
      for (int k=group.size()-1; k>=0; k--) {
        Point currentPoint = group.get(k);
        // Border points are kept here too; what counts as stubble is decided by the container.
        if (!isOnTileBorder(currentPoint, tileSize) && linePointsContainer.isStubble(currentPoint)) {
          linePointsContainer.removePoint(currentPoint);
          cellOnLineBuffer.setValue((int)currentPoint.getX(), (int)currentPoint.getY(), z, false);
        }
      }

      groupCounter++;
      // The group is dropped only if its list is now empty; iterating backwards keeps index i
      // valid for remove.
      if (group.size()==0) {
        linePointsContainer.getGroups().remove(i);
      }
    }

  }

  /**
   * Endpoints are points with exactly one entry in the point map; isolated points with zero and
   * inner points are excluded.
   */
  public static ArrayList<Point> getAllPointsWithOnlyOneNeighbor(ArrayList<Point> group, SrtmLinePointsContainer linePointsContainer) {
    ArrayList<Point> result = new ArrayList<Point>();
    for (int i=0; i<group.size(); i++) {
      Point currentPoint = group.get(i);
      ArrayList<Point> surroundingPoints = getSurroundingPoints(linePointsContainer.getPointMap(),currentPoint);
      if (surroundingPoints.size() == 1) {
        result.add(currentPoint);
      }
    }
    return result;
  }

}
