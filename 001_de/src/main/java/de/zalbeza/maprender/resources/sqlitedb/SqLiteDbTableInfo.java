/*
 * Mutable holder filled through its setters with one row's values: zoom range, a centre point, a
 * zoom list, and a provider number. Of the six values, only the min and max zoom have getters.
 */
package de.zalbeza.maprender.resources.sqlitedb;

/**
 * Holds one row of the 'info' table of the db
 */
public class SqLiteDbTableInfo {

	private int minZoom;
	private int maxZoom;
	private double centerX;
	private double centerY;
	/**
	 * Kept as the raw text handed in; nothing here splits or parses it.
	 */
	private String zooms;
	private int provider;

	public int getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

	public void setCenterX(double centerX) {
		this.centerX = centerX;
	}

	public void setCenterY(double centerY) {
		this.centerY = centerY;
	}

	public void setZooms(String zooms) {
		this.zooms = zooms;
	}

	public void setProvider(int provider) {
		this.provider = provider;
	}

}
