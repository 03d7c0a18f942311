/*
 * Splits Postgres MULTIPOLYGON text into its polygons by counting brackets, and hands each block
 * to PostgresPolygon as a rebuilt POLYGON text. It can also merge the boxes of those polygons into
 * a single box. The source text is kept unchanged next to the parsed polygons.
 */
package de.zalbeza.maprender.datasource.osm;

import de.zalbeza.maprender.datasource.IDatasourceGeometry;
import de.zalbeza.maprender.geom.BoundingBox;

import java.util.ArrayList;

public class PostgresMultiPolygon implements IDatasourceGeometry {

    public static final String GEOMETRY_PREFIX = "MULTIPOLYGON";


    /** The source postgres geometry string. */
    protected String source;


    protected PostgresPolygon[] polygons = null;


    protected PostgresMultiPolygon()
    {

    }


    public PostgresMultiPolygon(String geometryString)
    {
        source = geometryString;
        parseGeometryString(geometryString);
    }


    public static boolean isFittingGeometry(String geometryString)
    {
        if (geometryString != null &&
            geometryString.startsWith(GEOMETRY_PREFIX + "("))
        {
            return true;
        }

        return false;
    }


    /**
     * Scans the text left after the prefix is cut. A block opens at a "(" seen at depth zero and
     * closes at the ")" that brings the depth back to zero, and the text between those outer
     * brackets becomes one polygon. For example "((0 0,1 0,0 0)),((5 5,6 5,5 5))" yields "(0 0,1
     * 0,0 0)" and "(5 5,6 5,5 5)", each then wrapped as "POLYGON(...)". A block such as
     * "((a),(b))" stays whole, because the depth never drops to zero inside it.
     */
    protected void parseGeometryString(String geometryString)
    {
        String prefixToCut = GEOMETRY_PREFIX + "(";
        geometryString = geometryString.substring(prefixToCut.length(), geometryString.length()-1);


        // we have to match blocks beginning with "(" and ending with ")"
        // these are the polygons but polygons with holes in it have luckily brackets inside the polygon block

        ArrayList<String> polygonsList = new ArrayList<>();

        int indexPolygonBlockStart = -1;
        int indexPolygonBlockEnd = -1;

        int bracketCounter = 0;

        for (int i = 0; i < geometryString.length(); i++)
        {
            if (geometryString.charAt(i) == '(')
            {
                if (bracketCounter == 0)
                {
                    indexPolygonBlockStart = i;
                }

                bracketCounter++;
            }

            if (geometryString.charAt(i) == ')')
            {
                bracketCounter--;

                if (bracketCounter == 0)
                {
                    indexPolygonBlockEnd = i;
                }
            }


            // Both indexes are -1 after a reset, so this fires only once a block end has been set
            // after its start.
            if (indexPolygonBlockEnd > indexPolygonBlockStart)
            {
                polygonsList.add(geometryString.substring(indexPolygonBlockStart+1, indexPolygonBlockEnd));

                indexPolygonBlockStart = -1;
                indexPolygonBlockEnd = -1;
            }
        }


        polygons = new PostgresPolygon[polygonsList.size()];

        for (int i = 0; i < polygonsList.size(); i++)
        {
            String polygonString = "POLYGON(" + polygonsList.get(i) + ")";

            polygons[i] = new PostgresPolygon(polygonString);
        }
    }


    public String getSource()
    {
        return source;
    }


    public PostgresPolygon[] getPolygons()
    {
        return polygons;
    }


    /**
     * Merges the boxes of each polygon's first element. The first box built becomes the result and
     * is widened in place: left takes the minimum, right the maximum, and top and bottom take min
     * or max depending on whether top is the smaller y. With topIsMinY false, boxes with top 5,
     * bottom 0 and top 8, bottom 2 merge to top 8, bottom 0. No polygons gives null.
     */
    public BoundingBox getBoundingBox(boolean topIsMinY)
    {
        if (polygons.length > 0)
        {
            BoundingBox result = null;
            BoundingBox currentBoundingBox = null;

            for (int i = 0; i < polygons.length; i++)
            {
                PostgresPolygon polygon = polygons[i];

                currentBoundingBox = new BoundingBox(polygon.getPolygonElements()[0].getPoints(), topIsMinY);

                if (result == null)
                {
                    result = currentBoundingBox;
                }
                else
                {
                    result.setLeft(Math.min(result.getLeft(), currentBoundingBox.getLeft()));
                    result.setRight(Math.max(result.getRight(), currentBoundingBox.getRight()));

                    if (topIsMinY)
                    {
                        result.setTop(Math.min(result.getTop(), currentBoundingBox.getTop()));
                        result.setBottom(Math.max(result.getBottom(), currentBoundingBox.getBottom()));
                    }
                    else
                    {
                        result.setTop(Math.max(result.getTop(), currentBoundingBox.getTop()));
                        result.setBottom(Math.min(result.getBottom(), currentBoundingBox.getBottom()));
                    }
                }
            }

            return result;
        }
        else
        {
            return null;
        }
    }


    /**
     * The array is new and each element comes from PostgresPolygon.clone.
     */
    @Override
    public PostgresMultiPolygon clone()
    {
        PostgresMultiPolygon clone = new PostgresMultiPolygon();

        clone.source = source;

        clone.polygons = new PostgresPolygon[polygons.length];

        for (int i = 0; i < polygons.length; i++)
        {
            clone.polygons[i] = polygons[i].clone();
        }

        return clone;
    }


    @Override
    public String toString()
    {
        return "PostgresMultiPolygon[#polygons="+polygons.length+", source="+source+"]";
    }
}
