/*
 * Draws a road line colored by how steep the terrain under it is. Only the "slope" mode is
 * handled. The road's mercator points become tile pixels and are cut into short pieces of about 20
 * pixels. Each piece gets a slope in degrees from the height tile, and that slope picks a color
 * from the configured ranges. Neighbouring pieces are blended into ColorLine gradients, and the
 * whole run is drawn as one polyline with a GradientPolygonPaint.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightRoadSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.datasource.osm.PostgresLineString;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.HeightTileAccessor;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.srtm.SrtmSlopeLine;
import de.zalbeza.maprender.util.color.ColorLine;
import de.zalbeza.maprender.util.color.ColorUtil;
import de.zalbeza.maprender.util.color.ColorValueRanges;
import de.zalbeza.maprender.util.color.GradientPolygonPaint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmHeightRoadSymbolizerRenderer extends AbstractSymbolizerRenderer {
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    public void renderHeight(RenderRequest renderRequest, OsmHeightRoadSymbolizerAccessor heightRoadSymbolizer, 
        RenderImageLayer renderLayer, PostgresLineString mercatorLineString, double xOffset, double yOffset, double zoom, 
        AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule) {

        // The mode is matched ignoring case. Any other mode only logs a warning and draws nothing.
        if("slope".equalsIgnoreCase(heightRoadSymbolizer.getMode())) {
            renderSrtmSlope(renderRequest, heightRoadSymbolizer, renderLayer, xOffset, yOffset, zoom, tileOutputter, geoCalculator, rule, mercatorLineString);
        }
        else {
            log.warn("renderSrtm: unknown mode " + heightRoadSymbolizer.getMode());
        }
    }

    public void renderSrtmSlope(RenderRequest renderRequest, OsmHeightRoadSymbolizerAccessor heightRoadSymbolizer, 
        RenderImageLayer renderLayer, double xOffset, double yOffset, double zoom, 
        AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule, 
        PostgresLineString mercatorLineString) {

        // The mercator coordinates are turned into pixel positions inside this tile, so the later
        // slope lookups and the drawing share the same coordinate space.
        Point[] xyTilePoints = convertMercatorLineStringToTilePoints(mercatorLineString.getPoints(), xOffset, yOffset, zoom, tileOutputter, geoCalculator);
        renderSrtmPitch(renderRequest, heightRoadSymbolizer, renderLayer, xyTilePoints, xOffset, yOffset, zoom, tileOutputter, geoCalculator, rule);
    }

    private void renderSrtmPitch(RenderRequest renderRequest, OsmHeightRoadSymbolizerAccessor heightRoadSymbolizer, 
        RenderImageLayer renderLayer, Point[] xyTilePoints, double xOffset, double yOffset, 
        double zoom, 
        AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule) {

        HeightTileAccessor heightTileAccessor = renderRequest.getHeightTileAccessor();

        Optional<String> colorRanges = heightRoadSymbolizer.getColorRanges();

        final int xTileIndex = (int)renderRequest.getTileIndex().getX();
        final int yTileIndex = (int)renderRequest.getTileIndex().getY();
        BoundingBox latLonBoundingBox = renderRequest.getBoundingBoxLatLon();
        // Asks for the current tile's heights with mock tiles enabled and both noise-flattening
        // values at 0, the same argument order the relief renderer fills from its configuration.
        HeightCollectorTile heightCollectorTile = heightTileAccessor.collectValues((int)zoom, xTileIndex, yTileIndex, latLonBoundingBox, renderRequest, tileOutputter.getTileSize(), true, 0,0, tileOutputter);
        // Without a height tile no slope can be measured, so nothing is drawn.
        if(null == heightCollectorTile) {
            log.error("renderSrtmPitch: could not render pitch because the heightCollectorTile was null");
            return;
        }

        Graphics2D canvas = renderLayer.getCanvas();
        // The stroke width set here must match the width handed to GradientPolygonPaint below, so
        // that the painted gradient covers the stroked line.
        BasicStroke baseStroke = getBasicStroke(heightRoadSymbolizer);
        canvas.setStroke(baseStroke);

        // When no color ranges are configured, the ColorValueRanges object stays as built by its
        // constructor and is still used for every lookup.
        ColorValueRanges colorValueRanges = new ColorValueRanges();
        if(colorRanges.isPresent()) {
            colorValueRanges.buildColorRangesFromString(colorRanges.get());
        }
        ArrayList<ColorLine> colorLines = new ArrayList<ColorLine>();
        ArrayList<SrtmSlopeLine> slopeLines = new ArrayList<SrtmSlopeLine>();
        
        // The first point only seeds the start of the first segment. Segments run from the
        // previous input point to the current one.
        Point lastRenderedPoint = null;
        for(int i = 0; i < xyTilePoints.length; i++) {
            Point point = xyTilePoints[i];
            
            if(i == 0) {
                lastRenderedPoint = point;
                continue;
            }

            Line line = new Line(lastRenderedPoint, point);
            double lineLength = line.getLength();
            // The segment is split by floor(length / 20). For example, a 65 px segment passes 3,
            // and a 15 px segment passes 0.
            ArrayList<Point> newLinePoints = line.split((int)Math.floor(lineLength/20.0));
            for(int j = 1; j < newLinePoints.size(); j++) {
                Point startPoint = newLinePoints.get(j-1);
                Point stopPoint = newLinePoints.get(j);

                Line subLine = new Line(startPoint, stopPoint);
                // Each piece gets its own slope, so a long road segment can change color along its
                // length.
                double slope = getSlope(heightCollectorTile, subLine, 
                    geoCalculator, renderRequest.getBoundingBoxLatLon(), tileOutputter.getTileSize());

                slopeLines.add(new SrtmSlopeLine(startPoint, stopPoint, slope));
            }
            lastRenderedPoint = point;
        }
        
        // Each slope piece is halved at its center. The first half fades from the average of the
        // previous and current colors to the current color, and the second half fades from the
        // current color to the average of the current and next colors. Adjacent pieces therefore
        // meet at the same color.
        for (int i = 0; i < slopeLines.size(); i++) {
            SrtmSlopeLine slopeLine = slopeLines.get(i);
            // A lone piece has no neighbours to blend with, so it is converted directly.
            if(slopeLines.size() == 1) {
                colorLines.add(slopeLine.convertToColorLine(colorValueRanges));
            }
            else if(i == 0) {
                // The first piece has no predecessor, so its first half is solid in its own color.
                SrtmSlopeLine nextSlopeLine = slopeLines.get(i+1);
                Color nextSlopeColor = colorValueRanges.getColorFromColorRanges(nextSlopeLine.getSlope());
                Color currentColor = colorValueRanges.getColorFromColorRanges(slopeLine.getSlope());

                Color lastColor = colorValueRanges.getColorFromColorRanges(slopeLine.getSlope());
                Color nextColor = ColorUtil.getAverageColor(currentColor, nextSlopeColor);
                colorLines.add(new ColorLine(slopeLine.getStart(), slopeLine.getCenter(), lastColor, currentColor));
                colorLines.add(new ColorLine(slopeLine.getCenter(), slopeLine.getStop(), currentColor, nextColor));
            }
            else if(i == slopeLines.size()-1) {
                // The last piece has no successor, so its second half ends in its own color.
                SrtmSlopeLine lastSlopeLine = slopeLines.get(i-1);
                Color lastSlopeColor = colorValueRanges.getColorFromColorRanges(lastSlopeLine.getSlope());
                Color currentColor = colorValueRanges.getColorFromColorRanges(slopeLine.getSlope());

                Color lastColor = ColorUtil.getAverageColor(lastSlopeColor, currentColor);
                Color nextColor = colorValueRanges.getColorFromColorRanges(slopeLine.getSlope());
                colorLines.add(new ColorLine(slopeLine.getStart(), slopeLine.getCenter(), lastColor, currentColor));
                colorLines.add(new ColorLine(slopeLine.getCenter(), slopeLine.getStop(), currentColor, nextColor));
            }
            else {
                // Middle pieces blend toward both neighbours.
                SrtmSlopeLine nextSlopeLine = slopeLines.get(i+1);
                Color nextSlopeColor = colorValueRanges.getColorFromColorRanges(nextSlopeLine.getSlope());

                SrtmSlopeLine lastSlopeLine = slopeLines.get(i-1);
                Color lastSlopeColor = colorValueRanges.getColorFromColorRanges(lastSlopeLine.getSlope());
                Color currentColor = colorValueRanges.getColorFromColorRanges(slopeLine.getSlope());

                Color lastColor = ColorUtil.getAverageColor(lastSlopeColor, currentColor);
                Color nextColor = ColorUtil.getAverageColor(currentColor, nextSlopeColor);
                colorLines.add(new ColorLine(slopeLine.getStart(), slopeLine.getCenter(), lastColor, currentColor));
                colorLines.add(new ColorLine(slopeLine.getCenter(), slopeLine.getStop(), currentColor, nextColor));
            }
        }

        GradientPolygonPaint gradientPolygonPaint = new GradientPolygonPaint(colorLines, heightRoadSymbolizer.getStrokeWidth().floatValue());
        canvas.setPaint(gradientPolygonPaint);
        // Each color line adds its start point, and the last one also adds its stop point, so n
        // lines give n+1 vertices.
        int[] xPoints = new int[colorLines.size()+1];
        int[] yPoints = new int[colorLines.size()+1];
        for(int i = 0; i < colorLines.size(); i++) {
            ColorLine colorLine = colorLines.get(i);

            if(i == colorLines.size()-1) {
                xPoints[i] = (int)colorLine.getStart().getX();
                yPoints[i] = (int)colorLine.getStart().getY();

                xPoints[i+1] = (int)colorLine.getStop().getX();
                yPoints[i+1] = (int)colorLine.getStop().getY();
            }
            else {
                xPoints[i] = (int)colorLine.getStart().getX();
                yPoints[i] = (int)colorLine.getStart().getY();
            }
        }
        // Only the geometry is traced here. The colors along the path come from the gradient paint
        // set above.
        canvas.drawPolyline(xPoints, yPoints, xPoints.length);
    }

    /**
     * Returns the steepness between the line's endpoints in degrees, from 0 to 90. The direction
     * is ignored, because the height difference is taken as an absolute value.
     */
    public double getSlope(HeightCollectorTile heightCollectorTile, Line line, GeoCalculator geoCalculator, BoundingBox latLonBoundingBox, double tileSize) {
        // A piece outside the collected height area counts as flat.
        if(!heightCollectorTile.isInCollectorBounds(line)) {
            return 0;
        }

        // calculate slope
        double heightStart = heightCollectorTile.getValue((int)line.getStart().getX(), (int)line.getStart().getY());
        double heightStop = heightCollectorTile.getValue((int)line.getStop().getX(), (int)line.getStop().getY());
        double heightDiff = Math.abs(heightStop-heightStart);
        double distanceInMeter = geoCalculator.getDistanceInMeterFromPixel(line.getStart().getX(), 
            line.getStart().getY(), 
            line.getStop().getX(), 
            line.getStop().getY(), 
            latLonBoundingBox, 
            tileSize);

        // For example, 10 m of rise over 100 m gives 0.1, and atan gives about 5.71 degrees.
        double slope = heightDiff / distanceInMeter;
        double slopeDegree = Math.toDegrees(Math.atan(slope));
        return slopeDegree;
    }

    private BasicStroke getBasicStroke(OsmHeightRoadSymbolizerAccessor heightRoadSymbolizerAccessor) {
        float width = heightRoadSymbolizerAccessor.getStrokeWidth();
        // 0 is BasicStroke.CAP_BUTT for the cap and BasicStroke.JOIN_MITER for the join.
        int lineCap = 0;
        int lineJoin = 0;
        BasicStroke basicStroke = new BasicStroke(width, lineCap, lineJoin);
        return basicStroke;
    }

}
