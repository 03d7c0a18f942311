/*
 * Holds a line of KML coordinates as points, parsed once at construction from comma-separated
 * coordinate strings. It answers questions about those points: whether any point or segment
 * touches a latitude/longitude box, and whether the line closes on itself. It also renders the
 * points as Postgres geometry text, converting each one through the given calculator's mercator
 * method. The closed test decides whether that text is a POLYGON or a LINESTRING.
 */
package de.zalbeza.maprender.datasource.kml;

import de.zalbeza.maprender.datasource.IDatasourceGeometry;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;

import java.util.ArrayList;
import java.util.List;

public class KmlLineString implements IDatasourceGeometry {

    /** The source KML string of this geometry */
    private String source;

    private String styleUrl;

    /**
     * Set by the public constructor through parsing and by clone through copying; no other code
     * assigns it.
     */
    private Point[] points = null;


    /**
     * Used only by clone, which fills every field itself.
     */
    private KmlLineString()
    {

    }


    public KmlLineString(String source, String styleUrl, List<String> geometryList)
    {
        this.source = source;
        this.styleUrl = styleUrl;
        parseGeometryString(geometryList);
    }


    /**
     * Each entry is split on commas and only the first two parts are used, trimmed, as x and y.
     * For example " 8.5, 49.1,0" gives (8.5, 49.1). An entry with fewer than two parts, or a part
     * that is not a number, throws while parsing.
     */
    private void parseGeometryString(List<String> geometryList)
    {
        points = new Point[geometryList.size()];

        for (int i = 0; i < geometryList.size(); i++)
        {
            String[] xyz = geometryList.get(i).split(",");

            points[i] = new Point(Double.parseDouble(xyz[0].trim()), Double.parseDouble(xyz[1].trim()));
        }
    }

    public Point[] getPoints()
    {
        return points;
    }


    /**
     * Returns true as soon as a point lies in the box or, from the second point on, the segment
     * back to the previous point crosses it. Bounds are inclusive, with top as the larger y. An
     * empty point array gives false.
     */
    public boolean isInBoundingBoxLatLon(BoundingBox boundingBoxLatLon) {

        for (int i = 0; i < points.length; i++)
        {
            Point point = points[i];
            if (point.x >= boundingBoxLatLon.left && point.x <= boundingBoxLatLon.right &&
                 point.y <= boundingBoxLatLon.top  && point.y >= boundingBoxLatLon.bottom)
            {
                return true;
            }
            else if (i > 0)
            {
                // also check if one line between two points crosses the boundingbox even if the points
                // themselves are not in the boundingbox
                Point lastPoint = points[i-1];

                Line line = new Line(lastPoint, point);
                if (line.crossesBoundingBox(boundingBoxLatLon))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public String getSource()
    {
        return source;
    }

    public String getStyleUrl()
    {
        return styleUrl;
    }

    /**
     * Needs at least two points, and the first and last must match exactly in x and y (double ==).
     * For example (1,2),(3,4),(1,2) is closed, while a single point is not.
     */
    public boolean isClosedPolygon()
    {
        if (points.length >= 2)
        {
            Point startPoint = points[0];
            Point stopPoint = points[points.length-1];

            if (startPoint.getX() == stopPoint.getX() && startPoint.getY() == stopPoint.getY())
                return true;
        }

        return false;
    }


    /**
     * A closed line becomes POLYGON((x y,x y,...)) with one ring; any other becomes LINESTRING(x
     * y,...). In both cases the mercator values are joined by commas, so two points mapping to
     * (10,20) and (30,40) give LINESTRING(10.0 20.0,30.0 40.0).
     */
    public String convertToPostgresGeometry(GeoCalculator geoCalculator) {

        if (isClosedPolygon())
        {
            String postgresString = "";

            postgresString += "POLYGON";

            ArrayList<String> mercatorPoints = new ArrayList<>();
            for (int i = 0; i < points.length; i++)
            {
                Point mercatorPoint = geoCalculator.convertLatLonToMercator(points[i]);
                mercatorPoints.add(mercatorPoint.getX() + " " + mercatorPoint.getY());
            }

            postgresString += "((";

            postgresString += String.join(",", mercatorPoints);

            postgresString += "))";


            return postgresString;
        }
        else
        {
            String postgresString = "";

            postgresString += "LINESTRING";

            ArrayList<String> mercatorPoints = new ArrayList<>();
            for (int i = 0; i < points.length; i++)
            {
                Point mercatorPoint = geoCalculator.convertLatLonToMercator(points[i]);
                mercatorPoints.add(mercatorPoint.getX() + " " + mercatorPoint.getY());
            }

            postgresString += "(";

            postgresString += String.join(",", mercatorPoints);

            postgresString += ")";

            return postgresString;
        }
    }



    @Override
    public KmlLineString clone()
    {
        KmlLineString clone = new KmlLineString();

        clone.source = source;
        clone.styleUrl = styleUrl;

        // A new array is made, but the Point objects in it are shared with this instance.
        clone.points = new Point[points.length];
        System.arraycopy(points, 0, clone.points, 0, points.length);

        return clone;
    }


    @Override
    public String toString()
    {
        return "KmlLineString[#points="+points.length+", source="+source+", styleUrl="+styleUrl+"]";
    }
}
