/*
 * Smooths an SRTM container's height lines in place. Each line sequence is cut into runs whose
 * segment stop points stay on, or stay off, the tile border. Each run is thinned with
 * Douglas-Peucker, then densified with a Catmull-Rom spline, and consecutive spline points become
 * the sequence's new lines. splitLinesOnBorder calls getNextBorderEntryOrLeaveIndex to find where
 * each run ends.
 */
package de.zalbeza.maprender.math;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;

import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.resources.srtm.SrtmLineHeightContainer;
import de.zalbeza.maprender.resources.srtm.algos.PointGroupAlgo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineSmoother
{
    
    protected Logger log = LoggerFactory.getLogger(getClass());
    
    
    public void simplifyDouglasPeuckerThenSplineCatmullRom(SrtmLineHeightContainer heightLineContainer, double simplifyDistanceTolerance, int splinePointsPerSegment, long tileSize)
    {
        // An exception stops all remaining sequences and is only logged; sequences handled before
        // it keep their new lines.
        try
        {
            // process each sequence
            for (LineSequence lineSequence : heightLineContainer.getHeightLines())
            {
                ArrayList<Line> lines = lineSequence.getLines();
                
                // small cyclic sequences use a fixed tolerance
                double adjustedSimplifyDistanceTolerance = simplifyDistanceTolerance;
                // The limit is fewer than 40 segments, where tolerance 1 replaces the caller's
                // value.
                if(lineSequence.isCyclic() && lines.size()<40) 
                {
                    adjustedSimplifyDistanceTolerance = 1;
                }
                // split into sub arrays on border points
                ArrayList<ArrayList<Line>> subLineList = splitLinesOnBorder(lines, tileSize);
                
                // simplify and spline the sublines
                ArrayList<Line> newLines = new ArrayList<Line>(); 
                // Douglas-Peucker keeps each run's first and last point, so the border boundaries
                // between runs survive simplification.
                for(ArrayList<Line> subLines : subLineList)
                {
                    LineString simplifiedLine = SimplyfierDouglasPeucker.simplify(subLines, adjustedSimplifyDistanceTolerance);
                    
                    List<Coordinate> raw = new ArrayList<Coordinate>();
                    raw.addAll(Arrays.asList(simplifiedLine.getCoordinates()));
                    List<Coordinate> spline = SplineCatmullRom.interpolate(raw, splinePointsPerSegment);
    
                    // A spline of k points yields k-1 lines; one with fewer than 2 points adds
                    // none.
                    for ( int i = 0; i < spline.size()-1; i++ ) 
                    {
                        Coordinate coordStart = spline.get( i );
                        Coordinate coordStop = spline.get( i+1 );
                        
                        Line newLine = new Line(new Point(coordStart.x, coordStart.y), new Point(coordStop.x, coordStop.y));
                        newLines.add(newLine);
                    }  
                    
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
     * Yields consecutive, non-overlapping copied sublists that cover every line in order. An empty
     * list fails at lines.get(0), and the caller's catch logs it.
     */
    private ArrayList<ArrayList<Line>> splitLinesOnBorder(ArrayList<Line> lines, long tileSize)
    {
        ArrayList<ArrayList<Line>> result = new ArrayList<ArrayList<Line>>();
        
        int startIndex = 0;
        do
        {
            int nextIndex = getNextBorderEntryOrLeaveIndex(lines, tileSize, startIndex);
            
            result.add(new ArrayList(lines.subList(startIndex, nextIndex)));
            startIndex = nextIndex;
        }
        while(startIndex < lines.size());
        
        return result;
    }



    /**
     * Returns the index of the first line after startIndex whose stop point's border state differs
     * from line startIndex's, or lines.size() at the last line; that line opens the next run.
     * Example with stop flags F,F,T,T,F: from 0 it returns 2, from 2 it returns 5, giving runs
     * [0,2) and [2,5).
     */
    private int getNextBorderEntryOrLeaveIndex(ArrayList<Line> lines, long tileSize, int startIndex)
    {
        // check if current point lies on the border
        boolean lineStartsOnBorder = PointGroupAlgo.isOnTileBorder(lines.get(startIndex).getStop(), tileSize);
        
        boolean lineEndsOnBorder = false;
        for(int i = startIndex; i < lines.size(); i++)
        {
            Line line = lines.get(i);
            // Checked before the border tests, so the final line never opens a new run and the
            // returned index always exceeds startIndex.
            if(i == lines.size()-1)
            {
                return lines.size();
            }
           
            if(lineStartsOnBorder) // search for point away from border      
            {
                lineEndsOnBorder = PointGroupAlgo.isOnTileBorder(line.getStop(), tileSize);
                if(!lineEndsOnBorder)
                {
                    return i;
                }
            }
            else // search for point returning to border
            {
                lineEndsOnBorder = PointGroupAlgo.isOnTileBorder(line.getStop(), tileSize);
                if(lineEndsOnBorder)
                {
                    return i;
                }
            }
        }
        
        return startIndex;
    }
    
}
