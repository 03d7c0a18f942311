/*
 * Wraps one surround-relief symbolizer and converts its raw string attributes into typed settings,
 * each falling back to a public default constant. Each getter resolves lazily: on first use it
 * reads the symbolizer field and converts it with a BaseAccessor helper into an Optional. It
 * resolves the Optional against the default and keeps the result in a cache field that starts as
 * null. Besides the height range, color, noise, blur, skip heights and mock-tile settings, it
 * exposes sun direction, shadow circumference, its weight and shadow intensity, all as doubles. A
 * forced aggregation radius is the one setting with no default and is returned as an Optional.
 * Values are fixed after the first read, so later edits to the wrapped symbolizer are not seen.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmHeightSurroundReliefSymbolizer;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

public class OsmHeightSurroundReliefSymbolizerAccessor extends BaseAccessor {

	public static final Double DEFAULT_HEIGHT_MIN					= -12000D;
	public static final Double DEFAULT_HEIGHT_MAX					=  9000D;
	public static final Color  DEFAULT_COLOR 						= Color.BLACK;
	public static final Boolean DEFAULT_RENDER_MOCK_TILES			= true;
	public static final Integer DEFAULT_FLATTEN_NOISE				= 0;
	public static final Integer DEFAULT_FLATTEN_POINT_NOISE			= 0;
	public static final Integer DEFAULT_EXPENSIVE_BLUR				= 0;
	public static final String  DEFAULT_SKIP_HEIGHTS				= "";
	/**
	 * The default direction is 90; configured values are returned as parsed, with no wrapping into
	 * a 0 to 360 range here.
	 */
	public static final Double  DEFAULT_SUNRAY_DIRECTION_CLOCKWISE	= 90D;
	public static final Double  DEFAULT_SHADOW_CIRCUMFENCE			= 120D;
	/**
	 * The circumference defaults to 120, its weight to 0.5 and intensity to 1.0, and each is
	 * resolved independently of the others.
	 */
	public static final Double  DEFAULT_SHADOW_CIRCUMFENCE_WEIGHT	= 0.5D;
	public static final Double  DEFAULT_SHADOW_INTENSITY			= 1.0D;
	
	
	private OsmHeightSurroundReliefSymbolizer osmHeightSurroundReliefSymbolizer;
	
	/**
	 * Each cache field is null until its getter first runs, so null must never be a valid resolved
	 * value.
	 */
	private Double	 		cachedHeightMin						= null;
	private Double 			cachedHeightMax						= null;
	private Color 			cachedColor 						= null;
	private Boolean 		cachedRenderMockTiles				= null;
	private Integer 		cachedFlattenNoise					= null;
	private Integer 		cachedFlattenPointNoise				= null;
	private Integer 		cachedExpensiveBlur					= null;
	private String 			cachedSkipHeights					= null;
	private Double 			cachedSunrayDirectionClockwise		= null;
	private Double 			cachedShadowCircumfence				= null;
	private Double  		cachedShadowCircumfenceWeight		= null;
	private Double  		cachedShadowIntensity				= null;
	/**
	 * This field has three states: null before the first call, an empty Optional when no radius
	 * could be parsed, or the parsed radius.
	 */
	private Optional<Double>cachedForcedAggregationRadius		= null;
	
	
	public OsmHeightSurroundReliefSymbolizerAccessor(OsmHeightSurroundReliefSymbolizer osmHeightSurroundReliefSymbolizer) {
		this.osmHeightSurroundReliefSymbolizer = osmHeightSurroundReliefSymbolizer;
	}

	public OsmHeightSurroundReliefSymbolizer getOsmHeightSurroundReliefSymbolizer() {
		return osmHeightSurroundReliefSymbolizer;
	}


	public Optional<String> getIdentifier() {
		// The identifier is passed through as an Optional with no default, so an absent identifier
		// reaches callers as empty.
		return Optional.ofNullable(osmHeightSurroundReliefSymbolizer.getIdentifier());
	}

	public Double getSunrayDirectionClockwise() {
		if(cachedSunrayDirectionClockwise == null)
			cachedSunrayDirectionClockwise = getFromOptionalOrElse(safeParseDouble(osmHeightSurroundReliefSymbolizer.getSunrayDirectionClockwise()), DEFAULT_SUNRAY_DIRECTION_CLOCKWISE);
		return cachedSunrayDirectionClockwise;
	}

	public Double getShadowCircumfence() {
		if(cachedShadowCircumfence == null)
			cachedShadowCircumfence = getFromOptionalOrElse(safeParseDouble(osmHeightSurroundReliefSymbolizer.getShadowCircumfence()), DEFAULT_SHADOW_CIRCUMFENCE);
		return cachedShadowCircumfence;
	}
	
	public Double getShadowCircumfenceWeight() {
		if(cachedShadowCircumfenceWeight == null)
			cachedShadowCircumfenceWeight = getFromOptionalOrElse(safeParseDouble(osmHeightSurroundReliefSymbolizer.getShadowCircumfenceWeight()), DEFAULT_SHADOW_CIRCUMFENCE_WEIGHT);
		return cachedShadowCircumfenceWeight;
	}

	public Double getShadowIntensity() {
		if(cachedShadowIntensity == null)
			cachedShadowIntensity = getFromOptionalOrElse(safeParseDouble(osmHeightSurroundReliefSymbolizer.getShadowIntensity()), DEFAULT_SHADOW_INTENSITY);
		return cachedShadowIntensity;
	}

	public Optional<Double> getForcedAggregationRadius() {
		// The helper's Optional is cached as is. Because only null triggers parsing, an empty
		// result is stored and returned on every later call without being parsed again.
		if(cachedForcedAggregationRadius == null)
			cachedForcedAggregationRadius = safeParseDouble(osmHeightSurroundReliefSymbolizer.getForcedAggregationRadius());
		return cachedForcedAggregationRadius;
	}

	
	public String getSkipHeights() {
		if(cachedSkipHeights == null)
			cachedSkipHeights = getFromOptionalOrElse(safeGetNonEmptyString(osmHeightSurroundReliefSymbolizer.getSkipHeights()), DEFAULT_SKIP_HEIGHTS);
		return cachedSkipHeights;
	}

	
	/**
	 * The manual set height minima
	 * @return The manually given height min, or the default value.
	 */
	public Double getHeightMin() {
		if(cachedHeightMin == null)
			cachedHeightMin = getFromOptionalOrElse(safeParseDouble(osmHeightSurroundReliefSymbolizer.getHeightMin()), DEFAULT_HEIGHT_MIN );
		return cachedHeightMin;
	}

	
	/**
	 * The manual set height maxima
	 * @return The manually given height max, or the default value.
	 */
	public Double getHeightMax() {
		if(cachedHeightMax == null)
			cachedHeightMax = getFromOptionalOrElse(safeParseDouble(osmHeightSurroundReliefSymbolizer.getHeightMax()), DEFAULT_HEIGHT_MAX );
		return cachedHeightMax;
	}

	
	public Integer getFlattenNoise() {
		if(cachedFlattenNoise == null)
			cachedFlattenNoise = getFromOptionalOrElse(safeParseInteger(osmHeightSurroundReliefSymbolizer.getFlattenNoise()), DEFAULT_FLATTEN_NOISE);
		return cachedFlattenNoise;
	}

	
	public Integer getFlattenPointNoise() {
		if(cachedFlattenPointNoise == null)
			cachedFlattenPointNoise = getFromOptionalOrElse(safeParseInteger(osmHeightSurroundReliefSymbolizer.getFlattenPointNoise()), DEFAULT_FLATTEN_POINT_NOISE);
		return cachedFlattenPointNoise;
	}
	
	public Integer getExpensiveBlur() {
		if(cachedExpensiveBlur == null)
			cachedExpensiveBlur = getFromOptionalOrElse(safeParseInteger(osmHeightSurroundReliefSymbolizer.getExpensiveBlur()), DEFAULT_EXPENSIVE_BLUR);
		return cachedExpensiveBlur;
	}

	/**
	 * The manual set color of the layer
	 * @return The manually given color, or the default value (black).
	 */
	public Color getColor() {
		if(cachedColor == null) {
			// A string accepted by safeGetNonEmptyString is converted by ColorUtil; otherwise
			// black is cached directly.
			Optional<String> optionalColor = safeGetNonEmptyString(osmHeightSurroundReliefSymbolizer.getColor());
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
			cachedRenderMockTiles = getFromOptionalOrElse(safeParseBoolean(osmHeightSurroundReliefSymbolizer.getRenderMockTiles()), DEFAULT_RENDER_MOCK_TILES );
		return cachedRenderMockTiles;
	}
	
	
	@Override
	public String toString() {
		// Prints only the wrapped symbolizer, not the cached settings.
		return "OsmHeightSurroundReliefSymbolizerAccessor["+osmHeightSurroundReliefSymbolizer+"]";
	}
}
