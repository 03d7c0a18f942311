/*
 * Wraps one parsed polygon tile symbolizer. Opacity and the closed-lines flag are parsed once into
 * cached fields, with fallbacks of 1 and false, while identifier, folder and parent are read from
 * the wrapped object on each call.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmPolygonTileSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmRule;

import java.util.Optional;

public class OsmPolygonTileSymbolizerAccessor extends BaseAccessor {

	public final static float DEFAULT_OPACITY = 1f;
	public final static boolean DEFAULT_USE_CLOSED_LINES = false;
	
	private OsmPolygonTileSymbolizer osmPolygonTileSymbolizer;
	
	/**
	 * Null means the value has not been resolved yet. Once set, it stays fixed for the life of
	 * this accessor even if the wrapped symbolizer changes.
	 */
	private Float cachedOpacity = null;
	private Boolean cachedUseClosedLines = null;
	
	public OsmPolygonTileSymbolizerAccessor(OsmPolygonTileSymbolizer osmPolygonTileSymbolizer) {
		this.osmPolygonTileSymbolizer = osmPolygonTileSymbolizer;
	}
	
	public OsmPolygonTileSymbolizer getOsmPolygonTileSymbolizer() {
		return this.osmPolygonTileSymbolizer;
	}
	
	public OsmRule getParent() {
		return this.osmPolygonTileSymbolizer.getParent();
	}
	
	public Optional<String> getIdentifier() {
		return Optional.ofNullable(this.osmPolygonTileSymbolizer.getIdentifier());
	}
	
	public Float getOpacity() {
		
		if (this.cachedOpacity == null) {
			this.cachedOpacity = getFromOptionalOrElse(safeParseFloat(this.osmPolygonTileSymbolizer.getOpacity()), DEFAULT_OPACITY);
		}
		
		return this.cachedOpacity;
	}
	
	public Boolean getUseClosedLines() {
		
		if (this.cachedUseClosedLines == null) {
			this.cachedUseClosedLines = getFromOptionalOrElse(safeParseBoolean(this.osmPolygonTileSymbolizer.getUseClosedLines()), DEFAULT_USE_CLOSED_LINES);
		}
		
		return this.cachedUseClosedLines;
	}
	
	public Optional<String> getFolder() {
		// Wrapped only with Optional.ofNullable, so an empty folder string comes back as a present
		// Optional rather than an empty one.
		return Optional.ofNullable(this.osmPolygonTileSymbolizer.getFolder());
	}
	
	@Override
	public String toString() {
		return "OsmPolygonTileSymbolizerAccessor[" + this.osmPolygonTileSymbolizer + "]";
	}
}
