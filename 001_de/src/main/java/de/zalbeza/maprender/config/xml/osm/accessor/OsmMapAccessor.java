/*
 * Wraps one OsmMap and adds Optional views of its identifier and SRS, a background colour parsed
 * once and cached with a transparent default, and lookups of styles and font sets by name through
 * OsmXmlUtil. The job, the parameters and the font-set, style and layer lists are returned
 * straight from the map. No empty-list fallback is applied to them, unlike in OsmLayerAccessor,
 * which creates missing lists.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.config.xml.osm.OsmFontSet;
import de.zalbeza.maprender.config.xml.osm.OsmLayer;
import de.zalbeza.maprender.config.xml.osm.OsmMap;
import de.zalbeza.maprender.config.xml.osm.OsmParameters;
import de.zalbeza.maprender.config.xml.osm.OsmStyle;
import de.zalbeza.maprender.config.xml.osm.OsmXmlUtil;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.List;
import java.util.Optional;

public class OsmMapAccessor extends BaseAccessor {

    public static final Color DEFAULT_BACKGROUND_COLOR = ColorUtil.COLOR_TRANSPARENT;

    private OsmMap osmMap;
    private Color cachedBackgroundColor = null;

    public OsmMapAccessor(OsmMap osmMap) {
        this.osmMap = osmMap;
    }

    public OsmMap getOsmMap() {
        return osmMap;
    }

    public Optional<String> getIdentifier() {
        return Optional.ofNullable(osmMap.getIdentifier());
    }

    public Optional<String> getSrs() {
        return Optional.ofNullable(osmMap.getSrs());
    }

    /**
     * A present background string is turned into a colour by ColorUtil.getColorFromString;
     * otherwise ColorUtil.COLOR_TRANSPARENT is cached.
     */
    public Color getBackgroundColor() {
        if (cachedBackgroundColor == null) {
            Optional<String> optionalFill = safeGetNonEmptyString(osmMap.getBackgroundColor());
            if (optionalFill.isPresent()) {
                cachedBackgroundColor = ColorUtil.getColorFromString(optionalFill.get());
            } else {
                cachedBackgroundColor = OsmMapAccessor.DEFAULT_BACKGROUND_COLOR;
            }
        }
        return cachedBackgroundColor;
    }

    public RenderConfigurationJob getJob() {
        return osmMap.getJob();
    }

    public OsmParameters getParameters() {
        return osmMap.getParameters();
    }

    public List<OsmFontSet> getFontSets() {
        return osmMap.getFontSets();
    }

    public List<OsmStyle> getStyles() {
        return osmMap.getStyles();
    }

    public List<OsmLayer> getLayers() {
        return osmMap.getLayers();
    }

    /**
     * The search runs over the map's own style list on each call, and its result is not cached.
     */
    public Optional<OsmStyle> findStyle(String name) {
        return OsmXmlUtil.findStyle(osmMap.getStyles(), name);
    }

    /**
     * The font-set name is passed on as an Optional, so a caller with no name hands over
     * Optional.empty and OsmXmlUtil decides the result.
     */
    public Optional<OsmFontSet> findFontSet(Optional<String> name) {
        return OsmXmlUtil.findFontSet(osmMap.getFontSets(), name);
    }

    @Override
    public String toString() {
        return "OsmMapAccessor[" + osmMap.toString() + "]";
    }

}
