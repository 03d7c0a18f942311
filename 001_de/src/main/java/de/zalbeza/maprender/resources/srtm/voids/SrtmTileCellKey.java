/*
 * Coordinate key for the hash maps of void cells. Equality compares only hash codes, which
 * Objects.hash derives as 961 + 31000 * x + y.
 */
package de.zalbeza.maprender.resources.srtm.voids;

import java.io.Serializable;
import java.util.Objects;

/**
 * composite key for srtm tile cell 
 * 
 *
 */
public class SrtmTileCellKey implements Serializable {
	private static final long serialVersionUID = 65214113059063550L;

	private int x;
	private int y;
	
	public SrtmTileCellKey(int x, int y) {
		this.x = x;
		this.y = y;
	}
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	
	/**
	 * Two keys are equal exactly when 31000 * x + y matches, so keys stay distinct only while y
	 * stays within a range of 31000 values, such as 0 to 30999.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof SrtmTileCellKey) {
			SrtmTileCellKey otherKey = (SrtmTileCellKey) other;
			int hashCode = this.hashCode();
			int otherHashCode = otherKey.hashCode();
			return (hashCode == otherHashCode);
		}
		return false;
	}
	@Override
	public int hashCode() {
		return Objects.hash(1000*x ,y);
	}
	@Override
	public SrtmTileCellKey clone() {
		return new SrtmTileCellKey(x,y);
	}
	@Override
	public String toString() {
		return "SrtmTileCellKey[x="+x+", y="+y+"]";
	}
}
