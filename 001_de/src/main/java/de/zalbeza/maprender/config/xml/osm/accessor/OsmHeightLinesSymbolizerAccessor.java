/*
 * Wraps one OsmHeightLinesSymbolizer and converts its string settings into typed values for line
 * drawing, labelling and height filtering, using the DEFAULT_ constants when a setting yields no
 * value. Most getters follow one lazy pattern: read through a BaseAccessor parse helper, fall back
 * via getFromOptionalOrElse, store the result in a null-initialised field and return that field
 * from then on. Colors go through ColorUtil instead of a parse helper. The spline and simplify
 * getters return an Optional with no default, and the identifier and fontset name are passed
 * through raw.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmHeightLinesSymbolizer;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

public class OsmHeightLinesSymbolizerAccessor extends BaseAccessor {
	
	/**
	 * The same fallback height range as the height-color accessor, from -12000 to 9000.
	 */
	public static final Double DEFAULT_HEIGHT_MIN = -12000d;
	public static final Double DEFAULT_HEIGHT_MAX = 9000d;
	
	public static final java.awt.Color DEFAULT_COLOR = java.awt.Color.BLACK;
	
	public static final Boolean DEFAULT_RENDER_MOCK_TILES = true;
	
	public static final Integer DEFAULT_FLATTEN_NOISE = 0;
	public static final Integer DEFAULT_FLATTEN_POINT_NOISE = 0;
	
	public static final Integer DEFAULT_LINES_SPACING = 100;
	public static final Integer DEFAULT_LINES_MAJOR = 5;
	
	/**
	 * Minor and major line widths default to 1 and 2, so major lines come out twice as wide unless
	 * the configuration sets them.
	 */
	public static final Float DEFAULT_LINES_WIDTH = 1f;
	public static final Float DEFAULT_LINES_WIDTH_MAJOR = 2f;
	
	public static final Integer DEFAULT_EXPENSIVE_BLUR = 0;
	
	/**
	 * These label defaults are primitives, unlike the boxed ones above; they are autoboxed when
	 * handed to getFromOptionalOrElse, so the float 0 for the halo radius becomes a Float 0.0f.
	 */
	public static final double DEFAULT_SPACING = 0;
	public static final java.awt.Color DEFAULT_HALO_FILL = java.awt.Color.WHITE;
	public static final float DEFAULT_HALO_RADIUS = 0;
	public static final double DEFAULT_REPEAT_DISTANCE = 0;
	public static final double DEFAULT_SIZE = 10;
	public static final Boolean DEFAULT_RENDER_TEXT = true;
	
	public static final String DEFAULT_SKIP_HEIGHTS = "";
	/**
	 * A default of 1 applies whenever the entry yields no value, so callers see 1 rather than 0
	 * unless the configuration says otherwise.
	 */
	public static final Integer DEFAULT_DELETE_SMALL_CYCLIC_LINES = 1;
	
	private OsmHeightLinesSymbolizer osmHeightLinesSymbolizer;

	public OsmHeightLinesSymbolizerAccessor(OsmHeightLinesSymbolizer osmLinesSymbolizer) {
		super();
		this.osmHeightLinesSymbolizer = osmLinesSymbolizer;
	}

	public OsmHeightLinesSymbolizer getOsmHeightLinesSymbolizer() {
		return osmHeightLinesSymbolizer;
	}

	/**
	 * Raw identifier, not cached; the Optional is empty when the symbolizer has none.
	 */
	public Optional<String> getIdentifier() {
		return Optional.ofNullable(osmHeightLinesSymbolizer.getIdentifier());
	}
	
	/**
	 * An empty entry is treated like a missing one and both give the empty-string default, so
	 * callers always receive a string here.
	 */
	private String cachedSkipHeights = null;
	public String getSkipHeights() {
		if(cachedSkipHeights == null)
			cachedSkipHeights = getFromOptionalOrElse(this.safeGetNonEmptyString(osmHeightLinesSymbolizer.getSkipHeights()),
					DEFAULT_SKIP_HEIGHTS);
		return cachedSkipHeights;
	}
	
	private Double cachedHeightMin = null;
	public Double getHeightMin() {
		if(cachedHeightMin == null)
			cachedHeightMin = getFromOptionalOrElse(this.safeParseDouble(osmHeightLinesSymbolizer.getHeightMin()),
					DEFAULT_HEIGHT_MIN);
		return cachedHeightMin;
	}
	
	private Double cachedHeightMax = null;
	public Double getHeightMax() {
		if(cachedHeightMax == null)
			cachedHeightMax = getFromOptionalOrElse(this.safeParseDouble(osmHeightLinesSymbolizer.getHeightMax()),
					DEFAULT_HEIGHT_MAX);
		return cachedHeightMax;
	}
	
	private Integer cachedFlattenNoise = null;
	public Integer getFlattenNoise() {
		if(cachedFlattenNoise == null)
			cachedFlattenNoise = getFromOptionalOrElse(this.safeParseInteger(osmHeightLinesSymbolizer.getFlattenNoise()),
					DEFAULT_FLATTEN_NOISE);
		return cachedFlattenNoise;
	}
	
	private Integer cachedFlattenPointNoise = null;
	public Integer getFlattenPointNoise() {
		if(cachedFlattenPointNoise == null)
			cachedFlattenPointNoise = getFromOptionalOrElse(this.safeParseInteger(osmHeightLinesSymbolizer.getFlattenPointNoise()),
					DEFAULT_FLATTEN_POINT_NOISE);
		return cachedFlattenPointNoise;
	}

	private Integer cachedLinesSpacing = null;
	public Integer getLinesSpacing() {
		if(cachedLinesSpacing == null) {
			cachedLinesSpacing = getFromOptionalOrElse(this.safeParseInteger(osmHeightLinesSymbolizer.getLinesSpacing()),
					DEFAULT_LINES_SPACING);
		}
		
		return cachedLinesSpacing;
	}
	
	private Integer cachedLinesMajor = null;
	public Integer getLinesMajor() {
		if(cachedLinesMajor == null) {
			cachedLinesMajor = getFromOptionalOrElse(this.safeParseInteger(osmHeightLinesSymbolizer.getLinesMajor()),
					DEFAULT_LINES_MAJOR);
		}
		
		return cachedLinesMajor;
	}
	
	private Integer cachedDeleteSmallCyclicLines = null;
	public Integer getDeleteSmallCyclicLines() {
		if(cachedDeleteSmallCyclicLines == null) {
			cachedDeleteSmallCyclicLines = getFromOptionalOrElse(this.safeParseInteger(osmHeightLinesSymbolizer.getDeleteSmallCyclicLines()),
					DEFAULT_DELETE_SMALL_CYCLIC_LINES);
		}
		
		return cachedDeleteSmallCyclicLines;
	}
	
	/**
	 * Parsed with safeParseFloat rather than safeParseDouble so that the parsed value and the
	 * Float default share one type.
	 */
	private Float cachedLinesWidth = null;
	public Float getLinesWidth() {
		if(cachedLinesWidth == null) {
			cachedLinesWidth = getFromOptionalOrElse(this.safeParseFloat(osmHeightLinesSymbolizer.getLinesWidth()),
					DEFAULT_LINES_WIDTH);
		}
		
		return cachedLinesWidth;
	}
	
	private Float cachedLinesWidthMajor = null;
	public Float getLinesWidthMajor() {
		if(cachedLinesWidthMajor == null) {
			cachedLinesWidthMajor = getFromOptionalOrElse(this.safeParseFloat(osmHeightLinesSymbolizer.getLinesWidthMajor()),
					DEFAULT_LINES_WIDTH_MAJOR);
		}
		
		return cachedLinesWidthMajor;
	}
	
	private Integer splinePointsPerSegment = null;
	/**
	 * Unlike the other getters there is no default: an entry that yields no value comes back as an
	 * empty Optional and the caller chooses the fallback. The later branch only runs once the
	 * field holds a value.
	 */
	public Optional<Integer> getSplinePointsPerSegment() {
		if(splinePointsPerSegment == null) {
			// not cached: parsed again on every call
			Optional<Integer> optionalSplinePointsPerSegment = this.safeParseInteger(osmHeightLinesSymbolizer.getSplinePointsPerSegment());
			return optionalSplinePointsPerSegment;
		}
		
		return Optional.ofNullable(splinePointsPerSegment);
	}
	
	private Double simplifyDistanceTolerance = null;
	/**
	 * Same shape as getSplinePointsPerSegment: the Optional from safeParseDouble is returned
	 * directly, with no default and no fallback.
	 */
	public Optional<Double> getSimplifyDistanceTolerance() {
		if(simplifyDistanceTolerance == null) {
			// not cached: parsed again on every call
			Optional<Double> optionalSimplifyDistanceTolerance = this.safeParseDouble(osmHeightLinesSymbolizer.getSimplifyDistanceTolerance());
			return optionalSimplifyDistanceTolerance;
		}
		
		return Optional.ofNullable(simplifyDistanceTolerance);
	}
	
	private Color cachedColor = null;
	public Color getColor() {
		// Only a present, non-empty string reaches ColorUtil.getColorFromString; otherwise the
		// black default is cached.
		if(cachedColor == null) {
			Optional<String> optionalColor = this.safeGetNonEmptyString(osmHeightLinesSymbolizer.getColor());
			if(optionalColor.isPresent()) {
				cachedColor = ColorUtil.getColorFromString(optionalColor.get());
			} else {
				cachedColor = DEFAULT_COLOR;
			}
		}		
		return cachedColor;
	}
	
	private Boolean cachedRenderMockTiles = null;
	public Boolean getRenderMockTiles() {
		if(cachedRenderMockTiles == null)
			cachedRenderMockTiles = getFromOptionalOrElse(this.safeParseBoolean(osmHeightLinesSymbolizer.getRenderMockTiles()),
					DEFAULT_RENDER_MOCK_TILES);
		return cachedRenderMockTiles;
	}
	
	private Boolean cachedRenderText = null;
	/**
	 * Defaults to true, so text is rendered unless the entry yields false; the boxed field lets a
	 * stored false be reused.
	 */
	public Boolean getRenderText() {
		if(cachedRenderText == null)
			cachedRenderText = getFromOptionalOrElse(this.safeParseBoolean(osmHeightLinesSymbolizer.getRenderText()), DEFAULT_RENDER_TEXT);
		return cachedRenderText;
	}
	
	private Integer cachedExpensiveBlur = null;
	public Integer getExpensiveBlur() {
		if(cachedExpensiveBlur == null)
			cachedExpensiveBlur = getFromOptionalOrElse(this.safeParseInteger(osmHeightLinesSymbolizer.getExpensiveBlur()),
					DEFAULT_EXPENSIVE_BLUR);
		return cachedExpensiveBlur;
	}
	
	private Double cachedSpacing = null;
	public Double getSpacing() {
		if(cachedSpacing == null)
			cachedSpacing = getFromOptionalOrElse(this.safeParseDouble(osmHeightLinesSymbolizer.getSpacing()),
					DEFAULT_SPACING);
		return cachedSpacing;
	}
	
	private Color cachedHaloFill = null;
	/**
	 * The halo color defaults to white, in contrast to the black line-color default, and is cached
	 * the same way as getColor.
	 */
	public Color getHaloFill() {
		if(cachedHaloFill == null) {
			Optional<String> optionalHaloFill = this.safeGetNonEmptyString(osmHeightLinesSymbolizer.getHaloFill());
			if(optionalHaloFill.isPresent()) {
				cachedHaloFill = ColorUtil.getColorFromString(optionalHaloFill.get());
			} else {
				cachedHaloFill = DEFAULT_HALO_FILL;
			}
		}
		return cachedHaloFill;
	}
	
	private Float cachedHaloRadius = null;
	/**
	 * The primitive float default is boxed here, so a missing radius caches 0.0f rather than
	 * leaving the field null.
	 */
	public Float getHaloRadius() {
		if(cachedHaloRadius == null) {
			cachedHaloRadius = getFromOptionalOrElse(this.safeParseFloat(osmHeightLinesSymbolizer.getHaloRadius()),
					DEFAULT_HALO_RADIUS);
		}
		return cachedHaloRadius;
	}
	
	private Double cachedRepeatDistance = null;
	public Double getRepeatDistance() {
		if(cachedRepeatDistance == null)
			cachedRepeatDistance = getFromOptionalOrElse(this.safeParseDouble(osmHeightLinesSymbolizer.getRepeatDistance()),
					DEFAULT_REPEAT_DISTANCE);
		return cachedRepeatDistance;
	}
	
	/**
	 * Raw and uncached; an empty Optional means no fontset name was configured.
	 */
	public Optional<String> getFontsetName() {
		return Optional.ofNullable(osmHeightLinesSymbolizer.getFontsetName());
	}
	
	private Double cachedSize = null;
	/**
	 * The label size falls back to 10.0 via the primitive double default when the entry yields no
	 * value.
	 */
	public Double getSize() {
		if(cachedSize == null)
			cachedSize = getFromOptionalOrElse(this.safeParseDouble(osmHeightLinesSymbolizer.getSize()),
					DEFAULT_SIZE);
		return cachedSize;
	}
	
	/**
	 * Embeds the wrapped symbolizer's own toString, so the output is only as detailed as that
	 * class makes it.
	 */
	@Override
	public String toString() {
		return "OsmHeightLinesSymbolizerAccessor[" + osmHeightLinesSymbolizer + "]";
	}

}
