package de.zalbeza.maprender.config.xml.osm;

import java.util.List;
import java.util.Optional;

/**
 * Utility class supporting read from osm xml files.
 */
public class OsmXmlUtil {

    /**
     * Returns the parameter with a name equals to hasParameterName.
     *
     * @param parameters       A list of parameters to search in.
     * @param hasParameterName The parameter's name
     *
     * @return The parameter or {@code Optional.empty()} in case no parameter matches the name
     */
    public static Optional<OsmParameter> findParameter(List<OsmParameter> parameters, String hasParameterName) {
        // A null name matches nothing, so empty is returned without scanning. The list itself must
        // not be null.
        if (hasParameterName == null) {
            return Optional.empty();
        }

        for (OsmParameter parameter : parameters) {
            // Matching ignores case, and when names are duplicated the first in list order wins.
            // Entries with a null name never match, because equalsIgnoreCase(null) is false.
            if (hasParameterName.equalsIgnoreCase(parameter.getName())) {
                return Optional.of(parameter);
            }
        }

        return Optional.empty();
    }

    /**
     * Returns the style with a name equals to hasStyleName.
     *
     * @param styles       A list of styles to search in.
     * @param hasStyleName The Style's name
     *
     * @return The style or {@code Optional.empty()} in case no style matches the name
     */
    public static Optional<OsmStyle> findStyle(List<OsmStyle> styles, String hasStyleName) {
        if (null == hasStyleName) {
            return Optional.empty();
        }

        for (OsmStyle style : styles) {
            // Same rules as findParameter: case-insensitive, and the first match wins.
            if (hasStyleName.equalsIgnoreCase(style.getName())) {
                return Optional.of(style);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the font set with a name equals to hasFontSetName.
     *
     * @param fontSets       A list of FontSets to search in.
     * @param hasFontSetName The FontSet's name
     *
     * @return The font set or {@code Optional.empty()} in case no FontSet matches the name
     */
    public static Optional<OsmFontSet> findFontSet(List<OsmFontSet> fontSets, Optional<String> hasFontSetName) {
        // The Optional itself must not be null; only its emptiness is checked. Matching then
        // follows the same case-insensitive, first-match rule.
        if (!hasFontSetName.isPresent()) {
            return Optional.empty();
        }

        for (OsmFontSet fontSet : fontSets) {
            if (hasFontSetName.get().equalsIgnoreCase(fontSet.getName())) {
                return Optional.of(fontSet);
            }
        }
        return Optional.empty();
    }
}
