package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmHeightAngleSymbolizer;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

/**
 *This is the accessor for an OsmHeightAngleSymbolizer.
 */
public class OsmHeightAngleSymbolizerAccessor extends BaseAccessor {

    /** Default color (black). */
    public static final Color DEFAULT_COLOR = Color.BLACK;
    /** Default value for the angleImpact. */
    public static final Float DEFAULT_ANGLE_IMPACT = 1.0f;
    /** Default value for the render-mock-tiles. */
    public static final Boolean DEFAULT_RENDER_MOCK_TILES = true;

    /** The original OsmHeightAngleSymbolizer object relatet to this accessor. */
    private OsmHeightAngleSymbolizer osmHeightAngleSymbolizer;
    /** The color lazy memoization field. */
    private Color cachedColor = null;
    /** The angle impact lazy memoization field. */
    private Float cachedAngleImpact = null;
    /** The render mock tiles lazy memoization field. */
    private Boolean cachedRenderMockTiles = null;

    /**
     * Constructor initializing the accessor with the original data object.
     *
     * @param osmHeightAngleSymbolizer The orignal data object
     */
    public OsmHeightAngleSymbolizerAccessor(OsmHeightAngleSymbolizer osmHeightAngleSymbolizer) {
        this.osmHeightAngleSymbolizer = osmHeightAngleSymbolizer;
    }

    /**
     * Returns the original data object.
     *
     * @return The orignal data object
     */
    public OsmHeightAngleSymbolizer getOsmHeightAngleSymbolizer() {
        return osmHeightAngleSymbolizer;
    }

    /**
     * Returns the optional identifier.
     *
     * @return The identifier encapsulated in an optional. {@code Optional.empty} is returned when the identifier is null
     */
    public Optional<String> getIdentifier() {
        return Optional.ofNullable(osmHeightAngleSymbolizer.getIdentifier());
    }

    /**
     * Returns the angle impact.
     *
     * @return The angle impact
     */
    public Float getAngleImpact() {
        // A null cache means the value is not computed yet. The default is non-null, so the
        // attribute is parsed once. Later changes made through the data object's setters are not
        // seen.
        if (null == cachedAngleImpact) {
            // Unparsable or blank text such as "abc" falls back to 1.0.
            cachedAngleImpact = getFromOptionalOrElse(safeParseFloat(osmHeightAngleSymbolizer.getAngleImpact()),
                DEFAULT_ANGLE_IMPACT);
        }
        return cachedAngleImpact;
    }

    /**
     * Returns the color.
     *
     * @return The color
     */
    public Color getColor() {
        if (null == cachedColor) {
            // A blank or whitespace-only color falls back to black, the same as a missing one.
            Optional<String> optionalColor = safeGetNonEmptyString(osmHeightAngleSymbolizer.getColor());
            if (optionalColor.isPresent()) {
                cachedColor = ColorUtil.getColorFromString(optionalColor.get());
            } else {
                cachedColor = DEFAULT_COLOR;
            }
        }
        return cachedColor;
    }

    /**
     * Returns whether to render mock tiles.
     *
     * @return {@code true} when mock tiles should be rendered or {@code false} otherwise
     */
    public Boolean getRenderMockTiles() {
        if (null == cachedRenderMockTiles) {
            // Any non-blank text other than "true" yields false. Only a missing or blank attribute
            // gets the default true.
            cachedRenderMockTiles = getFromOptionalOrElse(
                safeParseBoolean(osmHeightAngleSymbolizer.getRenderMockTiles()), DEFAULT_RENDER_MOCK_TILES);
        }
        return cachedRenderMockTiles;
    }

    /**
     * Returns a string representation for logging.
     *
     * @return A String
     */
    @Override
    public String toString() {
        return "OsmHeightAngleSymbolizerAccessor[" + osmHeightAngleSymbolizer + "]";
    }
}
