package de.zalbeza.maprender.resources.srtm;

import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.util.color.ColorLine;
import de.zalbeza.maprender.util.color.ColorValueRanges;

import java.awt.Color;

/**
 * <h1>SrtmSlopeLine</h1><br>
 * <code>SrtmSlopeLine</code><br>
 * <br>
 * Extends Line with a slope value
 * 
 */
public class SrtmSlopeLine extends Line {

	private double slope = 0;

	/**
	 * The slope stays 0 unless it is given or set.
	 */
	public SrtmSlopeLine() {
		super();
	}

	/**
	 * @param start
	 * @param stop
	 */
	public SrtmSlopeLine(Point start, Point stop) {
		super(start, stop);
	}

	/**
	 * @param start
	 * @param stop
	 * @param optionalLineIndex
	 */
	public SrtmSlopeLine(Point start, Point stop, long optionalLineIndex) {
		super(start, stop, optionalLineIndex);
	}

	/**
	 * @param start
	 * @param stop
	 * @param slope
	 */
	public SrtmSlopeLine(Point start, Point stop, double slope) {
		super(start, stop);
		this.slope = slope;
	}

	/**
	 * @param start
	 * @param stop
	 * @param optionalLineIndex
	 * @param slope
	 */
	public SrtmSlopeLine(Point start, Point stop, long optionalLineIndex, double slope) {
		super(start, stop, optionalLineIndex);
		this.slope = slope;
	}

	/**
	 * @return the slope
	 */
	public double getSlope() {
		return slope;
	}

	/**
	 * @param slope
	 *            the slope to set
	 */
	public void setSlope(double slope) {
		this.slope = slope;
	}

	/**
	 * 
	 * @param colorValueRanges
	 * @return
	 */
	public ColorLine convertToColorLine(ColorValueRanges colorValueRanges) {
		// Both ends get the same colour, looked up from the slope. The endpoints and
		// optionalLineIndex are passed through unchanged.
		Color color = colorValueRanges.getColorFromColorRanges(slope);
		ColorLine colorSlopeLine = new ColorLine(start, stop, optionalLineIndex, color, color);
		return colorSlopeLine;
	}

	@Override
	public String toString() {
		return "SrtmSlopeLine[start=" + start + ", stop=" + stop + ", optionalLineIndex=" + optionalLineIndex + ", slope=" + slope + "]";
	}
}
