/*
 * Wraps one OsmLinePatternSymbolizer, passing through its identifier, pattern file and parent
 * rule. It turns the opacity string into a float that is parsed once and cached, with 1 as the
 * fallback.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmLinePatternSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmRule;

import java.util.Optional;

public class OsmLinePatternSymbolizerAccessor extends BaseAccessor {

    public static final float DEFAULT_OPACITY = 1;

    private OsmLinePatternSymbolizer osmLinePatternSymbolizer;
    private Float cachedOpacity = null;

    public OsmLinePatternSymbolizerAccessor(OsmLinePatternSymbolizer osmLinePatternSymbolizer) {
        this.osmLinePatternSymbolizer = osmLinePatternSymbolizer;
    }

    public OsmLinePatternSymbolizer getOsmLinePatternSymbolizer() {
        return osmLinePatternSymbolizer;
    }

    public Optional<String> getIdentifier() {
        return Optional.ofNullable(osmLinePatternSymbolizer.getIdentifier());
    }

    /**
     * Unlike getIdentifier, which uses Optional.ofNullable and so keeps an empty string present,
     * the file goes through safeGetNonEmptyString and is read again on each call.
     */
    public Optional<String> getFile() {
        return safeGetNonEmptyString(osmLinePatternSymbolizer.getFile());
    }

    /**
     * An absent opacity gives DEFAULT_OPACITY, 1; the parsed value is cached after the first call.
     */
    public Float getOpacity() {
        if (cachedOpacity == null) {
            cachedOpacity = this.getFromOptionalOrElse(safeParseFloat(osmLinePatternSymbolizer.getOpacity()), OsmLinePatternSymbolizerAccessor.DEFAULT_OPACITY);
        }
        return cachedOpacity;
    }

    public OsmRule getParent() {
        return osmLinePatternSymbolizer.getParent();
    }

    @Override
    public String toString() {
        return "OsmLinePatternSymbolizerAccessor[" + osmLinePatternSymbolizer + "]";
    }
}
