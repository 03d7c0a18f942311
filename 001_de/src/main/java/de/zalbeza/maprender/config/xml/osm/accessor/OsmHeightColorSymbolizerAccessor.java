/*
 * Wraps one OsmHeightColorSymbolizer and turns its raw string settings into typed values, using
 * the DEFAULT_ constants when a setting yields no value. Each typed getter reads its entry through
 * a BaseAccessor helper that returns an Optional and falls back via getFromOptionalOrElse. It then
 * stores the result in a matching field, where null means not yet computed. After the first call a
 * getter keeps returning that stored value, so later edits to the wrapped symbolizer are not seen
 * by this accessor. The identifier and color ranges are passed through unparsed and uncached.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmHeightColorSymbolizer;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

public class OsmHeightColorSymbolizerAccessor extends BaseAccessor {
	
	/**
	 * Fallback height bounds used when heightMin or heightMax yields no value; with both defaults
	 * the covered span is 9000 - (-12000) = 21000.
	 */
	public static final Double DEFAULT_HEIGHT_MIN = -12000d;
	public static final Double DEFAULT_HEIGHT_MAX = 9000d;
	
	/**
	 * Both color defaults are black, and java.awt.Color takes 0–255 components, so the minimum is
	 * fully transparent (alpha 0) and the maximum has an alpha of only 1 out of 255.
	 */
	public static final Color DEFAULT_COLOR_MIN = new Color(0, 0, 0, 0);
	public static final Color DEFAULT_COLOR_MAX = new Color(0, 0, 0, 1);
	
	public static final Boolean DEFAULT_RENDER_MOCK_TILES = true;
	
	public static final Integer DEFAULT_FLATTEN_NOISE = 0;
	public static final Integer DEFAULT_FLATTEN_POINT_NOISE = 0;
	
	public static final Integer DEFAULT_EXPENSIVE_BLUR = 0;
	
	/**
	 * An empty string rather than null, so a missing skip-heights entry still hands callers a
	 * string.
	 */
	public static final String DEFAULT_SKIP_HEIGHTS = "";
	public static final Boolean DEFAULT_USE_RELATIVE_HEIGHTS = false;
	public static final Integer DEFAULT_RELATIVE_HEIGHTS_RADIUS = 20;
	
	/**
	 * Source of every raw setting; in this class it is assigned only in the constructor and
	 * afterwards only read.
	 */
	private OsmHeightColorSymbolizer osmHeightColorSymbolizer;

	public OsmHeightColorSymbolizerAccessor(OsmHeightColorSymbolizer osmHeightColorSymbolizer) {
		super();
		this.osmHeightColorSymbolizer = osmHeightColorSymbolizer;
	}

	public OsmHeightColorSymbolizer getOsmHeightColorSymbolizer() {
		return osmHeightColorSymbolizer;
	}

	/**
	 * Passed through as-is: unlike the typed getters it is neither filtered for empty text nor
	 * cached, so each call reads the symbolizer again.
	 */
	public Optional<String> getIdentifier() {
		return Optional.ofNullable(osmHeightColorSymbolizer.getIdentifier());
	}
	
	/**
	 * Because safeGetNonEmptyString is used, an empty entry falls back to the default just like a
	 * missing one.
	 */
	private String cachedSkipHeights = null;
	public String getSkipHeights() {
		if(cachedSkipHeights == null)
			cachedSkipHeights = getFromOptionalOrElse(this.safeGetNonEmptyString(osmHeightColorSymbolizer.getSkipHeights()),
					DEFAULT_SKIP_HEIGHTS);
		return cachedSkipHeights;
	}
	
	/**
	 * Heights are parsed as Double, so the configured bounds may be fractional; each bound is
	 * cached independently of the other.
	 */
	private Double cachedHeightMin = null;
	public Double getHeightMin() {
		if(cachedHeightMin == null)
			cachedHeightMin = getFromOptionalOrElse(this.safeParseDouble(osmHeightColorSymbolizer.getHeightMin()),
					DEFAULT_HEIGHT_MIN);
		return cachedHeightMin;
	}
	
	private Double cachedHeightMax = null;
	public Double getHeightMax() {
		if(cachedHeightMax == null)
			cachedHeightMax = getFromOptionalOrElse(this.safeParseDouble(osmHeightColorSymbolizer.getHeightMax()),
					DEFAULT_HEIGHT_MAX);
		return cachedHeightMax;
	}
	
	private Integer cachedFlattenNoise = null;
	public Integer getFlattenNoise() {
		if(cachedFlattenNoise == null)
			cachedFlattenNoise = getFromOptionalOrElse(this.safeParseInteger(osmHeightColorSymbolizer.getFlattenNoise()),
					DEFAULT_FLATTEN_NOISE);
		return cachedFlattenNoise;
	}
	
	private Integer cachedFlattenPointNoise = null;
	public Integer getFlattenPointNoise() {
		if(cachedFlattenPointNoise == null)
			cachedFlattenPointNoise = getFromOptionalOrElse(this.safeParseInteger(osmHeightColorSymbolizer.getFlattenPointNoise()),
					DEFAULT_FLATTEN_POINT_NOISE);
		return cachedFlattenPointNoise;
	}
	
	private Color cachedColorMin = null;
	public Color getColorMin() {
		// The Optional is checked by hand instead of through getFromOptionalOrElse because the
		// string must first be converted by ColorUtil.getColorFromString; the default applies only
		// when the entry is missing or empty.
		if(cachedColorMin == null) {
			Optional<String> optionalColorMin = this.safeGetNonEmptyString(osmHeightColorSymbolizer.getColorMin());
			if(optionalColorMin.isPresent()) {
				cachedColorMin = ColorUtil.getColorFromString(optionalColorMin.get());
			} else {
				cachedColorMin = DEFAULT_COLOR_MIN;
			}
		}
		
		return cachedColorMin;
	}

	private Color cachedColorMax = null;
	public Color getColorMax() {		
		if(cachedColorMax == null) {
			Optional<String> optionalColorMax = this.safeGetNonEmptyString(osmHeightColorSymbolizer.getColorMax());
			if(optionalColorMax.isPresent()) {
				cachedColorMax = ColorUtil.getColorFromString(optionalColorMax.get());
			} else {
				cachedColorMax = DEFAULT_COLOR_MAX;
			}
		}
		
		return cachedColorMax;
	}
	
	/**
	 * Returned raw and uncached, so interpreting the ranges is left to the caller.
	 */
	public Optional<String> getColorRanges() {
		return Optional.ofNullable(osmHeightColorSymbolizer.getColorRanges());
	}
	
	/**
	 * A boxed Boolean lets null mark an empty cache while a stored false is still reused on later
	 * calls.
	 */
	private Boolean cachedRenderMockTiles = null;
	public Boolean getRenderMockTiles() {
		if(cachedRenderMockTiles == null)
			cachedRenderMockTiles = getFromOptionalOrElse(this.safeParseBoolean(osmHeightColorSymbolizer.getRenderMockTiles()),
					DEFAULT_RENDER_MOCK_TILES);
		return cachedRenderMockTiles;
	}
	
	private Integer cachedExpensiveBlur = null;
	public Integer getExpensiveBlur() {
		if(cachedExpensiveBlur == null)
			cachedExpensiveBlur = getFromOptionalOrElse(this.safeParseInteger(osmHeightColorSymbolizer.getExpensiveBlur()),
					DEFAULT_EXPENSIVE_BLUR);
		return cachedExpensiveBlur;
	}
	
	private Boolean cachedUseRelativeHeights = null;
	public Boolean getUseRelativeHeights() {
		if(cachedUseRelativeHeights == null)
			cachedUseRelativeHeights = getFromOptionalOrElse(this.safeParseBoolean(osmHeightColorSymbolizer.getUseRelativeHeights()),
					DEFAULT_USE_RELATIVE_HEIGHTS);
		return cachedUseRelativeHeights;
	}
	
	private Integer cachedRelativeHeightsRadius = null;
	public Integer getRelativeHeightsRadius() {
		if(cachedRelativeHeightsRadius == null)
			cachedRelativeHeightsRadius = getFromOptionalOrElse(this.safeParseInteger(osmHeightColorSymbolizer.getRelativeHeightsRadius()),
					DEFAULT_RELATIVE_HEIGHTS_RADIUS);
		return cachedRelativeHeightsRadius;
	}
	
	@Override
	public String toString() {
		return "OsmHeightColorSymbolizerAccessor[" + osmHeightColorSymbolizer + "]";
	}

}
