package de.zalbeza.maprender.resources.output.format;

/**
 * These Mapoutput Class is to help with the math
 */
public abstract class AbstractSlippyMapTileOutput extends AbstractMapTileOutput {

	/**
	 * Tiles are 256x256 px per default
	 */
	public final static double TILE_SIZE = 256d;	
	/**
	 * Earth Radius in m also Equator
	 */
	public final static double EARTH_RADIUS = 6378137d;
	/**
	 * Earth Circumference around the Equator in m
	 */
	public final static double EARTH_CIRCUMFENCE = 40075016.68557849d;
	/**
	 * Square root of 2 
	 */
	public final static double SQRT2 = Math.sqrt(2); // ~1.414213562

	/**
	 * Must stay equal to TILE_SIZE; every pixel/tile division in the subclasses uses that
	 * constant.
	 */
	@Override
	public int getTileSize() {
		return 256;
	}

	@Override
	public double getScaleDenominator(double zoom, double lat) {
		
		// Indexed by the zoom truncated to int, and lat is not used. Each entry is about half the
		// previous one. A zoom below 0 or above 20 throws ArrayIndexOutOfBoundsException.
		final double[] scales = new double[] {
				5.59082264E8,		// Zoom 0, whole world
				2.79541132E8,		// Zoom 1
				1.39770566E8,		// Zoom 2
				6.9885283E7,		// Zoom 3
				3.4942642E7,		// Zoom 4
				1.7471321E7,		// Zoom 5
		        8.73566E6,			// Zoom 6
		        4.36783E6, 			// Zoom 7
		        2183915, 			// Zoom 8
		        1091958, 			// Zoom 9
		        545979, 			// Zoom 10
		        272989, 			// Zoom 11
		        136495, 			// Zoom 12
		        68247, 				// Zoom 13
		        34124, 				// zoom 14
		        17062, 				// zoom 15
		        8531, 				// zoom 16
		        4265, 				// zoom 17
		        2133, 				// zoom 18
		        1066, 				// zoom 19
		        533					// zoom 20
		        };
		double scale = scales[(int) zoom];
		return scale; 
	}
	
	@Override
	public double getMaxPixels(double zoom) {
		// Fractional zoom is truncated, so zoom 3.7 gives 256 * 8 = 2048 pixels per axis.
		return TILE_SIZE * (1 << (int) zoom);
	}

	@Override
	public double getPixelsPerTile(double zoom) {
		return TILE_SIZE;
	}
	
	@Override
	public double getTileCountPerAxis(double zoom) {
		// Tiles per axis equal 2^zoom; at zoom 3 this is 2048 / 256 = 8.
		return getMaxPixels(zoom) / TILE_SIZE;
	}
	
}
