/*
 * Wraps one OsmKmlSymbolizer and turns its raw string attributes into typed values with defaults:
 * an adjust width, a shadow flag with colour, direction, offset and radius, and a fill colour with
 * opacity. Each typed getter parses its attribute on first call and passes the matching DEFAULT_
 * constant to getFromOptionalOrElse as the fallback. It then stores the result in a private cache
 * field, so later calls return the stored value even if the wrapped symbolizer changes afterwards.
 * Identifier and file are passed through as Optionals and are not cached.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmKmlSymbolizer;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

public class OsmKmlSymbolizerAccessor extends BaseAccessor {

    public static final double DEFAULT_ADJUST_WIDTH = 0;
    public static final boolean DEFAULT_SHADOW = false;
    public static final Color DEFAULT_SHADOW_COLOR = Color.BLACK;
    public static final int DEFAULT_SHADOW_DIRECTION = 135;
    public static final int DEFAULT_SHADOW_OFFSET = 3;
    public static final int DEFAULT_SHADOW_RADIUS = 5;
    /**
     * All four components are zero, so the default fill has alpha 0 and is fully transparent.
     */
    public static final Color DEFAULT_FILL = new Color(0, 0, 0, 0);
    public static final float DEFAULT_OPACITY = 1;

    private OsmKmlSymbolizer osmKmlSymbolizer;
    /**
     * Each cache field starts as null, which means not yet computed; once it holds a value, that
     * value is returned on every later call.
     */
    private Double cachedAdjustWidth = null;
    private Boolean cachedShadow = null;
    private Color cachedShadowColor = null;
    private Integer cachedShadowDirection = null;
    private Integer cachedShadowOffset = null;
    private Integer cachedShadowRadius = null;
    private Color cachedFill = null;
    private Float cachedFillOpacity = null;

    public OsmKmlSymbolizerAccessor(OsmKmlSymbolizer osmKmlSymbolizer) {
        this.osmKmlSymbolizer = osmKmlSymbolizer;
    }

    public OsmKmlSymbolizer getSymbolizer() {
        return osmKmlSymbolizer;
    }

    public Optional<String> getIdentifier() {
        return Optional.ofNullable(osmKmlSymbolizer.getIdentifier());
    }

    public Optional<String> getFile() {
        return Optional.ofNullable(osmKmlSymbolizer.getFile());
    }

    /**
     * Parses the adjust-width string with safeParseDouble and hands that Optional, with
     * DEFAULT_ADJUST_WIDTH as fallback, to getFromOptionalOrElse, so an absent value yields 0.
     */
    public Double getAdjustWidth() {
        if (cachedAdjustWidth == null) {
            cachedAdjustWidth = this.getFromOptionalOrElse(safeParseDouble(osmKmlSymbolizer.getAdjustWidth()), OsmKmlSymbolizerAccessor.DEFAULT_ADJUST_WIDTH);
        }
        return cachedAdjustWidth;
    }

    public Boolean getShadow() {
        if (cachedShadow == null) {
            cachedShadow = this.getFromOptionalOrElse(safeParseBoolean(osmKmlSymbolizer.getShadow()), OsmKmlSymbolizerAccessor.DEFAULT_SHADOW);
        }
        return cachedShadow;
    }

    /**
     * A present colour string goes to ColorUtil.getColorFromString, and otherwise black is used;
     * the colour is computed once and cached like the numeric values.
     */
    public Color getShadowColor() {
        if (cachedShadowColor == null) {
            Optional<String> optionalColor = safeGetNonEmptyString(osmKmlSymbolizer.getShadowColor());
            if (optionalColor.isPresent()) {
                cachedShadowColor = ColorUtil.getColorFromString(optionalColor.get());
            } else {
                cachedShadowColor = OsmKmlSymbolizerAccessor.DEFAULT_SHADOW_COLOR;
            }
        }
        return cachedShadowColor;
    }

    public Integer getShadowDirection() {
        if (cachedShadowDirection == null) {
            cachedShadowDirection = this.getFromOptionalOrElse(safeParseInteger(osmKmlSymbolizer.getShadowDirection()), OsmKmlSymbolizerAccessor.DEFAULT_SHADOW_DIRECTION);
        }
        return cachedShadowDirection;
    }

    public Integer getShadowOffset() {
        if (cachedShadowOffset == null) {
            cachedShadowOffset = this.getFromOptionalOrElse(safeParseInteger(osmKmlSymbolizer.getShadowOffset()), OsmKmlSymbolizerAccessor.DEFAULT_SHADOW_OFFSET);
        }
        return cachedShadowOffset;
    }

    public Integer getShadowRadius() {
        if (cachedShadowRadius == null) {
            cachedShadowRadius = this.getFromOptionalOrElse(safeParseInteger(osmKmlSymbolizer.getShadowRadius()), OsmKmlSymbolizerAccessor.DEFAULT_SHADOW_RADIUS);
        }
        return cachedShadowRadius;
    }

    /**
     * Fill opacity is kept apart from the fill colour, and an absent attribute gives
     * DEFAULT_OPACITY, 1.
     */
    public Float getFillOpacity() {
        if (cachedFillOpacity == null) {
            cachedFillOpacity = this.getFromOptionalOrElse(safeParseFloat(osmKmlSymbolizer.getFillOpacity()), OsmKmlSymbolizerAccessor.DEFAULT_OPACITY);
        }
        return cachedFillOpacity;
    }

    /**
     * With no fill string, the transparent DEFAULT_FILL is cached, so an unstyled symbolizer has
     * an invisible fill.
     */
    public Color getFill() {
        if (cachedFill == null) {
            Optional<String> optionalFill = safeGetNonEmptyString(osmKmlSymbolizer.getFill());
            if (optionalFill.isPresent()) {
                cachedFill = ColorUtil.getColorFromString(optionalFill.get());
            } else {
                cachedFill = OsmKmlSymbolizerAccessor.DEFAULT_FILL;
            }
        }
        return cachedFill;
    }

    @Override
    public String toString() {
        return "OsmKmlSymbolizerAccessor[" + osmKmlSymbolizer + "]";
    }

}
