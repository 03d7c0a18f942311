/*
 * Wraps one OsmLayer and exposes its string attributes as Optionals, parsing the scale
 * denominators and the over-caching value into numbers on first request. The numeric caches hold
 * Optionals, with null meaning not yet computed, so an absent attribute is cached as
 * Optional.empty and is not parsed again. The style and style-name lists are created on demand and
 * written back into the layer.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmDatasource;
import de.zalbeza.maprender.config.xml.osm.OsmLayer;
import de.zalbeza.maprender.config.xml.osm.OsmStyle;
import de.zalbeza.maprender.config.xml.osm.OsmStyleName;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class OsmLayerAccessor extends BaseAccessor {

    private OsmLayer osmLayer;
    /**
     * Null here marks a value not yet computed, which is distinct from Optional.empty, a computed
     * result meaning no usable value.
     */
    private Optional<Double> cachedMinScaleDenominator = null;
    private Optional<Double> cachedMaxScaleDenominator = null;
    private Optional<Integer> cachedOverCaching = null;

    public OsmLayerAccessor(OsmLayer osmLayer) {
        this.osmLayer = osmLayer;
    }

    public OsmLayer getOsmLayer() {
        return osmLayer;
    }

    public Optional<String> getIdentifier() {
        return Optional.ofNullable(osmLayer.getIdentifier());
    }

    public Optional<String> getName() {
        return Optional.ofNullable(osmLayer.getName());
    }

    public Optional<String> getSrs() {
        return Optional.ofNullable(osmLayer.getSrs());
    }

    /**
     * When the layer has no list, an empty ArrayList is created and stored with setStyleNames. The
     * returned list is therefore the layer's own, entries added to it stay in the layer, and
     * repeated calls return the same list.
     */
    public List<OsmStyleName> getStyleNames() {
        List<OsmStyleName> styleNames = osmLayer.getStyleNames();
        if (styleNames == null) {
            styleNames = new ArrayList<>();
            osmLayer.setStyleNames(styleNames);
        }
        return styleNames;
    }

    public Optional<OsmDatasource> getDatasource() {
        return Optional.ofNullable(osmLayer.getDatasource());
    }

    /**
     * Same create-and-store rule as getStyleNames, applied to the style list.
     */
    public List<OsmStyle> getStyles() {
        List<OsmStyle> styles = osmLayer.getStyles();
        if (styles == null) {
            styles = new ArrayList<>();
            osmLayer.setStyles(styles);
        }
        return styles;
    }

    /**
     * No default is applied here; callers get Optional.empty when the attribute yields no number.
     */
    public Optional<Double> getMinimumScaleDenominator() {
        if (cachedMinScaleDenominator == null) {
            cachedMinScaleDenominator = safeParseDouble(osmLayer.getMinimumScaleDenominator());
        }
        return cachedMinScaleDenominator;
    }

    public Optional<Double> getMaximumScaleDenominator() {
        if (cachedMaxScaleDenominator == null) {
            cachedMaxScaleDenominator = safeParseDouble(osmLayer.getMaximumScaleDenominator());
        }
        return cachedMaxScaleDenominator;
    }

    public Optional<String> getGroupBy() {
        return Optional.ofNullable(osmLayer.getGroupBy());
    }

    public Optional<Integer> getOverCaching() {
        if (cachedOverCaching == null) {
            cachedOverCaching = safeParseInteger(osmLayer.getOverCaching());
        }
        return cachedOverCaching;
    }

    public boolean hasCollisionElements() {
        return osmLayer.hasCollisionElements();
    }

    @Override
    public String toString() {
        return "OsmLayerAccessor[" + osmLayer + "]";
    }

}
