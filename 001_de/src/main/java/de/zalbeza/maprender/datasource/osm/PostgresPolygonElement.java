package de.zalbeza.maprender.datasource.osm;

import de.zalbeza.maprender.datasource.kml.KmlLineString;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.math.GeoCalculator;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to represent one ring of a PostgresPolygon as a list of points
 * 
 *
 */
public class PostgresPolygonElement
{
	// log
	protected Logger log = LoggerFactory.getLogger(this.getClass());	
	
	
	/**
	 * Original string
	 */
	private String source;
	
	/**
	 * Represents the points of this geometry
	 */
	private Point[]	points = null;
	
	
	// ====================================================================
	
	/**
	 * Private default constructor for cloning
	 */
	private PostgresPolygonElement ()
	{
	}
	
	
	/**
	 * Constructor with string to parse
	 * 
	 * @param geometryString
	 */
	public PostgresPolygonElement (String geometryString)
	{
		this.source				= geometryString;	
		// Keeps the unmodified string, because normalization only changes the local copy.
		this.parseGeometryString(geometryString);	
	}
	
	
	/**
	 * Constructor with only a given PostgresLineString
	 * in ClosedLine as data source
	 * 
	 * @param closedLineString
	 */
	public PostgresPolygonElement (PostgresLineString closedLineString)
	{
		this.source	= closedLineString.getSource();
		// The array returned by getPoints is stored as is, without a copy here.
		this.points	= closedLineString.getPoints();
	}
	
	
	/**
	 * Convert given LatLon KmlLineString to PostgresPolygonElement
	 * using mercator projection coordinates
	 * 
	 * @param kmlLineString
	 */
	public PostgresPolygonElement (KmlLineString kmlLineString)
	{
		this.source	= kmlLineString.getSource();
				
		// convert lat lon points to mercator points 
		this.points = this.convertLatLonLineStringToMercatorPoints(kmlLineString.getPoints());
	}
	
	
	/**
	 * Parses the geometry String into separate points
	 *  
	 * @param geometryString
	 */
	private void parseGeometryString (String geometryString)
	{
		// normalize decimal separators
		geometryString = geometryString.replaceAll("/", ".");
		// Same normalization as in PostgresPoint, so both classes accept the same separators.
		geometryString = geometryString.replaceAll("!", ".");
		
		// separate two negative ordinates into separate positive ones by inserting a comma (some of them can be scientific numbers e.g. 3.1e-8)
		geometryString = geometryString.replaceAll("([0-9])\\-([\\-0-9])", "$1,$2");
		
		// split into individual points
		String[] pointsList = geometryString.split(",");		
		
		// alloc Point array
		this.points = new Point[pointsList.length];
		
		// Any failure, such as a missing ordinate or non-numeric text, is logged with the
		// normalized string and rethrown unchecked. The points array is then left partly filled.
		try	{			
			for (int i = 0; i < pointsList.length; i++)
			{
				// Each point must be "x y" with exactly one space and no space after the comma. "1
				// 2, 3 4" yields an empty first token for the second point and fails to parse.
				String[] webMercatorPoints = pointsList[i].split(" ");
				
				// store points in point array
				Point mercatorPoint        = new Point (
						Double.parseDouble(webMercatorPoints[0]),
						Double.parseDouble(webMercatorPoints[1])
						);	
				
				this.points[i] = mercatorPoint;
			}		
		} catch (Exception e)	{
			log.error("parseGeometryString: could not parse geometry string: " + geometryString);
			throw new RuntimeException(e);
		}
	}
		
	
	/**
	 * Returns the points of the geometry
	 * 
	 * @return
	 */
	public Point[] getPoints()
	{
		return this.points;
	}
	
	
	/**
	 * Return points not outside the bounding box
	 * 
	 * @param   boundingBox
	 * @return  A list of the points lying within the bounding box
	 */
	public ArrayList<Point> getPointsInBoundingBoxMercator (BoundingBox boundingBox)
	{
		ArrayList<Point> pointsInBoundingBox = new ArrayList<Point>();
		
		// filter by bounding box
		for (Point point : this.points)
		{
			// All four edges are inclusive.
			if (	point.x >= boundingBox.left && point.x <= boundingBox.right &&
					point.y <= boundingBox.top  && point.y >= boundingBox.bottom)
			{
				pointsInBoundingBox.add(point);
			}			
		}
		
		return pointsInBoundingBox;
		
	}
	
	
	/**
	 * Return true, if at least one point of the geometry lies within the bounding box
	 * 
	 * @param boundingBox
	 * @return
	 */
	public boolean hasPointsInBoundingBoxMercator (BoundingBox boundingBox)
	{
		// Builds the full filtered list only to test whether it is empty.
		return this.getPointsInBoundingBoxMercator(boundingBox).size() > 0;
	}


	// ============================================================================	
	
	/**
	 * Returns the original source string of this geometry
	 * 
	 * @return
	 */
	public String getSource ()
	{
		return this.source;
	}
	

	/**
	 * Transform internal points to int array for e.g. Graphics.fill-method
	 * 
	 * @param pointsToArray
	 * @return
	 */
	public static int[][] getPointsAsIntArray (ArrayList<Point> pointsToArray)
	{
		int[] xValues = new int[pointsToArray.size()]; 
		int[] yValues = new int[pointsToArray.size()];
		
		for (int i = 0; i < pointsToArray.size(); i++ )
		{
			// Casting truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2. The Point[]
			// overload below rounds instead.
			xValues[i] = (int) pointsToArray.get(i).getX();
			yValues[i] = (int) pointsToArray.get(i).getY();
		}
		
		// Row 0 holds x and row 1 holds y, both as long as the input.
		return new int[][] {xValues, yValues};
	}
	
	
	/**
	 * Transform internal points to int array for e.g. Graphics.fill-method
	 * 
	 * @param pointsToArray
	 * @return
	 */
	public static int[][] getPointsAsIntArray (Point[] pointsToArray)
	{
		int[] xValues = new int[pointsToArray.length]; 
		int[] yValues = new int[pointsToArray.length];
		
		for (int i = 0; i < pointsToArray.length; i++ )
		{
			// Math.round returns a long that is cast to int. Halves round up, so 2.5 gives 3 and
			// -2.5 gives -2.
			xValues[i] = (int) Math.round(pointsToArray[i].getX());
			yValues[i] = (int) Math.round(pointsToArray[i].getY());
		}
		
		return new int[][] {xValues, yValues};
	}
	
	
	/**
	 * Same layout as getPointsAsIntArray, with values kept unrounded.
	 */
	public static double[][] getPointsAsDoubleArray (ArrayList<Point> pointsToArray)
	{
		double[] xValues = new double[pointsToArray.size()]; 
		double[] yValues = new double[pointsToArray.size()];
		
		for (int i = 0; i < pointsToArray.size(); i++ )
		{
			xValues[i] = pointsToArray.get(i).getX();
			yValues[i] = pointsToArray.get(i).getY();
		}
		
		return new double[][] {xValues, yValues};
	}
	
	
	/**
	 * Returns PostgresPolygonElement as PostgresLineString.
	 * This makes sense to use Polygons in LineString-Methods.
	 * 
	 * @return
	 */
	public PostgresLineString getAsLineString()
	{
		// The line string receives this element's own points array, not a copy.
		PostgresLineString lineString = new PostgresLineString(this.source, this.points);		
		return lineString;
	}
	
	
	/**
	 * Return the bounding box of this polygon only
	 * 
	 * Master BB must be handles elsewhere!
	 * 
	 * @param topIsMinY
	 * @return
	 */
	public BoundingBox getBoundingBox (boolean topIsMinY)
	{
		BoundingBox result = new BoundingBox(this.points, topIsMinY);
		return result;
	}
	
	
	/**
	 * Convert LatLon Linestring to Mercator points
	 * 
	 * @param latLonPoints
	 * @return
	 */
	protected Point[] convertLatLonLineStringToMercatorPoints (Point[] latLonPoints)
	{
		// The output has the same length and order as the input.
		GeoCalculator geoCalculator = new GeoCalculator();
		
		Point[] mercatorPoints = new Point[latLonPoints.length];		
		for (int i = 0; i < latLonPoints.length; i++)
		{
			mercatorPoints[i] = geoCalculator.convertLatLonToMercator(latLonPoints[i]);
		}
		
		return mercatorPoints;		
	}


	/**
	 * Clone this instance
	 * 
	 * Creates a separate point array, the points themselves are shared
	 * 
	 * @returns Clone of this object
	 */
	@Override
	public PostgresPolygonElement clone()
	{
		// create PostgresPolygonElement
		PostgresPolygonElement clone = new PostgresPolygonElement();
				
		// copy strings
		clone.source = this.source;
		
		// create separate Point array, copy all point references
		clone.points = new Point[this.points.length];
		System.arraycopy(this.points, 0, clone.points, 0, this.points.length);
		
		return clone;
	}
	
	
	// ==================================================================================
	
	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Only the point count is printed, not the source.
		return	"PostgresPolygonElement[" + 
				"#points=" + this.points.length + 
				"]";
	}
	
	
}
