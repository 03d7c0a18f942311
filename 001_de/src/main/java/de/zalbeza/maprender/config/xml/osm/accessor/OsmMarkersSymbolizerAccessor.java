/*
 * Wraps one OsmMarkersSymbolizer and turns its raw strings into typed marker settings: size,
 * spacing, fill and stroke colours, stroke width, the two opacities and the overlap and placement
 * flags. Each typed getter parses once, falls back to a DEFAULT_ constant when there is no usable
 * value, and stores the result in a cache field whose null means not yet computed. The is...Set
 * methods report separately whether width, height, fill or stroke were given at all, because the
 * typed getters return defaults that look like real values. File and marker type are read again on
 * each call.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmMarkersSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

public class OsmMarkersSymbolizerAccessor extends BaseAccessor {

    /**
     * Defaults give a 14 by 14 marker with a blue fill, a black stroke of width 1, full opacity,
     * spacing 100 and both flags false.
     */
    public static final double DEFAULT_WIDTH = 14;
    public static final double DEFAULT_HEIGHT = 14;
    public static final Color DEFAULT_FILL = Color.BLUE;
    public static final Color DEFAULT_STROKE = Color.BLACK;
    public static final float DEFAULT_STROKE_WIDTH = 1;
    public static final float DEFAULT_OPACITY = 1;
    public static final boolean DEFAULT_ALLOW_OVERLAP = false;
    public static final boolean DEFAULT_IGNORE_PLACEMENT = false;
    public static final double DEFAULT_SPACING = 100.0;

    private OsmMarkersSymbolizer osmMarkersSymbolizer;
    private Double cachedWidth = null;
    private Double cachedHeight = null;
    private Color cachedFill = null;
    private Color cachedStroke = null;
    private Boolean cachedAllowOverlap = null;
    private Boolean cachedIgnorePlacement = null;
    private Float cachedStrokeWidth = null;
    private Float cachedOpacity = null;
    private Float cachedStrokeOpacity = null;
    /**
     * These four caches record whether the raw attribute was present, not its parsed value.
     */
    private Boolean cachedIsWidthSet = null;
    private Boolean cachedIsHeightSet = null;
    private Boolean cachedIsFillSet = null;
    private Boolean cachedIsStrokeSet = null;
    private Double cachedSpacing = null;

    public OsmMarkersSymbolizerAccessor(OsmMarkersSymbolizer osmMarkersSymbolizer) {
        this.osmMarkersSymbolizer = osmMarkersSymbolizer;
    }

    public OsmMarkersSymbolizer getOsmMarkersSymbolizer() {
        return osmMarkersSymbolizer;
    }

    /**
     * With no width set, 14 is returned, and isWidthSet tells that case apart from an explicit 14.
     */
    public Double getWidth() {
        if (cachedWidth == null) {
            cachedWidth = this.getFromOptionalOrElse(safeParseDouble(osmMarkersSymbolizer.getWidth()), OsmMarkersSymbolizerAccessor.DEFAULT_WIDTH);
        }
        return cachedWidth;
    }

    public Double getHeight() {
        if (cachedHeight == null) {
            cachedHeight = this.getFromOptionalOrElse(safeParseDouble(osmMarkersSymbolizer.getHeight()), OsmMarkersSymbolizerAccessor.DEFAULT_HEIGHT);
        }
        return cachedHeight;
    }

    /**
     * Spacing falls back to 100.0 when the attribute yields no number.
     */
    public Double getSpacing() {
        if (cachedSpacing == null) {
            cachedSpacing = this.getFromOptionalOrElse(safeParseDouble(osmMarkersSymbolizer.getSpacing()), OsmMarkersSymbolizerAccessor.DEFAULT_SPACING);
        }
        return cachedSpacing;
    }

    public Color getFill() {
        if (cachedFill == null) {
            Optional<String> optionalFill = safeGetNonEmptyString(osmMarkersSymbolizer.getFill());
            if (optionalFill.isPresent()) {
                cachedFill = ColorUtil.getColorFromString(optionalFill.get());
            } else {
                cachedFill = OsmMarkersSymbolizerAccessor.DEFAULT_FILL;
            }
        }
        return cachedFill;
    }

    /**
     * The raw string is parsed with safeParseBoolean, and the fallback is false, so overlap stays
     * off unless the attribute turns it on.
     */
    public Boolean getAllowOverlap() {
        if (cachedAllowOverlap == null) {
            cachedAllowOverlap = this.getFromOptionalOrElse(safeParseBoolean(osmMarkersSymbolizer.getAllowOverlap()), OsmMarkersSymbolizerAccessor.DEFAULT_ALLOW_OVERLAP);
        }
        return cachedAllowOverlap;
    }

    public Boolean getIgnorePlacement() {
        if (cachedIgnorePlacement == null) {
            cachedIgnorePlacement = this.getFromOptionalOrElse(safeParseBoolean(osmMarkersSymbolizer.getIgnorePlacement()), OsmMarkersSymbolizerAccessor.DEFAULT_IGNORE_PLACEMENT);
        }
        return cachedIgnorePlacement;
    }

    public Float getStrokeWidth() {
        if (cachedStrokeWidth == null) {
            cachedStrokeWidth = this.getFromOptionalOrElse(safeParseFloat(osmMarkersSymbolizer.getStrokeWidth()), OsmMarkersSymbolizerAccessor.DEFAULT_STROKE_WIDTH);
        }
        return cachedStrokeWidth;
    }

    public OsmRule getParent() {
        return osmMarkersSymbolizer.getParent();
    }

    public Optional<String> getFile() {
        return safeGetNonEmptyString(osmMarkersSymbolizer.getFile());
    }

    /**
     * Opacity and stroke opacity are cached separately but share DEFAULT_OPACITY, 1, as their
     * fallback.
     */
    public Float getOpacity() {
        if (cachedOpacity == null) {
            cachedOpacity = this.getFromOptionalOrElse(safeParseFloat(osmMarkersSymbolizer.getOpacity()), OsmMarkersSymbolizerAccessor.DEFAULT_OPACITY);
        }
        return cachedOpacity;
    }

    /**
     * Not cached; the marker type is read from the symbolizer on each call.
     */
    public Optional<String> getMarkerType() {
        return safeGetNonEmptyString(osmMarkersSymbolizer.getMarkerType());
    }

    /**
     * With no stroke string, black is cached; isStrokeSet tells that case apart from an explicit
     * black stroke.
     */
    public Color getStroke() {
        if (cachedStroke == null) {
            Optional<String> optionalStroke = safeGetNonEmptyString(osmMarkersSymbolizer.getStroke());
            if (optionalStroke.isPresent()) {
                cachedStroke = ColorUtil.getColorFromString(optionalStroke.get());
            } else {
                cachedStroke = OsmMarkersSymbolizerAccessor.DEFAULT_STROKE;
            }
        }
        return cachedStroke;
    }

    public Float getStrokeOpacity() {
        if (cachedStrokeOpacity == null) {
            cachedStrokeOpacity = this.getFromOptionalOrElse(safeParseFloat(osmMarkersSymbolizer.getStrokeOpacity()), OsmMarkersSymbolizerAccessor.DEFAULT_OPACITY);
        }
        return cachedStrokeOpacity;
    }

    /**
     * Wrapped with Optional.ofNullable, so an empty identifier string comes back as a present
     * Optional.
     */
    public Optional<String> getIdentifier() {
        return Optional.ofNullable(osmMarkersSymbolizer.getIdentifier());
    }

    /**
     * Checks only that the raw width string is non-null and non-empty, not that it parses, so a
     * width of "abc" counts as set even though it is not a number. The answer is cached like the
     * typed values.
     */
    public Boolean isWidthSet() {
        if (cachedIsWidthSet == null) {
            cachedIsWidthSet = isStringNotNullNotEmpty(osmMarkersSymbolizer.getWidth());
        }
        return cachedIsWidthSet;
    }

    public Boolean isHeightSet() {
        if (cachedIsHeightSet == null) {
            cachedIsHeightSet = isStringNotNullNotEmpty(osmMarkersSymbolizer.getHeight());
        }
        return cachedIsHeightSet;
    }

    /**
     * Lets callers tell an explicit fill from the blue DEFAULT_FILL that getFill returns when none
     * is given.
     */
    public Boolean isFillSet() {
        if (cachedIsFillSet == null) {
            cachedIsFillSet = isStringNotNullNotEmpty(osmMarkersSymbolizer.getFill());
        }
        return cachedIsFillSet;
    }

    public Boolean isStrokeSet() {
        if (cachedIsStrokeSet == null) {
            cachedIsStrokeSet = isStringNotNullNotEmpty(osmMarkersSymbolizer.getStroke());
        }
        return cachedIsStrokeSet;
    }

    @Override
    public String toString() {
        return "OsmMarkersSymbolizerAccessor[" + osmMarkersSymbolizer + "]";
    }

}
