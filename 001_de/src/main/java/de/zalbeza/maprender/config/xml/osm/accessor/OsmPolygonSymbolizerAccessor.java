/*
 * Wraps one parsed polygon symbolizer and resolves its string attributes (fill, fill opacity,
 * gamma, closed lines and the shadow settings) into Color, Float, Integer and Boolean values. Each
 * getter parses on its first call, through the BaseAccessor helpers or ColorUtil, and falls back
 * to the matching DEFAULT_ constant. The outcome is stored in that attribute's cached field.
 * Nothing resets those fields, so the accessor reflects the wrapped symbolizer as it was when each
 * attribute was first read.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmPolygonSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

public class OsmPolygonSymbolizerAccessor extends BaseAccessor {

	/**
	 * Fallbacks returned when an attribute yields no value. getFillOpacity uses DEFAULT_OPACITY,
	 * so there is no separate fill-opacity default.
	 */
	public final static Color DEFAULT_FILL = Color.GRAY;
	public final static float DEFAULT_OPACITY = 1f;
	public final static float DEFAULT_GAMMA = 1f;
	public final static boolean DEFAULT_USE_CLOSED_LINES = false;
	public final static boolean DEFAULT_SHADOW = false;
	public final static Color DEFAULT_SHADOW_COLOR = Color.BLACK;
	public final static int DEFAULT_SHADOW_DIRECTION = 135;
	public final static int DEFAULT_SHADOW_OFFSET = 3;
	public final static int DEFAULT_SHADOW_RADIUS = 5;
	
	private OsmPolygonSymbolizer osmPolygonSymbolizer;
	
	/**
	 * One cache per attribute, where null marks "not yet resolved". Boxed types are used because a
	 * primitive could not express that state.
	 */
	private Color cachedFill = null;
	private Float cachedFillOpacity = null;
	private Float cachedGamma = null;
	private Boolean cachedUseClosedLines = null;
	private Boolean cachedShadow = null;
	private Color cachedShadowColor = null;
	private Integer cachedShadowDirection = null;
	private Integer cachedShadowOffset = null;
	private Integer cachedShadowRadius = null;
	
	public OsmPolygonSymbolizerAccessor(OsmPolygonSymbolizer osmPolygonSymbolizer) {
		this.osmPolygonSymbolizer = osmPolygonSymbolizer;
	}
	
	public OsmPolygonSymbolizer getOsmPolygonSymbolizer() {
		return this.osmPolygonSymbolizer;
	}
	
	public Color getFill() {
		
		if (this.cachedFill == null) {
			// Only a non-empty fill string is handed to ColorUtil. Otherwise, for example when a
			// symbolizer has no fill attribute, the cached and returned colour is Color.GRAY.
			Optional<String> optionalFill = safeGetNonEmptyString(this.osmPolygonSymbolizer.getFill());

			if (optionalFill.isPresent()) {
				this.cachedFill = ColorUtil.getColorFromString(optionalFill.get());
			}
			else {
				this.cachedFill = DEFAULT_FILL;
			}
		}
		
		return this.cachedFill;
	}
	
	public OsmRule getParent() {
		return this.osmPolygonSymbolizer.getParent();
	}
	
	public Optional<String> getIdentifier() {
		return Optional.ofNullable(this.osmPolygonSymbolizer.getIdentifier());
	}
	
	public Float getFillOpacity() {
		
		if (this.cachedFillOpacity == null) {
			// The fill-opacity string is parsed as a float, and DEFAULT_OPACITY of 1 is passed to
			// getFromOptionalOrElse as the fallback for when parsing yields nothing.
			this.cachedFillOpacity = getFromOptionalOrElse(safeParseFloat(this.osmPolygonSymbolizer.getFillOpacity()), DEFAULT_OPACITY);
		}
		
		return this.cachedFillOpacity;
	}
	
	public Float getGamma() {
		
		if (this.cachedGamma == null) {
			this.cachedGamma = getFromOptionalOrElse(safeParseFloat(this.osmPolygonSymbolizer.getGamma()), DEFAULT_GAMMA);
		}
		
		return cachedGamma;
	}
	
	public Boolean getUseClosedLines() {
		
		if (this.cachedUseClosedLines == null) {
			this.cachedUseClosedLines = getFromOptionalOrElse(safeParseBoolean(this.osmPolygonSymbolizer.getUseClosedLines()), DEFAULT_USE_CLOSED_LINES);
		}
		
		return this.cachedUseClosedLines;
	}
	
	public Boolean getShadow() {
		
		if (this.cachedShadow == null) {
			this.cachedShadow = getFromOptionalOrElse(safeParseBoolean(this.osmPolygonSymbolizer.getShadow()), DEFAULT_SHADOW);
		}
		
		return this.cachedShadow;
	}
	
	public Color getShadowColor() {
		
		if (this.cachedShadowColor == null) {
		
			// Resolved the same way as getFill but with black as the fallback. For example, a
			// symbolizer with shadow enabled and no shadow-color attribute gives Color.BLACK.
			Optional<String> optionalColor = safeGetNonEmptyString(this.osmPolygonSymbolizer.getShadowColor());
			
			if (optionalColor.isPresent()) {
				this.cachedShadowColor = ColorUtil.getColorFromString(optionalColor.get());
			}
			else {
				this.cachedShadowColor = DEFAULT_SHADOW_COLOR;
			}
		}
		
		return this.cachedShadowColor;
	}
	
	public Integer getShadowDirection() {
		
		if (this.cachedShadowDirection == null) {
			// The three shadow integers are parsed independently. An unparseable direction yields
			// 135 while offset and radius can still come from the symbolizer's own strings.
			this.cachedShadowDirection = getFromOptionalOrElse(safeParseInteger(this.osmPolygonSymbolizer.getShadowDirection()), DEFAULT_SHADOW_DIRECTION);
		}
		
		return this.cachedShadowDirection;
	}
	
	public Integer getShadowOffset() {
		
		if (this.cachedShadowOffset == null) {
			this.cachedShadowOffset = getFromOptionalOrElse(safeParseInteger(this.osmPolygonSymbolizer.getShadowOffset()), DEFAULT_SHADOW_OFFSET);
		}
		
		return this.cachedShadowOffset;
	}

	public Integer getShadowRadius() {
		
		if (this.cachedShadowRadius == null) {
			this.cachedShadowRadius = getFromOptionalOrElse(safeParseInteger(this.osmPolygonSymbolizer.getShadowRadius()), DEFAULT_SHADOW_RADIUS);
		}
		
		return this.cachedShadowRadius;
	}
	
	@Override
	public String toString() {
		return "OsmPolygonSymbolizerAccessor[" + this.osmPolygonSymbolizer + "]";
	}
}
