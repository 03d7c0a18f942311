/*
 * Reduces the point count of chained line segments with the JTS Douglas-Peucker simplifier.
 * simplify turns a segment list into a LineString of the first start point plus every stop point
 * and returns the thinned geometry. simplifyAndApply runs it over each height-line sequence of an
 * SRTM container and replaces the sequence's segments with ones joining consecutive simplified
 * points.
 */
package de.zalbeza.maprender.math;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.resources.srtm.SrtmLineHeightContainer;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimplyfierDouglasPeucker
{
    
    protected static Logger log = LoggerFactory.getLogger(SimplyfierDouglasPeucker.class);
    
    
    /**
     * An exception ends the loop and is only logged, so earlier sequences keep their simplified
     * lines and later ones stay unchanged.
     */
    public static void simplifyAndApply(SrtmLineHeightContainer heightLineContainer, double simplifyDistanceTolerance)
    {
        try
        {
            // process each sequence
            for (LineSequence lineSequence : heightLineContainer.getHeightLines())
            {
                ArrayList<Line> lines = lineSequence.getLines();
                LineString result = simplify(lines, simplifyDistanceTolerance);
                
                
                ArrayList<Line> newLines = new ArrayList<Line>();
                // n simplified coordinates give n-1 segments, each starting where the previous one
                // stops.
                for ( int i = 0; i < result.getCoordinates().length-1; i++ ) 
                {
                    Coordinate coordStart = result.getCoordinates()[ i ];
                    Coordinate coordStop = result.getCoordinates()[ i+1 ];
                    
                    Line newLine = new Line(new Point(coordStart.x, coordStart.y), new Point(coordStop.x, coordStop.y));
                    newLines.add(newLine);
                }     
                
                // replace the lines by the new ones
                lineSequence.getLines().clear();
                lineSequence.getLines().addAll(newLines);
                
            }
        }
        catch(Exception e)
        {
            log.error("loess(): error while calculating loess spline", e);
        }
      
    }

 

    /**
     * Only the first line's start and each line's stop are read, so the segments must be chained
     * end to start; n lines give n+1 coordinates. Example: (0,0)-(1,0), (1,0)-(2,0.1),
     * (2,0.1)-(3,0) give four coordinates; at tolerance 0.5 the inner two lie within 0.1 of the
     * chord, leaving (0,0),(3,0).
     */
    public static LineString simplify(ArrayList<Line> lines, double simplifyDistanceTolerance)
    {
        double[] xValues = extractXValues(lines, 0, lines.size(), 1 );
        double[] yValues = extractYValues(lines, 0, lines.size(), 1);
        
        Coordinate[] coords = new Coordinate[xValues.length];
        
        for (int i = 0; i < xValues.length; i++) 
        {
            coords[i] = new Coordinate(xValues[i], yValues[i]);
        }
        CoordinateArraySequence cas = new CoordinateArraySequence(coords);
        LineString lineString = new LineString(cas, new GeometryFactory());

        DouglasPeuckerSimplifier dpls = new DouglasPeuckerSimplifier(lineString);  
        dpls.setDistanceTolerance(simplifyDistanceTolerance);
        
        return (LineString)dpls.getResultGeometry();
    }


    
    
    /**
     * Takes x of line startIndex's start, then x of each line's stop up to stopIndex exclusive; an
     * empty list throws at the first get.
     */
    private static double[] extractXValues(ArrayList<Line> lines, int startIndex, int stopIndex, int extractionDensity)
    {
        ArrayList<Double> resultList = new ArrayList<Double>();
        resultList.add(lines.get(startIndex).getStart().getX());
        
        for(int i=startIndex; i<stopIndex; i++)
        {
            resultList.add(lines.get(i).getStop().getX());
        }
        
        return ArrayUtils.toPrimitive(resultList.toArray(new Double[0]));
    }


    
    /**
     * Mirrors extractXValues for y, so both arrays have equal length and index i of each forms one
     * coordinate.
     */
    private static double[] extractYValues(ArrayList<Line> lines, int startIndex, int stopIndex, int extractionDensity)
    {
        ArrayList<Double> resultList = new ArrayList<Double>();
        resultList.add(lines.get(startIndex).getStart().getY());
        
        for(int i=startIndex; i<stopIndex; i++)
        {
            resultList.add(lines.get(i).getStop().getY());
        }
        
        return ArrayUtils.toPrimitive(resultList.toArray(new Double[0]));
    }
    
    
}
