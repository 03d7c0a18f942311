/*
 * Draws contour (height) lines for one map tile from a grid of elevation values and optionally
 * labels the major ones. renderHeight drives everything: it collects and optionally blurs the
 * tile's heights, nudges values that sit exactly on a contour level, and marks each cell where a
 * level crosses between neighbours in a boolean buffer indexed by x, y and level. Then, level by
 * level, the marked cells are grouped, pruned and turned into line sequences, which are smoothed,
 * filtered, stroked onto a shared line layer and labelled through the text symbolizer renderer.
 * The private print helpers write point grids to standard output.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.OsmTextSymbolizer;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightLinesSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.config.xml.osm.compop.OsmStyleImageCompOpCutOutOpacity;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.LineFilterSkipPoints;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.math.LineSmoother;
import de.zalbeza.maprender.renderer.buffer.BooleanArrayBuffer;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.HeightTileAccessor;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.srtm.SrtmLineHeightContainer;
import de.zalbeza.maprender.resources.srtm.SrtmLinePointsContainer;
import de.zalbeza.maprender.resources.srtm.algos.PointGroupDeadendRemoverAlgo;
import de.zalbeza.maprender.resources.srtm.algos.PointGroupFinderAlgo;
import de.zalbeza.maprender.resources.srtm.algos.PointGroupHullFinderAlgo;
import de.zalbeza.maprender.resources.srtm.algos.PointGroupRemoveUnneccessaryPointsAlgo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmHeightLinesSymbolizerRenderer extends AbstractSymbolizerRenderer {

    /**
     * Created through getClass(), so a subclass logs under its own class name.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Processing follows a fixed order: removePlateaus must run after the blur and before
     * createCellOnLineBuffer, because crossing detection uses strict comparisons and a value equal
     * to a level would never count as a crossing. Each level z stands for the height heightMin + z
     * * linesSpacing, and only the line layer is merged once at the end; each level's text layer
     * is merged inside the loop.
     */
    public void renderHeight(
            RenderRequest renderRequest,
            OsmHeightLinesSymbolizerAccessor heightLinesSymbolizer,
            RenderImageLayer renderLayer, 
            double xOffset, 
            double yOffset, 
            double zoom, 
            AbstractMapTileOutput tileOutputter, 
            GeoCalculator geoCalculator, 
            OsmRuleAccessor rule) {

        Color color = heightLinesSymbolizer.getColor();
        double heightMin = heightLinesSymbolizer.getHeightMin();
        double heightMax = heightLinesSymbolizer.getHeightMax();
        // Along with the two noise settings, this is handed straight to collectValues and is not
        // used anywhere else in this method.
        boolean renderMockTiles = heightLinesSymbolizer.getRenderMockTiles();
        int flattenNoise = heightLinesSymbolizer.getFlattenNoise();
        int flattenPointNoise = heightLinesSymbolizer.getFlattenPointNoise();
        int linesSpacing = heightLinesSymbolizer.getLinesSpacing();
        int linesMajor = heightLinesSymbolizer.getLinesMajor();
        float linesWidth = heightLinesSymbolizer.getLinesWidth();
        float linesWidthMajor = heightLinesSymbolizer.getLinesWidthMajor();
        int expensiveBlur = heightLinesSymbolizer.getExpensiveBlur();
        Optional<Double> simplifyDistanceTolerance = heightLinesSymbolizer.getSimplifyDistanceTolerance();
        Optional<Integer> splinePointsPerSegment = heightLinesSymbolizer.getSplinePointsPerSegment();
        boolean renderText = heightLinesSymbolizer.getRenderText();
        ArrayList<Float> skipHeights = parseSkipHeights(heightLinesSymbolizer.getSkipHeights());
        int deleteSmallCyclicLines = heightLinesSymbolizer.getDeleteSmallCyclicLines();

        // the symbolizer for the text (heightlines)
        String textColor = heightLinesSymbolizer.getOsmHeightLinesSymbolizer().getColor();
        // A missing fontset name becomes null on the generated text symbolizer.
        String textFont = heightLinesSymbolizer.getFontsetName().orElse(null);
        String textHaloColor = heightLinesSymbolizer.getOsmHeightLinesSymbolizer().getHaloFill();
        String textHaloRadius = heightLinesSymbolizer.getOsmHeightLinesSymbolizer().getHaloRadius();
        String textRepeatDistance = heightLinesSymbolizer.getOsmHeightLinesSymbolizer().getRepeatDistance();
        String textSpacing = heightLinesSymbolizer.getOsmHeightLinesSymbolizer().getSpacing();
        String textSize = heightLinesSymbolizer.getOsmHeightLinesSymbolizer().getSize();

        HeightTileAccessor heightTileAccessor = renderRequest.getHeightTileAccessor();
        OsmTextSymbolizerRenderer textSymbolizerRenderer = new OsmTextSymbolizerRenderer();

        int xTileIndex = (int) renderRequest.getTileIndex().getX();
        int yTileIndex = (int) renderRequest.getTileIndex().getY();
        BoundingBox latLonBoundingBox = renderRequest.getBoundingBoxLatLon();

        // The tile is resolved from the request's tile index at the integer zoom and its lat/lon
        // bounding box, at the output's pixel tile size.
        HeightCollectorTile heightCollectorTile = heightTileAccessor.collectValues(
                (int) zoom, xTileIndex, yTileIndex,
                latLonBoundingBox,
                renderRequest,
                tileOutputter.getTileSize(),
                renderMockTiles, flattenNoise, flattenPointNoise,
                tileOutputter);

        // Without height data nothing is drawn and no layer is created, so the request's image
        // stays as it was.
        if (heightCollectorTile == null) {
            log.error("renderHeightLines: could not render lines because the srtmCollectorTile was null");
            return;
        }

        long tileSize = heightCollectorTile.getPixelTileSize();
        
        // blur the height values
        if (expensiveBlur>0) heightCollectorTile.blur(expensiveBlur);

        // build line collection
        RenderImageLayer srtmLayer = renderRequest.getRenderImage().createLayer("srtm", tileOutputter.getTileSize());
        Graphics2D srtmCanvas = srtmLayer.getCanvas();
        // One colour serves every level; only the stroke width changes between minor and major
        // lines.
        srtmCanvas.setColor(color);

        float[] lineColor = new float[4];
        lineColor[0] = color.getRed();
        lineColor[1] = color.getGreen();
        lineColor[2] = color.getBlue();
        lineColor[3] = color.getAlpha();

        removePlateaus(heightCollectorTile, heightMin, heightMax, linesSpacing, skipHeights);
        
        // Number of levels in the buffer. Example: heightMin 0, heightMax 1000 and spacing 10 give
        // floor(100) = 100 levels, z = 0..99, even though the inclusive loop in
        // createCellOnLineBuffer walks 101 heights.
        int heightSteps = (int) Math.floor((heightMax - heightMin) / linesSpacing);

        BooleanArrayBuffer cellOnLineBuffer = createCellOnLineBuffer(heightCollectorTile, heightMin, heightMax, linesSpacing, skipHeights, heightSteps);
        
        ArrayList<SrtmLineHeightContainer> heightLineContainers = new ArrayList<>();
        ArrayList<SrtmLinePointsContainer> linePointsContainers = new ArrayList<>();

        for (int z = 0; z < cellOnLineBuffer.getZSize(); z++) {
            // Example: heightMin 200 and spacing 20 give z = 3 -> height 260. The cast truncates
            // any fractional heightMin.
            int height = (int) (heightMin + (z * linesSpacing));

            // Levels outside the tile's actual value range cannot cross any cell, so they are
            // skipped before any point or line work is done.
            if (height < heightCollectorTile.getMinValue()) {
                continue;
            }
            if (height > heightCollectorTile.getMaxValue()) {
                continue;
            }
            boolean skipThisHeight = false;
            // The Float is unboxed and compared exactly with the int, so a skip height of 100.0
            // matches level 100 but 100.5 matches nothing.
            for (Float skipHeight : skipHeights) if(skipHeight==height) {
                skipThisHeight = true;
                break;
            }
            if (skipThisHeight) continue;
            
            SrtmLinePointsContainer linePointsContainer = new SrtmLinePointsContainer(height, tileSize);
            // Loads the cells marked for slice z of the buffer, which are then grouped and pruned
            // by the algorithm calls below, in that order.
            linePointsContainer.addPoints(cellOnLineBuffer, z);

            // group touching points
            PointGroupFinderAlgo.groupTouchingPoints(linePointsContainer);
            
            // algo to remove unnecessary points
            PointGroupRemoveUnneccessaryPointsAlgo.removeUnneccessaryPoints(cellOnLineBuffer, linePointsContainer, z);
            
            // algo to remove deadend endlines
            PointGroupDeadendRemoverAlgo.removeDeadendLines(cellOnLineBuffer, linePointsContainer, z, tileSize);
           
            // algo to remove contents of single lines
            PointGroupHullFinderAlgo.removeHullContents(cellOnLineBuffer, linePointsContainer, z, tileSize);
           
            // Kept in a list together with heightLineContainers, but neither list is read again in
            // this method.
            linePointsContainers.add(linePointsContainer);
            
            SrtmLineHeightContainer heightLineContainer = linePointsContainer.buildLineSequenceFromPoints(height, z);

            // Smoothing runs only when both a Douglas-Peucker tolerance and a Catmull-Rom
            // points-per-segment count are configured; if only one is set, the lines stay
            // unsmoothed.
            if (simplifyDistanceTolerance.isPresent() && splinePointsPerSegment.isPresent()) {
                LineSmoother lineSmoother = new LineSmoother();
                lineSmoother.simplifyDouglasPeuckerThenSplineCatmullRom(heightLineContainer, simplifyDistanceTolerance.get(), splinePointsPerSegment.get(), tileSize);
            }
            
            // remove any small standing lines
            heightLineContainer.removeSmallLines(5, tileSize);
            
            // remove small cyclic lines
            heightLineContainer.removeSmallCyclicLines(deleteSmallCyclicLines);

            float currentLineWidth = linesWidth;
            boolean isMajorLine = false;
            // Level indices count from heightMin, not from zero height. Example: linesMajor 5
            // makes z = 0, 5, 10 major, which with heightMin 0 and spacing 20 means heights 0, 100
            // and 200. Only major lines get text labels.
            if (z % linesMajor == 0) {
                isMajorLine = true;
                currentLineWidth = linesWidthMajor;
            }
            BasicStroke baseStroke = getBasicStroke(currentLineWidth);
            srtmCanvas.setStroke(baseStroke);

            heightLineContainers.add(heightLineContainer);
            
            // Both the comp-op object and the text layer are created anew for each level, so
            // labels for one level are combined and merged before the next level starts.
            OsmStyleImageCompOpCutOutOpacity compOpCutOutOpacity = new OsmStyleImageCompOpCutOutOpacity("");
            RenderImageLayer srtmTextLayer = renderRequest.getRenderImage().createLayer("srtmText", tileOutputter.getTileSize());
            
            for (LineSequence lineSequence : heightLineContainer.getHeightLines()) {
                if (lineSequence.getLines().size() > 0) {
                    
                    LineSequence thinnedLineSequence = lineSequence;
                   
                    // render lines
                    for (Line line : thinnedLineSequence.getLines()) {
                        // Each segment is drawn on its own with coordinates truncated to whole
                        // pixels; the round caps and joins from getBasicStroke help cover the
                        // shared endpoints between segments.
                        srtmCanvas.drawLine(
                                (int) line.getStart().getX(), (int) line.getStart().getY(),
                                (int) line.getStop().getX(), (int) line.getStop().getY());
                    }

                    // render as text symbolizer
                    if (isMajorLine && renderText) {
                        // A text symbolizer is built on the fly for each labelled line sequence,
                        // copying the height-line symbolizer's text settings and using the level
                        // height as the label text.
                        OsmTextSymbolizer osmTextSymbolizer = new OsmTextSymbolizer();
                        osmTextSymbolizer.setIdentifier("OsmHeightSymbolizer");
                        osmTextSymbolizer.setParent(rule.getOsmRule());
                        osmTextSymbolizer.setFill(textColor);
                        osmTextSymbolizer.setFontsetName(textFont);
                        osmTextSymbolizer.setHaloFill(textHaloColor);
                        osmTextSymbolizer.setHaloRadius(textHaloRadius);
                        osmTextSymbolizer.setRepeatDistance(textRepeatDistance);
                        osmTextSymbolizer.setSpacing(textSpacing);
                        osmTextSymbolizer.setSize(textSize);
                        osmTextSymbolizer.setValue("" + height);

                        // The label path comes from the line sequence's points passed through this
                        // filter, not from the drawn segments themselves.
                        LineFilterSkipPoints lineFilter = new LineFilterSkipPoints(4);

                        Point[] unfilteredPoints = lineSequence.getPoints();
                        Point[] filteredPoints = lineFilter.filter(unfilteredPoints);
                
                        // Limits how far each character may rotate along the path. The
                        // isHeightText flag is passed on to the text renderer, and no prohibited
                        // area is given (null).
                        double maxSingleCharRotation = 5;
                        boolean isHeightText = true;
                        textSymbolizerRenderer.renderTextSymbolizer(
                                osmTextSymbolizer.getAccessor(),
                                srtmTextLayer, filteredPoints, xOffset, yOffset, 
                                zoom, tileOutputter, geoCalculator, null, 
                                renderRequest, rule, maxSingleCharRotation, isHeightText);
                    }

                }
            }
            // Runs after all of this level's labels are drawn, pairing the text layer with the
            // shared line layer before the text layer is merged into the image.
            compOpCutOutOpacity.applyCompOp(srtmTextLayer, srtmLayer);
            renderRequest.getRenderImage().mergeBackLayer(srtmTextLayer);
            
        }
        
        // draw the whole layer to the image
        renderRequest.getRenderImage().mergeBackLayer(srtmLayer);
    }

    /**
     * Builds a pixelTileSize x pixelTileSize x heightSteps buffer in which cell (x, y, step) is
     * true when that level strictly separates the cell's value from its left, top-left or top
     * neighbour. Checking only those three neighbours is enough, because every other adjacency is
     * checked when the neighbouring cell is the centre.
     */
    private BooleanArrayBuffer createCellOnLineBuffer(HeightCollectorTile srtmCollectorTile, double heightMin, double heightMax, int linesSpacing, ArrayList<Float> skipHeights, int heightSteps) {
        BooleanArrayBuffer cellOnLineBuffer = new BooleanArrayBuffer(srtmCollectorTile.getPixelTileSize(), srtmCollectorTile.getPixelTileSize(), heightSteps);
        
        // calculate values on lines per heightcell
        for (int y = 0; y < srtmCollectorTile.getPixelTileSize(); y++) {
            
            for (int x = 0; x < srtmCollectorTile.getPixelTileSize(); x++) {
                int heightStep = 0;

                // The level counter is a float that starts at heightMin truncated to an int and
                // advances by linesSpacing; heightStep tracks the same position as renderHeight's
                // z.
                for (float lineHeight = (int) heightMin; lineHeight <= heightMax; lineHeight += linesSpacing) {
                    // heights outside the tile's value range still take a step
                    if (lineHeight < srtmCollectorTile.getMinValue()) {
                        heightStep++;
                        continue;
                    }
                    if (lineHeight > srtmCollectorTile.getMaxValue()) {
                        heightStep++;
                        continue;
                    }
                    // The inclusive upper bound can yield one more height than the buffer has
                    // levels (see heightSteps), and this guard drops it.
                    if (heightStep >= heightSteps) {
                        continue;
                    }
                    boolean skipThisHeight = false;
                    for (Float skipHeight : skipHeights) if(skipHeight==lineHeight) {
                        skipThisHeight = true;
                        break;
                    }
                    if (skipThisHeight) continue;
                    
                    // fix for heightline 0
                    if(lineHeight==0) {
                        lineHeight += 0.001f;
                    }
                    
                    float centerValue = srtmCollectorTile.getValue(x, y);
                    float leftValue = srtmCollectorTile.getValue(x - 1, y);
                    float leftTopValue = srtmCollectorTile.getValue(x - 1, y - 1);
                    float topValue = srtmCollectorTile.getValue(x, y - 1);

                    // A crossing in either direction counts. Example: level 100, centre 98, left
                    // 103 -> 100 > 98 and 100 < 103, so the cell is marked. The first match wins
                    // and sets the same flag, so the order of the branches only saves work.
                    if (lineHeight > centerValue && lineHeight < leftValue) {
                        cellOnLineBuffer.setValue(x, y, heightStep, true);
                    } else if (lineHeight < centerValue && lineHeight > leftValue) {
                        cellOnLineBuffer.setValue(x, y, heightStep, true);
                    } else if (lineHeight > centerValue && lineHeight < leftTopValue) {
                        cellOnLineBuffer.setValue(x, y, heightStep, true);
                    } else if (lineHeight < centerValue && lineHeight > leftTopValue) {
                        cellOnLineBuffer.setValue(x, y, heightStep, true);
                    } else if (lineHeight > centerValue && lineHeight < topValue) {
                        cellOnLineBuffer.setValue(x, y, heightStep, true);
                    }  else if (lineHeight < centerValue && lineHeight > topValue) {
                        cellOnLineBuffer.setValue(x, y, heightStep, true);
                    }
                    
                    heightStep++;
                }
            }
        }
        
        return cellOnLineBuffer;
    }

    /**
     * Runs over the buffered tile size, not the pixel size, and only changes values: any cell that
     * lies on a non-skipped level in range, or up to 0.0001 above it, is lowered to just below
     * that level.
     */
    private void removePlateaus(HeightCollectorTile srtmCollectorTile, double heightMin, double heightMax, int linesSpacing, ArrayList<Float> skipHeights){
        // for all buffered cells and all line heights
        for (int y = 0; y < srtmCollectorTile.getBufferedTileSize(); y++) {

            for (int x = 0; x < srtmCollectorTile.getBufferedTileSize(); x++) {

                for (float lineHeight = (int) heightMin; lineHeight <= heightMax; lineHeight += linesSpacing) {

                    boolean skipThisHeight = false;
                    for (Float skipHeight : skipHeights) if(skipHeight==lineHeight) {
                        skipThisHeight = true;
                        break;
                    }
                    if (skipThisHeight) continue;

                    if (lineHeight < srtmCollectorTile.getMinValue()) {
                        continue;
                    }
                    if (lineHeight > srtmCollectorTile.getMaxValue()) {
                        continue;
                    }

                    float centerValue = srtmCollectorTile.getValueFromBuffer(x, y);
                    // Values within +/-0.02 of zero are forced to exactly 0 before the level test.
                    // Zero is then treated like any other level value, so if level 0 is in range
                    // and not skipped, the cell ends up at -0.001.
                    if (centerValue >= -0.02f && centerValue <= 0.02f) {
                        srtmCollectorTile.setValueToBuffer(x, y, 0f);
                        centerValue = 0f;
                    }
                    float lineHeightDiff = centerValue - lineHeight;
                    
                    // remove plateaus: shift values lying on a line height slightly below it
                    if (lineHeightDiff >=0 && lineHeightDiff < 0.0001f) {
                        srtmCollectorTile.setValueToBuffer(x, y, lineHeight - 0.001f);
                    }
                }
            }
        }
    }
    /**
     * Clamps value into [min, max], testing max first. Example: (5, 0, 3) returns 3 and (-2, 0, 3)
     * returns 0.
     */
    private float trimToBounds(float value, float min, float max){
        if(value > max) value = max;
        else if(value < min) value = min;
        return value;
    }
    /**
     * Round caps and joins give contour segments, which are drawn one at a time, a continuous look
     * at their shared endpoints.
     */
    private BasicStroke getBasicStroke(float width) {
        int lineCap = BasicStroke.CAP_ROUND;
        int lineJoin = BasicStroke.JOIN_ROUND;
        BasicStroke basicStroke = new BasicStroke(width,lineCap,lineJoin);
        return basicStroke;
    }

    /**
     * Collects the points of every line sequence in the container, in order, and prints them on a
     * grid with the overload below.
     */
    private void printPointArray(int xMin, int xMax, int yMin, int yMax, SrtmLineHeightContainer linesContainer) {
        ArrayList<LineSequence> lines = linesContainer.getHeightLines();
        ArrayList<Point> linePoints = new ArrayList<>();
        for (LineSequence line : lines) {
            Point[] points = line.getPoints();
            linePoints.addAll(Arrays.stream(points).collect(Collectors.toList()));
        }
        printPointArray(xMin, xMax, yMin, yMax, linePoints);
    }
    /**
     * Prints rows yMin..yMax-1 and columns xMin..xMax-1, one character per cell: '0' for a point
     * flagged start, '1' for stop, '#' for any other point, '-' for no point. Each cell scans the
     * whole list, so the cost grows with width x height x points.
     */
    private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points) {
        System.out.println("################################################# logPoints ");
        for (int y = yMin; y < yMax; y++) {
            StringBuffer rowBuffy = new StringBuffer();
            for (int x = xMin; x < xMax; x++) {
                Point currentPoint = null;
                for (int i = 0; i < points.size(); i++) {
                    // Coordinates must match exactly, so a point with a fractional position never
                    // shows on the grid.
                    if (points.get(i).getX() == x && points.get(i).getY() == y) {
                        currentPoint = points.get(i);
                        break;
                    }
                }
                String value = "-";
                if (currentPoint != null) {
                    if ("start".equals(currentPoint.getOptionalFlag())) {
                        value = "0";
                    } else if ("stop".equals(currentPoint.getOptionalFlag())) {
                        value = "1";
                    } else value = "#";
                }
                // Pads to a minimum width of one; every value here is already one character, so
                // each cell stays one column wide.
                String lengthFilledValue = String.format("%1$1s", "" + value);
                rowBuffy.append(lengthFilledValue);
            }
            System.out.println("######################### " + rowBuffy.toString());
        }
    }
 
    /**
     * Same grid as above, but each found point shows its analysis code: 1 'X', 2 'Y', 3 '<', 4
     * '>'. The analysis list must be parallel to points, as index i is read from both.
     */
    private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points, ArrayList<Integer> analysis) {
        System.out.println("################################################# logPoints ");

        int SAME_X = 1;
        int SAME_Y = 2;
        int BACKWARD = 3;
        int FORWARD= 4;
        
        for (int y = yMin; y < yMax; y++) {
            StringBuffer rowBuffy = new StringBuffer();
            for (int x = xMin; x < xMax; x++) {
                Point currentPoint = null;
                Integer currentAnalysis = null;
                for (int i = 0; i < points.size(); i++) {
                    if (points.get(i).getX() == x && points.get(i).getY() == y) {
                        currentPoint = points.get(i);
                        currentAnalysis = analysis.get(i);
                        break;
                    }
                }
                String value = "-";
                if (currentPoint != null) {
                    // The Integer is unboxed for comparison with the int code; a point whose code
                    // is none of the four stays '-', like an empty cell.
                    if (currentAnalysis == SAME_X) {
                        value = "X";
                    } else if (currentAnalysis == SAME_Y) {
                        value = "Y";
                    } else if (currentAnalysis == BACKWARD) {
                        value = "<";
                    } else if (currentAnalysis == FORWARD) {
                        value = ">";
                    }
                }
                String lengthFilledValue = String.format("%1$1s", "" + value);
                rowBuffy.append(lengthFilledValue);
            }
            System.out.println("######################### " + rowBuffy.toString());
        }
    }
}
