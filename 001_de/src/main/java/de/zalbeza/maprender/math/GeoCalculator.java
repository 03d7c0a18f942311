/*
 * Converts between latitude/longitude (EPSG:4326) and Web Mercator (EPSG:3857) through proj4j, and
 * computes distances and angles. Points carry longitude in x and latitude in y. Both transforms
 * are built once per instance from the CRS fields, and every geometry overload funnels into the
 * two single-point converters. Metre distances use the haversine formula on a sphere, while
 * getRotation and getDistance work in plain planar units.
 */
package de.zalbeza.maprender.math;

import de.zalbeza.maprender.datasource.osm.PostgresLineString;
import de.zalbeza.maprender.datasource.osm.PostgresPoint;
import de.zalbeza.maprender.datasource.osm.PostgresPolygonElement;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;

import java.util.ArrayList;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;

public class GeoCalculator
{
	public static final double EARTH_CIRCUMFENCE_METER = 40075016.686;
	public static final double TILE_PIXEL = 256.f;

	public final static String EPSG_WEBMERCATOR = "3857";
	public final static String EPSG_WSG84_LATLON = "4326";

	private CoordinateTransformFactory ctFactory = new CoordinateTransformFactory();
	private CRSFactory csFactory = new CRSFactory();

	/**
	 * Field initialisers run in declaration order, so the factories must come before these systems
	 * and the systems before the transforms built from them.
	 */
	private CoordinateReferenceSystem latLon = csFactory.createFromName("EPSG:" + EPSG_WSG84_LATLON);
	private CoordinateReferenceSystem webMercator = csFactory.createFromName("EPSG:" + EPSG_WEBMERCATOR);

	private CoordinateTransform transformationLatLonToMercator = ctFactory.createTransform(latLon,
			webMercator);

	private CoordinateTransform transformationMercatorToLatLon = ctFactory.createTransform(webMercator,
			latLon);

	public GeoCalculator()
	{
	}

	/**
	 * Treats the box as resolution pixels wide and high to turn pixel positions into degrees, then
	 * takes their haversine distance; e.g. a box 1 degree wide at resolution 256 gives 0.00390625
	 * degrees per pixel.
	 */
	public double getDistanceInMeterFromPixel(double x1, double y1, double x2, double y2,
			BoundingBox latLonBoundingBox, double resolution)
	{
		// calculate height and width of a single pixel in lat lon in degree
		double heightPerPixel = latLonBoundingBox.getHeight() / resolution;
		double widthPerPixel = latLonBoundingBox.getWidth() / resolution;

		// get the lat,lon coordinates of the start and stop point
		double lonStart = latLonBoundingBox.getLeft() + (x1 * widthPerPixel);
		double latStart = latLonBoundingBox.getTop() + (y1 * heightPerPixel);
		double lonStop = latLonBoundingBox.getLeft() + (x2 * widthPerPixel);
		double latStop = latLonBoundingBox.getTop() + (y2 * heightPerPixel);

		return getDistanceInMeterFromLatLon(latStart, lonStart, latStop, lonStop);
	}

	/**
	 * Measures the east-west span along the box's center latitude, so boxes of equal degree width
	 * give shorter results nearer the poles.
	 */
	public double getTileWidthInMeterFromLatLon(BoundingBox latLonBoundingBox)
	{
		return getDistanceInMeterFromLatLon(latLonBoundingBox.getCenter().getY(), latLonBoundingBox.getLeft(),
				latLonBoundingBox.getCenter().getY(), latLonBoundingBox.getRight());
	}

	/**
	 * Arguments are latitude (n) then longitude (e) in degrees; the sphere radius is 6371 km and
	 * the result is in meters. Example: (0,0) to (0,1) gives dlong 0.017453 rad, a 7.615e-5, c
	 * 0.017453, about 111195 m.
	 */
	public double getDistanceInMeterFromLatLon(double n1, double e1, double n2, double e2)
	{
		e1 = Math.toRadians(e1);
		e2 = Math.toRadians(e2);
		n1 = Math.toRadians(n1);
		n2 = Math.toRadians(n2);
		double dlong = e2 - e1;
		double dlat = n2 - n1;
		double a = Math.pow(Math.sin(dlat / 2), 2)
				+ Math.cos(n1) * Math.cos(n2) * Math.pow(Math.sin(dlong / 2), 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		double r = 6371;
		return (c * r * 1000);
	}

	/**
	 * Only the left-top and right-bottom corners are projected, and the box is rebuilt from those
	 * two points.
	 */
	public BoundingBox convertLatLonToMercator(BoundingBox src)
	{
		Point mercatorLeftTop = convertLatLonToMercator(src.getLeftTop());
		Point mercatorRightBottom = convertLatLonToMercator(src.getRightBottom());
		return new BoundingBox(mercatorLeftTop, mercatorRightBottom);
	}

	public BoundingBox convertMercatorToLatLon(BoundingBox src)
	{
		Point latLonLeftTop = convertMercatorToLatLon(src.getLeftTop());
		Point latLonRightBottom = convertMercatorToLatLon(src.getRightBottom());
		return new BoundingBox(latLonLeftTop, latLonRightBottom);
	}

	public Point convertLatLonToMercator(Point src)
	{
		ProjCoordinate p = new ProjCoordinate();
		ProjCoordinate p2 = new ProjCoordinate();
		p.x = src.x;
		p.y = src.y;
				
		// Latitude is clamped to [-89.999999999, 90] before projecting, since Mercator y grows
		// without bound toward the poles.
		if (p.y > 90)
			p.y = 90;
		if (p.y < -89.999999999)
			p.y = -89.999999999;
		transformationLatLonToMercator.transform(p, p2);
		
		return new Point(p2.x, p2.y);
	}

	public Point convertMercatorToLatLon(Point src)
	{
		ProjCoordinate p = new ProjCoordinate();
		ProjCoordinate p2 = new ProjCoordinate();
		p.x = src.x;
		p.y = src.y;
		transformationMercatorToLatLon.transform(p, p2);

		return new Point(p2.x, p2.y);

	}

	/**
	 * Converted points are written back into the array the clone's getPoints() returns; the source
	 * is used only to make the clone.
	 */
	public PostgresLineString convertMercatorToLatLon(PostgresLineString source)
	{
		PostgresLineString clone = source.clone();

		for (int i = 0; i < clone.getPoints().length; i++)
		{
			Point latLonPoint = convertMercatorToLatLon(clone.getPoints()[i]);
			clone.getPoints()[i] = latLonPoint;
		}

		return clone;
	}

	public ArrayList<Point> convertMercatorToLatLon(ArrayList<Point> mercatorPoints)
	{
		ArrayList<Point> result = new ArrayList<Point>();

		for (int i = 0; i < mercatorPoints.size(); i++)
		{
			result.add(convertMercatorToLatLon(mercatorPoints.get(i)));
		}

		return result;
	}

	public Point[] convertMercatorToLatLon(Point[] mercatorPoints)
	{
		Point[] result = new Point[mercatorPoints.length];

		for (int i = 0; i < mercatorPoints.length; i++)
		{
			result[i] = convertMercatorToLatLon(mercatorPoints[i]);
		}

		return result;
	}

	public PostgresPolygonElement convertMercatorToLatLon(PostgresPolygonElement source)
	{
		PostgresPolygonElement clone = source.clone();

		for (int i = 0; i < clone.getPoints().length; i++)
		{
			Point latLonPoint = convertMercatorToLatLon(clone.getPoints()[i]);
			clone.getPoints()[i] = latLonPoint;
		}

		return clone;
	}

	public PostgresPoint convertMercatorToLatLon(PostgresPoint source)
	{
		PostgresPoint clone = source.clone();
		Point latLonPoint = convertMercatorToLatLon(clone.getPoint());
		clone.setPoint(latLonPoint);

		return clone;
	}

	/**
	 * Gives the direction from point 1 to point 2 in degrees, equal modulo 360 to atan2(yDiff,
	 * xDiff). Axis-aligned cases return 0, 90, -90 or 180 directly; others fall in (-360, 0).
	 * Example: (0,0) to (1,1) gives -270 - 45 = -315, i.e. 45; (0,0) to (1,-1) gives -90 + 45 =
	 * -45.
	 */
	public double getRotation(double x1, double y1, double x2, double y2)
	{
		double alpha = 0.0;
		double yDiff = 0.0;
		double xDiff = 0.0;
		double bias = 0.0;

		{
			yDiff = (y2 - y1);
			xDiff = (x2 - x1);

			if ((xDiff == 0) && (yDiff == 0))
			{
				// for start and end point on the same position
				return 0.0;
			}
			else if (xDiff == 0)
			{
				// handled here to avoid dividing by zero
				if (yDiff > 0)
					return 90.0;
				else
					return -90.0;
			}
			else if (yDiff == 0)
			{
				// handled here to avoid dividing by zero
				if (xDiff > 0)
					return 0.0;
				else
					return 180.0;
			}

			// set the bias
			if (yDiff < 0)
				bias = -90.0;
			else
				bias = -270.0;

			alpha = (bias - Math.toDegrees(Math.atan(xDiff / yDiff)));
		}

		return alpha;
	}

	/**
	 * A segment's length is its x extent once rotated onto the x axis, so this matches getDistance
	 * for the same points.
	 */
	public double getNewXLengthAfterRotationToXAxis(double x1, double y1, double x2, double y2)
	{
		double xDiff = 0.0;
		double yDiff = 0.0;
		xDiff = (x2 - x1);
		yDiff = (y2 - y1);

		// zurückrechnen durch den pythagoras
		return Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));
	}

	public double getDistance(double x1, double y1, double x2, double y2)
	{
		return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}
}
