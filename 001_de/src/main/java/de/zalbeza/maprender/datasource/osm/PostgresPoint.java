package de.zalbeza.maprender.datasource.osm;

import de.zalbeza.maprender.datasource.IDatasourceGeometry;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;

import java.util.ArrayList;

/**
 * Class to easily deal with single points
 * 
 * 
 */
public class PostgresPoint implements IDatasourceGeometry
{
	/**
	 * Prefix in the geometry string to proof that the geometry
	 * belongs to a point 
	 */
	public static final String GEOMETRY_PREFIX = "POINT";
	
	
		
	/**
	 * Original string
	 */
	private String source;
	
	/**
	 * Represents the only point of this geometry
	 */
	private Point point;
	
	
	// ====================================================================
	
	/**
	 * Private default constructor for cloning
	 */
	private PostgresPoint ()
	{
	}

	
	/**
	 * Constructor with string to parse
	 * 
	 * @param geometryString
	 */
	public PostgresPoint (String geometryString)
	{
		// The unmodified string is kept here, because parsing only rewrites its own local copy.
		this.source				= geometryString;	
		this.parseGeometryString(geometryString);	
	}
	

	/**
	 * Check, if a string is capable for being parsed as a valid point
	 * 
	 * @param geometryString
	 * @return
	 */
	public static boolean isFittingGeometry (String geometryString)
	{
		// The opening parenthesis must directly follow the prefix, so "POINT (1 2)" with a space
		// is rejected. Null gives false.
		if (geometryString != null && geometryString.startsWith(GEOMETRY_PREFIX + "("))
			return true;
		return false;
	}
	
	
	/**
	 * Parses the geometry String into the point
	 * 
	 * @param geometryString
	 */
	private void parseGeometryString (String geometryString)
	{
		// normalize decimal separators
		geometryString = geometryString.replaceAll("/", ".");
		geometryString = geometryString.replaceAll("!", ".");
		
		// separate two negative ordinates into separate positive ones by inserting a comma (some of them can be scientific numbers e.g. 3.1e-8)
		geometryString = geometryString.replaceAll("([0-9])\\-([\\-0-9])", "$1,$2");
		
		// extract listed geometry
		String prefixToCut = GEOMETRY_PREFIX + "(";
 		// Strips "POINT(" and the final character, which is taken to be ")"; e.g. "POINT(10.5 -3)"
 		// leaves "10.5 -3".
 		geometryString = geometryString.substring(prefixToCut.length(), geometryString.length()-1);
 				
		// split into ordinates
		String[] webMercatorPoints = geometryString.split(" ");
		// Ordinates must be separated by a single space. Only the first two tokens are read, so a
		// third is ignored. Fewer than two throws ArrayIndexOutOfBoundsException, and non-numeric
		// text throws NumberFormatException; neither is caught in this class.
		Point mercatorPoint        = new Point (Double.parseDouble(webMercatorPoints[0]) , Double.parseDouble(webMercatorPoints[1]));
		this.point = mercatorPoint; 
	}

	
	/**
	 * Returns the POINT
	 * 
	 * @return
	 */
	public Point getPoint ()
	{
		return this.point;
	}
	
	
	/**
	 * Sets a specific point to this POINT
	 * 
	 * @param point
	 */
	public void setPoint (Point point)
	{
		this.point = point;
	}
	
	
	/**
	 * Return points not outside the bounding box
	 * 
	 * @param   boundingBox
	 * @return  A list containing the point if it lies within the bounding box, otherwise an empty list
	 */
	public ArrayList<Point> getPointsInBoundingBoxMercator (BoundingBox boundingBox)
	{
		// All four edges are inclusive, so a point exactly on the border is returned. A new list
		// is built per call and holds zero or one entry.
		ArrayList<Point> pointsInBoundingBox = new ArrayList<Point>();
		
		// check bounding box
		if (this.point.x >= boundingBox.left && this.point.x <= boundingBox.right &&
			this.point.y <= boundingBox.top  && this.point.y >= boundingBox.bottom)
		{
			pointsInBoundingBox.add(this.point);
		}
		
		return pointsInBoundingBox;
		
	}
	
	
	// implement interface(s) ===================================
	
	public String getSource()
	{
		return this.source;
	}
	
	
	/**
	 * Clone this instance
	 * 
	 * The point instance itself is shared with the clone
	 * 
	 * @returns Shallow clone of this object
	 */
	@Override
	public PostgresPoint clone()
	{
		PostgresPoint clone = new PostgresPoint();
		
		clone.source 		= this.source;
		// Since the Point is shared, setPoint on either copy rebinds only that copy's reference.
		clone.point 		= this.point;
		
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
		return	"PostgresPoint[" + 
				"#point=" + this.point + 
				", source=" + this.source + 
				"]";
	}
	
	
}
