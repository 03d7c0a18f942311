/*
 * Parses Postgres LINESTRING text into an array of points, reading each point as a space-separated
 * x and y exactly as written in the text. It offers checks on the result: whether a string has the
 * right prefix, whether the line is closed, and which points fall in a box given in the same
 * coordinates.
 */
package de.zalbeza.maprender.datasource.osm;

import de.zalbeza.maprender.datasource.IDatasourceGeometry;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;

import java.util.ArrayList;

public class PostgresLineString implements IDatasourceGeometry {

    public static final String GEOMETRY_PREFIX = "LINESTRING";


    /** The source postgres geometry string. */
    private String source;

    /** All points of the linestring */
    private Point[] points = null;


    /**
     * Used only by clone.
     */
    private PostgresLineString()
    {

    }


    public PostgresLineString(String geometryString)
    {
        source = geometryString;
        parseGeometryString(geometryString);
    }


    /**
     * Stores the given array as is, without parsing or copying.
     */
    public PostgresLineString(String source, Point[] points)
    {
        this.source = source;
        this.points = points;
    }


    /**
     * Matches only when "LINESTRING(" appears at the very start. A space before the bracket, a
     * MULTILINESTRING text or null all give false.
     */
    public static boolean isFittingGeometry(String geometryString)
    {
        if (geometryString != null &&
            geometryString.startsWith(GEOMETRY_PREFIX + "("))
        {
            return true;
        }

        return false;
    }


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


    private void parseGeometryString(String geometryString)
    {
        // Before parsing, "/" and "!" become ".". A hyphen between a digit and a digit or hyphen
        // becomes a comma, which starts a new point, so "1 2-3 4" turns into "1 2,3 4".
        geometryString = geometryString.replaceAll("/", ".");
        geometryString = geometryString.replaceAll("!", ".");
        geometryString = geometryString.replaceAll("([0-9])\\-([\\-0-9])", "$1,$2");

        String prefixToCut = GEOMETRY_PREFIX + "(";
        // Drops the prefix and the final closing bracket, so "LINESTRING(1 2,3 4)" leaves "1 2,3
        // 4", giving points (1,2) and (3,4).
        geometryString = geometryString.substring(prefixToCut.length(), geometryString.length()-1);

        String[] pointsList = geometryString.split(",");

        points = new Point[pointsList.length];

        for (int i = 0; i < pointsList.length; i++)
        {
            // Splits on a single space; values after x and y are ignored.
            String[] webMercatorPoints = pointsList[i].split(" ");

            Point mercatorPoint = new Point(Double.parseDouble(webMercatorPoints[0]), Double.parseDouble(webMercatorPoints[1]));

            points[i] = mercatorPoint;
        }
    }


    public Point[] getPoints()
    {
        return points;
    }


    /**
     * Keeps points with left<=x<=right and bottom<=y<=top, in their original order. When no point
     * matches, the result is an empty array.
     */
    public Point[] getPointsInBoundingBoxMercator(BoundingBox boundingBox)
    {
        ArrayList<Point> pointsInBoundingBox = new ArrayList<>();

        for (Point point : points)
        {
            if (point.x >= boundingBox.left && point.x <= boundingBox.right &&
                 point.y <= boundingBox.top  && point.y >= boundingBox.bottom)
            {
                pointsInBoundingBox.add(point);
            }
        }

        return pointsInBoundingBox.toArray(new Point[pointsInBoundingBox.size()]);
    }


    public String getSource()
    {
        return source;
    }


    @Override
    public PostgresLineString clone()
    {
        PostgresLineString clone = new PostgresLineString();

        clone.source = source;

        clone.points = new Point[points.length];
        System.arraycopy(points, 0, clone.points, 0, points.length);

        return clone;
    }


    @Override
    public String toString()
    {
        return "PostgresLineString[#points="+points.length+", source="+source+"]";
    }
}
