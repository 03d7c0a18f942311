/*
 * Declares typed reads of text symbolizer settings: sizes and distances as Double, opacity and
 * halo radius as Float, colors as Color, displacement as Point, and names, value and identifier as
 * Optional.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.geom.Point;

import java.awt.Color;
import java.util.Optional;

public interface IOsmTextAccessor {

    Double getSize();

    Double getWrapWidth();

    Double getLineSpacing();

    Double getRepeatDistance();

    Double getMargin();

    Color getFill();

    Optional<String> getFontsetName();

    Optional<String> getFaceName();

    int getFaceStyle();

    Color getHaloFill();

    Float getHaloRadius();

    String getPlacement();

    Double getCharacterSpacing();

    /**
     * Value and identifier are Optional, so absence is explicit here, unlike the plain-typed
     * getters.
     */
    Optional<String> getValue();

    Double getSpacing();

    Float getOpacity();

    Double getDx();

    Double getDy();

    Optional<String> getIdentifier();

    String getWrapCharacter();

    String getVerticalAlignment();

    String getHorizontalAlignment();

    String getJustifyAlignment();

    Point getDisplacement();

    Double getBorderDistance();
}
