/*
 * Splits Postgres MULTILINESTRING text into its member line strings and keeps the original text as
 * the source. Each member is parsed by PostgresLineString from a rebuilt LINESTRING text.
 */
package de.zalbeza.maprender.datasource.osm;

import de.zalbeza.maprender.datasource.IDatasourceGeometry;

public class PostgresMultiLineString implements IDatasourceGeometry {

    public static final String GEOMETRY_PREFIX = "MULTILINESTRING";


    /** The source postgres geometry string. */
    private String source;


    private PostgresLineString[] lineStrings = null;


    private PostgresMultiLineString()
    {

    }


    public PostgresMultiLineString(String geometryString)
    {
        source = geometryString;
        parseGeometryString(geometryString);
    }


    /**
     * Requires "MULTILINESTRING(" at the very start; null gives false.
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


    private void parseGeometryString(String geometryString)
    {
        String prefixToCut = GEOMETRY_PREFIX + "(";
        geometryString = geometryString.substring(prefixToCut.length(), geometryString.length()-1);

        // Once the outer brackets are cut, splitting on "),(" leaves a stray "(" on the first
        // piece and ")" on the last, which the checks below strip. For example "(1 2,3 4),(5 6)"
        // splits into "(1 2,3 4" and "5 6)", which become "1 2,3 4" and "5 6". A single member
        // carries both brackets, and both get stripped.
        String[] lineStringList = geometryString.split("\\),\\(");

        lineStrings = new PostgresLineString[lineStringList.length];

        for (int i = 0; i < lineStringList.length; i++)
        {
            String currentLineString = lineStringList[i];

            // cut ( in the beginning
            if (currentLineString.startsWith("("))
            {
                currentLineString = currentLineString.substring(1);
            }

            // cut ) in the end
            if (currentLineString.endsWith(")"))
            {
                currentLineString = currentLineString.substring(0, currentLineString.length()-1);
            }

            // create a new linestring-geometry-string for the linestring
            lineStrings[i] = new PostgresLineString(PostgresLineString.GEOMETRY_PREFIX + "(" + currentLineString + ")");
        }
    }


    public PostgresLineString[] getLineStrings()
    {
        return lineStrings;
    }


    public String getSource()
    {
        return source;
    }


    /**
     * The array is new and each member comes from PostgresLineString.clone, whose Point objects
     * are shared with the original.
     */
    @Override
    public PostgresMultiLineString clone()
    {
        PostgresMultiLineString clone = new PostgresMultiLineString();

        clone.source = source;

        clone.lineStrings = new PostgresLineString[lineStrings.length];

        for (int i = 0; i < lineStrings.length; i++)
        {
            clone.lineStrings[i] = lineStrings[i].clone();
        }

        return clone;
    }


    @Override
    public String toString()
    {
        return "PostgresMultiLineString[#lineStrings="+lineStrings.length+", source="+source+"]";
    }
}
