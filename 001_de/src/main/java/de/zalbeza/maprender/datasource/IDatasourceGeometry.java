/*
 * Marks parsed geometries; the static default accepts no string.
 */
package de.zalbeza.maprender.datasource;

public interface IDatasourceGeometry {

	public static boolean isFittingGeometry(String geometryString) {
		return false;
	}

}
