/*
 * Checks that GeoCalculator turns pixel offsets in a 256-pixel box into metres, with y mapped to
 * latitude and x to longitude, and that it measures a tile's width at its middle latitude.
 */
package de.zalbeza.maprender.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.zalbeza.maprender.geom.BoundingBox;

import org.junit.jupiter.api.Test;

/** Distances measured across a lat/lon box of one degree (lon 8..9, lat 48..49), 256 pixels wide. */
class GeoCalculatorTest {

	/**
	 * One degree of latitude in metres, checked to within 10 m.
	 */
	static final double DEGREE = 111195;
	final GeoCalculator calculator = new GeoCalculator();
	final BoundingBox box = new BoundingBox(8, 48, 9, 49);

	@Test
	void pixelDistancesTakeYAsLatitudeAndXAsLongitude() {
		assertEquals(DEGREE, calculator.getDistanceInMeterFromPixel(0, 0, 0, 256, box, 256), 10);
		// Along x a degree shrinks by the cosine of latitude; at row 0 that latitude is 49, the
		// box's top.
		assertEquals(DEGREE * Math.cos(Math.toRadians(49)), calculator.getDistanceInMeterFromPixel(0, 0, 256, 0, box, 256), 10);
	}

	@Test
	void tileWidthIsMeasuredAtTheCentreLatitude() {
		assertEquals(DEGREE * Math.cos(Math.toRadians(48.5)), calculator.getTileWidthInMeterFromLatLon(box), 10);
	}
}
