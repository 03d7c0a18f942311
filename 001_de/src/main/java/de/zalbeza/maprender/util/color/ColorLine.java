/*
 * Line segment that carries one color at its start and one at its stop, on top of the points and
 * optional line index handled by Line.
 */
package de.zalbeza.maprender.util.color;

import de.zalbeza.maprender.geom.Line;
import de.zalbeza.maprender.geom.Point;

import java.awt.Color;

public class ColorLine extends Line {

	/**
	 * Both default to white, so the constructors without color arguments give a white-to-white
	 * line.
	 */
	private Color colorStart = Color.WHITE;
	private Color colorStop = Color.WHITE;
	
	public ColorLine()
	{
		super();
	}
	
	public ColorLine(Point start, Point stop) 
	{
		super(start, stop);
	}
	
	public ColorLine(Point start, Point stop, long optionalLineIndex) {
		super(start, stop, optionalLineIndex);
	}
	
	public ColorLine(Point start, Point stop, Color colorStart, Color colorStop) 
	{
		super(start, stop);
		this.colorStart = colorStart;
		this.colorStop = colorStop;
	}
	
	public ColorLine(Point start, Point stop, long optionalLineIndex, Color colorStart, Color colorStop) {
		super(start, stop, optionalLineIndex);
		this.colorStart = colorStart;
		this.colorStop = colorStop;
	}

	public Color getColorStart() {
		return colorStart;
	}

	public void setColorStart(Color colorStart) {
		this.colorStart = colorStart;
	}

	public Color getColorStop() {
		return colorStop;
	}

	public void setColorStop(Color colorStop) {
		this.colorStop = colorStop;
	}

	@Override
	public String toString() {
		// start, stop and optionalLineIndex are fields inherited from Line.
		return "ColorLine[start=" +start+ ", stop=" +stop+ ", optionalLineIndex=" +optionalLineIndex+ ", colorStart=" + colorStart + ", colorStop=" + colorStop + "]";
	}
	
	
		
}
