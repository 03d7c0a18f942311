/*
 * Wraps one height-profile symbolizer read from the configuration and turns its raw string fields
 * into typed settings, each backed by a public default constant. Apart from getIdentifier and the
 * plain symbolizer getter, every getter works the same way. On its first call it reads the string
 * from the wrapped object and passes it through a BaseAccessor parse helper that returns an
 * Optional. It then resolves that Optional against the default and stores the result in its own
 * cache field. Later calls return the stored value, so changes made to the wrapped symbolizer
 * after a first read are not seen.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmHeightProfileSymbolizer;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

public class OsmHeightProfileSymbolizerAccessor extends BaseAccessor {

	public static final Double DEFAULT_HEIGHT_MIN			= -12000D;
	public static final Double DEFAULT_HEIGHT_MAX			=   9000D;
	public static final Color  DEFAULT_COLOR 				= Color.BLACK;
	/**
	 * 0.1F times 1000 evaluates to 100F.
	 */
	public static final Float  DEFAULT_SHADOW_IMPACT		= 0.1F*1000;
	public static final Boolean DEFAULT_RENDER_MOCK_TILES	= true;
	public static final Integer DEFAULT_FLATTEN_NOISE		= 0;
	public static final Integer DEFAULT_FLATTEN_POINT_NOISE	= 0;
	public static final Integer DEFAULT_EXPENSIVE_BLUR	= 0;
	
	
	private OsmHeightProfileSymbolizer osmHeightProfileSymbolizer;
	
	/**
	 * Each cache field stays null until its getter first runs, and null is the only "not yet
	 * resolved" marker, which is why these are boxed types rather than primitives.
	 */
	private Double cachedHeightMin = null;
	private Double cachedHeightMax = null;
	private Color cachedColor = null;
	private Float cachedShadowImpact = null;
	private Boolean cachedRenderMockTiles = null;
	private Integer cachedFlattenNoise = null;
	private Integer cachedFlattenPointNoise = null;
	private Integer cachedExpensiveBlur = null;
	
	public OsmHeightProfileSymbolizerAccessor(OsmHeightProfileSymbolizer osmHeightProfileSymbolizer) {
		this.osmHeightProfileSymbolizer = osmHeightProfileSymbolizer;
	}

	public OsmHeightProfileSymbolizer getOsmHeightProfileSymbolizer() {
		return osmHeightProfileSymbolizer;
	}


	public Optional<String> getIdentifier() {
		// The identifier gets no default: a null from the symbolizer becomes an empty Optional
		// that callers must handle.
		return Optional.ofNullable(osmHeightProfileSymbolizer.getIdentifier());
	}

	public Float getShadowImpact(){
		// Parsed as a float once; when the helper's Optional is empty, DEFAULT_SHADOW_IMPACT (100)
		// is cached instead.
		if(cachedShadowImpact == null)
			cachedShadowImpact = getFromOptionalOrElse(safeParseFloat(osmHeightProfileSymbolizer.getShadowImpact()), DEFAULT_SHADOW_IMPACT );
		return cachedShadowImpact;
	}
	
	/**
	 * The manual set height minima
	 * @return The manually given height min, or the default value.
	 */
	public Double getHeightMin() {
		// Only the first call parses: a configured "-500" would be cached as -500.0, and an empty
		// result from safeParseDouble as -12000.0.
		if(cachedHeightMin == null)
			cachedHeightMin = getFromOptionalOrElse(safeParseDouble(osmHeightProfileSymbolizer.getHeightMin()), DEFAULT_HEIGHT_MIN );
		return cachedHeightMin;
	}

	/**
	 * The manual set height maxima
	 * @return The manually given height max, or the default value.
	 */
	public Double getHeightMax() {
		if(cachedHeightMax == null)
			cachedHeightMax = getFromOptionalOrElse(safeParseDouble(osmHeightProfileSymbolizer.getHeightMax()), DEFAULT_HEIGHT_MAX );
		return cachedHeightMax;
	}
	
	public Integer getFlattenNoise() {
		// Integer settings go through safeParseInteger, and all three (both flatten values and the
		// blur) default to 0.
		if(cachedFlattenNoise == null)
			cachedFlattenNoise = getFromOptionalOrElse(safeParseInteger(osmHeightProfileSymbolizer.getFlattenNoise()), DEFAULT_FLATTEN_NOISE);
		return cachedFlattenNoise;
	}

	
	public Integer getFlattenPointNoise() {
		if(cachedFlattenPointNoise == null)
			cachedFlattenPointNoise = getFromOptionalOrElse(safeParseInteger(osmHeightProfileSymbolizer.getFlattenPointNoise()), DEFAULT_FLATTEN_POINT_NOISE);
		return cachedFlattenPointNoise;
	}
	

	/**
	 * The manual set color of the layer
	 * @return The manually given color, or the default value (black).
	 */
	public Color getColor() {
		if(cachedColor == null) {
			// Only a string that safeGetNonEmptyString returns reaches ColorUtil for conversion;
			// otherwise black is cached directly.
			Optional<String> optionalColor = safeGetNonEmptyString(osmHeightProfileSymbolizer.getColor());
			if(optionalColor.isPresent()) {
				cachedColor = ColorUtil.getColorFromString(optionalColor.get());
			} else {
				cachedColor = DEFAULT_COLOR;
			}
		}
		return cachedColor;
	}


	/**
	 * Debug value. Determines if mock tiles should be rendered.
	 * @return The manually given rendering option, or the default value (true).
	 */
	public Boolean getRenderMockTiles() {
		if(cachedRenderMockTiles == null)
			cachedRenderMockTiles = getFromOptionalOrElse(safeParseBoolean(osmHeightProfileSymbolizer.getRenderMockTiles()), DEFAULT_RENDER_MOCK_TILES );
		return cachedRenderMockTiles;
	}
	
	public Integer getExpensiveBlur() {
		if(cachedExpensiveBlur == null)
			cachedExpensiveBlur = getFromOptionalOrElse(safeParseInteger(osmHeightProfileSymbolizer.getExpensiveBlur()), DEFAULT_EXPENSIVE_BLUR);
		return cachedExpensiveBlur;
	}

	@Override
	public String toString() {
		// Prints only the wrapped symbolizer, not the cached values.
		return "OsmHeightProfileSymbolizerAccessor["+osmHeightProfileSymbolizer+"]";
	}
}
