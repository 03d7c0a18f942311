/*
 * Static neighbourhood and tile-bounds helpers shared by the point-group algorithms that extend
 * this class. Neighbours come either from a point map whose third index holds one slot per
 * direction constant, or from counting set cells around a point in one layer of a boolean buffer.
 * Coordinates are truncated to int to index both.
 */
package de.zalbeza.maprender.resources.srtm.algos;

import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.buffer.BooleanArrayBuffer;

import java.util.ArrayList;

public class PointGroupAlgo {

  public static final int NW = 0;
  public static final int N = 1;
  public static final int NE = 2;
  public static final int E = 3;
  public static final int SE = 4;
  public static final int S = 5;
  public static final int SW = 6;
  public static final int W = 7;
  public static final int C = 8;

  /**
   * Collects the non-null entries of the map slot at the point's truncated coordinates, skipping
   * index C; the point must lie inside the map's first two dimensions.
   */
  public static ArrayList<Point> getSurroundingPoints(Point[][][] pointMap, Point point) {
    ArrayList<Point> surroundingPoints = new ArrayList<Point>();
    for (int z=0; z < pointMap[(int)point.getX()][(int)point.getY()].length; z++) {
      if (z != C && pointMap[(int)point.getX()][(int)point.getY()][z] != null) {
        surroundingPoints.add(pointMap[(int)point.getX()][(int)point.getY()][z]);
      }
    }
    return surroundingPoints;
  }
  
  /**
   * Counts set cells among the eight surrounding cells in layer z, skipping out-of-range ones, so
   * a center at (0,0) can score at most 3.
   */
  public static int getSurroundingPointsCount(BooleanArrayBuffer cellOnLineBuffer, Point center, int z) {
    int counter = 0;
    for (int x=-1; x<=1; x++) {
      for (int y=-1; y<=1; y++) {
        if (!(x == 0 && y == 0)) {
          int cx = (int)(center.getX()+x);
          int cy = (int)(center.getY()+y);
          if (cx >= 0 && cy >= 0 && 
              cx < cellOnLineBuffer.getXSize() && cy < cellOnLineBuffer.getYSize() &&
              cellOnLineBuffer.getValue(cx, cy, z)) {
            counter++;
          }
        }
      }
    }
    return counter;
  }

  public static Point findPointInGroup(ArrayList<Point> group, double x, double y) {
    for (Point point:group) {
      if (point.hasCoordinates(x, y)) {
        return point;
      }
    }
    return null;
  }

  public static ArrayList<Point> getGroupTileBorderCrossings(ArrayList<Point> group, long tileSize) {
    ArrayList<Point> tileBorderCrossings = new ArrayList<Point>();
    for (int i=0; i<group.size(); i++) {
      double x = group.get(i).getX();
      double y = group.get(i).getY();
      // Uses <= and >= so points on or beyond the edge count; with tileSize 256, x = 255 or x = -1
      // qualifies, while x = 254 does not.
      if (x <= 0 || x >= tileSize-1 || y <= 0 || y >= tileSize-1) {
        tileBorderCrossings.add(group.get(i));
      }
    }
    return tileBorderCrossings;
  }

  public static boolean isInsideTile(Point point, long tileSize) {
    return isInsideTile(point.getX(), point.getY(), tileSize);
  }

  /**
   * Half-open range: with tileSize 256, coordinates 0 through 255 are inside and 256 is not.
   */
  public static boolean isInsideTile(double x, double y, long tileSize) {
    if (x < 0 || y < 0 || x >= tileSize || y >= tileSize)
      return false;
    return true;
  }

  public static boolean isOnTileBorder(Point point, long tileSize) {
    return isOnTileBorder(point.getX(), point.getY(), tileSize);
  }

  public static boolean isOnTileBorder(double x, double y, long tileSize) {
    // Exact equality only, so unlike the crossing test, a point at -1 or at tileSize is not on the
    // border.
    if (x == 0 || y == 0 || x == tileSize-1 || y == tileSize-1) {
      return true;
    }
    return false;
  }
}
