/*
 * Holds hull data for a point group: an ordered list of hull points, an integer handedness fixed
 * at construction, and a list of points used more than once. Getters return the live lists, so
 * callers fill them directly.
 */
package de.zalbeza.maprender.resources.srtm.algos;

import de.zalbeza.maprender.geom.Point;

import java.util.ArrayList;

public class PointGroupHull {

  private ArrayList<Point> hullPoints;
  private int leftOrRightHanded;

  public PointGroupHull(int leftOrRightHanded) {
    hullPoints = new ArrayList<Point>();
    this.leftOrRightHanded = leftOrRightHanded;
    this.multipleUsedPoints = new ArrayList<Point>();
  }  

  private ArrayList<Point> multipleUsedPoints;

  public ArrayList<Point> getHullPoints() {
    return hullPoints;
  }

  public int getLeftOrRightHanded() {
    return leftOrRightHanded;
  }

  public ArrayList<Point> getMultipleUsedPoints() {
    return multipleUsedPoints;
  }
}
