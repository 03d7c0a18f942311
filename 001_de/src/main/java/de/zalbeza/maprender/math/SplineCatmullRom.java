package de.zalbeza.maprender.math;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Catmull-Rom spline through a list of coordinates.
 */
public class SplineCatmullRom
{
    
    /**
     * Returns the spline through all given coordinates, first and last included. Each segment
     * between two neighbours gets pointsPerSegment points, its start included; the ends are
     * extended by repeating the first and last coordinate. Fewer than two coordinates, or fewer
     * than one point per segment, give a copy of the input.
     */
    public static List<Coordinate> interpolate(List<Coordinate> coordinates, int pointsPerSegment)
    {
        List<Coordinate> result = new ArrayList<Coordinate>();
        if (coordinates.size() < 2 || pointsPerSegment < 1)
        {
            result.addAll(coordinates);
            return result;
        }
        int last = coordinates.size() - 1;
        for (int i = 0; i < last; i++)
        {
            Coordinate p0 = coordinates.get(Math.max(i - 1, 0));
            Coordinate p1 = coordinates.get(i);
            Coordinate p2 = coordinates.get(i + 1);
            Coordinate p3 = coordinates.get(Math.min(i + 2, last));
            for (int j = 0; j < pointsPerSegment; j++)
            {
                double t = (double) j / pointsPerSegment;
                result.add(new Coordinate(point(p0.x, p1.x, p2.x, p3.x, t), point(p0.y, p1.y, p2.y, p3.y, t)));
            }
        }
        result.add(new Coordinate(coordinates.get(last)));
        return result;
    }
    
    private static double point(double p0, double p1, double p2, double p3, double t)
    {
        double t2 = t * t;
        double t3 = t2 * t;
        return 0.5 * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2 + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }
}
