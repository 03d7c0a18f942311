/*
 * Wraps an OsmHeightSymbolizer and turns its raw settings into typed values, filling in a class
 * default wherever a setting yields nothing usable. Most getters follow one pattern. On the first
 * call they pass the raw value through a base-class helper and resolve it against a DEFAULT_
 * constant with getFromOptionalOrElse. They store the result in a matching cached field and return
 * that field on later calls. Colour settings go through ColorUtil instead of a number parser, and
 * a few getters return the raw value as an Optional with no default, leaving absence to the
 * caller.
 */
package de.zalbeza.maprender.deprecated;

import de.zalbeza.maprender.config.xml.osm.accessor.BaseAccessor;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

/**
 * Read-only view: no method here writes back to the wrapped symbolizer.
 */
public class OsmHeightSymbolizerAccessor extends BaseAccessor {

  /**
   * Fallbacks used when a setting yields no value; changing one affects any accessor that has not
   * yet cached that setting.
   */
  public static final String DEFAULT_MODE = "height";
  /**
   * The default height range runs from -12000.0 to 9000.0. getHeightMin and getHeightMax resolve
   * independently, so a configured minimum above the maximum is not checked here.
   */
  public static final Double DEFAULT_HEIGHT_MIN = -12000.0;
  public static final Double DEFAULT_HEIGHT_MAX = 9000.0;
  public static final String DEFAULT_HEIGHT_SCALING = "linear";
  public static final Color DEFAULT_COLOR = Color.BLACK;
  /**
   * Alpha 0 makes this fully transparent black.
   */
  public static final Color DEFAULT_COLOR_MIN = new Color(0, 0, 0, 0);
  /**
   * Alpha 1 on the 0–255 scale gives black at about 0.4 percent opacity, not opaque black.
   */
  public static final Color DEFAULT_COLOR_MAX = new Color(0, 0, 0, 1);
  public static final Double DEFAULT_SHADOW_DIRECTION = 270.0;
  public static final String DEFAULT_SHADOW_SUN_PLACEMENT = "W";
  public static final Float DEFAULT_SHADOW_SUN_HEIGHT = 35f;
  public static final Float DEFAULT_SHADOW_IMPACT = 100f;
  public static final Boolean DEFAULT_RENDER_MOCK_TILES = true;
  public static final Integer DEFAULT_FLATTEN_NOISE = 0;
  public static final Integer DEFAULT_FLATTEN_POINT_NOISE = 0;
  public static final Integer DEFAULT_LINES_SPACING = 100;
  public static final Integer DEFAULT_LINES_MAJOR = 5;
  public static final Float DEFAULT_LINES_WIDTH = 1f;
  public static final Float DEFAULT_LINES_WIDTH_MAJOR = 2f;
  public static final Integer DEFAULT_EXPENSIVE_BLUR = 0;
  /**
   * Declared as a primitive double, unlike most defaults; it is autoboxed to Double when passed to
   * getFromOptionalOrElse.
   */
  public static final double DEFAULT_SPACING = 0.0;
  public static final Color DEFAULT_HALO_FILL = Color.WHITE;
  public static final float DEFAULT_HALO_RADIUS = 0.0f;
  public static final double DEFAULT_REPEAT_DISTANCE = 0.0;
  public static final double DEFAULT_SIZE = 10.0;
  public static final Boolean DEFAULT_RENDER_TEXT = true;
  public static final String DEFAULT_SKIP_HEIGHTS = "";
  public static final Integer DEFAULT_DELETE_SMALL_CYCLIC_LINES = 1;

  /**
   * Every getter except getOsmHeightSymbolizer dereferences this. The constructor stores it
   * without a null check, so a null fails on the first such call rather than at construction.
   */
  private OsmHeightSymbolizer osmHeightSymbolizer;

  /**
   * Lazy caches, one per setting, where null means not yet resolved. Every default is non-null, so
   * after the first call the field stays set and the symbolizer is not read again for that
   * setting; later changes to the symbolizer are not seen.
   */
  private Double cachedHeightMin = null;
  private Double cachedHeightMax = null;
  private Color cachedColor = null;
  private Color cachedColorMin = null;
  private Color cachedColorMax = null;
  private Double cachedShadowDirection = null;
  private String cachedShadowSunPlacement = null;
  private Float cachedShadowSunHeight = null;
  private Float cachedShadowImpact = null;
  private Boolean cachedRenderMockTiles = null;
  private Integer cachedFlattenNoise = null;
  private Integer cachedFlattenPointNoise = null;
  private Integer cachedLinesSpacing = null;
  private Integer cachedLinesMajor = null;
  private Float cachedLinesWidth = null;
  private Float cachedLinesWidthMajor = null;
  private Integer cachedExpensiveBlur = null;
  private Double cachedSpacing = null;
  private Color cachedHaloFill = null;
  private Float cachedHaloRadius = null;
  private Double cachedRepeatDistance = null;
  private Double cachedSize = null;
  private Boolean cachedRenderText = null;
  private String cachedSkipHeights = null;
  /**
   * These two have no default constant; their getters return an Optional so absence stays visible
   * to callers.
   */
  private Double simplifyDistanceTolerance = null;
  private Integer splinePointsPerSegment = null;
  private Integer cachedDeleteSmallCyclicLines = null;

  public OsmHeightSymbolizerAccessor(OsmHeightSymbolizer osmHeightSymbolizer) {
    this.osmHeightSymbolizer = osmHeightSymbolizer;
  }

  public OsmHeightSymbolizer getOsmHeightSymbolizer() {
    return this.osmHeightSymbolizer;
  }

  /**
   * Passed through without parsing or caching; empty when the symbolizer has no identifier.
   */
  public Optional<String> getIdentifier() {
    return Optional.ofNullable(osmHeightSymbolizer.getIdentifier());
  }

  /**
   * Not cached: each call reads the symbolizer again and falls back to "height".
   */
  public String getMode() {
    return getFromOptionalOrElse(Optional.ofNullable(osmHeightSymbolizer.getMode()), DEFAULT_MODE);
  }

  /**
   * Worked case of the common pattern: a raw value of "90" that parses is cached as 90.0. If
   * parsing yields nothing, 270.0 is cached instead; either way later calls skip the symbolizer.
   */
  public Double getShadowDirection() {
    if (cachedShadowDirection == null) {
      cachedShadowDirection = getFromOptionalOrElse(
          safeParseDouble(osmHeightSymbolizer.getShadowDirection()),
          DEFAULT_SHADOW_DIRECTION
      );
    }
    return cachedShadowDirection;
  }

  /**
   * Float settings use safeParseFloat; the sun height default is 35f and the impact default is
   * 100f.
   */
  public Float getShadowSunHeight() {
    if (cachedShadowSunHeight == null) {
      cachedShadowSunHeight = getFromOptionalOrElse(
          safeParseFloat(osmHeightSymbolizer.getShadowSunHeight()),
          DEFAULT_SHADOW_SUN_HEIGHT
      );
    }
    return cachedShadowSunHeight;
  }

  public Float getShadowImpact() {
    if (cachedShadowImpact == null) {
      cachedShadowImpact = getFromOptionalOrElse(
          safeParseFloat(osmHeightSymbolizer.getShadowImpact()), DEFAULT_SHADOW_IMPACT
      );
    }
    return cachedShadowImpact;
  }

  /**
   * Uses safeGetNonEmptyString rather than a parser, so the text is kept as given; when nothing is
   * yielded, "W" is cached.
   */
  public String getShadowSunPlacement() {
    if (cachedShadowSunPlacement == null) {
      cachedShadowSunPlacement = getFromOptionalOrElse(
          safeGetNonEmptyString(osmHeightSymbolizer.getShadowSunPlacement()),
          DEFAULT_SHADOW_SUN_PLACEMENT
      );
    }
    return cachedShadowSunPlacement;
  }

  /**
   * Kept as raw text and cached; it is not split or validated here.
   */
  public String getSkipHeights() {
    if (cachedSkipHeights == null) {
      cachedSkipHeights = getFromOptionalOrElse(
          safeGetNonEmptyString(osmHeightSymbolizer.getSkipHeights()), DEFAULT_SKIP_HEIGHTS
      );
    }
    return cachedSkipHeights;
  }

  /**
   * Resolved and cached separately from getHeightMax, so the two may come from different sources
   * (one configured, one default).
   */
  public Double getHeightMin() {
    if (cachedHeightMin == null) {
      cachedHeightMin = getFromOptionalOrElse(
          safeParseDouble(osmHeightSymbolizer.getHeightMin()), DEFAULT_HEIGHT_MIN
      );
    }
    return cachedHeightMin;
  }

  public Double getHeightMax() {
    if (cachedHeightMax == null) {
      cachedHeightMax = getFromOptionalOrElse(
          safeParseDouble(osmHeightSymbolizer.getHeightMax()), DEFAULT_HEIGHT_MAX
      );
    }
    return cachedHeightMax;
  }

  /**
   * Integer settings use safeParseInteger; both noise settings fall back to 0.
   */
  public Integer getFlattenNoise() {
    if (cachedFlattenNoise == null) {
      cachedFlattenNoise = getFromOptionalOrElse(
          safeParseInteger(osmHeightSymbolizer.getFlattenNoise()), DEFAULT_FLATTEN_NOISE
      );
    }
    return cachedFlattenNoise;
  }

  public Integer getFlattenPointNoise() {
    if (cachedFlattenPointNoise == null) {
      cachedFlattenPointNoise = getFromOptionalOrElse(
          safeParseInteger(osmHeightSymbolizer.getFlattenPointNoise()), DEFAULT_FLATTEN_POINT_NOISE
      );
    }
    return cachedFlattenPointNoise;
  }

  /**
   * Spacing falls back to 100 and the major setting to 5; the two are resolved separately and not
   * cross-checked.
   */
  public Integer getLinesSpacing() {
    if (cachedLinesSpacing == null) {
      cachedLinesSpacing = getFromOptionalOrElse(
          safeParseInteger(osmHeightSymbolizer.getLinesSpacing()), DEFAULT_LINES_SPACING
      );
    }
    return cachedLinesSpacing;
  }

  public Integer getLinesMajor() {
    if (cachedLinesMajor == null) {
      cachedLinesMajor = getFromOptionalOrElse(
          safeParseInteger(osmHeightSymbolizer.getLinesMajor()), DEFAULT_LINES_MAJOR
      );
    }
    return cachedLinesMajor;
  }

  /**
   * Falls back to 1 when the raw value yields no integer.
   */
  public Integer getDeleteSmallCyclicLines() {
    if (cachedDeleteSmallCyclicLines == null) {
      cachedDeleteSmallCyclicLines = getFromOptionalOrElse(
          safeParseInteger(osmHeightSymbolizer.getDeleteSmallCyclicLines()),
          DEFAULT_DELETE_SMALL_CYCLIC_LINES
      );
    }
    return cachedDeleteSmallCyclicLines;
  }

  /**
   * The two widths fall back to 1f and 2f and are resolved independently.
   */
  public Float getLinesWidth() {
    if (cachedLinesWidth == null) {
      cachedLinesWidth = getFromOptionalOrElse(
          safeParseFloat(osmHeightSymbolizer.getLinesWidth()), DEFAULT_LINES_WIDTH
      );
    }
    return cachedLinesWidth;
  }

  public Float getLinesWidthMajor() {
    if (cachedLinesWidthMajor == null) {
      cachedLinesWidthMajor = getFromOptionalOrElse(
          safeParseFloat(osmHeightSymbolizer.getLinesWidthMajor()), DEFAULT_LINES_WIDTH_MAJOR
      );
    }
    return cachedLinesWidthMajor;
  }

  /**
   * With the field unset, this parses the raw value on each call and returns that Optional as is,
   * with no default. When the field is set, its value is returned wrapped.
   */
  public Optional<Integer> getSplinePointsPerSegment() {
    if (splinePointsPerSegment == null) {
      Optional<Integer> optionalSplinePointsPerSegment = safeParseInteger(
          osmHeightSymbolizer.getSplinePointsPerSegment()
      );
      return optionalSplinePointsPerSegment;
    }
    return Optional.ofNullable(splinePointsPerSegment);
  }

  /**
   * Same shape as getSplinePointsPerSegment, for a Double: no default is applied, so an empty
   * Optional reaches the caller.
   */
  public Optional<Double> getSimplifyDistanceTolerance() {
    if (simplifyDistanceTolerance == null) {
      Optional<Double> optionalSimplifyDistanceTolerance = safeParseDouble(
          osmHeightSymbolizer.getSimplifyDistanceTolerance()
      );
      return optionalSimplifyDistanceTolerance;
    }
    return Optional.ofNullable(simplifyDistanceTolerance);
  }

  /**
   * The colour string is handed to ColorUtil.getColorFromString only when safeGetNonEmptyString
   * yields a value; otherwise opaque black is cached.
   */
  public Color getColor() {
    if (cachedColor == null) {
      Optional<String> optionalColor = safeGetNonEmptyString(osmHeightSymbolizer.getColor());
      if (optionalColor.isPresent()) {
        cachedColor = ColorUtil.getColorFromString(optionalColor.get());
      } else {
        cachedColor = DEFAULT_COLOR;
      }
    }
    return cachedColor;
  }

  /**
   * Falls back to fully transparent black when no colour string is given.
   */
  public Color getColorMin() {
    if (cachedColorMin == null) {
      Optional<String> optionalColorMin = safeGetNonEmptyString(osmHeightSymbolizer.getColorMin());
      if (optionalColorMin.isPresent()) {
        cachedColorMin = ColorUtil.getColorFromString(optionalColorMin.get());
      } else {
        cachedColorMin = DEFAULT_COLOR_MIN;
      }
    }
    return cachedColorMin;
  }

  /**
   * Falls back to black with alpha 1, not opaque black.
   */
  public Color getColorMax() {
    if (cachedColorMax == null) {
      Optional<String> optionalColorMax = safeGetNonEmptyString(osmHeightSymbolizer.getColorMax());
      if (optionalColorMax.isPresent()) {
        cachedColorMax = ColorUtil.getColorFromString(optionalColorMax.get());
      } else {
        cachedColorMax = DEFAULT_COLOR_MAX;
      }
    }
    return cachedColorMax;
  }

  /**
   * Raw value, not parsed or cached; interpreting the ranges is left to the caller.
   */
  public Optional<String> getColorRanges() {
    return Optional.ofNullable(osmHeightSymbolizer.getColorRanges());
  }

  /**
   * Boolean settings use safeParseBoolean; this one falls back to true.
   */
  public Boolean getRenderMockTiles() {
    if (cachedRenderMockTiles == null) {
      cachedRenderMockTiles = getFromOptionalOrElse(
          safeParseBoolean(osmHeightSymbolizer.getRenderMockTiles()), DEFAULT_RENDER_MOCK_TILES
      );
    }
    return cachedRenderMockTiles;
  }

  /**
   * Falls back to true, like getRenderMockTiles.
   */
  public Boolean getRenderText() {
    if (cachedRenderText == null) {
      cachedRenderText = getFromOptionalOrElse(
          safeParseBoolean(osmHeightSymbolizer.getRenderText()), DEFAULT_RENDER_TEXT
      );
    }
    return cachedRenderText;
  }

  /**
   * Falls back to 0 when the raw value yields no integer.
   */
  public Integer getExpensiveBlur() {
    if (cachedExpensiveBlur == null) {
      cachedExpensiveBlur = getFromOptionalOrElse(
          safeParseInteger(osmHeightSymbolizer.getExpensiveBlur()), DEFAULT_EXPENSIVE_BLUR
      );
    }
    return cachedExpensiveBlur;
  }

  /**
   * Resolves against the primitive DEFAULT_SPACING, so 0.0 is boxed before caching.
   */
  public Double getSpacing() {
    if (cachedSpacing == null) {
      cachedSpacing = getFromOptionalOrElse(
          safeParseDouble(osmHeightSymbolizer.getSpacing()), DEFAULT_SPACING
      );
    }
    return cachedSpacing;
  }

  /**
   * Same colour path as getColor, falling back to white.
   */
  public Color getHaloFill() {
    if (cachedHaloFill == null) {
      Optional<String> optionalHaloFill = safeGetNonEmptyString(osmHeightSymbolizer.getHaloFill());
      if (optionalHaloFill.isPresent()) {
        cachedHaloFill = ColorUtil.getColorFromString(optionalHaloFill.get());
      } else {
        cachedHaloFill = DEFAULT_HALO_FILL;
      }
    }
    return cachedHaloFill;
  }

  /**
   * The primitive 0.0f default is boxed to Float before caching.
   */
  public Float getHaloRadius() {
    if (cachedHaloRadius == null) {
      cachedHaloRadius = getFromOptionalOrElse(
          safeParseFloat(osmHeightSymbolizer.getHaloRadius()), DEFAULT_HALO_RADIUS
      );
    }
    return cachedHaloRadius;
  }

  /**
   * Falls back to 0.0, boxed from the primitive constant.
   */
  public Double getRepeatDistance() {
    if (cachedRepeatDistance == null) {
      cachedRepeatDistance = getFromOptionalOrElse(
          safeParseDouble(osmHeightSymbolizer.getRepeatDistance()), DEFAULT_REPEAT_DISTANCE
      );
    }
    return cachedRepeatDistance;
  }

  /**
   * Raw value, not parsed or cached; empty when no fontset name is set.
   */
  public Optional<String> getFontsetName() {
    return Optional.ofNullable(osmHeightSymbolizer.getFontsetName());
  }

  /**
   * Falls back to 10.0 when the raw value yields no number.
   */
  public Double getSize() {
    if (cachedSize == null) {
      cachedSize = getFromOptionalOrElse(
          safeParseDouble(osmHeightSymbolizer.getSize()), DEFAULT_SIZE
      );
    }
    return cachedSize;
  }

  @Override
  public String toString() {
    // Shows the wrapped symbolizer's own string form; none of the cached values appear.
    return "OsmHeightSymbolizerAccessor[" + osmHeightSymbolizer + "]";
  }
}
