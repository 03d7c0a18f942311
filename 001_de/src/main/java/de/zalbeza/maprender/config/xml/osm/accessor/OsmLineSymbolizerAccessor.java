/*
 * Wraps one OsmLineSymbolizer and turns its stroke attributes into typed values for line drawing:
 * width, join, cap, colour, opacity, dash pattern and dash offset. It also provides a
 * simplification tolerance and a line filter built from the named algorithm. Most getters parse
 * their string once, fall back to a DEFAULT_ constant or a literal when the attribute is absent,
 * and keep the result in a cache field whose null means not yet computed.
 * getSimplifyAlgorithmFreshlyInstanced and getStrokeCData are not cached and read the symbolizer
 * again on every call.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmLineSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.geom.AbstractLineFilter;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

public class OsmLineSymbolizerAccessor extends BaseAccessor {

    public static final String DEFAULT_LINE_JOIN = "miter";
    public static final String DEFAULT_LINE_CAP = "butt";
    public static final Color DEFAULT_STROKE = Color.BLACK;
    public static final float DEFAULT_OPACITY = 1;
    public static final float DEFAULT_DASH_OFFSET = 0;
    public static final double DEFAULT_SIMPLIFY = 1;
    public static final String DEFAULT_SIMPLIFY_ALGORITHM = "visvalingam-whyatt";

    private Float cachedStrokeWidth = null;
    private String cachedStrokeLinejoin = null;
    private String cachedStrokeLinecap = null;
    private Color cachedStroke = null;
    private Float cachedStrokeOpacity = null;
    /**
     * Held as an Optional so that a missing dash array can be cached as Optional.empty, leaving
     * null to mean not yet computed.
     */
    private Optional<float[]> cachedStrokeDasharray = null;
    private Float cachedStrokeDashoffset = null;
    private Double cachedSimplify = null;

    private OsmLineSymbolizer osmLineSymbolizer;

    public OsmLineSymbolizerAccessor(OsmLineSymbolizer osmLineSymbolizer) {
        this.osmLineSymbolizer = osmLineSymbolizer;
    }

    public OsmLineSymbolizer getOsmLineSymbolizer() {
        return osmLineSymbolizer;
    }

    /**
     * An absent simplify attribute gives a tolerance of 1.
     */
    public Double getSimplify() {
        if (cachedSimplify == null) {
            cachedSimplify = this.getFromOptionalOrElse(safeParseDouble(osmLineSymbolizer.getSimplify()), OsmLineSymbolizerAccessor.DEFAULT_SIMPLIFY);
        }
        return cachedSimplify;
    }

    /**
     * The algorithm name is read again on each call, with DEFAULT_SIMPLIFY_ALGORITHM as fallback,
     * and is always passed as a present Optional. It goes together with the cached tolerance from
     * getSimplify, for example 1 when no simplify attribute is set.
     */
    public AbstractLineFilter getSimplifyAlgorithmFreshlyInstanced() {
        final String algorithm = this.getFromOptionalOrElse(safeGetNonEmptyString(osmLineSymbolizer.getSimplifyAlgorithm()), OsmLineSymbolizerAccessor.DEFAULT_SIMPLIFY_ALGORITHM);
        return AbstractLineFilter.getLineFilter(Optional.of(algorithm), this.getSimplify());
    }

    public Float getStrokeWidth() {
        if (cachedStrokeWidth == null) {
            // The default width is the literal 1 and not one of the DEFAULT_ constants.
            cachedStrokeWidth = this.getFromOptionalOrElse(safeParseFloat(osmLineSymbolizer.getStrokeWidth()), 1f);
        }
        return cachedStrokeWidth;
    }

    /**
     * Join and cap keep their raw string form, falling back to miter and butt.
     */
    public String getStrokeLinejoin() {
        if (cachedStrokeLinejoin == null) {
            cachedStrokeLinejoin = this.getFromOptionalOrElse(safeGetNonEmptyString(osmLineSymbolizer.getStrokeLinejoin()), OsmLineSymbolizerAccessor.DEFAULT_LINE_JOIN);
        }
        return cachedStrokeLinejoin;
    }

    public String getStrokeLinecap() {
        if (cachedStrokeLinecap == null) {
            cachedStrokeLinecap = this.getFromOptionalOrElse(safeGetNonEmptyString(osmLineSymbolizer.getStrokeLinecap()), OsmLineSymbolizerAccessor.DEFAULT_LINE_CAP);
        }
        return cachedStrokeLinecap;
    }

    /**
     * The stroke string goes to ColorUtil.getColorFromString; with no string, black is cached.
     */
    public Color getStroke() {
        if (cachedStroke == null) {
            Optional<String> optionalStroke = safeGetNonEmptyString(osmLineSymbolizer.getStroke());
            if (optionalStroke.isPresent()) {
                cachedStroke = ColorUtil.getColorFromString(optionalStroke.get());
            } else {
                cachedStroke = OsmLineSymbolizerAccessor.DEFAULT_STROKE;
            }
        }
        return cachedStroke;
    }

    /**
     * Returns the raw stroke text only when its upper-cased form contains CDATA, so
     * "<![cdata[x]]>" and "<![CDATA[x]]>" both match, while a plain colour string gives
     * Optional.empty. The same text is still what getStroke hands to colour parsing.
     */
    public Optional<String> getStrokeCData() {
        Optional<String> optionalStroke = safeGetNonEmptyString(osmLineSymbolizer.getStroke());
        if (optionalStroke.isPresent()) {
            final String stroke = optionalStroke.get();
            if (stroke.toUpperCase().contains("CDATA")) {
                return optionalStroke;
            }
        }
        return Optional.empty();
    }

    public Float getStrokeOpacity() {
        if (cachedStrokeOpacity == null) {
            cachedStrokeOpacity = this.getFromOptionalOrElse(safeParseFloat(osmLineSymbolizer.getStrokeOpacity()), OsmLineSymbolizerAccessor.DEFAULT_OPACITY);
        }
        return cachedStrokeOpacity;
    }

    /**
     * Splits the string on commas and parses each trimmed part with Float.parseFloat: "5, 3" gives
     * [5.0, 3.0], and "5,3," also gives [5.0, 3.0] because split drops trailing empty parts. An
     * empty inner part, as in "5,,3", or a non-number makes parseFloat throw NumberFormatException
     * before anything is cached, so each later call throws again. The cached array itself is
     * returned, so any change a caller makes to it is seen by later callers.
     */
    public Optional<float[]> getStrokeDasharray() {
        if (cachedStrokeDasharray == null) {
            Optional<String> optionalDashArray = safeGetNonEmptyString(osmLineSymbolizer.getStrokeDasharray());
            if (optionalDashArray.isPresent()) {
                final String dashPatternString = optionalDashArray.get();
                final String[] dashPatternParts = dashPatternString.split(",");
                float[] dashPattern = new float[dashPatternParts.length];
                for (int i = 0; i < dashPatternParts.length; i++) {
                    dashPattern[i] = Float.parseFloat(dashPatternParts[i].trim());
                }
                cachedStrokeDasharray = Optional.of(dashPattern);
            } else {
                cachedStrokeDasharray = Optional.empty();
            }
        }
        return cachedStrokeDasharray;
    }

    private String getStrokeDashArrayAsString(Optional<float[]> optionalStrokeDashArray) {
        if (optionalStrokeDashArray.isPresent()) {
            final float[] dashArray = optionalStrokeDashArray.get();
            String result = "[";
            for (float value : dashArray) {
                result += value + " ";
            }
            result += "]";
            return result;
        }
        return "";
    }

    /**
     * An absent dash offset gives 0.
     */
    public Float getStrokeDashoffset() {
        if (cachedStrokeDashoffset == null) {
            cachedStrokeDashoffset = this.getFromOptionalOrElse(safeParseFloat(osmLineSymbolizer.getStrokeDashoffset()), OsmLineSymbolizerAccessor.DEFAULT_DASH_OFFSET);
        }
        return cachedStrokeDashoffset;
    }

    public OsmRule getParent() {
        return osmLineSymbolizer.getParent();
    }

    public Optional<String> getIdentifier() {
        return Optional.ofNullable(osmLineSymbolizer.getIdentifier());
    }

    @Override
    public String toString() {
        return "OsmLineSymbolizerAccessor[" + osmLineSymbolizer.toString() + "]";
    }

}
