/*
 * Factory for line simplifiers: the name "visvalingam-whyatt", in any case, gives a
 * Visvalingam-Whyatt filter with the area tolerance; any other name, or none, gives a pass-through
 * filter.
 */
package de.zalbeza.maprender.geom;

import java.util.Optional;

public abstract class AbstractLineFilter {
  
  public static AbstractLineFilter getLineFilter(Optional<String> optionalFilterName, double areaTolerance) {
    if (optionalFilterName.isPresent() && optionalFilterName.get().equalsIgnoreCase("visvalingam-whyatt")) {
      return new LineFilterVisvalingamWhyatt(areaTolerance);
    }
    return new LineFilterNoFiltering();
  }

  public abstract Point[] filter(Point[] points);
}
