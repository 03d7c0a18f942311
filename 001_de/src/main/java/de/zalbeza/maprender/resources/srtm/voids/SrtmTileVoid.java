/*
 * Groups the cells of one void in an SRTM tile into three coordinate-keyed maps: the void cells,
 * the outline cells around them, and void cells that have been corrected. Lookups build a fresh
 * SrtmTileCellKey, which matches stored keys because key equality is based on coordinates alone.
 * getDistanceSortedOutline orders the outline cells by their distance to a given point, nearest
 * first, for use when interpolating heights inside the void.
 */
package de.zalbeza.maprender.resources.srtm.voids;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * a void is holding voids and outline of one void in a SRTM tile.
 * A outline is one row or column around the void. It can be used for interpolating height in the void.
 * 
 *
 */
public class SrtmTileVoid implements Serializable{
	private static final long serialVersionUID = -4115659853783372169L;
	
	/**
	 * Insertion ordered; putting a key again replaces the cell but keeps its original position.
	 */
	private LinkedHashMap<SrtmTileCellKey,SrtmTileCell> outline = new LinkedHashMap<SrtmTileCellKey,SrtmTileCell>();
	private LinkedHashMap<SrtmTileCellKey,SrtmTileCell> voids   = new LinkedHashMap<SrtmTileCellKey,SrtmTileCell>();
	private LinkedHashMap<SrtmTileCellKey,SrtmTileCell> correctedVoids = new LinkedHashMap<SrtmTileCellKey,SrtmTileCell>();

	public boolean containsVoidCell(int x, int y) {
		SrtmTileCellKey key = new SrtmTileCellKey(x,y);
		return voids.containsKey(key);
	}
	public boolean containsVoidCell(SrtmTileCell cell) {
		return containsVoidCell(cell.getX(), cell.getY());
	}

	public boolean containsOutlineCell(int x, int y) {
		SrtmTileCellKey key = new SrtmTileCellKey(x,y);
		return outline.containsKey(key);
	}
	public boolean containsOutlineCell(SrtmTileCell cell) {
		return containsOutlineCell(cell.getX(), cell.getY());
	}
	
	public void addVoid(SrtmTileCell voidCell) {
		SrtmTileCellKey key = new SrtmTileCellKey(voidCell.getX(), voidCell.getY());
		// A second cell with the same coordinates replaces the earlier one.
		voids.put(key, voidCell);
		
	}
	public void addCorrectedVoid(SrtmTileCell voidCell) {
		SrtmTileCellKey key = new SrtmTileCellKey(voidCell.getX(), voidCell.getY());
		correctedVoids.put(key, voidCell);		
	}
	public void addOutline(SrtmTileCell outlineCell) {
		SrtmTileCellKey key = new SrtmTileCellKey(outlineCell.getX(), outlineCell.getY());
		outline.put(key, outlineCell);
	}
	
	/**
	 * Returns null when no corrected cell was added for these coordinates.
	 */
	public SrtmTileCell getCorrectedVoid(int x, int y) {
		return correctedVoids.get(new SrtmTileCellKey(x,y));
	}
	
	/**
	 * Returns the live key view, not a copy; SrtmTileVoidCache iterates it to index the void, and
	 * removing from it removes void cells.
	 */
	public Set<SrtmTileCellKey> getVoidKeySet(){
		return voids.keySet();
	}

	/**
	 * Copies the cells into a new list in insertion order, so changing the list leaves the map
	 * unchanged.
	 */
	public ArrayList<SrtmTileCell> getVoidsAsList() {
		ArrayList<SrtmTileCell> cells = new ArrayList<SrtmTileCell>();
		for (SrtmTileCellKey key : voids.keySet()) {
			cells.add(voids.get(key));
		}
		return cells;
	}

	/**
	 * Sorts a copy, so the outline map keeps its order; outline cells at distances 3, 1 and 2 are
	 * returned as 1, 2, 3, and because Collections.sort is stable, ties keep insertion order.
	 */
	public ArrayList<SrtmTileCell> getDistanceSortedOutline(int x, int y) {
		ArrayList<SrtmTileCell> cells = new ArrayList<SrtmTileCell>();
		for (SrtmTileCellKey key : outline.keySet()) {
			cells.add(outline.get(key));
		}
		
		Comparator<SrtmTileCell> distanceComparator = new Comparator<SrtmTileCell>() {
			   @Override
			   public int compare(SrtmTileCell o1, SrtmTileCell o2) {
				   float d1 = o1.getDistance(x, y);
				   float d2 = o2.getDistance(x, y);
				   
				   if (d1 == d2) {
					   return 0;
				   }
				   return (d1<d2) ? -1 : 1;				   
				   
			   }
			};		
		
		Collections.sort(cells,distanceComparator);
		return cells;
	}
	
	@Override
	public String toString() {
		return "SrtmTileVoid[voids="+voids+"]";
	}
}
