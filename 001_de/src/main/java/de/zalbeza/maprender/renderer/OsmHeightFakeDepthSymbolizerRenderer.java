package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightFakeDepthSymbolizerAccessor;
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

public class OsmHeightFakeDepthSymbolizerRenderer extends AbstractSymbolizerRenderer {
  
  protected Logger log = LoggerFactory.getLogger(this.getClass());

  public void renderHeight(RenderRequest renderRequest, OsmHeightFakeDepthSymbolizerAccessor heightFakeDepthSymbolizer, RenderImageLayer renderLayer, double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator, OsmRuleAccessor rule) {
    
    boolean renderMockTiles = true;
    int flattenNoise = 0;
    int flattenPointNoise = 0;
    int maxHeight = 10000;
    int minHeight = -12000;
    
    double sunrayDirectionClockwise = heightFakeDepthSymbolizer.getSunrayDirectionClockwise(); //0 deg = north
    double sunHeightDegree = heightFakeDepthSymbolizer.getShadowSunHeightDegree();   //0..90 deg = 0 = horizontal lines of sight
    double shadowBaseIntensity = heightFakeDepthSymbolizer.getShadowBaseIntensity(); //0..1, reasonable between 0.5 and 0.8
    int shadowFuzzyRadius = heightFakeDepthSymbolizer.getShadowFuzzyRadius();       //0..2 reasonable 1, multiplies cpu time with (2*value+1)^2
    int sunrayDampening = heightFakeDepthSymbolizer.getSunrayDampening(); //shadow is more intensive when high values
    
    Color shadowColor = heightFakeDepthSymbolizer.getColor();
    
    //blur the shadow after calculation
    int smoothingRadius = 1; //smoothing makes it gap-less and can lose data, shadows are less intensive and intensive intensity gets lost, noise reduction, 1 works well

    //getting needed heightdata
    HeightTileAccessor heightTileAccessor = renderRequest.getHeightTileAccessor();

    int xTileIndex = (int)renderRequest.getTileIndex().getX();
    int yTileIndex = (int)renderRequest.getTileIndex().getY();
    BoundingBox latLonBoundingBox = renderRequest.getBoundingBoxLatLon();
    
    HeightCollectorTile[] heightCollectorTiles = heightTileAccessor.collectSurroundingValues((int)zoom, xTileIndex, yTileIndex, latLonBoundingBox, renderRequest, tileOutputter.getTileSize(), renderMockTiles, flattenNoise, flattenPointNoise, tileOutputter);
    
    // If collectSurroundingValues returns null, no shadow layer is created or merged.
    if (heightCollectorTiles == null) {
      log.error("renderHeight: could not render shadow because the heightCollectorTile was null");
      return;
    }

    
    int tileSize = tileOutputter.getTileSize();
    // All five maps are indexed [y][x] and hold 3x3 tiles, with the centre tile starting at offset
    // tileSize. At tileSize 256 each map is 768 x 768 floats, about 2.4 MB.
    float heightMap[][] = new float[tileSize*3][tileSize*3];
    int counter = 0;
    
    // Float.MIN_VALUE is the smallest positive float, not the most negative one. If every tile is
    // null, the reference level ends at about 10 after the +10 below.
    float currentMaxHeight = Float.MIN_VALUE;
    
    // load the surrounding 3x3 height tiles into one height map
    for (int yTile = 0; yTile < 3; yTile++) {
      for (int xTile = 0; xTile < 3; xTile++) {
        // The entries are read row by row, top-left first, so at least 9 are needed and the centre
        // tile is index 4. A null entry counts as height 0 in every cell.
        HeightCollectorTile heightCollectorTile = heightCollectorTiles[counter];
        counter++;
        
        if (heightCollectorTile != null) {
          // getting the max height over all height collector tiles, we need to create an reference level
          currentMaxHeight = Math.max(heightCollectorTile.getMaxValue(), currentMaxHeight);
        }
        
        int yTileOffset = tileSize*yTile;
        int xTileOffset = tileSize*xTile;
        for (int y = 0; y < tileSize; y++) {
          for (int x = 0; x < tileSize; x++) {
            if (heightCollectorTile != null) {
              heightMap[yTileOffset+y][xTileOffset+x] = heightCollectorTile.getMaxValue(x, y);
            }
            else {
              heightMap[yTileOffset+y][xTileOffset+x] = 0;
            }
          }
        }
      }
    }
    
    //the absolute highest point becomes the reference level, otherwise the light tracing algorithm would not trace deeper as this at any point
    currentMaxHeight += 10;
    
    float lightMap[][] = new float[tileSize*3][tileSize*3];
    float lightCountMap[][] = new float[tileSize*3][tileSize*3];
    float shadowMap[][] = new float[tileSize*3][tileSize*3];
    float shadowMapSmoothed[][] = new float[tileSize*3][tileSize*3];
    
    // starting the light tracing algorithm
    // the shadow map value gets calculated from the returned light count map
    
    // the light angle of incidents, will be used to determine the start value
    double xLength = Math.sin(Math.toRadians(sunrayDirectionClockwise));
    double yLength = Math.cos(Math.toRadians(sunrayDirectionClockwise));
    double slope = -1d*Math.sin(Math.toRadians(sunHeightDegree));
    
    // Example: zoom 10 gives 80000 / 20 = 4000 m per pixel.
    double meterPerPixel = 80000d/(2d*zoom);
    
    // The back trace starts at height 0 and walks away from the sun until the ray has climbed to
    // the reference level. The offset it reaches, plus 10 pixels, becomes the margin of start
    // points outside the map. A sun too low to climb there within the height map's size stops at
    // that size. Example: a 45 degree sun at zoom 10 climbs about 2828 m per pixel, so a 3010 m
    // reference level stops after 2 steps, which gives a margin of 12.
    boolean backTraceLineIsUnderMaxHeight = true;
    float backTraceHeightStart = 0;
    int backTraceLineStep = 1;
    int backTraceLineX = 0;
    int backTraceLineY = 0;
    
    // detection how much the trace line has to be expanded
    // if we hit a > 45° sun angle, we propably only be able to reach outside of the 3x3 tiles, so the line needs to be extended as far as possible
    while (backTraceLineIsUnderMaxHeight) {
    
      double xShift = 0;
      double yShift = 0;
      
      if (sunrayDirectionClockwise == 0 || sunrayDirectionClockwise == 360) {
        xShift = 0;
        yShift = backTraceLineStep;
      }
      else if (sunrayDirectionClockwise == 90) {
        xShift = -backTraceLineStep;
        yShift = 0;
      }
      else if (sunrayDirectionClockwise == 180) {
        xShift = 0;
        yShift = -backTraceLineStep;
      }
      else if (sunrayDirectionClockwise == 270) {
        xShift = backTraceLineStep;
        yShift = 0;
      }
      else {
        xShift = backTraceLineStep*-xLength;
        yShift = backTraceLineStep*yLength;
      }

      // Offsets are rounded to whole pixels, so the floor length below counts whole cells.
      backTraceLineX = (int)Math.round(xShift);
      backTraceLineY = (int)Math.round(yShift);
      
      // generating the height value on each pixel step on the trace line
      
      double backTraceLineFloorLengthX = Math.abs(backTraceLineX);
      double backTraceLineFloorLengthY = Math.abs(backTraceLineY);
      double backTraceLineFloorLength = Math.sqrt( Math.pow(backTraceLineFloorLengthX, 2) + Math.pow(backTraceLineFloorLengthY,2) );
      
      double backTraceLineHeightPixel = backTraceLineFloorLength * -slope;
      double backTraceLineHeightPixelMeter = backTraceLineHeightPixel * meterPerPixel;
      double backTraceLineHeightMeter = backTraceHeightStart + backTraceLineHeightPixelMeter;
      
      backTraceLineStep++;
      
      if (backTraceLineHeightMeter >= currentMaxHeight || backTraceLineStep > heightMap.length) {
        break;
      }

    }
    
    int traceLineOversizeX = Math.abs(backTraceLineX) + 10;
    int traceLineOversizeY = Math.abs(backTraceLineY) + 10;
    
    // tracing the light over each pixel based on the height map data
    int heightMapSize = heightMap.length;
    
    // Every map cell, and every margin cell around the map, is a ray start.
    for (int y = -traceLineOversizeY; y < heightMapSize+traceLineOversizeY; y++) {
      for (int x = -traceLineOversizeX; x < heightMapSize+traceLineOversizeX; x++) {

        boolean traceLineIsOverMinHeight = true;
        float heightStart = currentMaxHeight;
        int traceLineStep = 1;
        
        // Each ray starts at the reference level above its start point and drops by slope per
        // pixel of floor distance. The first cell whose terrain reaches the ray height is where
        // the ray lands, and that cell gets light. Cells that no ray lands on keep 0 light and end
        // up as full shadow.
        while (traceLineIsOverMinHeight) {

          double xShift = 0;
          double yShift = 0;
          
          if (sunrayDirectionClockwise == 0 || sunrayDirectionClockwise == 360) {
            xShift = 0;
            yShift = traceLineStep;
          }
          else if (sunrayDirectionClockwise == 90) {
            xShift = traceLineStep;
            yShift = 0;
          }
          else if (sunrayDirectionClockwise == 180) {
            xShift = 0;
            yShift = -traceLineStep;
          }
          else if (sunrayDirectionClockwise == 270) {
            xShift = -traceLineStep;
            yShift = 0;
          }
          else {
            xShift = traceLineStep*xLength;
            yShift = traceLineStep*yLength;
          }
          
          int traceLineX = (int)Math.round(x+xShift);
          int traceLineY = (int)Math.round(y-yShift);
          
          // generating the height value on each pixel step on the trace line
          
          double traceLineFloorLengthX = Math.abs(traceLineX-x);
          double traceLineFloorLengthY = Math.abs(traceLineY-y);
          double traceLineFloorLength = Math.sqrt( Math.pow(traceLineFloorLengthX, 2) + Math.pow(traceLineFloorLengthY,2) );
          
          double traceLineHeightPixel = traceLineFloorLength * slope;
          double traceLineHeightPixelMeter = traceLineHeightPixel * meterPerPixel;
          double traceLineHeightMeter = heightStart + traceLineHeightPixelMeter;
          
          traceLineStep++;
          
          
          // stop conditions
          
          // out of the 3x3 height map area
          if (traceLineX >= heightMapSize + traceLineOversizeX || traceLineX < -traceLineOversizeX || traceLineY >= heightMapSize + traceLineOversizeY || traceLineY < -traceLineOversizeY) {
            break;
          }
          
          // reaching the minimal height
          if (traceLineHeightMeter <= minHeight) {
            break;
          }
          
          
          
          // Between the margin and the map the ray keeps descending without a height test until it
          // enters the map.
          if (traceLineX >= heightMapSize || traceLineX < 0 || traceLineY >= heightMapSize || traceLineY < 0) {
            continue;
          }

          // reaching an point with an greater height, abort and draw shadow
            
          float mapHeight = heightMap[traceLineY][traceLineX];
              
          if (mapHeight >= traceLineHeightMeter) {
            
            // create fuzzy circle on the light trace point and depending on the distance to the tracepoint
            
            for (double fuzzyY = -shadowFuzzyRadius; fuzzyY <= shadowFuzzyRadius; fuzzyY++) {
              for (double fuzzyX = -shadowFuzzyRadius; fuzzyX <= shadowFuzzyRadius; fuzzyX++) {
                
                // lightMap.length bounds both axes because all maps are square.
                if (traceLineY + fuzzyY < 0 || traceLineX + fuzzyX < 0 || traceLineY + fuzzyY >= lightMap.length || traceLineX + fuzzyX >= lightMap.length) {
                  continue;
                }
                
                // distance for the amount of shadow blending
                double distance = Math.sqrt( Math.pow(fuzzyX, 2) + Math.pow(fuzzyY,2) );
                
                float distanceLight = 0;
                                
                if (distance == 0) {
                  distanceLight = 1;
                }
                else {
                                
                  //direction to sun light for displaying the shadow at the correct side
                  double degree = 0;
                  
                  if (fuzzyX == 0) {
                    //TOP
                    if (fuzzyY < 0) {
                      degree = 0;
                    }
                    //DOWN
                    else {
                      degree = 180;
                    }
                  }
                  else if (fuzzyY == 0) {
                    //LEFT
                    if (fuzzyX < 0) {
                      degree = 270;
                    }
                    //RIGHT
                    else {
                      degree = 90;
                    }
                  }
                  // this should calculate all the angles
                  else {
                    // 0 is up and angles go clockwise, with y growing downwards. Example: fuzzyX
                    // 1, fuzzyY -1 gives 45; fuzzyX -1, fuzzyY -1 gives 135 + 180 = 315.
                    degree = Math.toDegrees(Math.atan(fuzzyY/fuzzyX))+90;
                    
                    if (fuzzyX < 0) {
                      degree += 180;
                    }
                  }
                  
                  
                  
                  double compareDegree = Math.abs(degree-sunrayDirectionClockwise);
                  
                  // draw shadow only when degree is < +-90°
                  boolean isBefore = compareDegree > 90;
                  
                              
                  
                  distance = Math.max(distance, 1);
                  // A neighbour gets 0.9 divided by its distance: 0.9 next to the hit and about
                  // 0.64 diagonally. The hit cell itself gets 1.
                  distanceLight = (float)(0.90f/Math.pow(distance,1));
                  
                  //checking if the trace points height at the fuzzy distance is over the traced mapheight
                  
                  float fuzzyHeight = heightMap[traceLineY + (int)fuzzyY][traceLineX + (int)fuzzyX];
                  
                  // correct depth fake if the heightlevel is "before" the actual point or "after" it and is higher/lower than or actual point
                  if (isBefore ? fuzzyHeight > mapHeight+(traceLineHeightPixelMeter/2d) : fuzzyHeight < mapHeight) {
                    // A neighbour counted as before the hit is dropped if it is higher than
                    // mapHeight plus half of traceLineHeightPixelMeter. That value is negative, so
                    // this limit lies below mapHeight. A neighbour after the hit is dropped if it
                    // is lower than mapHeight.
                    continue;
                  }
                  
                }
                
                lightMap[traceLineY + (int)fuzzyY][traceLineX + (int)fuzzyX] += distanceLight;
                lightCountMap[traceLineY + (int)fuzzyY][traceLineX + (int)fuzzyX] += 1f;
                
              }
            }
            
            // Only the first landing point of a ray is lit.
            break;
          }
          
        }
        
      }
    }
    
    // Only the centre tile plus a border of smoothingRadius is shaded, because the smoothing pass
    // reads around each output pixel.
    for (int y = 0 - smoothingRadius; y < tileSize + smoothingRadius; y++) {
      for (int x = 0 - smoothingRadius; x < tileSize + smoothingRadius; x++) {
        
        float lightValue = Math.min(lightMap[(tileSize) + y][(tileSize) + x],1f);
        float lightCountWeighted = lightCountMap[(tileSize) + y][(tileSize) + x]/(float)sunrayDampening;
        float lightValueWeighted = Math.min(lightValue * lightCountWeighted, 1f);
        
        float shadowValue = 1f-lightValueWeighted;
        
        // Example: light 0.9, count 2 and sunrayDampening 4 give 0.45 lit, so shadowValue is 0.55.
        // With shadowBaseIntensity 0.7 the opacity is about 98.
        float shadowOpacity = (float)((255f*shadowValue)*shadowBaseIntensity);
        
        // An alpha below 1 is zeroed, so faint residue draws nothing.
        if (shadowOpacity < 1) {
          shadowOpacity = 0;
        }
        
        if (shadowValue != 0f) {
          shadowMap[(tileSize) + y][(tileSize) + x] = shadowOpacity;
        }
        else {
          shadowMap[(tileSize) + y][(tileSize) + x] = 0;
        }
        
      }
    }

    // smoothing the shadow by adding to each pixel the surrounding pixel values by given amount of smoothingRadius
    if (smoothingRadius > 0) {
      for (int y = 0 - smoothingRadius; y < tileSize + smoothingRadius; y++) {
        for (int x = 0 - smoothingRadius; x < tileSize + smoothingRadius; x++) {
          float collectedValue = 0;
          float collectedValueCounter = 0;
          
          for (int smoothY = -smoothingRadius; smoothY <= smoothingRadius; smoothY++) {
            for (int smoothX = -smoothingRadius; smoothX <= smoothingRadius; smoothX++) {
              // the center pixel weighs as much as all surrounding pixels together
              if (smoothX == 0 && smoothY == 0) {
                // With radius 1 there are 8 neighbours. The centre weighs 8 of 16, so it counts as
                // half of the average.
                float surroundCount = (int)Math.pow( (smoothingRadius*2)+1, 2)-1;
                collectedValue += surroundCount*shadowMap[(tileSize) + y][(tileSize) + x];
                collectedValueCounter += surroundCount;
              }
              else {
                collectedValue += shadowMap[(tileSize) + y + smoothY][(tileSize) + x + smoothX];
                collectedValueCounter += 1;
              }
            }
          }
          
          float smoothedValue = collectedValue/collectedValueCounter;            
          shadowMapSmoothed[(tileSize) + y][(tileSize) + x] = smoothedValue;
        }
      }
    }
    else {
      // With no smoothing, both names refer to the same array.
      shadowMapSmoothed = shadowMap;
    }

    RenderImageLayer fakeDepthShadowLayer = renderRequest.getRenderImage().createLayer("fakeDepthShadow", tileOutputter.getTileSize());

    BufferedImage topImage = fakeDepthShadowLayer.getImage();
    WritableRaster topRaster = topImage.getRaster();

    for (int y = 0; y < tileSize; y++) {
      for (int x = 0; x < tileSize; x++) {
                
        float shadowColorRed = (float)shadowColor.getRed();
        float shadowColorGreen = (float)shadowColor.getGreen();
        float shadowColorBlue = (float)shadowColor.getBlue();
        float shadowOpacity = shadowMapSmoothed[(tileSize) + y][(tileSize) + x];
                
        // Each pixel gets four float bands, with the shadow colour as RGB. Alpha comes straight
        // from the smoothed map, which stays within 0..255 while shadowBaseIntensity stays within
        // 0..1.
        topRaster.setPixel(x, y, new float[]{ shadowColorRed, shadowColorGreen, shadowColorBlue, shadowOpacity } );
      
      }    
    }
            
    renderRequest.getRenderImage().mergeBackLayer(fakeDepthShadowLayer);
  }
}
