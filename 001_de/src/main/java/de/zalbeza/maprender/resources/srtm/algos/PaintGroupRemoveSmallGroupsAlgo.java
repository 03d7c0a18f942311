/*
 * Drops every line point group smaller than a minimum size, deleting each of its points from the
 * container and clearing its cell in layer z of the on-line buffer.
 */
package de.zalbeza.maprender.resources.srtm.algos;

import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.buffer.BooleanArrayBuffer;
import de.zalbeza.maprender.resources.srtm.SrtmLinePointsContainer;

import java.util.ArrayList;

public class PaintGroupRemoveSmallGroupsAlgo extends PointGroupAlgo {

  public static void removeSmallPointGroups(int minGroupSize, BooleanArrayBuffer cellOnLineBuffer, SrtmLinePointsContainer linePointsContainer, int z) {
    // Walks the group list backwards so that remove(i) only shifts entries already visited; a
    // group of exactly minGroupSize points is kept.
    for (int i=linePointsContainer.getGroups().size()-1; i>=0; i--) {
      ArrayList<Point> group = linePointsContainer.getGroups().get(i);
      if (group.size() < minGroupSize) {
        linePointsContainer.getGroups().remove(i);
        for (int j=group.size()-1; j >= 0; j--) {
          Point point = group.get(j);
          linePointsContainer.removePoint(point);
          cellOnLineBuffer.setValue((int)point.getX(), (int)point.getY(), z, false);
        }
      }
        
    }
    
  }
}
