/*
 * Draws a shaded relief for one map tile from a grid of height samples. renderHeight gets a
 * HeightCollectorTile from the request's HeightTileAccessor and may blur it. For each pixel inside
 * the height range it asks getSmoothedHeightDiff for the average height step along the sun axis
 * and turns that into a slope angle using the meters per pixel of the pixel's row. It maps the
 * angle to the alpha of a fixed colour in a new "srtm" layer, which is then merged back into the
 * render image. The printPointArray overloads print point grids to standard output as character
 * maps.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightReliefSymbolizerAccessor;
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

public class OsmHeightReliefSymbolizerRenderer extends AbstractSymbolizerRenderer
{
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Reads every shading parameter from the symbolizer first, so per-pixel work only does
	 * arithmetic. Pixels outside the min/max height, or matching a skipped height on flat ground,
	 * are set to COLOR_TRANSPARENT; every other pixel gets the symbolizer colour with a
	 * slope-derived alpha.
	 */
	public void renderHeight(RenderRequest renderRequest, OsmHeightReliefSymbolizerAccessor heightReliefSymbolizer,
							 RenderImageLayer renderLayer, double xOffset, double yOffset, double zoom,
							 AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule)
	{

		String sunPlacement = heightReliefSymbolizer.getShadowSunPlacement(); // string: N, S, W, E, NW, NE, SW, SE
		Color color = heightReliefSymbolizer.getColor(); // color red, green, blue
		float sunHeight = heightReliefSymbolizer.getShadowSunHeight(); // value: 0.0 - 90.0
		float shadowImpact = heightReliefSymbolizer.getShadowImpact(); // 0.0 - unlimited + : lower value brighter : higher value darker
		boolean renderMockTiles = heightReliefSymbolizer.getRenderMockTiles();
		int flattenNoise = heightReliefSymbolizer.getFlattenNoise();
		int flattenPointNoise = heightReliefSymbolizer.getFlattenPointNoise();
		int expensiveBlur = heightReliefSymbolizer.getExpensiveBlur();

		double heightMin = heightReliefSymbolizer.getHeightMin();
		double heightMax = heightReliefSymbolizer.getHeightMax();
		ArrayList<Float> skipHeights = parseSkipHeights(heightReliefSymbolizer.getSkipHeights());

		HeightTileAccessor heightTileAccessor = renderRequest.getHeightTileAccessor();

		int xTileIndex = (int) renderRequest.getTileIndex().getX();
		int yTileIndex = (int) renderRequest.getTileIndex().getY();
		BoundingBox latLonBoundingBox = renderRequest.getBoundingBoxLatLon();

		// island +/- 50pixel
		HeightCollectorTile heightCollectorTile = heightTileAccessor.collectValues((int)zoom, xTileIndex, yTileIndex, latLonBoundingBox, renderRequest, tileOutputter.getTileSize(), renderMockTiles, flattenNoise, flattenPointNoise, tileOutputter);
		// With no height grid nothing is drawn: the method returns before any layer is created or
		// merged.
		if (heightCollectorTile == null)
		{
			log.error("renderHeight: could not render shadow because the srtmCollectorTile was null");
			return;
		}

		// Zero or a negative value leaves the collected heights unblurred.
		if (expensiveBlur > 0)
		{
			heightCollectorTile.blur(expensiveBlur);
		}

		RenderImageLayer srtmLayer = renderRequest.getRenderImage().createLayer("srtm", tileOutputter.getTileSize());
		BufferedImage topImage = srtmLayer.getImage(); // writes back to image
		WritableRaster topRaster = topImage.getRaster();

		// Reused for every pixel; getPixel fills it in place, so the loop allocates no arrays.
		float[] topRgba = new float[4];

		// Turns the sun elevation into a constant alpha offset: 0 degrees gives 128, 45 gives 0,
		// and 90 gives -128 (256/90*90 = 256). A higher sun therefore lightens every shaded pixel.
		float sunHeightShift = 128f - 256f / 90f * sunHeight;

		// Degrees of latitude covered by one pixel row, taken from the collector's own box so rows
		// map onto its samples.
		double yLonStepSize = heightCollectorTile.getLatLonBBox().getHeight()/heightCollectorTile.getPixelTileSize();

		for (int y = 0; y < heightCollectorTile.getPixelTileSize(); y++)
		{
			double currentYLon = renderRequest.getBoundingBoxLatLon().getTop()-(y*yLonStepSize);
			// Computed once per row because the ground distance of a pixel depends on latitude,
			// and it stays the same along a row.
			float meterPerPixel = (float) tileOutputter.getMeterPerPixel(zoom, currentYLon);
			
			for (int x = 0; x < heightCollectorTile.getPixelTileSize(); x++)
			{
				float height = heightCollectorTile.getValue(x, y);

				if (height < heightMin || height > heightMax)
				{
					topRaster.setPixel(x, y, COLOR_TRANSPARENT);
					continue;
				}

				topRgba = topRaster.getPixel(x, y, topRgba);

				topRgba[0] = color.getRed(); // r
				topRgba[1] = color.getGreen(); // g
				topRgba[2] = color.getBlue(); // b

				// heightDiff is the average height change per pixel toward the sun. Dividing by
				// meterPerPixel gives rise over run: a 10 m step at 30 m per pixel gives
				// atan(0.333), about 18.4 degrees, which becomes about 52.4 on the 0..256 scale. A
				// negative difference gives a negative angle and scale value.
				float heightDiff = getSmoothedHeightDiff(heightCollectorTile, sunPlacement, x, y);
				// / meterPerPixel = calculate the steepness of 1 pixel in meters

				// shallow slope: tan(2 deg)*1000m = 35m
				// medium slope: tan(45 deg)*1000m = 1000m
				// atan: inverse tangent function: input ratio returns radians, converted to degrees
				float slopeDegree = (float) Math.toDegrees(Math.atan(heightDiff / meterPerPixel));
				// slopeDegree: float between -90 and 90

				float slope0to255 = 256f * slopeDegree / 90f;

				// skip rendering of height
				boolean skipHeightRendering = false;
				// Matches only a configured height that equals the sample exactly and has a slope
				// of exactly zero. For example, a flat area at height 0 with 0 in the list becomes
				// transparent, while sloped pixels at that height are still shaded.
				for (int i=0;i<skipHeights.size();i++)
				{
					if (skipHeights.get(i) == height && slopeDegree == 0f)
					{
						skipHeightRendering = true;
						break;
					}
				}
				if (skipHeightRendering == true)
				{
					topRaster.setPixel(x, y, COLOR_TRANSPARENT);
					continue;
				}

				// parabolic shadow curve around 128, scaled by shadowImpact
				float shadowImpactMultiplier = (float) (Math.pow(slope0to255-128f, 2) / 1000000f * shadowImpact);
				// Worked example: slope0to255 52.4 with shadowImpact 1000 gives
				// (52.4-128)^2/1e6*1000 = 5.7. Then 52.4*5.7 plus shift 0 (sun at 45) is about
				// 299, clamped to 255 below. Flat ground (0) gets only the sun shift. Negative
				// slopes multiply out below zero and clamp to fully transparent.
				float slopeScaled = slope0to255 * shadowImpactMultiplier + sunHeightShift;

				// Keeps the value inside the raster's alpha range.
				slopeScaled = trimToBounds(slopeScaled, 0f, 255f);

				topRgba[3] = slopeScaled;
				topRaster.setPixel(x, y, topRgba);
			}
		}
		// Merged only after every pixel is written, so the layer reaches the image complete.
		renderRequest.getRenderImage().mergeBackLayer(srtmLayer);
	}

	/**
	 * Averages differences between neighbouring samples along the sun axis inside a window of
	 * radius pixels around (x, y); the sign shows whether the ground falls or rises toward the
	 * sun. Any placement outside the eight handled strings keeps radius 1 and returns 0, so the
	 * whole tile reads as flat.
	 */
	private float getSmoothedHeightDiff(HeightCollectorTile collectorTile, String sunPlacement, int x, int y)
	{
		int radius = 1;
		if ("W".equalsIgnoreCase(sunPlacement) || "E".equalsIgnoreCase(sunPlacement) || "N".equalsIgnoreCase(sunPlacement) || "S".equalsIgnoreCase(sunPlacement))
		{
			// radius derived from the smallest sub tile size
			int smallestSubTileSize = Math.min(collectorTile.getSubTileSizeX(), collectorTile.getSubTileSizeY());
			// For sub tile sizes 3 and 5 this gives radius 4 for the four axis directions; the
			// diagonal branch below gives radius 6.
			radius = Math.max(1, smallestSubTileSize+1);
		} else if ("NW".equalsIgnoreCase(sunPlacement) || "SW".equalsIgnoreCase(sunPlacement) || "NE".equalsIgnoreCase(sunPlacement) || "SE".equalsIgnoreCase(sunPlacement))
		{
			// radius derived from the biggest sub tile size
			int biggestSubTileSize = Math.max(collectorTile.getSubTileSizeX(), collectorTile.getSubTileSizeY());
			radius = Math.max(1, biggestSubTileSize+1);
		}
		int leftSmoothIndex = x-radius;
		// Window ends are clamped to 50 pixels beyond the tile, so getValue must answer for
		// indices from -50 to size+49.
		if (leftSmoothIndex < -50) leftSmoothIndex = -50; // island pixelleft -50 for west area
		int rightSmoothIndex = x+radius;
		if (rightSmoothIndex > (collectorTile.getPixelTileSize()+49)) rightSmoothIndex = (collectorTile.getPixelTileSize()+49); // island pixelright +50 for east area
		int topSmoothIndex = y-radius;
		if (topSmoothIndex < -50) topSmoothIndex = -50; // island pixeltop -50 for north area
		int bottomSmoothIndex = y+radius;
		if (bottomSmoothIndex > (collectorTile.getPixelTileSize()+49)) bottomSmoothIndex = (collectorTile.getPixelTileSize()+49); // island pixelbottom +50 for south area

		// Stays 0 unless one of the eight placements below matches.
		float value = 0f;
		if ("W".equalsIgnoreCase(sunPlacement))
		{
			float counter = 0f;
			float totalValue = 0f;
			// The terms telescope to value(left) minus value(right-1), divided by the number of
			// steps. With radius 4 at x = 10 that is value(6) minus value(13) over 7 steps, which
			// is asymmetric around x.
			for (int i=leftSmoothIndex;i<rightSmoothIndex-1;i++)
			{
				int fromI = i;
				int toI = i+1;
				totalValue = totalValue + (collectorTile.getValue(fromI, y) - collectorTile.getValue(toI, y));
				counter++;
			}
			value = totalValue / counter;
		} else if ("E".equalsIgnoreCase(sunPlacement))
		{
			float counter = 0f;
			float totalValue = 0f;
			// Mirror of the W case: the result is value(right) minus value(left+1) over the step
			// count, so east-higher ground gives a positive value.
			for (int i=rightSmoothIndex;i>leftSmoothIndex+1;i--)
			{
				int fromI = i;
				int toI = i-1;
				totalValue = totalValue + (collectorTile.getValue(fromI, y) - collectorTile.getValue(toI, y));
				counter++;
			}
			value = totalValue / counter;
		} else if ("N".equalsIgnoreCase(sunPlacement))
		{
			float counter = 0f;
			float totalValue = 0f;
			// Same telescoping as W but down the column: value(x, top) minus value(x, bottom-1),
			// averaged per step.
			for (int i=topSmoothIndex;i<bottomSmoothIndex-1;i++)
			{
				int fromI = i;
				int toI = i+1;
				totalValue = totalValue + (collectorTile.getValue(x, fromI) - collectorTile.getValue(x, toI));
				counter++;
			}
			value = totalValue / counter;
		} else if ("S".equalsIgnoreCase(sunPlacement))
		{
			float counter = 0f;
			float totalValue = 0f;
			// Column mirror of the E case: value(x, bottom) minus value(x, top+1), averaged per
			// step.
			for (int i=bottomSmoothIndex;i>topSmoothIndex+1;i--)
			{
				int fromI = i;
				int toI = i-1;
				totalValue = totalValue + (collectorTile.getValue(x, fromI) - collectorTile.getValue(x, toI));
				counter++;
			}
			value = totalValue / counter;
		} else if ("NW".equalsIgnoreCase(sunPlacement))
		{
			float counter = 0f;
			float totalValue = 0f;
			// First half walks up-left from (x, y), the second half walks down-right. Both take a
			// sample minus its lower-right neighbour, so every term is north-west height minus
			// south-east height. Each half stops at its first step outside the clamped window.
			for (int i=0;i<radius;i++)
			{
				int xNew = x-i;
				if (xNew < -50) break;
				int yNew = y-i;
				if (yNew < -50) break;
				totalValue = totalValue + (collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew+1, yNew+1));
				counter++;
			}
			for (int i=0;i<radius;i++)
			{
				int xNew = x+i;
				if (xNew+1 > collectorTile.getPixelTileSize()+49) break;
				int yNew = y+i;
				if (yNew+1 > collectorTile.getPixelTileSize()+49) break;
				totalValue = totalValue + (collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew+1, yNew+1));
				counter++;
			}
			value = totalValue / counter;
		} else if ("NE".equalsIgnoreCase(sunPlacement))
		{
			float counter = 0f;
			float totalValue = 0f;
			// Each term is a sample minus its lower-left neighbour, that is north-east height
			// minus south-west. The first half walks up-right, the second down-left.
			for (int i=0;i<radius;i++)
			{
				int xNew = x+i;
				if (xNew > collectorTile.getPixelTileSize()+49) break;
				int yNew = y-i;
				if (yNew < -50) break;
				totalValue = totalValue + (collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew-1, yNew+1));
				counter++;
			}
			for (int i=0;i<radius;i++)
			{
				int xNew = x-i;
				if (xNew-1 < -50) break;
				int yNew = y+i;
				if (yNew+1 > collectorTile.getPixelTileSize()+49) break;
				totalValue = totalValue + (collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew-1, yNew+1));
				counter++;
			}
			value = totalValue / counter;
		} else if ("SW".equalsIgnoreCase(sunPlacement))
		{
			float counter = 0f;
			float totalValue = 0f;
			// Each term is a sample minus its upper-right neighbour, that is south-west height
			// minus north-east. The first half walks down-left, the second up-right.
			for (int i=0;i<radius;i++)
			{
				int xNew = x-i;
				if (xNew < -50) break;
				int yNew = y+i;
				if (yNew > collectorTile.getPixelTileSize()+49) break;
				totalValue = totalValue + (collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew+1, yNew-1));
				counter++;
			}
			for (int i=0;i<radius;i++)
			{
				int xNew = x+i;
				if (xNew+1 > collectorTile.getPixelTileSize()+49) break;
				int yNew = y-i;
				if (yNew-1 < -50) break;
				totalValue = totalValue + (collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew+1, yNew-1));
				counter++;
			}
			value = totalValue / counter;
		} else if ("SE".equalsIgnoreCase(sunPlacement))
		{
			float counter = 0f;
			float totalValue = 0f;
			// Each term is a sample minus its upper-left neighbour, that is south-east height
			// minus north-west. The first half walks down-right, the second up-left.
			for (int i=0;i<radius;i++)
			{
				int xNew = x+i;
				if (xNew > collectorTile.getPixelTileSize()+49) break;
				int yNew = y+i;
				if (yNew > collectorTile.getPixelTileSize()+49) break;
				totalValue = totalValue + (collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew-1, yNew-1));
				counter++;
			}
			for (int i=0;i<radius;i++)
			{
				int xNew = x-i;
				if (xNew-1 < -50) break;
				int yNew = y-i;
				if (yNew-1 < -50) break;
				totalValue = totalValue + (collectorTile.getValue(xNew, yNew) - collectorTile.getValue(xNew-1, yNew-1));
				counter++;
			}
			value = totalValue / counter;
		}

		return value;
	}


	/**
	 * A NaN input passes through unchanged because both comparisons are false for NaN.
	 */
	private float trimToBounds(float value, float min, float max)
	{
		if (value > max)
		{
			value = max;
		} else if (value < min)
		{
			value = min;
		}
		return value;
	}

	/**
	 * Collects the points of all height lines into one list, so the grid shows every line
	 * together.
	 */
	private void printPointArray(int xMin, int xMax, int yMin, int yMax, SrtmLineHeightContainer linesContainer)
	{
		ArrayList<LineSequence> lines = linesContainer.getHeightLines();
		ArrayList<Point> linePoints = new ArrayList<>();
		for( LineSequence line : lines)
		{
			Point[] points = line.getPoints();
			linePoints.addAll(Arrays.stream(points).collect(Collectors.toList()));
		}
		printPointArray(xMin, xMax, yMin, yMax, linePoints);
	}

	/**
	 * Prints rows yMin to yMax-1 and columns xMin to xMax-1. Each cell searches the whole list for
	 * a point at exactly those coordinates, so the cost is cells times points. The first matching
	 * point wins: "start" prints 0, "stop" prints 1, any other flag prints #, and no point prints
	 * -.
	 */
	private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points)
	{
		System.out.println("################################################# logPoints ");

		for (int y=yMin;y<yMax;y++)
		{
			StringBuffer rowBuffy = new StringBuffer();
			for (int x=xMin;x<xMax;x++)
			{
				Point currentPoint = null;
				for (int i=0;i<points.size();i++)
				{
					if (points.get(i).getX() == x && points.get(i).getY() == y)
					{
						currentPoint = points.get(i);
						break;
					}
				}
				String value = "-";
				if (currentPoint != null)
				{
					if ("start".equals(currentPoint.getOptionalFlag()) )
					{
						value = "0";
					} else if ("stop".equals(currentPoint.getOptionalFlag()) )
					{
						value = "1";
					} else
					{
						value = "#";
					}
				}
				// Width 1 only pads empty output, since every symbol is already one character.
				String lengthFilledValue = String.format("%1$"+1+ "s", ""+value);
				rowBuffy.append( lengthFilledValue );
			}
			System.out.println("######################### " + rowBuffy.toString());
		}
	}

	/**
	 * analysis is read by the same index as points, so the two lists must line up one to one.
	 * Codes 1 to 4 print X, Y, < and >. Any other code, like a missing point, prints -.
	 */
	private void printPointArray(int xMin, int xMax, int yMin, int yMax, ArrayList<Point> points, ArrayList<Integer> analysis)
	{
		System.out.println("################################################# logPoints ");
		int SAME_X = 1;
		int SAME_Y = 2;
		int BACKWARD = 3;
		int FORWARD = 4;
		for (int y=yMin;y<yMax;y++)
		{
			StringBuffer rowBuffy = new StringBuffer();
			for (int x=xMin;x<xMax;x++)
			{
				Point currentPoint = null;
				Integer currentAnalysis = null;
				for (int i=0;i<points.size();i++)
				{
					if (points.get(i).getX() == x && points.get(i).getY() == y)
					{
						currentPoint = points.get(i);
						currentAnalysis = analysis.get(i);
						break;
					}
				}
				String value = "-";
				if (currentPoint != null)
				{
					if (currentAnalysis == SAME_X)
					{
						value = "X";
					} else if (currentAnalysis == SAME_Y)
					{
						value = "Y";
					} else if (currentAnalysis == BACKWARD)
					{
						value = "<";
					} else if (currentAnalysis == FORWARD)
					{
						value = ">";
					}
				}
				String lengthFilledValue = String.format("%1$"+1+ "s", ""+value);
				rowBuffy.append( lengthFilledValue );
			}
			System.out.println("######################### " + rowBuffy.toString());
		}
	}

}
