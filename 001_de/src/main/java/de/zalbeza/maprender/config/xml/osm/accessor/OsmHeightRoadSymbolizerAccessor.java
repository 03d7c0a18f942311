package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmHeightRoadSymbolizer;

import java.util.Optional;

/**
 * Unlike the other accessors, only the stroke width is cached. Mode and color ranges are read from
 * the symbolizer on every call.
 */
public class OsmHeightRoadSymbolizerAccessor extends BaseAccessor {

	public static final String DEFAULT_MODE		= "slope";

	
	private Float cachedStrokeWidth = null;
	
	private OsmHeightRoadSymbolizer osmHeightRoadSymbolizer;
	
	public OsmHeightRoadSymbolizerAccessor(OsmHeightRoadSymbolizer osmHeightRoadSymbolizer) {
		this.osmHeightRoadSymbolizer = osmHeightRoadSymbolizer;
	}

	public OsmHeightRoadSymbolizer getOsmHeightRoadSymbolizer() {
		return osmHeightRoadSymbolizer;
	}


	public Optional<String> getIdentifier() {
		return Optional.ofNullable(osmHeightRoadSymbolizer.getIdentifier());
	}

	/**
	 * How roads are colorized.
	 * @return The manually given mode, or "slope" by default
	 */
	public String getMode() {
		// Optional.ofNullable replaces only null, so an empty mode string is returned unchanged
		// rather than "slope".
		return getFromOptionalOrElse(Optional.ofNullable(osmHeightRoadSymbolizer.getMode()), DEFAULT_MODE);
	}
	
	/**
	 * The roads line width
	 * @return The roads line width, default is 1
	 */
	public Float getStrokeWidth() {
		if(cachedStrokeWidth == null) {
			// Falls back to 1F when no width is parsed.
			cachedStrokeWidth = getFromOptionalOrElse(safeParseFloat(osmHeightRoadSymbolizer.getStrokeWidth()), 1F);
		}
		return cachedStrokeWidth;
	}

	/** 
	 * The color-ranges for the road-colorization.
	 * @return The color-ranges as string
	 */
	public Optional<String> getColorRanges() {
		return Optional.ofNullable(osmHeightRoadSymbolizer.getColorRanges());
	}

	@Override
	public String toString() {
		// cachedStrokeWidth prints as null until getStrokeWidth has been called once.
		return "OsmHeightRoadSymbolizerAccessor["+osmHeightRoadSymbolizer+", "+cachedStrokeWidth+"]";
	}
}
