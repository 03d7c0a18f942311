/*
 * Shades terrain on one map tile from elevation data. renderHeightProfile gets a grid of heights
 * for the request's tile from the request's height accessor and may blur it. It then writes a
 * fixed color and a slope-based alpha into each pixel of a new layer, and merges that layer back
 * into the request's image. Pixels whose height falls outside the configured range are made fully
 * transparent. The remaining private helpers compute other kinds of height difference, clamp and
 * normalise values, build strokes, or print point grids to standard output.
 */
package de.zalbeza.maprender.deprecated;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.datasource.osm.PostgresLineString;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.renderer.AbstractSymbolizerRenderer;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.height.HeightCollectorTile;
import de.zalbeza.maprender.resources.height.HeightTileAccessor;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.srtm.SrtmLineHeightContainer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmHeightSymbolizerRenderer extends AbstractSymbolizerRenderer {
    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());


    private void renderHeight(RenderRequest renderRequest, OsmHeightSymbolizerAccessor srtmSymbolizer, RenderImageLayer renderLayer, PostgresLineString mercatorLineString, double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule) {
    }

    /**
     * Reads every styling value from the symbolizer first, then shades the rows from top to
     * bottom. If no height tile can be collected, it logs an error and returns before any layer is
     * created, so the request image stays unchanged.
     */
    public void renderHeightProfile(RenderRequest renderRequest, OsmHeightSymbolizerAccessor srtmSymbolizer, RenderImageLayer renderLayer, double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule) {
        Color color = srtmSymbolizer.getColor();
        // Fixed at 90, so sunHeightShift on the line further down is 0. The alpha then reduces to
        // slope0to255 times the multiplier, and positive slopes are scaled by a factor of 1.
        float sunHeight= 90;
        float shadowImpact = srtmSymbolizer.getShadowImpact();
        boolean renderMockTiles = srtmSymbolizer.getRenderMockTiles();
        int flattenNoise = srtmSymbolizer.getFlattenNoise();
        int flattenPointNoise = srtmSymbolizer.getFlattenPointNoise();
        int expensiveBlur= srtmSymbolizer.getExpensiveBlur();
        double heightMin = srtmSymbolizer.getHeightMin();
        double heightMax = srtmSymbolizer.getHeightMax();

        HeightTileAccessor heightTileAccessor = renderRequest.getHeightTileAccessor();
        int xTileIndex = (int) renderRequest.getTileIndex().getX();
        int yTileIndex = (int) renderRequest.getTileIndex().getY();
        BoundingBox latLonBoundingBox = renderRequest.getBoundingBoxLatLon();
        HeightCollectorTile heightCollectorTile;
        // Zoom is truncated to an int, and the tile indices are truncated from the request's tile
        // index point before the values are collected.
        heightCollectorTile = heightTileAccessor.collectValues((int) zoom, xTileIndex, yTileIndex, latLonBoundingBox, renderRequest, tileOutputter.getTileSize(),  renderMockTiles, flattenNoise, flattenPointNoise, tileOutputter);

        if (heightCollectorTile == null) {
            log.error("renderHeightShadow: could not render shadow because the srtmCollectorTile was null");
            return;
        }

        // The blur works in place on the collected tile before any pixel is read, so every slope
        // below comes from the smoothed heights. A value of zero or less skips it.
        if (expensiveBlur > 0) {
            heightCollectorTile.blur(expensiveBlur);
        }

        // create here a detached RenderImageLayer as top layer
        RenderImageLayer srtmLayer = renderRequest.getRenderImage().createLayer("srtm", tileOutputter.getTileSize());
        BufferedImage topImage = srtmLayer.getImage();
        WritableRaster topRaster = topImage.getRaster();

        float sunHeightShift = 90 - sunHeight;

        float[] topRgba;
        float shadowPixelColor = 0;

        // transparent
        float[] transparent = new float[]{0f, 0f, 0f, 0f};

        // The tile's latitude span divided by its pixel count gives the degrees per pixel row. For
        // example, a box 0.5 degrees tall at 256 pixels gives about 0.00195 degrees per row.
        double yLonStepSize = heightCollectorTile.getLatLonBBox().getHeight()/heightCollectorTile.getPixelTileSize();

        // render TopLayer
        for (int y=0; y<heightCollectorTile.getPixelTileSize(); y++) {
            // The row's latitude is measured down from the top of the request's bounding box,
            // while the step size comes from the collector tile's box, so the two boxes are
            // expected to cover the same area.
            double currentYLon = renderRequest.getBoundingBoxLatLon().getTop() - (y*yLonStepSize);
            // meter per pixel at the latitude of the current row
            float meterPerPixel = (float) tileOutputter.getMeterPerPixel(zoom, currentYLon);

            for (int x=0; x<heightCollectorTile.getPixelTileSize(); x++) {

                float height = heightCollectorTile.getValue(x, y);
                // Any height below heightMin or above heightMax clears the pixel to fully
                // transparent, overwriting whatever the new layer held.
                if (height < heightMin || height > heightMax) {

                    topRaster.setPixel(x, y, transparent);

                } else {

                    topRgba = new float[4];
                    topRgba = topRaster.getPixel(x, y, topRgba);

                    // set color
                    topRgba[0] = color.getRed();
                    topRgba[1] = color.getGreen();
                    topRgba[2] = color.getBlue();

                    // getAverageHeightDiff averages absolute values, so heightDiff is never
                    // negative here and slopeDegree lies from 0 up to just under 90.
                    float heightDiff = getAverageHeightDiff(heightCollectorTile, x, y);

                    // Slope angle from rise over run: a 10 m rise over 10 m per pixel gives
                    // atan(1), which is 45 degrees.
                    float slopeDegree = (float) Math.toDegrees(Math.atan(heightDiff/meterPerPixel));

                    float weightedSlopeDegree= 0f;
                    if (slopeDegree < 0 ) {
                        // negative slopes are mirrored
                        weightedSlopeDegree = slopeDegree * -1;
                    } else {
                        // Positive slopes are multiplied by 1 + sunHeightShift/30. With the shift
                        // at 0, the factor is exactly 1.
                        weightedSlopeDegree = slopeDegree * (1f + (float) (sunHeightShift / 30f)); //fancy factor: max angle 45 = 1.5; min angle 0 = 1;
                    }

                    // Maps 0 to 90 degrees onto 0 to 256, so 45 degrees becomes 128.
                    float slope0to255 = (256 * weightedSlopeDegree)/90;

                    // The multiplier grows with the squared distance from 128. At 45 degrees it is
                    // 0; at 0 degrees it is 16384/1000000 × shadowImpact, which is 0.016384 ×
                    // shadowImpact.
                    float shadowImpactMultiplier= (float) (Math.pow((slope0to255 - 128), 2) / 1000000 * shadowImpact);

                    // Worked example: with slope0to255 = 200 and shadowImpact = 10, the multiplier
                    // is 5184/1000000 × 10 = 0.05184, so the alpha is 200 × 0.05184 ≈ 10.4. A flat
                    // pixel (slope 0) gets alpha 0.
                    shadowPixelColor = sunHeightShift + slope0to255 * shadowImpactMultiplier ;

                    // A large shadowImpact can push the product past 255, so the alpha is clamped
                    // to the raster's 0 to 255 range.
                    shadowPixelColor = trimToBounds(shadowPixelColor, 0f, 255f);

                    topRgba[3] = shadowPixelColor;

                    topRaster.setPixel(x, y, topRgba);
                }
            }
        }

        // The shaded srtm layer becomes visible only after this merge into the request image.
        renderRequest.getRenderImage().mergeBackLayer(srtmLayer);

    }

    /**
     * Returns whichever of the south, south-east and east differences has the largest magnitude,
     * keeping its sign. On a tie, south wins, then south-east. The final 0 is reached only when
     * every comparison is false, as happens with NaN heights.
     */
    private float getMaxHeightDiff(HeightCollectorTile collectorTile, int x, int y) {

        float diff_s = collectorTile.getValue(x, y) - collectorTile.getValue(x, y+1);
        float diff_se = collectorTile.getValue(x, y) - collectorTile.getValue(x+1, y+1);
        float diff_e = collectorTile.getValue(x, y) - collectorTile.getValue(x+1, y);

        float abs_diff_s = Math.abs(diff_s);
        float abs_diff_se = Math.abs(diff_se);
        float abs_diff_e = Math.abs(diff_e);

        if (abs_diff_s >= abs_diff_se && abs_diff_s >= abs_diff_e ) {
            return diff_s;
        } else if (abs_diff_se >= abs_diff_s && abs_diff_se >= abs_diff_e ) {
            return diff_se;
        } else if (abs_diff_e >= abs_diff_s && abs_diff_e >= abs_diff_se ) {
            return diff_e;
        }
        return 0f;
    }

    /**
     * Averages the absolute differences to the east, south and south-east neighbours. For example,
     * a centre of 100 with east 96, south 103 and south-east 100 gives (4+3+0)/3 ≈ 2.33. Because
     * it reads x+1 and y+1, the tile must also serve values one past its last column and row.
     */
    private float getAverageHeightDiff(HeightCollectorTile collectorTile, int x, int y) {

        float diff_s = collectorTile.getValue(x, y) - collectorTile.getValue(x, y+1);
        float diff_se = collectorTile.getValue(x, y) - collectorTile.getValue(x+1, y+1);
        float diff_e = collectorTile.getValue(x, y) - collectorTile.getValue(x+1, y);

        float abs_diff_s = Math.abs(diff_s);
        float abs_diff_se = Math.abs(diff_se);
        float abs_diff_e = Math.abs(diff_e);

        return ( abs_diff_e + abs_diff_s + abs_diff_se) / 3;

    }

    /**
     * The radius is the smallest sub-tile size plus 1 for N, S, E and W, or the biggest plus 1 for
     * the diagonals. Any other placement keeps radius 1, matches no branch below and returns 0.
     * Window bounds are clamped to the range -50 to pixelTileSize+50.
     */
    private float getSmoothedHeightDiff(HeightCollectorTile collectorTile, String sunPlacement, int x, int y) {

        int radius =1;

        if ("W".equalsIgnoreCase(sunPlacement) || "E".equalsIgnoreCase(sunPlacement) || "N".equalsIgnoreCase(sunPlacement) || "S".equalsIgnoreCase(sunPlacement)) {
            int smallestSubTileSize = Math.min(collectorTile.getSubTileSizeX(), collectorTile.getSubTileSizeY());
            radius =  Math.max(1, smallestSubTileSize+1);
        } else if ("NW".equalsIgnoreCase(sunPlacement) || "SW".equalsIgnoreCase(sunPlacement) || "NE".equalsIgnoreCase(sunPlacement) || "SE".equalsIgnoreCase(sunPlacement)) {
            int biggestSubTileSize = Math.max(collectorTile.getSubTileSizeX(), collectorTile.getSubTileSizeY());
            radius =  Math.max(1, biggestSubTileSize+1);
        }

        int xMin=x-radius;
        //noinspection Duplicates
        if(xMin < -50 ) { xMin = -50; }
        int xMax=x+radius;
        //noinspection Duplicates
        if(xMax > collectorTile.getPixelTileSize()+50 ) { xMax = collectorTile.getPixelTileSize()+50; }

        int yMin=y-radius;
        if(yMin < -50 ) { yMin = -50; }
        int yMax=y+radius;
        if(yMax > collectorTile.getPixelTileSize()+50 ) { yMax = collectorTile.getPixelTileSize()+50; }

        int xNew;
        int yNew;
        float totalValue = 0;
        float counter = 0;
        float value = 0;

        // Averages left-minus-right differences along the row. For example, x=10 with radius 3
        // gives i from 7 to 11: five terms that reach up to x+2.
        if ("W".equalsIgnoreCase(sunPlacement)) {
            for (int i = xMin; i < xMax-1; i++) {
                totalValue += collectorTile.getValue(i, y) - collectorTile.getValue(i+1, y);
                counter++;
            }
            value = totalValue / counter;

        } else if ("E".equalsIgnoreCase(sunPlacement)) {
            // Mirrors the W case, stepping from right to left and subtracting the left neighbour.
            // It starts at xMax, so it reaches one column further right than W does.
            for (int i = xMax; i > xMin+1; i--) {
                totalValue += collectorTile.getValue(i, y) - collectorTile.getValue(i-1, y);
                counter++;
            }
            value = totalValue / counter;

        } else if ("N".equalsIgnoreCase(sunPlacement)) {
            // Same as the W case, but down the column, subtracting the value below.
            for (int i = yMin; i < yMax-1; i++) {
                totalValue += collectorTile.getValue(x, i) - collectorTile.getValue(x, i+1);
                counter++;
            }
            value = totalValue / counter;

        } else if ("S".equalsIgnoreCase(sunPlacement)) {
            // Mirrors the N case, stepping upward from yMax and subtracting the value above.
            for (int i = yMax; i > yMin+1; i--) {
                totalValue += collectorTile.getValue(x, i) - collectorTile.getValue(x, i-1);
                counter++;
            }
            value = totalValue / counter;

        } else if ("NW".equalsIgnoreCase(sunPlacement)) {
            // Walks the diagonal in two passes of up to radius steps: one backward from (x, y) and
            // one forward from it. Each step subtracts the next diagonal neighbour. The pixel (x,
            // y) is counted in both passes, so counter reaches 2×radius unless a bound check
            // breaks out early.
            for (int i = 0; i < radius; i++) {
                xNew = x-i;
                if(xNew < -50 ) {
                    break;
                }
                yNew = y-i;
                if(yNew < -50 ) {
                    break;
                }
                totalValue += collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew + 1, yNew +1);
                counter++;
            }
            for (int i = 0; i < radius; i++) {
                xNew = x+i;
                if(xNew > collectorTile.getPixelTileSize()+50 ) {
                    break;
                }
                yNew = y+i;
                if(yNew > collectorTile.getPixelTileSize()+50 ) {
                    break;
                }
                totalValue += collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew + 1, yNew +1);
                counter++;
            }
            value = totalValue / counter;

        } else if ("NE".equalsIgnoreCase(sunPlacement)) {
            // Same two-pass walk along the other diagonal, subtracting the neighbour one column
            // left and one row down.
            for (int i = 0; i < radius; i++) {
                xNew = x+i;
                if(xNew < -50 ) {
                    break;
                }
                yNew = y-i;
                if(yNew < -50 ) {
                    break;
                }
                totalValue += collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew - 1, yNew +1);
                counter++;
            }
            for (int i = 0; i < radius; i++) {
                xNew = x-i;
                if(xNew > collectorTile.getPixelTileSize()+50 ) {
                    break;
                }
                yNew = y+i;
                if(yNew > collectorTile.getPixelTileSize()+50 ) {
                    break;
                }
                totalValue += collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew - 1, yNew +1);
                counter++;
            }
            value = totalValue / counter;

        } else if ("SW".equalsIgnoreCase(sunPlacement)) {
            // Two-pass walk subtracting the neighbour one column right and one row up.
            for (int i = 0; i < radius; i++) {
                xNew = x-i;
                if(xNew < -50 ) {
                    break;
                }
                yNew = y+i;
                if(yNew < -50 ) {
                    break;
                }
                totalValue += collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew + 1, yNew -1);
                counter++;
            }
            for (int i = 0; i < radius; i++) {
                xNew = x+i;
                if(xNew > collectorTile.getPixelTileSize()+50 ) {
                    break;
                }
                yNew = y-i;
                if(yNew > collectorTile.getPixelTileSize()+50 ) {
                    break;
                }
                totalValue += collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew + 1, yNew -1);
                counter++;
            }
            value = totalValue / counter;

        } else if ("SE".equalsIgnoreCase(sunPlacement)) {
            // Two-pass walk subtracting the neighbour one column left and one row up.
            for (int i = 0; i < radius; i++) {
                xNew = x+i;
                if(xNew < -50 ) {
                    break;
                }
                yNew = y+i;
                if(yNew < -50 ) {
                    break;
                }
                totalValue += collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew - 1, yNew -1);
                counter++;
            }
            for (int i = 0; i < radius; i++) {
                xNew = x-i;
                if(xNew > collectorTile.getPixelTileSize()+50 ) {
                    break;
                }
                yNew = y-i;
                if(yNew > collectorTile.getPixelTileSize()+50 ) {
                    break;
                }
                totalValue += collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew - 1, yNew -1);
                counter++;
            }
            value = totalValue / counter;

        }

        return value;
    }



	/**
	 * Clamps the value to the range, then normalises it to 0 to 1. For example, 150 with min 100
	 * and max 300 gives 50/200 = 0.25.
	 */
	private float getScaleFactor(float value, double min, double max) {
		double range = Math.abs(max-min);

		// ensure value is inside bounds first.
		value = trimToBounds(value, (float) min, (float) max);

		// calculate shifted value.
		value -= (float) min;

		// calculate scale factor.
		value = (float) (value / range);

		return value;
	}
	/**
	 * NaN passes through unchanged, because both comparisons are false for it.
	 */
	private float trimToBounds(float value, float min, float max) {
		if ( value > max ) {
			value = max;
		} else if ( value < min ) {
			value = min;
		}
		return value;
	}


	/**
	 * Width is in user-space units; round caps and joins avoid square ends on thick lines.
	 */
	private BasicStroke getBasicStroke(float width) {
		// create the basicStroke with round line endings and joins
		int strokeType = BasicStroke.CAP_ROUND;
		int lineJoin = BasicStroke.JOIN_ROUND;

		BasicStroke basicStroke = new BasicStroke(width, strokeType, lineJoin);

		return basicStroke;
	}
	
	
	/**
	 * Flattens the points of every height line into one list and hands it to the grid printer.
	 */
	@SuppressWarnings("unused")
	private void printPointArray(int xMin, int xMax, int yMin, int yMax, SrtmLineHeightContainer linesContainer){
		
		ArrayList<LineSequence> lines = linesContainer.getHeightLines();
		ArrayList<Point> linePoints = new ArrayList<Point>();
		for(LineSequence line: lines) {
			Point[] points = line.getPoints();
			linePoints.addAll(Arrays.stream(points).collect(Collectors.toList()));
		}
		
		printPointArray(xMin, xMax, yMin, yMax, linePoints);
	}
	
	
	
	/**
	 * Prints one text row per y in [yMin, yMax) with one character per x in [xMin, xMax): '-'
	 * means no point, '0' a start flag, '1' a stop flag, '#' any other point. Each cell runs a
	 * linear search, so for duplicate coordinates the first match wins. Only points whose
	 * coordinates equal whole numbers can match.
	 */
	@SuppressWarnings("unused")
	private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points){
		System.out.println("################################################# logPoints ");
		for(int y=yMin; y<yMax; y++) {
			StringBuffer rowBuffy = new StringBuffer();
			for(int x=xMin; x<xMax; x++) {
				Point currentPoint = null;
				for(int i=0; i<points.size(); i++) {
					if( points.get(i).getX() == x && points.get(i).getY() == y) {
						currentPoint = points.get(i);
						break;
					}
				}
				String value="-";
				if(currentPoint != null) {
					if( "start".equals( currentPoint.getOptionalFlag() ) ) {
						value = "0";
					}else if( "stop".equals( currentPoint.getOptionalFlag() ) ) {
						value = "1";
					}else{
						value = "#";
					}
				}
				// Pads to a minimum width of 1, so the single-character values pass unchanged.
				final String lengthFilledValue = String.format("%1$1s", "" + value);
				rowBuffy.append(lengthFilledValue);
				
			}
			System.out.println("######################### "+rowBuffy.toString());	
		}
	}
	
	
	/**
	 * Same grid as above, but each character comes from the analysis entry at the matched point's
	 * index. Codes 1 to 4 print as X, Y, < and >, and any other code keeps '-'. The analysis list
	 * must be at least as long as the point list.
	 */
	@SuppressWarnings("unused")
	private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points, ArrayList<Integer> analysis){
		System.out.println("################################################# logPoints ");
		
		int SAME_X = 1;
		int SAME_Y = 2;
		int BACKWARD = 3;
		int FORWARD = 4;
		
		for(int y=yMin; y<yMax; y++) {
			StringBuffer rowBuffy = new StringBuffer();
			for(int x=xMin; x<xMax; x++) {
				Point currentPoint = null;
				Integer currentAnalysis = null;
				for(int i=0; i<points.size(); i++) {
					if( points.get(i).getX() == x && points.get(i).getY() == y) {
						currentPoint = points.get(i);
						currentAnalysis = analysis.get(i);
						break;
					}
				}
				String value="-";
				if(currentPoint != null) {
					// currentAnalysis is unboxed before comparing with the int constants, so the
					// match is by value.
					if(currentAnalysis == SAME_X) {
						value="X";
					}
					else if(currentAnalysis == SAME_Y) {
						value="Y";
					}
					else if(currentAnalysis == BACKWARD) {
						value="<";
					}
					else if(currentAnalysis == FORWARD) {
						value=">";
					}
				}
				final String lengthFilledValue = String.format("%1$1s", "" + value);
				rowBuffy.append( lengthFilledValue );
				
			}
			System.out.println("######################### "+rowBuffy.toString());	
		}
	}
	
	
	/**
	 * Each channel falls in 0 to 254, because Math.random() stays below 1 and the cast truncates.
	 */
	@SuppressWarnings("unused")
	private Color getRandomColor(){
		return new Color( (int)(Math.random()*255), (int)(Math.random()*255), (int)(Math.random()*255));
	}
	
}
