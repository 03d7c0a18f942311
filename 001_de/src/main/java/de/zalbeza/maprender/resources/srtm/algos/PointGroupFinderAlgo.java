/*
 * Splits all container points into connected groups by flood fill over the point map's neighbour
 * entries. Starting from the first ungrouped point, it expands a frontier list until no new
 * neighbours appear. It then removes the whole set from the work list, maps each member to the
 * shared group list and appends that list to the container's groups.
 */
package de.zalbeza.maprender.resources.srtm.algos;

import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.resources.srtm.SrtmLinePointsContainer;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointGroupFinderAlgo extends PointGroupAlgo {

  protected static Logger log = LoggerFactory.getLogger(PointGroupFinderAlgo.class);

  private PointGroupFinderAlgo() {
  }


  public static void groupTouchingPoints(SrtmLinePointsContainer linePointsContainer) {

    // Works on a copy so removing grouped points leaves the container's own list untouched.
    ArrayList<Point> pointsToGroup = new ArrayList<Point>(linePointsContainer.getPoints());

    int foundGroupCounter = 0;
    while (pointsToGroup.size() > 0) {

      Point currentPoint = pointsToGroup.get(0);

      ArrayList<Point> uncheckedSurroundingPoints =
          getSurroundingPoints(linePointsContainer.getPointMap(), currentPoint);
      ArrayList<Point> checkedSurroundingPoints = new ArrayList<Point>();

      // Seeding the checked list with the start point stops its neighbours from re-adding it to
      // the frontier.
      checkedSurroundingPoints.add(currentPoint);

      while (uncheckedSurroundingPoints.size() > 0) {

        // Scans the frontier backwards: newly found neighbours are appended past index k and
        // removal at k shifts only entries already processed, so new ones wait for the next pass
        // of the while loop.
        for (int k = uncheckedSurroundingPoints.size() - 1; k >= 0; k--) {

          Point pointToCheck = uncheckedSurroundingPoints.get(k);
          ArrayList<Point> surroundingPoints =
              getSurroundingPoints(linePointsContainer.getPointMap(), pointToCheck);

          for (Point surroundingPoint : surroundingPoints) {
            if (!uncheckedSurroundingPoints.contains(surroundingPoint)
                && !checkedSurroundingPoints.contains(surroundingPoint)) {
              uncheckedSurroundingPoints.add(surroundingPoint);
            }
          }
          checkedSurroundingPoints.add(pointToCheck);
          uncheckedSurroundingPoints.remove(k);
        }
      }
      for (Point checkedPoint : checkedSurroundingPoints) {
        pointsToGroup.remove(checkedPoint);
        // Every member maps to the same list object, so later changes to the group are visible
        // through any of its points.
        linePointsContainer.getGroupedPoints().put(checkedPoint, checkedSurroundingPoints);
      }

      linePointsContainer.getGroups().add(checkedSurroundingPoints);
      foundGroupCounter++;
    }
    log.debug("groupTouchingPoints(): found #" + foundGroupCounter + " groups");

  }
}
