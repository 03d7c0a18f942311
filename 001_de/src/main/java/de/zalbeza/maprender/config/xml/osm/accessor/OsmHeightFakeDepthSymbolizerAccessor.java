/*
 * Wraps one OsmHeightFakeDepthSymbolizer and exposes its sun, shadow and color settings as typed
 * values, using the DEFAULT_ constants when a setting yields no value. Each getter reads its raw
 * string once through a BaseAccessor helper and keeps the outcome in its own null-initialised
 * field. Later calls return that field, so changes made to the wrapped object after the first read
 * are not picked up.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmHeightFakeDepthSymbolizer;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

public class OsmHeightFakeDepthSymbolizerAccessor extends BaseAccessor {
	
	public static final Double DEFAULT_SUNRAY_DIRECTION_CLOCKWISE = 90d;
	public static final Double DEFAULT_SHADOW_BASE_INTENSITY = 1d;
	public static final Integer DEFAULT_SHADOW_FUZZY_RADIUS = 5;
	/**
	 * Declared as Float although the getter that uses it returns Double; getShadowSunHeightDegree
	 * widens it with doubleValue(), so 35f becomes 35.0.
	 */
	public static final Float DEFAULT_SHADOW_SUN_HEIGHT_DEGREE = 35f;
	public static final Integer DEFAULT_SUNRAY_DAMPENING = 10;
	
	/**
	 * Opaque black, cached by getColor when the color entry is missing or empty.
	 */
	public static final java.awt.Color DEFAULT_COLOR = java.awt.Color.BLACK;
		
	private OsmHeightFakeDepthSymbolizer osmHeightFakeDepthSymbolizer;

	public OsmHeightFakeDepthSymbolizerAccessor(OsmHeightFakeDepthSymbolizer osmHeightFakeDepthSymbolizer) {
		super();
		this.osmHeightFakeDepthSymbolizer = osmHeightFakeDepthSymbolizer;
	}

	public OsmHeightFakeDepthSymbolizer getOsmHeightSurroundReliefSymbolizer() {
		return osmHeightFakeDepthSymbolizer;
	}

	/**
	 * Raw identifier, not cached; the Optional is empty when the symbolizer has none.
	 */
	public Optional<String> getIdentifier() {
		return Optional.ofNullable(osmHeightFakeDepthSymbolizer.getIdentifier());
	}
	
	private Double cachedSunrayDirectionClockwise = null;
	public Double getSunrayDirectionClockwise() {
		if(cachedSunrayDirectionClockwise == null)
			cachedSunrayDirectionClockwise = getFromOptionalOrElse(this.safeParseDouble(osmHeightFakeDepthSymbolizer.getSunrayDirectionClockwise()),
					DEFAULT_SUNRAY_DIRECTION_CLOCKWISE);
		return cachedSunrayDirectionClockwise;
	}
	
	private Double cachedShadowBaseIntensity = null;
	public Double getShadowBaseIntensity() {
		if(cachedShadowBaseIntensity == null)
			cachedShadowBaseIntensity = getFromOptionalOrElse(this.safeParseDouble(osmHeightFakeDepthSymbolizer.getShadowBaseIntensity()),
					DEFAULT_SHADOW_BASE_INTENSITY);
		return cachedShadowBaseIntensity;
	}
	
	private Integer cachedShadowFuzzyRadius = null;
	public Integer getShadowFuzzyRadius() {
		if(cachedShadowFuzzyRadius == null)
			cachedShadowFuzzyRadius = getFromOptionalOrElse(this.safeParseInteger(osmHeightFakeDepthSymbolizer.getShadowFuzzyRadius()),
					DEFAULT_SHADOW_FUZZY_RADIUS);
		return cachedShadowFuzzyRadius;
	}
	
	private Integer cachedSunrayDampening = null;
	public Integer getSunrayDampening() {
		if(cachedSunrayDampening == null)
			cachedSunrayDampening = getFromOptionalOrElse(this.safeParseInteger(osmHeightFakeDepthSymbolizer.getSunrayDampening()),
					DEFAULT_SUNRAY_DAMPENING);
		return cachedSunrayDampening;
	}
	
	private Double cachedShadowSunHeightDegree = null;
	public Double getShadowSunHeightDegree() {
		// The Float default is converted so that both the parsed value and the fallback are
		// Double; the cached result is therefore a Double, not a Float.
		if(cachedShadowSunHeightDegree == null)
			cachedShadowSunHeightDegree = getFromOptionalOrElse(this.safeParseDouble(osmHeightFakeDepthSymbolizer.getShadowSunHeightDegree()),
					DEFAULT_SHADOW_SUN_HEIGHT_DEGREE.doubleValue());
		return cachedShadowSunHeightDegree;
	}
	
	private Color cachedColor = null;
	public Color getColor() {
		if(cachedColor == null) {
			Optional<String> optionalColor = this.safeGetNonEmptyString(osmHeightFakeDepthSymbolizer.getColor());
			// Only a present, non-empty string is converted by ColorUtil; otherwise the black
			// default is cached instead.
			if(optionalColor.isPresent()) {
				cachedColor = ColorUtil.getColorFromString(optionalColor.get());
			} else {
				cachedColor = DEFAULT_COLOR;
			}
		}
		
		return cachedColor;
	}
	
	@Override
	public String toString() {
		return "OsmHeightFakeDepthSymbolizerAccessor[" + osmHeightFakeDepthSymbolizer + "]";
	}

}
