/*
 * Wraps one height-relief symbolizer and exposes its string attributes as typed settings, each
 * with a public default. Every getter other than getIdentifier and the symbolizer getter reads its
 * raw field on the first call. It converts that field through a BaseAccessor helper into an
 * Optional, resolves it against its constant, and caches the result in a per-setting field that
 * starts as null. Compared with the profile accessor, this one adds a sun placement, a sun height
 * and a skip-heights setting, and the placement and skip heights stay strings. Values are fixed
 * after the first read, so later edits to the wrapped symbolizer have no effect through this
 * accessor.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmHeightReliefSymbolizer;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

public class OsmHeightReliefSymbolizerAccessor extends BaseAccessor {

	public static final Double DEFAULT_HEIGHT_MIN			= -12000D;
	public static final Double DEFAULT_HEIGHT_MAX			=  9000D;
	public static final Color  DEFAULT_COLOR 				= Color.BLACK;
	/**
	 * The placement is handed on as a plain string; this accessor does not check it against any
	 * set of directions.
	 */
	public static final String DEFAULT_SHADOW_SUN_PLACEMENT	= "W";
	public static final Float  DEFAULT_SHADOW_SUN_HEIGHT	= 35F;
	/**
	 * 1F times 100 evaluates to 100F.
	 */
	public static final Float  DEFAULT_SHADOW_IMPACT		= 1F*100;
	public static final Boolean DEFAULT_RENDER_MOCK_TILES	= true;
	public static final Integer DEFAULT_FLATTEN_NOISE		= 0;
	public static final Integer DEFAULT_FLATTEN_POINT_NOISE	= 0;
	public static final Integer DEFAULT_EXPENSIVE_BLUR	= 0;
	public static final String  DEFAULT_SKIP_HEIGHTS		= "";
	
	
	private OsmHeightReliefSymbolizer osmHeightReliefSymbolizer;
	
	/**
	 * A null cache field means the setting has not been resolved yet; once set, it is never
	 * cleared.
	 */
	private Double cachedHeightMin = null;
	private Double cachedHeightMax = null;
	private Color cachedColor = null;
	private String cachedShadowSunPlacement = null;
	private Float cachedShadowSunHeight = null;
	private Float cachedShadowImpact = null;
	private Boolean cachedRenderMockTiles = null;
	private Integer cachedFlattenNoise = null;
	private Integer cachedFlattenPointNoise = null;
	private Integer cachedExpensiveBlur = null;
	private String cachedSkipHeights = null;
	
	public OsmHeightReliefSymbolizerAccessor(OsmHeightReliefSymbolizer osmHeightReliefSymbolizer) {
		this.osmHeightReliefSymbolizer = osmHeightReliefSymbolizer;
	}

	public OsmHeightReliefSymbolizer getOsmHeightReliefSymbolizer() {
		return osmHeightReliefSymbolizer;
	}


	public Optional<String> getIdentifier() {
		// No default is applied here, so callers must handle an empty Optional when the symbolizer
		// has no identifier.
		return Optional.ofNullable(osmHeightReliefSymbolizer.getIdentifier());
	}

	
	public Float getShadowSunHeight(){
		if(cachedShadowSunHeight == null)
			cachedShadowSunHeight = getFromOptionalOrElse(safeParseFloat(osmHeightReliefSymbolizer.getShadowSunHeight()), DEFAULT_SHADOW_SUN_HEIGHT );
		return cachedShadowSunHeight;
	}
	
	public Float getShadowImpact(){
		if(cachedShadowImpact == null)
			cachedShadowImpact = getFromOptionalOrElse(safeParseFloat(osmHeightReliefSymbolizer.getShadowImpact()), DEFAULT_SHADOW_IMPACT );
		return cachedShadowImpact;
	}
	
	public String getShadowSunPlacement(){
		if(cachedShadowSunPlacement == null)
			cachedShadowSunPlacement = getFromOptionalOrElse(safeGetNonEmptyString(osmHeightReliefSymbolizer.getShadowSunPlacement()), DEFAULT_SHADOW_SUN_PLACEMENT );
		return cachedShadowSunPlacement;
	}
	
	public String getSkipHeights(){
		if(cachedSkipHeights == null)
			cachedSkipHeights = getFromOptionalOrElse(safeGetNonEmptyString(osmHeightReliefSymbolizer.getSkipHeights()), DEFAULT_SKIP_HEIGHTS );
		return cachedSkipHeights;
	}
	
	
	/**
	 * The manual set height minima
	 * @return The manually given height min, or the default value.
	 */
	public Double getHeightMin() {
		if(cachedHeightMin == null)
			cachedHeightMin = getFromOptionalOrElse(safeParseDouble(osmHeightReliefSymbolizer.getHeightMin()), DEFAULT_HEIGHT_MIN );
		return cachedHeightMin;
	}

	/**
	 * The manual set height maxima
	 * @return The manually given height max, or the default value.
	 */
	public Double getHeightMax() {
		if(cachedHeightMax == null)
			cachedHeightMax = getFromOptionalOrElse(safeParseDouble(osmHeightReliefSymbolizer.getHeightMax()), DEFAULT_HEIGHT_MAX );
		return cachedHeightMax;
	}
	
	public Integer getFlattenNoise() {
		if(cachedFlattenNoise == null)
			cachedFlattenNoise = getFromOptionalOrElse(safeParseInteger(osmHeightReliefSymbolizer.getFlattenNoise()), DEFAULT_FLATTEN_NOISE);
		return cachedFlattenNoise;
	}

	
	public Integer getFlattenPointNoise() {
		if(cachedFlattenPointNoise == null)
			cachedFlattenPointNoise = getFromOptionalOrElse(safeParseInteger(osmHeightReliefSymbolizer.getFlattenPointNoise()), DEFAULT_FLATTEN_POINT_NOISE);
		return cachedFlattenPointNoise;
	}
	

	/**
	 * The manual set color of the layer
	 * @return The manually given color, or the default value (black).
	 */
	public Color getColor() {
		if(cachedColor == null) {
			// When safeGetNonEmptyString yields a value, ColorUtil.getColorFromString converts it;
			// otherwise black is cached without conversion.
			Optional<String> optionalColor = safeGetNonEmptyString(osmHeightReliefSymbolizer.getColor());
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
			cachedRenderMockTiles = getFromOptionalOrElse(safeParseBoolean(osmHeightReliefSymbolizer.getRenderMockTiles()), DEFAULT_RENDER_MOCK_TILES );
		return cachedRenderMockTiles;
	}
	
	public Integer getExpensiveBlur() {
		if(cachedExpensiveBlur == null)
			cachedExpensiveBlur = getFromOptionalOrElse(safeParseInteger(osmHeightReliefSymbolizer.getExpensiveBlur()), DEFAULT_EXPENSIVE_BLUR);
		return cachedExpensiveBlur;
	}

	@Override
	public String toString() {
		// Includes only the wrapped symbolizer; cached values are left out.
		return "OsmHeightReliefSymbolizerAccessor["+osmHeightReliefSymbolizer+"]";
	}
}
