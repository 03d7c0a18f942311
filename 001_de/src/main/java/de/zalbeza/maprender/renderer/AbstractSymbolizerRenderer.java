/*
 * Provides shared helpers for the symbolizer renderers that extend this class: debug drawing of
 * geometry and blocking items, resolving text and colors from rule expressions against a
 * result-set cache, projecting lat/lon or Mercator points into tile-local pixels, thinning and
 * filtering point lists, halo strokes, symbol recoloring and zoom-dependent scale factors. Each
 * debug painter saves the canvas state through CanvasStash, draws with a one-pixel opaque round
 * stroke and restores the state, so callers keep their own color, stroke and composite.
 * extractColorFromCData relies on extractText when a rule supplies an expression; the other
 * helpers are independent and share only the logger.
 */
package de.zalbeza.maprender.renderer;

import de.zalbeza.maprender.datasource.RenderResultSetCache;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Circle;
import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.LineSequence;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;
import de.zalbeza.maprender.renderer.blocking.AbstractBlockingItem;
import de.zalbeza.maprender.renderer.blocking.RenderTextLineItem;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handle composite, debug log, ...
 *
 */
public abstract class AbstractSymbolizerRenderer {

  /**
   * Created with getClass(), so log entries carry the concrete subclass name rather than this
   * abstract class.
   */
  protected Logger log = LoggerFactory.getLogger(getClass());

  /**
   * RGBA components all zero, as floats.
   */
  public static final float[] COLOR_TRANSPARENT = { 0.0f, 0.0f, 0.0f, 0.0f };

  /**
   * Casts the box's doubles to ints, truncating toward zero, and draws it through the Rectangle2D
   * overload.
   */
  protected void DEBUG_PAINT_RECTANGLE(Graphics2D canvas, Color color, BoundingBox bbox) {
    Rectangle rect = new Rectangle((int) bbox.getLeft(), (int) bbox.getTop(), (int) bbox.getWidth(), (int) bbox.getHeight());
    DEBUG_PAINT_RECTANGLE(canvas, color, rect);
  }

  protected void DEBUG_PAINT_RECTANGLE(Graphics2D canvas, Color color, Rectangle2D rect) {
    // Saved before any setting changes; the matching restore below hands the caller back its
    // color, stroke and composite.
    CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);

    canvas.setColor(color);
    canvas.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

    canvas.draw(rect);

    CanvasStash.restoreCanvas(canvas, canvasStash);
  }

  protected void DEBUG_PAINT_POINT(Graphics2D canvas, Color color, Point point) {
    CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);

    canvas.setColor(color);
    canvas.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

    // Two diagonals 20 pixels long centered on the point form an X; a point at (50,50) gives lines
    // (40,40)-(60,60) and (40,60)-(60,40).
    canvas.drawLine((int) (point.getX() - 10.0), (int) (point.getY() - 10.0), (int) (point.getX() + 10.0), (int) (point.getY() + 10.0));
    canvas.drawLine((int) (point.getX() - 10.0), (int) (point.getY() + 10.0), (int) (point.getX() + 10.0), (int) (point.getY() - 10.0));

    CanvasStash.restoreCanvas(canvas, canvasStash);
  }

  protected void DEBUG_PAINT_POINT_LIST(Graphics2D canvas, Color color, ArrayList<Point> points) {
    CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);

    canvas.setColor(color);
    canvas.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

    // Three separate passes so that, across all points, the white label discs cover the crosses
    // and the index numbers are drawn on top of the discs.
    for (int i = 0; i < points.size(); i++) {
      Point point = points.get(i);
      canvas.drawLine((int) (point.getX() - 10.0), (int) (point.getY() - 10.0), (int) (point.getX() + 10.0), (int) (point.getY() + 10.0));
      canvas.drawLine((int) (point.getX() - 10.0), (int) (point.getY() + 10.0), (int) (point.getX() + 10.0), (int) (point.getY() - 10.0));
    }
    canvas.setColor(Color.WHITE);
    for (int i = 0; i < points.size(); i++) {
      Point point = points.get(i);
      // 12-pixel disc whose left edge is 4 pixels right of the point, vertically centered on it,
      // as background for the index label.
      canvas.fillOval((int) (point.getX() + 4.0), (int) (point.getY() - 6.0), 12, 12);
    }
    canvas.setColor(color);
    for (int i = 0; i < points.size(); i++) {
      Point point = points.get(i);
      canvas.drawString(i + "", (int) (point.getX() + 7.0), (int) (point.getY() + 3.0));
    }

    CanvasStash.restoreCanvas(canvas, canvasStash);
  }

  protected void DEBUG_PAINT_CROSS(Graphics2D canvas, Color color, Point point) {
    CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);

    canvas.setColor(color);
    canvas.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

    // Unlike DEBUG_PAINT_POINT this draws an upright plus, with arms of 10 pixels to each side.
    canvas.drawLine((int) (point.getX() - 10.0), (int) point.getY(), (int) (point.getX() + 10.0), (int) point.getY());
    canvas.drawLine((int) point.getX(), (int) (point.getY() + 10.0), (int) point.getX(), (int) (point.getY() - 10.0));

    CanvasStash.restoreCanvas(canvas, canvasStash);
  }

  protected void DEBUG_PAINT_LINE(Graphics2D canvas, Color color, Point start, Point stop) {
    CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);

    canvas.setColor(color);
    canvas.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

    canvas.drawLine((int) start.getX(), (int) start.getY(), (int) stop.getX(), (int) stop.getY());

    CanvasStash.restoreCanvas(canvas, canvasStash);
  }

  protected void DEBUG_PAINT_LINE_SEQUENCE(Graphics2D canvas, Color color, LineSequence lineSequence) {
    CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);

    canvas.setColor(color);
    canvas.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

    for (Line line : lineSequence.getLines()) {
      Point start = line.getStart();
      Point stop = line.getStop();
      canvas.drawLine((int) start.getX(), (int) start.getY(), (int) stop.getX(), (int) stop.getY());
    }

    CanvasStash.restoreCanvas(canvas, canvasStash);
  }

  protected void DEBUG_PAINT_CIRCLE(Graphics2D canvas, Color color, Circle circle) {
    CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);

    canvas.setColor(color);
    canvas.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

    // drawOval takes the bounding box, so its corner is center minus radius and its size is the
    // diameter; center (30,40) with radius 5 gives box (25,35,10,10).
    canvas.drawOval((int) (circle.getCenter().getX() - circle.getRadius()), (int) (circle.getCenter().getY() - circle.getRadius()),
        (int) (circle.getRadius() * 2.0d), (int) (circle.getRadius() * 2.0d));

    CanvasStash.restoreCanvas(canvas, canvasStash);
  }

  /**
   * draws the bounding circles of a text line item, or the bounding boxes of any other blocking item
   *
   */
  protected void DEBUG_PAINT_BLOCKING_ITEM(Graphics2D canvas, Color color, AbstractBlockingItem blockingItem) {
    CanvasStash canvasStash = CanvasStash.saveCanvas(canvas);

    canvas.setColor(color);
    canvas.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

    if (blockingItem instanceof RenderTextLineItem) {
      RenderTextLineItem blockingTextLine = (RenderTextLineItem) blockingItem;
      for (Circle circle : blockingTextLine.getBoundingCircles()) {
        canvas.drawOval((int) (circle.getCenter().getX() - circle.getRadius()), (int) (circle.getCenter().getY() - circle.getRadius()), (int) (circle.getRadius() * 2.0),
            (int) (circle.getRadius() * 2.0));
      }
    } else {
      for (BoundingBox box : blockingItem.getBoundingBoxes()) {
        Rectangle rectangle = box.getRectangle();
        canvas.draw(rectangle);
      }
    }
    CanvasStash.restoreCanvas(canvas, canvasStash);
  }

  /**
   * get color from rule
   *
   */
  protected Color extractColorFromCData(Optional<String> optionalCDataColor, Color directColor, RenderResultSetCache resultSetCache, Float strokeOpacity) {
    // The expression is resolved only when it is present and a cache exists; otherwise directColor
    // is used. Both paths pass through ColorUtil.getColor with strokeOpacity, so the opacity
    // applies equally to rule-derived and direct colors.
    if (optionalCDataColor.isPresent() && resultSetCache != null) {
      String textValue = extractText(optionalCDataColor, resultSetCache);

      Color preColor = ColorUtil.getColorFromString(textValue);
      Color color = ColorUtil.getColor(preColor, strokeOpacity);
      return color;

    } else {
      Color color = ColorUtil.getColor(directColor, strokeOpacity);

      return color;
    }
  }
  
  /**
   * Resolves a rule text expression: bracketed parts such as [name] are column names read from
   * resultSetCache, and the parts between them are literals that lose their '+' signs, have the
   * two characters backslash-n turned into a newline, are trimmed and lose their quote character.
   * For example [name] + ' (' + [ref] + ')' splits into [name], " + ' (' + ", [ref] and " + ')'",
   * giving name + " (" + ref + ")". An absent expression logs an error and yields an empty string.
   */
  protected String extractText(Optional<String> optionalTextTableColumn, RenderResultSetCache resultSetCache) {
    
    if(!optionalTextTableColumn.isPresent()) {
      log.error("extractText: textSymbolizer did not provide a text identifier");
      return "";
    }
    
    
    
    String textTableColumn = optionalTextTableColumn.get();
    
    // remove <![CDATA[
    if (textTableColumn.startsWith("<![CDATA")) {
      // Drops the 8-character <![CDATA prefix and, by cutting one before the last ']', the
      // trailing ]]>; the leading '[' that remains is absorbed by the scan below, which restarts
      // at the next '[' and adds only an empty literal.
      textTableColumn = textTableColumn.substring(8);
      textTableColumn = textTableColumn.substring(0, textTableColumn.lastIndexOf("]") - 1);
    }

    ArrayList<String> columns = new ArrayList<>();
    
    // search brackets
    int indexOpeningBracked = 0;
    int indexClosingBracked = 0;
    // Single pass: each '[' closes the literal running since the previous ']', each ']' closes a
    // bracketed column, and at the last character any text after the last ']' is added as a final
    // literal.
    for (int i = 0; i < textTableColumn.length(); i++) {
      if (textTableColumn.charAt(i) == '[') {
        indexOpeningBracked = i;
        if(i > 0) {
          columns.add(textTableColumn.substring(indexClosingBracked + 1, indexOpeningBracked));
        }
      }
      if (textTableColumn.charAt(i) == ']') {
        indexClosingBracked = i;
        columns.add(textTableColumn.substring(indexOpeningBracked, indexClosingBracked + 1));
      }
      if(i == textTableColumn.length() - 1 && indexClosingBracked != i) {
        // starting bracket is missing
        if(indexClosingBracked == 0) {
          // indexClosingBracked still 0 means no ']' has been seen, so the tail is taken from
          // index 0 instead of from after a bracket.
          columns.add(textTableColumn.substring(indexClosingBracked, i +1));
        } else {
        columns.add(textTableColumn.substring(indexClosingBracked + 1, i +1));
        }
      }
    }
    
    String result = "";
    for(String column : columns) {
      if(column.startsWith("[") && column.endsWith("]")) {
          column = column.substring(1, column.length()-1);
          
          // get text from table
          try {
              // A null value counts as empty; a lookup exception is logged and that column
              // contributes nothing, so the rest of the text is still assembled.
              String textValue = resultSetCache.getString(column);
              
              if(textValue == null) {
                textValue = "";  
              }
              result += textValue;
          } catch (Exception e) {
              log.error("extractText: could not get text: textTableColumn=" + textTableColumn, e);
          }
      } else {
        // remove spaces, quotes etc
        column = column.replaceAll("\\+", "").trim();
        column = column.replaceAll("\\\\n", "\n").trim();
        
        
        if(column.length() > 0) {
          // remove quotes
          char stringIdentifier = (char) 36;
          for(int i = 0; i < column.length(); i++) {
            if(column.charAt(i) == 39 || column.charAt(i) == 34) {
              stringIdentifier = column.charAt(i);
              break;
            }
          }
          if(stringIdentifier != (char) 36) {
            column = column.replaceAll("" + stringIdentifier, "");
          }
        }
        result += column;
      }
    }
    return result;

  }

  /**
   * Passes each point's x then y to getLonLatToPixel for world pixels at this zoom, then subtracts
   * the tile's pixel offset to get tile-local coordinates. The result keeps the input's length and
   * order, and each returned Point is shifted in place before being stored.
   */
  protected Point[] convertLatLonLineStringToTilePoints(Point[] latLonPoints, double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter) {
    Point[] xyTilePoints = new Point[latLonPoints.length];
    for (int i = 0; i < latLonPoints.length; i++) {
      Point point = latLonPoints[i];
      Point xyPixel = tileOutputter.getLonLatToPixel(point.getX(), point.getY(), zoom);
      xyPixel.x -= xOffset;
      xyPixel.y -= yOffset;
      xyTilePoints[i] = xyPixel;
    }
    return xyTilePoints;
  }

  /**
   * Same as the lat/lon variant, with each Mercator point first converted to lat/lon through
   * geoCalculator.
   */
  protected Point[] convertMercatorLineStringToTilePoints(Point[] mercatorPoints, double xOffset, double yOffset, double zoom, AbstractMapTileOutput tileOutputter, GeoCalculator geoCalculator) {
    Point[] xyTilePoints = new Point[mercatorPoints.length];
    for (int i = 0; i < mercatorPoints.length; i++) {
      Point pointLatLon = geoCalculator.convertMercatorToLatLon(mercatorPoints[i]);
      Point xyPixel = tileOutputter.getLonLatToPixel(pointLatLon.getX(), pointLatLon.getY(), zoom);
      xyPixel.x -= xOffset;
      xyPixel.y -= yOffset;
      xyTilePoints[i] = xyPixel;
    }
    return xyTilePoints;
  }

  /**
   * A radius of 2 gives a round-capped stroke 3.5 pixels wide; a zero or negative radius means no
   * halo and returns empty.
   */
  protected Optional<BasicStroke> getTextHaloStroke(float haloRadius) {
    if (haloRadius > 0.0f) {
      // widen the halo by 1.5 pixels
      haloRadius += 1.5f;
      return Optional.of(new BasicStroke(haloRadius, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    }
    return Optional.empty();
  }

  /**
   * replaces all black pixels with the mask color, keeping their alpha; all other pixels become transparent
   *
   */
  protected BufferedImage getMaskedSymbol(BufferedImage symbol, Color mask) {
    return getMaskedSymbol(symbol, mask, false);
  }

  /**
   * Works on a copy of the symbol's data with the same color model, so the input image keeps its
   * pixels. Four bands are read per pixel; only pixels whose first three bands are all zero are
   * recolored, keeping their fourth band as alpha, and every other pixel is written as four zeros.
   * With log set, the band values before and after are printed row by row.
   */
  protected BufferedImage getMaskedSymbol(BufferedImage symbol, Color mask, boolean log) {

    ColorModel cm = symbol.getColorModel();
    WritableRaster symbolRaster = symbol.copyData(null);
    BufferedImage result = new BufferedImage(cm, symbolRaster, false, null);
    WritableRaster raster = result.getRaster();
    
    Raster symbolData = symbol.getRaster();
    int[] symbolPixel = new int[4];
    int width = symbol.getWidth();
    int height = symbol.getHeight();

    int[][][] rasterBefore = new int[height][width][4];
    int[][][] rasterAfter = new int[height][width][4];

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        symbolPixel = symbolData.getPixel(x, y, symbolPixel);

        if (log) {
          // The clone is needed because getPixel refills the same array on every iteration.
          rasterBefore[y][x] = symbolPixel.clone();
        }

        int[] newSymbolPixel = new int[4];
        if (symbolPixel[0] == 0 && symbolPixel[1] == 0 && symbolPixel[2] == 0) {
          newSymbolPixel[0] = mask.getRed();
          newSymbolPixel[1] = mask.getGreen();
          newSymbolPixel[2] = mask.getBlue();
          newSymbolPixel[3] = symbolPixel[3];
        }

        raster.setPixel(x, y, newSymbolPixel);

        if (log) {
          rasterAfter[y][x] = newSymbolPixel;
        }
      }
    }

    result.setData(raster);

    if (log) {
      System.out.println("########################################################################### before ");
      for (int y = 0; y < height; y++) {
        String line = "";
        for (int x = 0; x < width; x++) {
          int[] pixel = rasterBefore[y][x];
          line += "[" + pixel[0] + "," + pixel[1] + "," + pixel[2] + "," + pixel[3] + "], ";
        }
        System.out.println("######################################### " + line);
      }

      System.out.println("########################################################################### after ");
      for (int y = 0; y < height; y++) {
        String line = "";
        for (int x = 0; x < width; x++) {
          int[] pixel = rasterAfter[y][x];
          line += "[" + pixel[0] + "," + pixel[1] + "," + pixel[2] + "," + pixel[3] + "], ";
        }
        System.out.println("######################################### " + line);
      }
    }

    return result;
  }

  /**
   * Returns scaleMultiplicator raised to (19 - zoom), divided by (19 - zoom); zoom 17 with
   * multiplier 2 gives 2^2 / 2 = 2. At zoom 19 the divisor is zero and the result is positive
   * infinity.
   */
  protected double getZoomScaleMultiplicator(double zoom, double scaleMultiplicator) {
    double inverseZoom = 19.0d - zoom;
    double scaler = Math.pow(scaleMultiplicator, inverseZoom);
    return 1d / inverseZoom * scaler;
  }

  /**
   * Thins a path: keeps the first point, the last point, and any point at least minDistance from
   * the previously kept one. X positions 0, 3, 6, 7 with minDistance 5 keep 0, 6 and 7. An empty
   * list yields an empty result.
   */
  protected ArrayList<Point> cleanup(ArrayList<Point> xyTilePoints, double minDistance) {

    ArrayList<Point> result = new ArrayList<>();

    Point lastRenderedPoint = null;
    for (int i = 0; i < xyTilePoints.size(); i++) {
      Point point = xyTilePoints.get(i);

      if (i == 0) {
        lastRenderedPoint = point;
        // always add first
        result.add(point);
      } else {
        double distanceToLastRenderedPoint = lastRenderedPoint.getDistance(point);

        if (distanceToLastRenderedPoint >= minDistance || i == xyTilePoints.size() - 1) {
          lastRenderedPoint = point;
          result.add(point);
        }
      }
    }

    return result;
  }

  /**
   * Keeps only the points inside bbox, in their original order; segments crossing the edge are not
   * cut, so a path that leaves and re-enters the box is joined directly.
   */
  protected ArrayList<Point> clip(ArrayList<Point> allPoints, BoundingBox bbox) {
    ArrayList<Point> clippedPoints = new ArrayList<>();

    for (int i = 0; i < allPoints.size(); i++) {
      Point currentPoint = allPoints.get(i);
      if (bbox.contains(currentPoint)) {
        clippedPoints.add(currentPoint);
      }
    }
    return clippedPoints;
  }

  protected double getZoomScaleMultiplicatorTextLine(double zoom) {
    double[] results = { 1.0d, // z0
        1.0d, // z1
        0.9d, // z2
        0.9d, // z3
        0.9d, // z4
        0.9d, // z5
        0.9d, // z6
        0.9d, // z7
        0.9d, // z8
        0.9d, // z9
        0.9d, // z10
        0.9d, // z11
        0.9d, // z12
        0.9d, // z13
        0.9d, // z14
        0.9d, // z15
        0.9d, // z16
        0.9d, // z17
        0.9d, // z18
        0.9d, // z19
        0.9d // z20
    };

    // Indexes by truncated zoom, so 2.7 uses the z2 entry 0.9; a truncated zoom outside 0 to 20
    // throws ArrayIndexOutOfBoundsException.
    return results[(int) zoom];
  }

  /**
   * Parses a comma-separated list such as "1.5,3" into [1.5, 3.0]; null or empty input gives an
   * empty list, and a non-numeric entry makes Float.parseFloat throw NumberFormatException.
   */
  protected ArrayList<Float> parseSkipHeights(String skipHeightsString) {
    ArrayList<Float> result = new ArrayList<>();

    if (skipHeightsString == null || skipHeightsString.isEmpty()) {
      return result;
    }

    String[] skipHeightsArray = skipHeightsString.split(",");

    for (int i = 0; i < skipHeightsArray.length; i++) {
      result.add(Float.parseFloat(skipHeightsArray[i]));
    }

    return result;
  }

}
