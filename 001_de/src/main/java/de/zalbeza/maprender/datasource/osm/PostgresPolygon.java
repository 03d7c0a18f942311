package de.zalbeza.maprender.datasource.osm;

import de.zalbeza.maprender.datasource.IDatasourceGeometry;
import de.zalbeza.maprender.datasource.kml.KmlLineString;
import de.zalbeza.maprender.geom.BoundingBox;

import java.util.ArrayList;

/**
 * Class to deal with one polygon, like parsing and storing
 * coordinates of the rings and inner rings etc
 * 
 *
 */
public class PostgresPolygon implements IDatasourceGeometry
{
	/**
	 * Prefix in the geometry string to proof that the geometry
	 * belongs to a polygon 
	 */
	public static final String GEOMETRY_PREFIX = "POLYGON";
	
	
	
	/**
	 * Original string
	 */
	protected String source;
	
	
	/**
	 * All PostgresPolygonElement of the polygon (only one in most cases)
	 */
	protected PostgresPolygonElement[] polygonElements = null;
	
		
	
	
	
	
	// ==========================================================================
	
	/**
	 * Protected default constructor for cloning
	 */
	protected PostgresPolygon ()
	{
	}

	
	/**
	 * Constructor with string to parse
	 * 
	 * @param geometryString
	 */
	public PostgresPolygon (String geometryString)
	{
		// Keeps the unmodified string, while parsing works on a trimmed local copy.
		this.source			= geometryString;		
		this.parseGeometryString(geometryString);	
	}
	

	/**
	 * Constructor to create a polygon from this LineString,
	 * should ONLY be used with CLOSED LINESTRINGS
	 * 
	 * @param closedLineString
	 */
	public PostgresPolygon (PostgresLineString closedLineString)
	{
		// No closure check is made here; the caller must pass a closed line string.
		this.source			= closedLineString.getSource();
		
		this.parseClosedLineString(closedLineString);
	}
	
	
	/**
	 * Create a PostgresPolygon instance and convert the 
	 * KML LineString into it
	 * 
	 * @param kmlLineString
	 */
	public PostgresPolygon (KmlLineString kmlLineString)
	{
		this.source = kmlLineString.getSource();
		this.initFromKmlLineString(kmlLineString);
	}	
	
	

	/**
	 * Check, if a string is capable for being parsed as a valid polygon
	 * 
	 * @param geometryString
	 * @return
	 */
	public static boolean isFittingGeometry (String geometryString)
	{
		// Same rule as for points: "POLYGON ((...))" with a space after the prefix is rejected,
		// and null gives false.
		if (geometryString != null && geometryString.startsWith(GEOMETRY_PREFIX + "("))
			return true;
		return false;
	}
	
	
	/**
	 * Takes a closed LineString like e.g. "120 33,100 34,140 100,120 33"
	 * and stores it as a polygon
	 * 
	 * @param closedLineString
	 */
	protected void parseClosedLineString (PostgresLineString closedLineString)
	{
		PostgresPolygonElement element = new PostgresPolygonElement(closedLineString);
		this.polygonElements = new PostgresPolygonElement[] {element};
	}
	
	
	/**
	 * Parses the geometry String into separate points
	 * 
	 * @param geometryString
	 */
	protected void parseGeometryString (String geometryString)
	{		
		// extract all listed elements of the polygon
		// e.g. POLYGON((a)) or POLYGON ((aa),(bb))
		
		String prefixToCut = GEOMETRY_PREFIX + "(";
 		// Strips "POLYGON(" and the last character; "POLYGON((1 2,3 4),(5 6,7 8))" leaves "(1 2,3
 		// 4),(5 6,7 8)".
 		geometryString = geometryString.substring(prefixToCut.length(), geometryString.length()-1);

 		// split into separate elements String arrays
 		ArrayList<String> blocks = new ArrayList<String>();	
 		// -1 means no parenthesis seen yet; both markers are reset after each block is taken.
 		int indexBlockStart = -1;
 		int indexBlockEnd   = -1;
 		for (int i = 0; i < geometryString.length(); i++)
 		{
 			if (geometryString.charAt(i) == '(')
 				indexBlockStart = i;
 			if (geometryString.charAt(i) == ')')
 				indexBlockEnd = i;
 			
 			// Fires on each ')' seen after the most recent '('. Only the latest '(' is remembered,
 			// so nested parentheses yield the innermost text. Text between blocks, such as the
 			// separating commas, is dropped.
 			if (indexBlockEnd > indexBlockStart)
 			{
 				// For the example above this gives "1 2,3 4" and "5 6,7 8", one element per ring,
 				// in input order.
 				blocks.add(geometryString.substring(indexBlockStart+1, indexBlockEnd));
 				indexBlockStart = -1;
 				indexBlockEnd   = -1;
 			}
 		}
 				
		// alloc all PostgresPolygonElements
 		this.polygonElements = new PostgresPolygonElement[blocks.size()];	
 		// Input without any parenthesised block leaves an empty array, for which getBoundingBox
 		// returns null.
 		for (int i = 0; i < blocks.size(); i++ )
 		{
 			this.polygonElements[i] = new PostgresPolygonElement(blocks.get(i));
 		}
	}
	
	
	/**
	 * Fill this PostgresPolygon instance with data converted from the given
	 * KmlLineString instance
	 * 
	 * @param kmlLineString
	 */
	protected void initFromKmlLineString (KmlLineString kmlLineString)
	{
		// PostgresPolygon has one PostgresPolygonElement only
		this.polygonElements = new PostgresPolygonElement[1];
		// The element converts the KML lat/lon points to mercator itself.
		this.polygonElements[0] = new PostgresPolygonElement(kmlLineString);		
	}
	
	
	public String getSource()
	{
		return this.source;
	}

	
	/**
	 * Returns the PostgresPolygonElements as array
	 * 
	 * @return
	 */
	public PostgresPolygonElement[] getPolygonElements ()
	{
		return this.polygonElements;
	}
	
	
	/**
	 * Return the bounding box of this polygon only (without elevation data)
	 * 
	 * Master BB must be handles elsewhere!
	 * 
	 * @param topIsMinY
	 * @return
	 */
	public BoundingBox getBoundingBox (boolean topIsMinY)
	{
		// Only the first element is measured, so later rings never widen the box.
		if (this.polygonElements.length > 0)
		{
			// TODO:  Adapt to possible multiple outer borders of multipolygons? dunno if this possible at all...
			BoundingBox result = new BoundingBox(this.polygonElements[0].getPoints(), topIsMinY);
			return result;
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * Clone this instance
	 * 
	 * @returns Clone of this object with cloned polygon elements
	 */
	@Override
	public PostgresPolygon clone()
	{
		PostgresPolygon clone = new PostgresPolygon();
		
		clone.source 		= this.source;
		
		// clone polygonElements
		clone.polygonElements = new PostgresPolygonElement[this.polygonElements.length];
		// Each element clone gets its own point array, but the Point objects stay shared with this
		// polygon.
		for (int i = 0; i < this.polygonElements.length; i++)
			clone.polygonElements[i] = this.polygonElements[i].clone();
		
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
		return	"PostgresPolygon[" + 
				"#polygonElements=" + this.polygonElements.length + 
				", source=" + this.source + 
				"]";
	}
	
}
