/*
 * Shades terrain steepness for one tile: it collects a grid of height values, estimates each
 * pixel's steepest local slope, and paints the symbolizer's color into a separate "height" layer
 * whose alpha grows with that slope, then merges the layer back into the render image. If no
 * height grid can be collected, it logs an error and returns before any layer is created.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightAngleSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.HeightTileAccessor;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * paints the height difference of adjacent neighbours onto the surface.
 *
 */
public class OsmHeightAngleSymbolizerRenderer extends AbstractSymbolizerRenderer {

  /**
   * Hides the inherited field; both are built from getClass(), so they name the same logger.
   */
  protected Logger log = LoggerFactory.getLogger(getClass());

  public void renderHeight(RenderRequest renderRequest, OsmHeightAngleSymbolizerAccessor heightAngleSymbolizer, RenderImageLayer renderLayer, double xOffset, double yOffset, double zoom,
      AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule) {

    Color color = heightAngleSymbolizer.getColor();
    float angleImpact = heightAngleSymbolizer.getAngleImpact();
    boolean renderMockTiles = heightAngleSymbolizer.getRenderMockTiles();

    HeightTileAccessor heightTileAccessor = renderRequest.getHeightTileAccessor();
    int xTileIndex = (int) renderRequest.getTileIndex().getX();
    int yTileIndex = (int) renderRequest.getTileIndex().getY();

    BoundingBox latLonBoundingBox = renderRequest.getBoundingBoxLatLon();

    HeightCollectorTile heightCollectorTile = heightTileAccessor.collectValues((int) zoom, xTileIndex, yTileIndex, latLonBoundingBox, renderRequest, tileOutputter.getTileSize(), renderMockTiles,
        0, 0, tileOutputter);
    
    if(heightCollectorTile == null) {
    	log.error("renderHeightAngle: could not render height angle because the heightCollectorTile was null");
    	return;
    }
    
    RenderImageLayer heightLayer = renderRequest.getRenderImage().createLayer("height", tileOutputter.getTileSize());

    BufferedImage topImage = heightLayer.getImage();
    WritableRaster topRaster = topImage.getRaster();

    // latitude step per pixel row
    double yLonStepSize = heightCollectorTile.getLatLonBBox().getHeight() / heightCollectorTile.getPixelTileSize();
    for (int y = 0; y < heightCollectorTile.getPixelTileSize(); y++) {
      double currentYLon = renderRequest.getBoundingBoxLatLon().getTop() - (y * yLonStepSize);
      // Computed once per row, since every pixel in a row shares the latitude passed here.
      float meterPerPixel = (float) tileOutputter.getMeterPerPixel(zoom, currentYLon);
      for (int x = 0; x < heightCollectorTile.getPixelTileSize(); x++) {
        // check 4 directions
        float maxHeightDiff = 0.0f;
        // Opposite neighbours on the straight axes are two pixels apart but 2·√2 apart on the
        // diagonals, so diagonal differences are divided by √2 to put all four axes on the same
        // two-pixel baseline.
        maxHeightDiff = Math.max(maxHeightDiff, getHeightDiff(heightCollectorTile.getValue(x - 1, y - 1), heightCollectorTile.getValue(x + 1, y + 1)) / (float) Math.sqrt(2));
        maxHeightDiff = Math.max(maxHeightDiff, getHeightDiff(heightCollectorTile.getValue(x - 1, y + 1), heightCollectorTile.getValue(x + 1, y - 1)) / (float) Math.sqrt(2));
        maxHeightDiff = Math.max(maxHeightDiff, getHeightDiff(heightCollectorTile.getValue(x - 1, y), heightCollectorTile.getValue(x + 1, y)));
        maxHeightDiff = Math.max(maxHeightDiff, getHeightDiff(heightCollectorTile.getValue(x, y - 1), heightCollectorTile.getValue(x, y + 1)));

        // Slope angle over the two-pixel span; a 20 m difference at 10 m per pixel gives atan(20 /
        // 20) = 45 degrees.
        float maxSlopeDegree = (float) Math.toDegrees(Math.atan(maxHeightDiff / (2.0f * meterPerPixel)));

        // make it visible
        float rootedMaxSlopeDegree = (float) Math.sqrt(maxSlopeDegree);
        // The square root lifts gentle slopes relative to steep ones: 4 degrees becomes 2, 45
        // becomes about 6.71 and the maximum 90 about 9.49, before angleImpact scales it.
        float weightedSlopeDegree = rootedMaxSlopeDegree * angleImpact;

        float[] topRgba = new float[4];
        topRgba = topRaster.getPixel(x, y, topRgba);
        // RGB is always the symbolizer color; only the alpha carries the slope.
        topRgba[0] = color.getRed();
        topRgba[1] = color.getGreen();
        topRgba[2] = color.getBlue();

        // only take fraction of 90 degrees to correct the alpha of the pixel
        float slope0to255 = 256.0f * weightedSlopeDegree / 90.0f;

        // With angleImpact 1, 45 degrees gives 256 · 6.71 / 90 ≈ 19; alpha reaches 255 only once
        // the weighted value is about 89.6, and a negative angleImpact is clamped to fully
        // transparent.
        if (slope0to255 > 255.0f) {
          slope0to255 = 255.0f;
        } else if (slope0to255 < 0.0f) {
          slope0to255 = 0.0f;
        }

        topRgba[3] = slope0to255;
        topRaster.setPixel(x, y, topRgba);
      }
    }

    renderRequest.getRenderImage().mergeBackLayer(heightLayer);

  }

  private float getHeightDiff(float one, float two) {
    return Math.abs(one - two);
  }
}
