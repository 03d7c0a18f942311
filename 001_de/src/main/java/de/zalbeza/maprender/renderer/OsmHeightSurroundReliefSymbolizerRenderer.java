/*
 * Draws a hillshade-like relief layer from a height tile. For each pixel, it samples the terrain
 * in directions around a configured sun direction and turns the largest weighted drop into the
 * alpha of a fixed color. Heights are gathered once, optionally blurred, and read pixel by pixel.
 * The finished layer is merged back into the request's render image. The printPointArray overloads
 * write text grids of points to standard output.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightSurroundReliefSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.HeightTileAccessor;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.srtm.SrtmLineHeightContainer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmHeightSurroundReliefSymbolizerRenderer extends AbstractSymbolizerRenderer {
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    public void renderHeight(RenderRequest renderRequest, 
        OsmHeightSurroundReliefSymbolizerAccessor heightSurroundReliefSymbolizer, 
        RenderImageLayer renderLayer, double xOffset, double yOffset, 
        double zoom, 
        AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule) {

        // All symbolizer settings are read once before the pixel loops.
        Color color = heightSurroundReliefSymbolizer.getColor();
        boolean renderMockTiles = heightSurroundReliefSymbolizer.getRenderMockTiles();
        int flattenNoise = heightSurroundReliefSymbolizer.getFlattenNoise();
        int flattenPointNoise = heightSurroundReliefSymbolizer.getFlattenPointNoise();
        int expensiveBlur = heightSurroundReliefSymbolizer.getExpensiveBlur();
        double heightMin = heightSurroundReliefSymbolizer.getHeightMin();
        double heightMax = heightSurroundReliefSymbolizer.getHeightMax();
        ArrayList<Float> skipHeights = parseSkipHeights(heightSurroundReliefSymbolizer.getSkipHeights());
        double sunrayDirectionClockwise = heightSurroundReliefSymbolizer.getSunrayDirectionClockwise();
        double shadowCircumfence = heightSurroundReliefSymbolizer.getShadowCircumfence();
        double shadowCircumfenceWeight = heightSurroundReliefSymbolizer.getShadowCircumfenceWeight();
        double shadowIntensity = heightSurroundReliefSymbolizer.getShadowIntensity();
        Optional<Double> forcedAggregationRadius = heightSurroundReliefSymbolizer.getForcedAggregationRadius();

        HeightTileAccessor heightTileAccessor = renderRequest.getHeightTileAccessor();

        final int xTileIndex = (int)renderRequest.getTileIndex().getX();
        final int yTileIndex = (int)renderRequest.getTileIndex().getY();
        BoundingBox latLonBoundingBox = renderRequest.getBoundingBoxLatLon();
        // The mock-tile flag and the two noise-flattening values from the configuration are passed
        // straight to the height accessor.
        HeightCollectorTile heightCollectorTile = heightTileAccessor.collectValues((int)zoom, xTileIndex, yTileIndex, latLonBoundingBox, renderRequest, tileOutputter.getTileSize(), renderMockTiles, flattenNoise,flattenPointNoise, tileOutputter);
        if(null == heightCollectorTile) {
            log.error("renderHeight: could not render shadow because the srtmCollectorTile was null");
            return;
        }

        // Blurring changes the collected values in the tile itself, so every later height read
        // sees the smoothed terrain.
        if(expensiveBlur > 0) {
            heightCollectorTile.blur(expensiveBlur);
        }

        // The relief is drawn into its own layer and only joined with the image after every pixel
        // is set.
        RenderImageLayer reliefLayer = renderRequest.getRenderImage().createLayer("relief", tileOutputter.getTileSize());
        BufferedImage topImage = reliefLayer.getImage();
        WritableRaster topRaster = topImage.getRaster();

        // This is the latitude span of one pixel row. It lets each row compute its own meters per
        // pixel, since ground resolution depends on latitude.
        double yLonStepSize = heightCollectorTile.getLatLonBBox().getHeight() / (double)heightCollectorTile.getPixelTileSize();
        double biggestSubTileSize = Math.max(heightCollectorTile.getSubTileSizeX(), heightCollectorTile.getSubTileSizeY());
        // The sampling radius is one pixel larger than the bigger sub-tile size, and at least 1.
        // For example, sub-tile sizes 3 and 4 give a radius of 5. A configured forced radius
        // replaces this value.
        double subTileRadius = Math.max(1, biggestSubTileSize+1);
        if(forcedAggregationRadius.isPresent()) {subTileRadius = forcedAggregationRadius.get();}
        for(int y = 0; y < heightCollectorTile.getPixelTileSize(); y++) {
            double currentYLon = renderRequest.getBoundingBoxLatLon().getTop() - ((double)y*yLonStepSize);
            float meterPerPixel = (float)tileOutputter.getMeterPerPixel(zoom, currentYLon);

            for(int x = 0; x < heightCollectorTile.getPixelTileSize(); x++) {
                float height = heightCollectorTile.getValue(x, y);
                // Pixels outside the configured height band become transparent and skip the
                // shading.
                if(height < heightMin || height > heightMax) {
                    topRaster.setPixel(x, y, COLOR_TRANSPARENT);
                    continue;
                }

                // With these two lines, stepDegreeWidth always works out to 10 degrees. For
                // example, a sun direction of 315 with a circumference of 90 samples 270, 280, and
                // so on up to 360.
                double steps = shadowCircumfence/10.0; // sample every 10 degrees
                double stepDegreeWidth = shadowCircumfence / steps;
                double startDegree = sunrayDirectionClockwise - (shadowCircumfence/2.0);
                double stopDegree = sunrayDirectionClockwise + (shadowCircumfence/2.0);
                double heightDiff = 0;
                // The loop condition includes stopDegree, so both edges of the arc are sampled.
                for(double stepDegree = startDegree; stepDegree <= stopDegree; stepDegree+=stepDegreeWidth) {
                    if(subTileRadius >= 50) {break;} // large aggregation radii are skipped

                    double stepHeightDiff = getHeightDiffForDegreeClockwise(stepDegree, x, y, subTileRadius, heightCollectorTile);

                    // weight degrees near sun direction higher than others
                    double baseWeight = 1-(Math.abs(sunrayDirectionClockwise-stepDegree)/(shadowCircumfence/2.0));

                    // The total weight is 1 at the sun direction and shadowCircumfenceWeight at
                    // the arc edges. For example, a weight of 0.5 gives an edge sample 0.5 of its
                    // height difference.
                    double weightScaling = shadowCircumfenceWeight * (Math.abs(sunrayDirectionClockwise-stepDegree)/(shadowCircumfence/2.0));
                    double totalWeight = baseWeight + weightScaling;
                    double weightedHeightDiff = (totalWeight * stepHeightDiff);
                    // heightDiff starts at 0 and only moves down, so it keeps the strongest
                    // weighted drop. Directions where the terrain rises add no shade.
                    heightDiff = Math.min(heightDiff, weightedHeightDiff);
                }
                heightDiff = Math.abs(heightDiff);
                // When a radius of 50 or more broke the loop at once, the value here is still 0,
                // so the pixel gets alpha 0.
                double weightedHeightDiff = heightDiff * shadowIntensity;

                float topRgba[] = new float[4];
                topRgba = topRaster.getPixel(x, y, topRgba);
                topRgba[0] = color.getRed();
                topRgba[1] = color.getGreen();
                topRgba[2] = color.getBlue();
                // The drop over one pixel's ground width becomes an angle, and 0 to 90 degrees
                // maps linearly to 0 to 256. For example, a 10 m drop at 10 m per pixel gives 45
                // degrees and an alpha of 128.
                float slopeDegree = (float)Math.toDegrees(Math.atan(weightedHeightDiff / meterPerPixel));
                float slope0to255 = (256*slopeDegree/90);

                // skip height rendering for configured heights on flat ground
                boolean skipHeightRendering = false;
                for(int i = 0; i < skipHeights.size(); i++) {
                    // A pixel is left transparent only when its height exactly equals a listed
                    // value and its slope is exactly 0.
                    if(skipHeights.get(i) == height && slopeDegree == 0) {
                        skipHeightRendering = true;
                        break;
                    }
                }
                if(skipHeightRendering) {
                    topRaster.setPixel(x, y, COLOR_TRANSPARENT);
                }
                else {
                    topRgba[3] = slope0to255;
                    topRaster.setPixel(x, y, topRgba);
                }
            }
        }
        // The relief layer is handed back to the render image only after the last row is finished.
        renderRequest.getRenderImage().mergeBackLayer(reliefLayer);
    }

    /**
     * Returns the average of (sample height minus start height) over sample points 1 to radius
     * pixels away along the given clockwise direction. A negative result means the terrain falls
     * away in that direction.
     */
    public double getHeightDiffForDegreeClockwise(double degreeClockwise, 
        int x, int y, double radius, HeightCollectorTile heightCollectorTile) {
        Point startPoint = new Point(x, y);
        double startPointHeight = heightCollectorTile.getValue((int)startPoint.getX(), (int)startPoint.getY());
        // The line is made one pixel longer than the radius, so the furthest sample still lies on
        // it.
        Line line = new Line(startPoint, degreeClockwise, (int)radius+1);
        Point nextPoint = new Point();
        double heightDiffTotal = 0;
        double additionsCounter = 0;
        for(int i = 1; i <= radius; i++) {
            nextPoint = line.getPointAfterLength(startPoint, i, Line.Direction.FORWARD);

            double xNext = nextPoint.getX();
            double yNext = nextPoint.getY();
            // Together with the y branch below, this truncates toward zero, so the fractional part
            // keeps the sign of the coordinate.
            double xFloor = xNext;
            if(xNext < 0) {
                xFloor = Math.ceil(xNext);
            }
            else {
                xFloor = Math.floor(xNext);
            }
            double yFloor = yNext;
            if(yNext < 0) {
                yFloor = Math.ceil(yNext);
            }
            else {
                yFloor = Math.floor(yNext);
            }
            // For example, xNext = 3.25 gives xFloor 3, xPart 0.25 and neighbour 4. xNext = -0.5
            // gives xFloor 0, xPart -0.5 and neighbour -1.
            double xPart = xNext - xFloor;
            double yPart = yNext - yFloor;

            // finds the neighbouring integer in the direction of the fractional part
            double xFloorAround = xFloor;
            if(xPart > 0) {xFloorAround = xFloor + 1;}
            else {xFloorAround = xFloor - 1;}
            double yFloorAround = yFloor;
            if(yPart > 0) {yFloorAround = yFloor + 1;}
            else {yFloorAround = yFloor - 1;}

            // bilinear weights of the 4 surrounding pixels: the closer the corner, the higher its weight
            double weightOne = (1-Math.abs(xPart)) * (1-Math.abs(yPart));
            // Using the example above with yPart 0, weights two and four are 0. The sample is then
            // 0.75 of pixel 3 plus 0.25 of pixel 4.
            double weightTwo = (1-Math.abs(xPart)) * (Math.abs(yPart));
            double weightThree = Math.abs(xPart) * (1-Math.abs(yPart));
            double weightFour = Math.abs(xPart) * Math.abs(yPart);

            double heightOne = (heightCollectorTile.getValue((int)xFloor, (int)yFloor)) * weightOne;
            double heightTwo = (heightCollectorTile.getValue((int)xFloor, (int)yFloorAround)) * weightTwo;
            double heightThree = (heightCollectorTile.getValue((int)xFloorAround, (int)yFloor)) * weightThree;
            double heightFour = (heightCollectorTile.getValue((int)xFloorAround, (int)yFloorAround)) *weightFour;
            double averagedHeightDiff = (heightOne + heightTwo + heightThree + heightFour);
            // The differences are summed and divided by the number of samples afterwards, so every
            // distance counts equally.
            heightDiffTotal+= averagedHeightDiff - startPointHeight;

            additionsCounter+=1;
        }
        double heightDiffAveraged = heightDiffTotal/additionsCounter;
        
        return heightDiffAveraged;
    }

    /**
     * Flattens the points of all height lines into one list and prints them with the grid printer
     * below.
     */
    private void printPointArray(int xMin, int xMax, int yMin, int yMax, 
        SrtmLineHeightContainer linesContainer) {

        ArrayList<LineSequence> lines = linesContainer.getHeightLines();
        ArrayList<Point> linePoints = new ArrayList<Point>();
        for(LineSequence line : lines) {
            Point points[] = line.getPoints();
            linePoints.addAll(Arrays.stream(points).collect(Collectors.toList()));
        }
        printPointArray(xMin, xMax, yMin, yMax, linePoints);
    }

    /**
     * Prints one text row per y, from yMin up to but not including yMax. Each cell shows "0" for a
     * point flagged start, "1" for stop, "#" for any other point and "-" for none.
     */
    private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points) {
        System.out.println("################################################# logPoints ");
        for(int y = yMin; y < yMax; y++) {
            StringBuffer rowBuffy = new StringBuffer();
            for(int x = xMin; x < xMax; x++) {
                Point currentPoint = null;
                // Each cell scans the whole point list, so cost grows with cells times points, and
                // the first matching point wins.
                for(int i = 0; i < points.size(); i++) {
                    if(points.get(i).getX() == x && points.get(i).getY() == y) {
                        currentPoint = points.get(i);
                        break;
                    }
                }

                String value = "-";
                if(currentPoint != null) {
                    if("start".equals(currentPoint.getOptionalFlag())) {
                        value = "0";
                    }
                    else if("stop".equals(currentPoint.getOptionalFlag())) {
                        value = "1";
                    }
                    else {
                        value = "#";
                    }
                }

                // Every value is a single character, so the width-1 format leaves it unchanged.
                String lengthFilledValue = String.format("%1$1s", "" + value);
                rowBuffy.append(lengthFilledValue);
            }
            System.out.println("######################### " + rowBuffy.toString());
        }
    }

    /**
     * Same grid as above, except each cell shows the analysis code stored at the same index as its
     * point.
     */
    private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points, 
        ArrayList<Integer> analysis) {

        System.out.println("################################################# logPoints ");

        // Codes 1 to 4 print as X, Y, < and >. Any other code leaves the cell as "-".
        int SAME_X = 1;
        int SAME_Y = 2;
        int BACKWARD = 3;
        int FORWARD = 4;

        for(int y = yMin; y < yMax; y++) {
            StringBuffer rowBuffy = new StringBuffer();
            for(int x = xMin; x < xMax; x++) {
                Point currentPoint = null;
                Integer currentAnalysis = null;
                for(int i = 0; i < points.size(); i++) {
                    if(points.get(i).getX() == x && points.get(i).getY() == y) {
                        currentPoint = points.get(i);
                        // The analysis list must have at least as many entries as points, because
                        // it is indexed by the point's position.
                        currentAnalysis = analysis.get(i);
                        break;
                    }
                }

                String value = "-";
                if(currentPoint != null) {
                    if(currentAnalysis == SAME_X) {
                        value = "X";
                    }
                    else if(currentAnalysis == SAME_Y) {
                        value = "Y";
                    }
                    else if(currentAnalysis == BACKWARD) {
                        value = "<";
                    }
                    else if(currentAnalysis == FORWARD) {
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
