package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightProfileSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.geom.BoundingBox;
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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The OsmHeightProfileSymbolizerRenderer renders the height profile symbolizer of map rulesets.
 */
public class OsmHeightProfileSymbolizerRenderer extends AbstractSymbolizerRenderer {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Renders the heightProfileSymbolizer: terrain within the configured height range is shaded by its slope.
     * <p>
     * The data is written into a separate "srtm" layer which is merged back into the render image.
     *
     * @param renderRequest Object to handle the OsmRenderRequest object
     * @param heightProfileSymbolizer Configuration object for rendering. It contains all necessary information about
     *     rendering a heightProfileSymbolizer.
     * @param renderLayer Render layer of the request; not used by this renderer.
     * @param xOffset Position offset within the layer in x axis; not used by this renderer.
     * @param yOffset Position offset within the layer in y axis; not used by this renderer.
     * @param zoom This parameter represents the current zoom (or magnification) factor of the map. It is not the
     *     resolution or scale.
     * @param tileOutputter Provides the tile size and the meters per pixel needed for the calculation.
     * @param geoCalculator Geographical calculation operations; not used by this renderer.
     * @param rule Osm Mapping Rules object from the rulesets; not used by this renderer.
     */
    public void renderHeight(final RenderRequest renderRequest,
            final OsmHeightProfileSymbolizerAccessor heightProfileSymbolizer,
            final RenderImageLayer renderLayer, final double xOffset, final double yOffset, final double zoom,
            AbstractMapTileOutput tileOutputter, final GeoCalculator geoCalculator, final OsmRuleAccessor rule) {

        Color color = heightProfileSymbolizer.getColor();
        // With the sun fixed at 90° the shift below is 0, so the slope factor (1 + 0/30) is 1 and
        // nothing is added to the opacity.
        float sunHeight = 90;
        float shadowImpact = heightProfileSymbolizer.getShadowImpact();

        boolean renderMockTiles = heightProfileSymbolizer.getRenderMockTiles();

        int flattenNoise = heightProfileSymbolizer.getFlattenNoise();
        int flattenPointNoise = heightProfileSymbolizer.getFlattenPointNoise();
        int expensiveBlur = heightProfileSymbolizer.getExpensiveBlur();

        double heightMin = heightProfileSymbolizer.getHeightMin();
        double heightMax = heightProfileSymbolizer.getHeightMax();

        HeightTileAccessor heightTileAccessor = renderRequest.getHeightTileAccessor();
        int xTileIndex = (int) renderRequest.getTileIndex().getX();
        int yTileIndex = (int) renderRequest.getTileIndex().getY();
        BoundingBox lanLonBBox = renderRequest.getBoundingBoxLatLon();

        HeightCollectorTile heightCollectorTile =
                heightTileAccessor.collectValues((int) zoom, xTileIndex, yTileIndex, lanLonBBox,
                        renderRequest, tileOutputter.getTileSize(),
                        renderMockTiles, flattenNoise, flattenPointNoise, tileOutputter);

        // When no height data can be collected, no srtm layer is created or merged.
        if (heightCollectorTile == null) {
            log.error("renderHeightShadow: could not render shadow because the srtmCollectorTile was null");
            return;
        }
        // Zero or negative values skip blurring.
        if (expensiveBlur > 0) {
            heightCollectorTile.blur(expensiveBlur);
        }

        // now insert data into the image opacity
        RenderImageLayer srtmLayer = renderRequest.getRenderImage().createLayer("srtm", tileOutputter.getTileSize());
        BufferedImage topImage = srtmLayer.getImage();
        WritableRaster topRaster = topImage.getRaster();

        // sun height goes from 0° altitude to 90° zenith - which means sun is on top of terrain
        float sunHeightShift = 90 - sunHeight;

        // Degrees covered by one pixel row, derived from the collector tile's own box and pixel
        // size.
        double yLonStepSize = heightCollectorTile.getLatLonBBox().getHeight() / heightCollectorTile.getPixelTileSize();

        for (int y = 0; y < heightCollectorTile.getPixelTileSize(); y++) {
            double currentYLon = renderRequest.getBoundingBoxLatLon().getTop() - y * yLonStepSize;
            // Recomputed per row because the ground distance of a pixel depends on the latitude of
            // that row.
            float meterPerPixel = (float) tileOutputter.getMeterPerPixel(zoom, currentYLon);

            for (int x = 0; x < heightCollectorTile.getPixelTileSize(); x++) {
                // only draw pixels within the height range

                float height = heightCollectorTile.getValue(x, y);
                // Both bounds are inclusive. Pixels outside the range are made fully transparent
                // so the merged image shows through.
                if ((height < heightMin) || (height > heightMax)) {
                    // not in range
                    topRaster.setPixel(x, y, COLOR_TRANSPARENT);
                } else {
                    // in range

                    float[] topRgba = new float[4];
                    // Only the alpha channel carries the shading. RGB is always replaced by the
                    // symbolizer colour.
                    topRgba = topRaster.getPixel(x, y, topRgba);
                    topRgba[0] = color.getRed();
                    topRgba[1] = color.getGreen();
                    topRgba[2] = color.getBlue();
                    float heightDiff = getAverageHeightDiff(heightCollectorTile, x, y);

                    // slope angle from the height difference over the ground distance of one pixel
                    float slopeDegree = (float) Math.toDegrees(Math.atan(heightDiff / meterPerPixel));
                    float weightedSlopeDegree = 0;
                    // The sign depends only on meterPerPixel, since heightDiff is never negative.
                    if (slopeDegree < 0) {
                        // negative slope: use its magnitude
                        weightedSlopeDegree = slopeDegree * -1;
                    } else {
                        // scale the slope by the sun height shift
                        weightedSlopeDegree = (slopeDegree * (1 + (sunHeightShift / 30)));
                    }
                    // Maps the slope angle onto a byte scale. Since atan stays below 90°, the
                    // result stays below 256; for example, 45° gives 256*45/90 = 128.
                    float slope0to255 = ((255 + 1) * weightedSlopeDegree / 90);

                    // calculate shadow opacity
                    float shadowImpactMultiplier = (float) (Math.pow(slope0to255 - 128, 2) / 1000000 * shadowImpact);

                    // The multiplier is zero at slope0to255 = 128, so 45° slopes get no shadow,
                    // and flat terrain (0) gets none either. Near 90° (≈256) with shadowImpact 10:
                    // 128²/1e6*10 ≈ 0.164, and 256*0.164 ≈ 42.
                    float slopeScaled = slope0to255 * shadowImpactMultiplier + sunHeightShift;
                    // Clamping keeps the alpha a valid byte when shadowImpact is large.
                    slopeScaled = trimToBounds(slopeScaled, 0, 255);

                    topRgba[3] = slopeScaled;

                    // everything in here should be between 0 and 255
                    topRaster.setPixel(x, y, topRgba);

                }

            }
        }
        // Merged only after every pixel of the layer has been written.
        renderRequest.getRenderImage().mergeBackLayer(srtmLayer);

    }

    /**
     * For the last row and column the neighbours lie at index pixelTileSize, so getValue must
     * accept positions one beyond the loop range. The result is never negative because it averages
     * absolute differences.
     */
    private float getAverageHeightDiff(HeightCollectorTile collectorTile, int x, int y) {
        // average absolute height difference to the south, south-east and east neighbours
        float diff_s = collectorTile.getValue(x, y) - collectorTile.getValue(x, y + 1);
        float diff_se = collectorTile.getValue(x, y) - collectorTile.getValue(x + 1, y + 1);
        float diff_e = collectorTile.getValue(x, y) - collectorTile.getValue(x + 1, y);

        float abs_diff_s = Math.abs(diff_s);
        float abs_diff_se = Math.abs(diff_se);
        float abs_diff_e = Math.abs(diff_e);
        return (abs_diff_e + abs_diff_s + abs_diff_se) / 3;
    }

    /**
     * Both bounds are inclusive. A NaN passes through unchanged because both comparisons are
     * false.
     */
    private float trimToBounds(float value, float min, float max) {
        if (value > max) {
            value = max;
        } else if (value < min) {
            value = min;
        }

        return value;
    }

    /**
     * Flattens the points of all height lines into one list before printing.
     */
    private void printPointArray(int xMin, int xMax, int yMin, int yMax,
            SrtmLineHeightContainer linesContainer) {
        // just take all points from the line sequence
        ArrayList<LineSequence> lines = linesContainer.getHeightLines();
        ArrayList<Point> linePoints = new ArrayList<Point>();

        for (LineSequence line : lines) {
            Point[] points = line.getPoints();
            linePoints.addAll(Arrays.stream(points).collect(Collectors.toList()));
        }
        printPointArray(xMin, xMax, yMin, yMax, linePoints);

    }

    private void printPointArray(int xMin, int xMax, int yMin, int yMax,
            ArrayList<Point> points) {
        System.out.println("################################################# logPoints ");
        for (int y = yMin; y < yMax; y++) {
            StringBuffer rowBuffy = new StringBuffer();
            for (int x = xMin; x < xMax; x++) {
                Point currentPoint = null;
                // Linear search for every cell. If several points share a position, the first one
                // in the list wins.
                for (int i = 0; i < points.size(); i++) {
                    // Coordinates must equal the integer cell exactly to be shown.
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
                    } else {
                        value = "#";
                    }
                }
                // Pads to a width of one character. Every value here is already one character, so
                // it stays unchanged.
                String lengthFilledValue = String.format("%1$1s", ("" + value));

                rowBuffy.append(lengthFilledValue);
            }
            System.out.println("######################### " + rowBuffy.toString());
        }
    }

    private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points,
            ArrayList<Integer> analysis) {
        System.out.println("################################################# logPoints ");
        int SAME_X = 1;
        int SAME_Y = 2;
        int BACKWARD = 3;
        int FORWARD = 4;
        for (int y = yMin; y < yMax; y++) {
            StringBuffer rowBuffy = new StringBuffer();
            for (int x = xMin; x < xMax; x++) {
                Point currentPoint = null;
                Integer currentAnalysis = null;
                for (int i = 0; i < points.size(); i++) {
                    if (points.get(i).getX() == x && points.get(i).getY() == y) {
                        currentPoint = points.get(i);
                        // The analysis list is read in parallel with points and must be at least
                        // as long.
                        currentAnalysis = analysis.get(i);
                        break;
                    }
                }
                String value = "-";
                if (currentPoint != null) {
                    // Comparing with an int unboxes the Integer, so a null entry in analysis
                    // throws. Codes other than 1 to 4 leave the cell as "-".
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
                String lengthFilledValue = String.format("%1$1s", ("" + value));

                rowBuffy.append(lengthFilledValue);
            }
            System.out.println("######################### " + rowBuffy.toString());
        }
    }

}
