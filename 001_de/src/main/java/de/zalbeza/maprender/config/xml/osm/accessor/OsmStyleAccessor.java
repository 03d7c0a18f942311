/*
 * Wraps a parsed map style element and exposes its attributes as typed values, parsing opacity,
 * the image filter lists and the composition operation on first request and keeping the results.
 * The Optional caches use null to mean "not yet parsed", so an absent value is remembered as
 * Optional.empty and not parsed again. getRules differs from the other getters by writing an empty
 * list back into the style when it has none.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmMap;
import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.config.xml.osm.OsmStyle;
import de.zalbeza.maprender.config.xml.osm.compop.AbstractOsmStyleImageCompOp;
import de.zalbeza.maprender.config.xml.osm.imagefilter.AbstractOsmStyleImageFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Acessor class for the whole Style in osm.
 * This class is able to precompile XML values.
 * This class has child elements OsmRule and AbstractOsmStyleImageFilter.
 */
public class OsmStyleAccessor extends BaseAccessor {
    public static final float DEFAULT_OPACITY = 1f;
    /**
     * Used by getFilterMode only when the element's filter mode is null.
     */
    public static final String DEFAULT_FILTER_MODE = "first";

    private OsmStyle osmStyle;

    private Optional<Float> cachedOpacity = null;
    private ArrayList<AbstractOsmStyleImageFilter> cachedFilters = null;
    private ArrayList<AbstractOsmStyleImageFilter> cachedBaseFilters = null;
    /**
     * Holds Optional.empty when parsing returned null, so the parse is not repeated.
     */
    private Optional<AbstractOsmStyleImageCompOp> cachedCompOp = null;


    public OsmStyleAccessor(OsmStyle osmStyle) {
        this.osmStyle = osmStyle;
    }

    public Optional<String> getIdentifier() {
        return Optional.ofNullable(osmStyle.getIdentifier());
    }

    public List<OsmRule> getRules() {
        List<OsmRule> rules = osmStyle.getRules();
        if (rules == null) {
            rules = new ArrayList<OsmRule>();
            // Storing the new list in the style makes later calls return this same list, so rules
            // added through the returned list stay with the element.
            osmStyle.setRules(rules);
        }
        return rules;
    }

    public String getFilterMode() {
        // Not cached; only null falls back to "first", while an empty string is returned as is.
        return getFromOptionalOrElse(Optional.ofNullable(osmStyle.getFilterMode()), DEFAULT_FILTER_MODE);
    }

    public Optional<String> getName() {
        return Optional.ofNullable(osmStyle.getName());
    }

    public Optional<Float> getOpacity() {
        if (cachedOpacity == null) {
            cachedOpacity = safeParseFloat(osmStyle.getOpacity());
        }
        return cachedOpacity;
    }

    public OsmMap getParent() {
        return osmStyle.getParent();
    }

    /**
     * @return the embedded Mapnik Style
     */
    public OsmStyle getOsmStyle() {
        return osmStyle;
    }

    public ArrayList<AbstractOsmStyleImageFilter> getImageFilters() {
        if (cachedFilters == null) {
            cachedFilters = AbstractOsmStyleImageFilter.parse(osmStyle.getImageFilters());
        }
        return cachedFilters;
    }

    public ArrayList<AbstractOsmStyleImageFilter> getBaseImageFilters() {
        if (cachedBaseFilters == null) {
            // Parsed from the base image filter attribute and cached apart from the ordinary
            // filters above.
            cachedBaseFilters = AbstractOsmStyleImageFilter.parse(osmStyle.getBaseImageFilters());
        }
        return cachedBaseFilters;
    }

    public Optional<AbstractOsmStyleImageCompOp> getCompOp() {
        if (cachedCompOp == null) {
            cachedCompOp = Optional.ofNullable(AbstractOsmStyleImageCompOp.parse(osmStyle.getCompOp()));
        }
        return cachedCompOp;
    }

    @Override
    public String toString() {
        return "OsmStyleAccessor[" + osmStyle + "]";
    }
}
