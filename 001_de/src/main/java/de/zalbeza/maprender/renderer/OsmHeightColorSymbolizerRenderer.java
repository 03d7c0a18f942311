/*
 * Colours a map tile by terrain height. Height samples for the requested tile are fetched through
 * the request's height tile accessor and optionally blurred. Each pixel of a new "height" layer
 * then gets a colour interpolated between height/colour stops, and the layer is merged back into
 * the request's render image. renderHeight picks either absolute heights or heights relative to
 * each pixel's surroundings; both render methods share the same stop lookup, skip list and
 * interpolation through getScaleFactor and trimToBounds. getSlopeDegree and getAverageHeightDiff
 * supply a slope that only the absolute mode uses, and the two printPointArray methods write a
 * character grid of points to standard output.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightColorSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.HeightTileAccessor;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.util.color.ColorValueRanges;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no rendering state between calls apart from the logger; every value used for a tile is
 * read from the symbolizer and the request at the start of each render method.
 */
public class OsmHeightColorSymbolizerRenderer extends AbstractSymbolizerRenderer {
	
	/**
	 * Logger named after the runtime class, so subclasses log under their own class name.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Chooses the mode from the symbolizer's relative-heights flag and passes all arguments
	 * through unchanged.
	 */
	public void renderHeight(RenderRequest renderRequest, OsmHeightColorSymbolizerAccessor heightColorSymbolizer,
			RenderImageLayer renderLayer, double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter,
			GeoCalculator geoCalculator, OsmRuleAccessor rule){
		
		if(heightColorSymbolizer.getUseRelativeHeights()) {
			
			renderRelativeHeight(renderRequest, heightColorSymbolizer, renderLayer, xOffset, yOffset, zoom, tileOutputter, geoCalculator, rule);
			
		}else {
			
			renderGlobalHeight(renderRequest, heightColorSymbolizer, renderLayer, xOffset, yOffset, zoom, tileOutputter, geoCalculator, rule);
		}
		
	}
	
	/**
	 * Colours each pixel by its absolute height. The configured min/max pair forms a two-stop
	 * scale unless a colour range string supplies a list of stops. Pixels outside the outermost
	 * stops become fully transparent, and heights found in the skip list are left transparent.
	 */
	private void renderGlobalHeight(RenderRequest renderRequest, OsmHeightColorSymbolizerAccessor heightColorSymbolizer,
			RenderImageLayer renderLayer, double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter,
			GeoCalculator geoCalculator, OsmRuleAccessor rule){
		
		double heightMin = heightColorSymbolizer.getHeightMin();
		double heightMax = heightColorSymbolizer.getHeightMax();
		Color colorMin = heightColorSymbolizer.getColorMin();
		Color colorMax = heightColorSymbolizer.getColorMax();
		boolean renderMockTiles = heightColorSymbolizer.getRenderMockTiles();
		int flattenNoise = heightColorSymbolizer.getFlattenNoise();
		int flattenPointNoise = heightColorSymbolizer.getFlattenPointNoise();
		Optional<String> colorRanges = heightColorSymbolizer.getColorRanges();
		int expensiveBlur = heightColorSymbolizer.getExpensiveBlur();
		
		
		// Skip heights are compared by exact float equality against the sampled values below, so
		// only pixels with exactly that height are affected.
		ArrayList<Float> skipHeights = parseSkipHeights(heightColorSymbolizer.getSkipHeights());
		
		// connect to the heightAccessor and fetchMyData
		HeightTileAccessor heightTileAccessor = renderRequest.getHeightTileAccessor();
		int xTileIndex = (int) renderRequest.getTileIndex().getX();
		int yTileIndex =  (int) renderRequest.getTileIndex().getY();
		BoundingBox latLonBoundingBox = renderRequest.getBoundingBoxLatLon();
		
		// A null result means no height data could be gathered for this tile; the method then logs
		// and returns without creating or merging any layer.
		HeightCollectorTile heightCollectorTile = heightTileAccessor.collectValues((int)zoom, xTileIndex, yTileIndex, latLonBoundingBox, renderRequest, tileOutputter.getTileSize(), renderMockTiles, flattenNoise, flattenPointNoise, tileOutputter);
		if(heightCollectorTile == null) {
			
			log.error("renderGlobalHeight: could not render height because the heightCollectorTile was null");
			return;
		}
		
		
		// Blurring happens before any sampling, so both the colours and the slope used by the skip
		// test see the smoothed heights.
		if(expensiveBlur > 0) {
			
			heightCollectorTile.blur(expensiveBlur);
			
		}
		
		
		// Pixels are written to this separate layer and only reach the render image through
		// mergeBackLayer at the end of the method.
		RenderImageLayer heightLayer = renderRequest.getRenderImage().createLayer("height", tileOutputter.getTileSize());
		//get the layer to render to
		BufferedImage topImage = (BufferedImage) heightLayer.getImage();

		WritableRaster topRaster = topImage.getRaster();
		
		// Default two-stop scale from the symbolizer, e.g. heights 0 and 1000 paired with colorMin
		// and colorMax.
		float[] heightList = new float[2];
		heightList[0] = (float) heightMin;
		heightList[1] = (float) heightMax;
		Color[] colorList = new Color[2];
		colorList[0] = colorMin;
		colorList[1] = colorMax;
		
		ColorValueRanges colorValueRanges = new ColorValueRanges();
		// A colour range string replaces the stops and also the outer limits, so heightMin and
		// heightMax then come from the parsed ranges instead of the symbolizer's min and max.
		if (colorRanges.isPresent()) {
			
			colorValueRanges.buildColorRangesFromString(colorRanges.get());
			heightList = colorValueRanges.getValues();
			colorList = colorValueRanges.getColors();
			heightMin = colorValueRanges.getMinValue();
			heightMax = colorValueRanges.getMaxValue();
		}
		
		// rgba of the higher/lower value used for interpolation
		float[] rgbaMin = new float[4];
		// These arrays and the current interval bounds live outside the pixel loop and are carried
		// from pixel to pixel; the range branches below overwrite them for the current value.
		float[] rgbaMax = new float[4];
		float[] rgbaTransparent = {0, 0, 0, 0}; // set rgba to 0
		float currentMinHeight = 0;
		float currentMaxHeight = 0;
		
		for(int y=0; y < heightCollectorTile.getPixelTileSize(); y++) {
			for(int x=0; x < heightCollectorTile.getPixelTileSize(); x++) {

				
				
				// just some nice symbolizer to render all values
				float value = heightCollectorTile.getValue(x, y); 
				
				// steep -->  meter per pixel  =   m / pixel  = value/pixel
				float slopeDegree = getSlopeDegree(heightCollectorTile, renderRequest, tileOutputter, zoom, x, y);
				
				// A zero height is only skipped where the slope is also zero. Any other listed
				// height is skipped regardless of slope.
				boolean skipHeightRendering = false;
				for (int i = 0; i < skipHeights.size(); i++) {
					if(skipHeights.get(i) == value) {
						
						if (value != 0) {
							skipHeightRendering = true;
							break;
						}else {
							if (slopeDegree == 0) {
								skipHeightRendering = true;
								break;
							}
						}
						
						
					}
				}
				
				if(skipHeightRendering) {
					
					topRaster.setPixel(x, y, COLOR_TRANSPARENT);
				
				} else {
					
					// ranges
					if (value < heightMin) {
						// Out-of-range heights get transparent colours and a zero-width interval,
						// so the interpolation check below falls to its else branch and writes all
						// four channels as 0. clone() keeps rgbaTransparent itself unchanged when
						// a later in-range pixel writes into rgbaMin and rgbaMax element by
						// element.
						rgbaMin = rgbaTransparent.clone();
						rgbaMax = rgbaTransparent.clone();
						
						currentMinHeight = heightList[0];
						currentMaxHeight = heightList[0];
					}else if (value > heightMax){
						rgbaMin = rgbaTransparent.clone();
						rgbaMax = rgbaTransparent.clone();
						
						// set the last height values to avoid an endless interpolation
						currentMinHeight = heightList[heightList.length-1];
						currentMaxHeight = heightList[heightList.length-1];
					} else {
						
						// With stops 0, 100 and 200, a value of 150 picks i = 1, taking the
						// colours of stops 1 and 2 and the interval 100 to 200. A value of exactly
						// 200 also picks i = 1 through the last-interval rule.
						for (int i = 0; i < heightList.length - 1; i++) {
							// Intervals are half-open, [h_i, h_(i+1)), except the last, which also
							// holds its upper end, so a value lying on an inner border takes the
							// upper interval's start colour.
							if (value >= heightList[i] && (value < heightList[i + 1] || (i == heightList.length - 2 && value <= heightList[i + 1]))) {// value over border

								rgbaMin[0] = colorList[i].getRed();
								rgbaMin[1] = colorList[i].getGreen();
								rgbaMin[2] = colorList[i].getBlue();
								rgbaMin[3] = colorList[i].getAlpha();
								rgbaMax[0] = colorList[i + 1].getRed();
								rgbaMax[1] = colorList[i + 1].getGreen();
								rgbaMax[2] = colorList[i + 1].getBlue();
								rgbaMax[3] = colorList[i + 1].getAlpha();
								
								currentMinHeight = heightList[i];
								currentMaxHeight = heightList[i + 1];

								break;
							}
						}
					}
					
					// Per-channel distance between the interval's lower and upper colour, scaled
					// below by the value's position inside the interval.
					float redMinMaxDiff = rgbaMax[0] - rgbaMin[0];
					float greenMinMaxDiff = rgbaMax[1] - rgbaMin[1];
					float blueMinMaxDiff = rgbaMax[2] - rgbaMin[2];
					float alphaMinMaxDiff = rgbaMax[3] - rgbaMin[3];

					float[] newRgba = new float[4];
					
					// Interpolates only for an interval of positive width. Example: value 150 in
					// 100..200 gives a scale factor of 0.5, so a red channel running from 0 to 200
					// becomes 100. Otherwise the lower colour is written as is.
					if(currentMinHeight < currentMaxHeight) {
						float scaleFactor = getScaleFactor(value, currentMinHeight, currentMaxHeight);
	
						float newRed = (scaleFactor*redMinMaxDiff) + rgbaMin[0];
						float newGreen = (scaleFactor*greenMinMaxDiff) + rgbaMin[1];
						float newBlue = (scaleFactor*blueMinMaxDiff) + rgbaMin[2];
						float newAlpha = (scaleFactor*alphaMinMaxDiff) + rgbaMin[3];
	
						newRgba[0] = newRed;
						newRgba[1] = newGreen;
						newRgba[2] = newBlue;
						newRgba[3] = newAlpha;
					}else {
						newRgba = rgbaMin;
					}
									
					topRaster.setPixel(x, y, newRgba);
				}
			}
		}
		
		// Merges the finished height layer into the request's render image; without this call
		// nothing drawn above would appear.
		renderRequest.getRenderImage().mergeBackLayer(heightLayer);
		
	}
	
	/**
	 * Colours each pixel by how far it lies above or below its surroundings instead of by its
	 * absolute height. Stops, transparency and interpolation work as in renderGlobalHeight but on
	 * heightDiff, and the skip test compares heightDiff directly, with no slope condition.
	 */
	private void renderRelativeHeight(RenderRequest renderRequest, OsmHeightColorSymbolizerAccessor heightColorSymbolizer,
			RenderImageLayer renderLayer, double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter,
			GeoCalculator geoCalculator, OsmRuleAccessor rule){
		
		double heightMin = heightColorSymbolizer.getHeightMin();
		double heightMax = heightColorSymbolizer.getHeightMax();
		Color colorMin = heightColorSymbolizer.getColorMin();
		Color colorMax = heightColorSymbolizer.getColorMax();
		boolean renderMockTiles = heightColorSymbolizer.getRenderMockTiles();
		int flattenNoise = heightColorSymbolizer.getFlattenNoise();
		int flattenPointNoise = heightColorSymbolizer.getFlattenPointNoise();
		Optional<String> colorRanges = heightColorSymbolizer.getColorRanges();
		int expensiveBlur = heightColorSymbolizer.getExpensiveBlur();
		
		
		ArrayList<Float> skipHeights = parseSkipHeights(heightColorSymbolizer.getSkipHeights());
		
		// Number of samples taken along each of the eight directions in getMinMaxValues, the pixel
		// itself included.
		int relativeHeightsRadius = heightColorSymbolizer.getRelativeHeightsRadius(); 
		
		// connect to the heightAccessor and fetchMyData
		HeightTileAccessor heightTileAccessor = renderRequest.getHeightTileAccessor();
		int xTileIndex = (int) renderRequest.getTileIndex().getX();
		int yTileIndex =  (int) renderRequest.getTileIndex().getY();
		BoundingBox latLonBoundingBox = renderRequest.getBoundingBoxLatLon();
		
		HeightCollectorTile heightCollectorTile = heightTileAccessor.collectValues((int)zoom, xTileIndex, yTileIndex, latLonBoundingBox, renderRequest, tileOutputter.getTileSize(), renderMockTiles, flattenNoise, flattenPointNoise, tileOutputter);
		if(heightCollectorTile == null) {
			
			log.error("renderRelativeHeight: could not render height because the heightCollectorTile was null");
			return;
		}
		
		
		if(expensiveBlur > 0) {
			
			heightCollectorTile.blur(expensiveBlur);
			
		}
		
		
		RenderImageLayer heightLayer = renderRequest.getRenderImage().createLayer("height", tileOutputter.getTileSize());
		//get the layer to render to
		BufferedImage topImage = (BufferedImage) heightLayer.getImage();

		WritableRaster topRaster = topImage.getRaster();
		
		float[] heightList = new float[2];
		heightList[0] = (float) heightMin;
		heightList[1] = (float) heightMax;
		Color[] colorList = new Color[2];
		colorList[0] = colorMin;
		colorList[1] = colorMax;
		
		ColorValueRanges colorValueRanges = new ColorValueRanges();
		if (colorRanges.isPresent()) {
			
			colorValueRanges.buildColorRangesFromString(colorRanges.get());
			heightList = colorValueRanges.getValues();
			colorList = colorValueRanges.getColors();
			heightMin = colorValueRanges.getMinValue();
			heightMax = colorValueRanges.getMaxValue();
		}
		
		// rgba of the higher/lower value used for interpolation
		float[] rgbaMin = new float[4];
		float[] rgbaMax = new float[4];
		float[] rgbaTransparent = {0, 0, 0, 0}; // set rgba to 0
		float currentMinHeight = 0;
		float currentMaxHeight = 0;
		
		for(int y=0; y < heightCollectorTile.getPixelTileSize(); y++) {
			for(int x=0; x < heightCollectorTile.getPixelTileSize(); x++) {
				
				
				// just some nice symbolizer to render all values
				float value = heightCollectorTile.getValue(x, y); 
				
				// now the relative height calculation
				// get the minimal value in the near of x,y and the maximal value in the near of x,y

				// min and max values along the eight directions around x,y
				float[] minMaxValueN = getMinMaxValues(heightCollectorTile, x, y, relativeHeightsRadius, 0, -1);
				float[] minMaxValueNE = getMinMaxValues(heightCollectorTile, x, y, relativeHeightsRadius, 1, -1);
				float[] minMaxValueE = getMinMaxValues(heightCollectorTile, x, y, relativeHeightsRadius, 1, 0);
				float[] minMaxValueSE = getMinMaxValues(heightCollectorTile, x, y, relativeHeightsRadius, 1, 1);
				float[] minMaxValueS = getMinMaxValues(heightCollectorTile, x, y, relativeHeightsRadius, 0, 1);
				float[] minMaxValueSW = getMinMaxValues(heightCollectorTile, x, y, relativeHeightsRadius, -1, 1);
				float[] minMaxValueW = getMinMaxValues(heightCollectorTile, x, y, relativeHeightsRadius, -1, 0);
				float[] minMaxValueNW = getMinMaxValues(heightCollectorTile, x, y, relativeHeightsRadius, -1, -1);
				
				// now get the average of them
				// index 0: min
				// index 1: max
				// index 2: total-average
				float[] averagedMinMaxTotalValues = getAveragedMinMaxTotalValues(minMaxValueN, minMaxValueNE, minMaxValueE, minMaxValueSE, minMaxValueS, minMaxValueSW, minMaxValueW, minMaxValueNW);
				
				// Mean of all sixteen directional extremes (eight minima and eight maxima). The
				// relative height is the pixel's value minus this mean, e.g. a value of 120
				// against a mean of 100 gives heightDiff 20.
				float totalSurroundingHeight = averagedMinMaxTotalValues[2];
				
				float heightDiff = value - totalSurroundingHeight;
				
				
				boolean skipHeightRendering = false;
				for (int i = 0; i < skipHeights.size(); i++) {
					// The skip list is matched against the derived difference, so a skip height of
					// 0 hides pixels exactly level with the mean of their surroundings.
					if(skipHeights.get(i) == heightDiff) {
						
						skipHeightRendering = true;
						break;
						
					}
				}
				
				
				if(skipHeightRendering) {
					
					topRaster.setPixel(x, y, COLOR_TRANSPARENT);
				
				} else {
					
					// ranges
					if (heightDiff < heightMin) {
						// Differences outside the stops become transparent in the same way as
						// absolute heights do in renderGlobalHeight.
						rgbaMin = rgbaTransparent.clone();
						rgbaMax = rgbaTransparent.clone();
						
						currentMinHeight = heightList[0];
						currentMaxHeight = heightList[0];
					}else if (heightDiff > heightMax){
						rgbaMin = rgbaTransparent.clone();
						rgbaMax = rgbaTransparent.clone();
						
						// set the last height values to avoid an endless interpolation
						currentMinHeight = heightList[heightList.length-1];
						currentMaxHeight = heightList[heightList.length-1];
					} else {
						
						for (int i = 0; i < heightList.length - 1; i++) {
							// Same interval rule as in renderGlobalHeight: each interval is
							// half-open except the last, which also holds its upper end.
							if (heightDiff >= heightList[i] && (heightDiff < heightList[i + 1] || (i == heightList.length - 2 && heightDiff <= heightList[i + 1]))) {// value over border

								rgbaMin[0] = colorList[i].getRed();
								rgbaMin[1] = colorList[i].getGreen();
								rgbaMin[2] = colorList[i].getBlue();
								rgbaMin[3] = colorList[i].getAlpha();
								rgbaMax[0] = colorList[i + 1].getRed();
								rgbaMax[1] = colorList[i + 1].getGreen();
								rgbaMax[2] = colorList[i + 1].getBlue();
								rgbaMax[3] = colorList[i + 1].getAlpha();
								
								currentMinHeight = heightList[i];
								currentMaxHeight = heightList[i + 1];

								break;
							}
						}
					}
					
					float redMinMaxDiff = rgbaMax[0] - rgbaMin[0];
					float greenMinMaxDiff = rgbaMax[1] - rgbaMin[1];
					float blueMinMaxDiff = rgbaMax[2] - rgbaMin[2];
					float alphaMinMaxDiff = rgbaMax[3] - rgbaMin[3];

					float[] newRgba = new float[4];
					
					if(currentMinHeight < currentMaxHeight) {
						float scaleFactor = getScaleFactor(heightDiff, currentMinHeight, currentMaxHeight);
	
						float newRed = (scaleFactor*redMinMaxDiff) + rgbaMin[0];
						float newGreen = (scaleFactor*greenMinMaxDiff) + rgbaMin[1];
						float newBlue = (scaleFactor*blueMinMaxDiff) + rgbaMin[2];
						float newAlpha = (scaleFactor*alphaMinMaxDiff) + rgbaMin[3];
	
						newRgba[0] = newRed;
						newRgba[1] = newGreen;
						newRgba[2] = newBlue;
						newRgba[3] = newAlpha;
						
					}else {
						newRgba = rgbaMin;
					}
									
					topRaster.setPixel(x, y, newRgba);
				}
			}
		}
		
		// Merges the relative height layer back into the render image, as the absolute mode does.
		renderRequest.getRenderImage().mergeBackLayer(heightLayer);
		
	}
	
	/**
	 * Returns three values: the mean of the minima, the mean of the maxima, and the mean of all
	 * minima and maxima together, which equals the average of the first two. Example with pairs
	 * {90, 110} and {100, 130}: 95, 120 and (90 + 110 + 100 + 130) / 4 = 107.5.
	 */
	private float[] getAveragedMinMaxTotalValues(float[]... minMaxValues) {
		
		float[] averagedMinMaxValues = new float[3]; // averaged min, averaged max, total average
		
		for (int i = 0; i < minMaxValues.length; i++) {
			
			averagedMinMaxValues[0] += minMaxValues[i][0];
			averagedMinMaxValues[1] += minMaxValues[i][1];
			averagedMinMaxValues[2] += minMaxValues[i][0] + minMaxValues[i][1];
			
		}
		
		averagedMinMaxValues[0] = averagedMinMaxValues[0] / minMaxValues.length;
		averagedMinMaxValues[1] = averagedMinMaxValues[1] / minMaxValues.length;
		averagedMinMaxValues[2] = averagedMinMaxValues[2] / (minMaxValues.length*2);
		
		
		return averagedMinMaxValues;
	}
	
	/**
	 * Walks relativeHeightsRadius steps from (x, y) in the given direction, starting with the
	 * pixel itself at i = 0, and returns the lowest and highest height sampled. Example: radius 3
	 * and direction (1, -1) from (10, 20) samples (10, 20), (11, 19) and (12, 18). A radius of 0
	 * or less samples nothing and returns {Float.MAX_VALUE, -Float.MAX_VALUE}.
	 */
	private float[] getMinMaxValues(HeightCollectorTile heightCollectorTile, int x, int y, int relativeHeightsRadius, int xDirection, int yDirection) {
		
		float minValue = Float.MAX_VALUE;
		// -Float.MAX_VALUE is the most negative float. Float.MIN_VALUE is the smallest positive
		// float and would give a wrong maximum for negative heights.
		float maxValue = -Float.MAX_VALUE;
		
		// Sample coordinates are clamped per axis to minXY .. maxXY - 1, where the upper limit is
		// the collector tile's buffered size. Clamping one axis leaves the other moving, so a
		// diagonal walk that hits a limit slides along it.
		int minXY = -50;
		int maxXY = heightCollectorTile.getBufferedTileSize();
		
		for (int i=0; i < relativeHeightsRadius; i++) {
			
			int xR = x + (i*xDirection);
			int yR = y + (i*yDirection);
			
			// bordercases, just repeat edge height values if we are at the edge of a tile
			if (xR < minXY) {
				xR = minXY;
			}else if(xR >= maxXY) {
				xR = maxXY - 1;
			}
			
			if (yR < minXY) {
				yR = minXY;
			}else if(yR >= maxXY) {
				yR = maxXY -1;
			}
			
			float vR = heightCollectorTile.getValue(xR, yR);
			minValue = Math.min(minValue, vR);
			maxValue = Math.max(maxValue, vR);
			
		}
		
		return new float[] {minValue, maxValue};
	}
	
	/**
	 * Estimates the slope at (x, y) in degrees from the average height step to neighbouring pixels
	 * and the ground distance one pixel covers in that pixel's row.
	 */
	private float getSlopeDegree(HeightCollectorTile heightCollectorTile, RenderRequest renderRequest,
			AbstractMapTileOutput tileOutputter, double zoom, int x, int y) {
		
		
		
		// calculate the current y-latitude
		double yLonStepSize = heightCollectorTile.getLatLonBBox().getHeight() / heightCollectorTile.getPixelTileSize();
		// Row y lies y steps below the top of the request's bounding box, each step being the
		// collector tile's box height divided by its pixel size. For example, a height of 0.1 over
		// 256 pixels with y = 128 gives top - 0.05.
		double currentYLon = renderRequest.getBoundingBoxLatLon().getTop() - (y * yLonStepSize);
		
		// Meters per pixel depend on the zoom and on this row's coordinate, so the same height
		// step yields a different slope in different rows.
		float meterPerPixel = (float) tileOutputter.getMeterPerPixel(zoom, currentYLon);
		
		float heightDiff = getAverageHeightDiff(heightCollectorTile, x, y);
		
		
		// atan of rise over run: a 10 m average difference over 10 m per pixel gives 45 degrees. A
		// zero difference gives exactly 0, which is the value the zero-height skip test in
		// renderGlobalHeight checks for.
		float slopeDegree = (float) Math.toDegrees(Math.atan(heightDiff / meterPerPixel));
		return slopeDegree;
	}
	
	/**
	 * Reads the neighbours at x + 1 and y + 1, so for the last pixel row and column the values
	 * come from one position past getPixelTileSize(). Example: centre 100, south 97, south-east 94
	 * and east 100 gives (0 + 3 + 6) / 3 = 3.
	 */
	private float getAverageHeightDiff(HeightCollectorTile collectorTile, int x, int y) {
		
		// average absolute difference to the south, south-east and east neighbours
		float diff_s = collectorTile.getValue(x, y) - collectorTile.getValue(x, y+1);
		float diff_se = collectorTile.getValue(x, y) -  collectorTile.getValue(x+1, y+1);
		float diff_e = collectorTile.getValue(x, y) -  collectorTile.getValue(x+1, y);
		
		float abs_diff_s = Math.abs(diff_s);
		float abs_diff_se = Math.abs(diff_se);
		float abs_diff_e = Math.abs(diff_e);
		
		return (abs_diff_e + abs_diff_s + abs_diff_se) / 3f;
	}
	
	
	
	/**
	 * Returns the value's position within min..max as a fraction from 0 to 1, clamping values
	 * outside first; e.g. 250 in 100..200 gives 1 and 150 gives 0.5. Both callers call it only
	 * when min < max, so range is never zero here.
	 */
	private float getScaleFactor(float value, double min, double max) {
		
		double range = Math.abs(max - min);
		value = trimToBounds(value, (float)min, (float)max);
		value = value - (float)min;
		
		value = (float)(value / range);
		
		return value;
	}
	
	/**
	 * Clamps value into [min, max] and returns it unchanged when it already lies inside.
	 */
	private float trimToBounds(float value, float min, float max) {
		
		if (value > max){
			value = max;
		}else if (value < min) {
			value = min;
		}
		
		return value;
	}
	
	/**
	 * Prints the area xMin..xMax-1 by yMin..yMax-1 as rows of one character per cell. The first
	 * point at a cell's position marks it with 0 for a "start" flag, 1 for "stop" and # otherwise,
	 * while - marks empty cells. Each cell scans the whole list, so the cost grows with cells
	 * times points.
	 */
	private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points) {
		
		System.out.println("################################################# logPoints ");
		
		for (int y=yMin; y < yMax; y++) {
			StringBuffer rowBuffy = new StringBuffer();
			
			for (int x=xMin; x < xMax; x++) {
				
				
				Point currentPoint = null;
				
				for (int i=0; i< points.size(); i++) {
					
					if((points.get(i).getX() == x) && (points.get(i).getY() == y) ) {
						
						currentPoint = points.get(i);
						break;
					}
					
				}
				
				String value = "-";
				if(currentPoint != null) {
					
					if("start".equals(currentPoint.getOptionalFlag())) {
						value = "0";
					}else if ("stop".equals(currentPoint.getOptionalFlag())) {
						value = "1";
					}else{
						value = "#";
					}
					
				}
				
				// The format pads to a minimum width of one, so every cell contributes at least
				// one character to its row.
				String lengthFilledValue = (String.format("%1$1s", value));
				rowBuffy.append(lengthFilledValue);
			}
			System.out.println("######################### " + rowBuffy.toString());
		}
		
	}
	
	/**
	 * Prints the same grid, but the code comes from analysis at the index of the matched point, so
	 * analysis must reach every index matched in points. Codes 1 to 4 print X, Y, < and >, and any
	 * other code leaves the cell as -.
	 */
	private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points, ArrayList<Integer> analysis) {
		
		System.out.println("################################################# logPoints ");
		
		final int SAME_X = 1;
		final int SAME_Y = 2;
		final int BACKWARD = 3;
		final int FORWARD = 4;
		
		
		for (int y=yMin; y < yMax; y++) {
			StringBuffer rowBuffy = new StringBuffer();
			
			for (int x=xMin; x < xMax; x++) {
				
				
				Point currentPoint = null;
				Integer currentAnalysis = null;
				
				for (int i=0; i< points.size(); i++) {
					
					if((points.get(i).getX() == x) && (points.get(i).getY() == y) ) {
						
						currentPoint = points.get(i);
						currentAnalysis = analysis.get(i);
						break;
					}
					
				}
				
				String value = "-";
				if(currentPoint != null) {
					
					if(currentAnalysis.intValue() == SAME_X) {
						
						value = "X";
						
					}else if(currentAnalysis.intValue() == SAME_Y) {
						
						value = "Y";
						
					}else if(currentAnalysis.intValue() == BACKWARD) {
						
						value = "<";
						
					}else if(currentAnalysis.intValue() == FORWARD) {
						
						value = ">";
						
					}
					
				}
				
				String lengthFilledValue = (String.format("%1$1s", "" + value));
				rowBuffy.append(lengthFilledValue);
			}
			System.out.println("######################### " + rowBuffy.toString());
		}
		
	}
}
