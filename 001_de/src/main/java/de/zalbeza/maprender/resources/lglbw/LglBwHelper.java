/*
 * Converts between WGS84 longitude/latitude (EPSG:4326) and ETRS89 / UTM zone 32N easting/northing
 * in metres (EPSG:25832). The projected side is expressed as grid indexes by dividing or
 * multiplying the metres by a caller-given sizeFactor. The CRS objects are static and shared by
 * all instances, while each method builds its own transform per call.
 */
package de.zalbeza.maprender.resources.lglbw;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;

public class LglBwHelper {

	public final static double LGLBW_TILE_INDEX_MULTIPLIER = 1000d;
	public final static double LGLBW_TILE_SIZE = 4000d;

	private static CRSFactory crsFactory = new CRSFactory();
	private static CoordinateTransformFactory ctFactory = new CoordinateTransformFactory();
	private static CoordinateReferenceSystem latLonCRS = crsFactory.createFromName("EPSG:4326");
	private static CoordinateReferenceSystem eastingNorthingCRS = crsFactory.createFromName("EPSG:25832");

	public LglBwHelper() {
	}

	/**
	 * Arguments come longitude first, matching ProjCoordinate's x/y order. Example: an easting of
	 * 459,730 m with sizeFactor 1000 gives index 459. Math.floor makes negative values round down,
	 * so -0.2 becomes -1.
	 */
	public Point getEastingNorthingFromLatLon(double lon, double lat, double sizeFactor) {
		CoordinateTransform transformLatLonToEastingNorthing = ctFactory.createTransform(latLonCRS, eastingNorthingCRS);

		ProjCoordinate latLonCoord = new ProjCoordinate(lon, lat);
		ProjCoordinate utmCoord = new ProjCoordinate();

		transformLatLonToEastingNorthing.transform(latLonCoord, utmCoord);

		return new Point(Math.floor(utmCoord.x / sizeFactor), Math.floor(utmCoord.y / sizeFactor));
	}

	/**
	 * Reverse direction for a grid index: the index times sizeFactor is the cell's lower-left
	 * corner, e.g. (459, 5416) with 1000 becomes (459000, 5416000) m. The returned Point holds
	 * longitude as x and latitude as y.
	 */
	public Point getLatLonFromEastingNorthing(int easting, int northing, double sizeFactor) {
		CoordinateTransform transformEastingNorthingToLatLon = ctFactory.createTransform(eastingNorthingCRS, latLonCRS);

		ProjCoordinate latLonCoord = new ProjCoordinate();
		ProjCoordinate utmCoord = new ProjCoordinate(easting * sizeFactor, northing * sizeFactor);

		transformEastingNorthingToLatLon.transform(utmCoord, latLonCoord);

		return new Point(latLonCoord.x, latLonCoord.y);
	}

	/**
	 * The int cast truncates toward zero, unlike the floor used above: 459.9 becomes 459, but -0.5
	 * becomes 0.
	 */
	public BoundingBox getLatLonBBoxFromEastingNorthing(double easting, double northing, double sizeFactor) {
		return this.getLatLonBBoxFromEastingNorthing((int) easting, (int) northing, sizeFactor);
	}

	/**
	 * Transforms the lower-left corner (easting, northing) and the upper-right corner (easting+1,
	 * northing+1) of one grid cell, each scaled by sizeFactor. Only these two corners are
	 * projected, so the box spans them and not the cell's other two corners.
	 */
	public BoundingBox getLatLonBBoxFromEastingNorthing(int easting, int northing, double sizeFactor) {
		CoordinateTransform transformEastingNorthingToLatLon = ctFactory.createTransform(eastingNorthingCRS, latLonCRS);

		ProjCoordinate latLonLeftBottomCoord = new ProjCoordinate();
		ProjCoordinate latLonRightTopCoord = new ProjCoordinate();
		ProjCoordinate utmLeftBottomCoord = new ProjCoordinate(easting * sizeFactor, northing * sizeFactor);
		ProjCoordinate utmRightTopCoord = new ProjCoordinate((easting + 1) * sizeFactor, (northing + 1) * sizeFactor);

		transformEastingNorthingToLatLon.transform(utmLeftBottomCoord, latLonLeftBottomCoord);
		transformEastingNorthingToLatLon.transform(utmRightTopCoord, latLonRightTopCoord);

		return new BoundingBox(latLonLeftBottomCoord.x, latLonLeftBottomCoord.y, latLonRightTopCoord.x,
				latLonRightTopCoord.y);
	}
}
