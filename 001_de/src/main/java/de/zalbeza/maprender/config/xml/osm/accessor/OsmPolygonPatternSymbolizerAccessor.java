/*
 * Wraps one parsed polygon-pattern symbolizer and turns its raw string attributes into typed
 * values. Opacity is parsed once and kept in cachedOpacity, while the file, identifier and parent
 * are read from the wrapped object on every call.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmPolygonPatternSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmRule;

import java.util.Optional;

public class OsmPolygonPatternSymbolizerAccessor extends BaseAccessor {

	public final static float DEFAULT_OPACITY = 1f;
	
	private OsmPolygonPatternSymbolizer osmPolygonPatternSymbolizer;
	
	/**
	 * Null means opacity has not been resolved yet. After the first getOpacity call it holds the
	 * parsed value or 1, so later edits to the wrapped symbolizer's opacity string are not seen.
	 */
	private Float cachedOpacity = null;
	
	public OsmPolygonPatternSymbolizerAccessor(OsmPolygonPatternSymbolizer osmPolygonPatternSymbolizer) {
		this.osmPolygonPatternSymbolizer = osmPolygonPatternSymbolizer;
	}
	
	public OsmPolygonPatternSymbolizer getOsmPolygonPatternSymbolizer() {
		return this.osmPolygonPatternSymbolizer;
	}
	
	public Optional<String> getFile() {
		return safeGetNonEmptyString(this.osmPolygonPatternSymbolizer.getFile());
	}
	
	public Float getOpacity() {
		
		if  (this.cachedOpacity == null) {
			this.cachedOpacity = getFromOptionalOrElse(safeParseFloat(this.osmPolygonPatternSymbolizer.getOpacity()), DEFAULT_OPACITY);
		}
		
		return this.cachedOpacity;
	}
	
	public OsmRule getParent() {
		return this.osmPolygonPatternSymbolizer.getParent();
	}
	
	public Optional<String> getIdentifier() {
		return Optional.ofNullable(this.osmPolygonPatternSymbolizer.getIdentifier());
	}
	
	@Override
	public String toString() {
		return "OsmPolygonPatternSymbolizerAccessor[" + this.osmPolygonPatternSymbolizer + "]";
	}
}
