/*
 * Maps each void cell coordinate to the SrtmTileVoid that contains it, so a single cell lookup
 * returns the whole void, including its outline.
 */
package de.zalbeza.maprender.resources.srtm.voids;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * a cache of one void SRTM tile
 * 
 *
 */
public class SrtmTileVoidCache implements Serializable {
	private static final long serialVersionUID = 4501405284787433071L;

	private LinkedHashMap<SrtmTileCellKey,SrtmTileVoid> voids = new LinkedHashMap<SrtmTileCellKey,SrtmTileVoid>();
	
	/**
	 * Only cells present in the void at call time are indexed; a later void sharing a cell
	 * replaces the earlier mapping for it.
	 */
	public void addVoidReference(SrtmTileVoid newVoid) {
		Set<SrtmTileCellKey> voidKeySet = newVoid.getVoidKeySet();
		for (SrtmTileCellKey key : voidKeySet) {
			voids.put(key.clone(), newVoid);
		}
	}
	
	/**
	 * Returns null when the cell belongs to no registered void.
	 */
	public SrtmTileVoid getVoid(int x, int y) {
		SrtmTileCellKey key = new SrtmTileCellKey(x,y);
		return voids.get(key);
	}
}
