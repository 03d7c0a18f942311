package de.zalbeza.maprender.resources.srtm.voids;

import java.io.Serializable;
import java.util.Objects;

/**
 * one cell of a srtm tile with its height value
 * 
 *
 */
public class SrtmTileCell implements Serializable {
	private static final long serialVersionUID = 3490021957382061462L;

	private int x;
	private int y;
	private float value;

	public SrtmTileCell(int x, int y, float value) {
		this.x = x;
		this.y = y;
		this.value = value;
	}
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	public float getValue() {
		return value;
	}

	/**
	 * Euclidean distance from this cell to (x, y).
	 */
	public float getDistance(int x, int y) {
		return (float) Math.hypot(this.x - x, this.y - y);
	}

	/**
	 * Cells are equal when they have the same coordinates; the value is not compared.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof SrtmTileCell) {
			SrtmTileCell otherCell = (SrtmTileCell) other;
			return x == otherCell.x && y == otherCell.y;
		}
		return false;
	}
	@Override
	public int hashCode() {
		return Objects.hash(x, y);
	}
	@Override
	public String toString() {
		return "SrtmTileCell[x="+x+", y="+y+", value="+value+"]";
	}
}
