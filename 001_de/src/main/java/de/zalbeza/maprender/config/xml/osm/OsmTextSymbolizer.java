package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmTextSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * Mapping class for a TextSymbolizer.
 */
@XmlRootElement(name = "TextSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmTextSymbolizer implements Serializable {

    /**
     * Known values for the placement attribute. The field itself is free text, so nothing in this
     * class limits it to these three.
     */
    public static final String PLACEMENT_POINT = "point";
    public static final String PLACEMENT_LINE = "line";
    public static final String PLACEMENT_INTERIOR = "interior";

    /**
     * Part of the serialized form. Changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every attribute is kept as the raw string read from XML, and is null when the attribute is
     * absent. This class does no parsing and applies no defaults.
     */
    @XmlAttribute(name = "identifier")
    private String identifier;

    @XmlAttribute(name = "spacing")
    private String spacing;

    @XmlAttribute(name = "allow-overlap")
    private String allowOverlap;

    @XmlAttribute(name = "opacity")
    private String opacity;

    @XmlAttribute(name = "dx")
    private String dx;

    @XmlAttribute(name = "dy")
    private String dy;

    @XmlAttribute(name = "vertical-alignment")
    private String verticalAlignment;

    @XmlAttribute(name = "horizontal-alignment")
    private String horizontalAlignment;

    @XmlAttribute(name = "justify-alignment")
    private String justifyAlignment;

    @XmlAttribute(name = "size")
    private String size;

    @XmlAttribute(name = "wrap-width")
    private String wrapWidth;

    @XmlAttribute(name = "line-spacing")
    private String lineSpacing;

    @XmlAttribute(name = "margin")
    private String margin;

    @XmlAttribute(name = "fill")
    private String fill;

    @XmlAttribute(name = "face-name")
    private String faceName;

    @XmlAttribute(name = "face-style")
    private String faceStyle;

    @XmlAttribute(name = "fontset-name")
    private String fontsetName;

    @XmlAttribute(name = "halo-fill")
    private String haloFill;

    @XmlAttribute(name = "halo-radius")
    private String haloRadius;

    /**
     * "placement" and "placements" are separate attributes. They are mapped independently and
     * neither is derived from the other.
     */
    @XmlAttribute(name = "placement")
    private String placement;

    @XmlAttribute(name = "placements")
    private String placements;

    @XmlAttribute(name = "displacement")
    private String displacement;

    @XmlAttribute(name = "character-spacing")
    private String characterSpacing;

    @XmlAttribute(name = "wrap-character")
    private String wrapCharacter;

    @XmlAttribute(name = "repeat-distance")
    private String repeatDistance;

    @XmlAttribute(name = "border-distance")
    private String borderDistance;

    @XmlAttribute(name = "skip-text-direction-adjustment")
    private String skipTextDirectionAdjustment;

    @XmlValue
    private String value;

    /**
     * With field access JAXB binds every non-static, non-transient field. This back reference and
     * the accessor must stay marked transient or JAXB would try to map them to XML.
     */
    @XmlTransient
    private OsmRule parent;

    /**
     * Never read from XML. It is created on demand by getAccessor.
     */
    @XmlTransient
    private OsmTextSymbolizerAccessor accessor;


    /**
     * @return the repeatDistance
     */
    public String getRepeatDistance() {
        return repeatDistance;
    }

    /**
     * @return the borderDistance
     */
    public String getBorderDistance() {
        return borderDistance;
    }

    /**
     * @param repeatDistance the repeatDistance to set
     */
    public void setRepeatDistance(String repeatDistance) {
        this.repeatDistance = repeatDistance;
    }

    /**
     * @return the size
     */
    public String getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(String size) {
        this.size = size;
    }

    /**
     * @return the wrapWidth
     */
    public String getWrapWidth() {
        return wrapWidth;
    }

    /**
     * @param wrapWidth the wrapWidth to set
     */
    public void setWrapWidth(String wrapWidth) {
        this.wrapWidth = wrapWidth;
    }

    /**
     * @return the lineSpacing
     */
    public String getLineSpacing() {
        return lineSpacing;
    }

    /**
     * @param lineSpacing the lineSpacing to set
     */
    public void setLineSpacing(String lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * @return the margin
     */
    public String getMargin() {
        return margin;
    }

    /**
     * @param margin the margin to set
     */
    public void setMargin(String margin) {
        this.margin = margin;
    }

    /**
     * @return the fill
     */
    public String getFill() {
        return fill;
    }

    /**
     * @param fill the fill to set
     */
    public void setFill(String fill) {
        this.fill = fill;
    }

    /**
     * @return the faceName
     */
    public String getFaceName() {
        return faceName;
    }

    /**
     * @param faceName the faceName to set
     */
    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    /**
     * @return the fontsetName
     */
    public String getFontsetName() {
        return fontsetName;
    }

    /**
     * @param fontsetName the fontsetName to set
     */
    public void setFontsetName(String fontsetName) {
        this.fontsetName = fontsetName;
    }

    /**
     * @return the faceStyle
     */
    public String getFaceStyle() {
        return faceStyle;
    }

    /**
     * @param faceStyle the faceStyle to set
     */
    public void setFaceStyle(String faceStyle) {
        this.faceStyle = faceStyle;
    }

    /**
     * @return the haloFill
     */
    public String getHaloFill() {
        return haloFill;
    }

    /**
     * @param haloFill the haloFill to set
     */
    public void setHaloFill(String haloFill) {
        this.haloFill = haloFill;
    }

    /**
     * @return the haloRadius
     */
    public String getHaloRadius() {
        return haloRadius;
    }

    /**
     * @param haloRadius the haloRadius to set
     */
    public void setHaloRadius(String haloRadius) {
        this.haloRadius = haloRadius;
    }

    /**
     * @return the placement
     */
    public String getPlacement() {
        return placement;
    }

    /**
     * @param placement the placement to set
     */
    public void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * @return the characterSpacing
     */
    public String getCharacterSpacing() {
        return characterSpacing;
    }

    /**
     * @param characterSpacing the characterSpacing to set
     */
    public void setCharacterSpacing(String characterSpacing) {
        this.characterSpacing = characterSpacing;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the parent
     */
    public OsmRule getParent() {
        return parent;
    }

    /**
     * @param parent the parent to set
     */
    public void setParent(OsmRule parent) {
        // Unmarshalling leaves parent null because the field is transient. It is only assigned
        // through this method.
        this.parent = parent;
    }

    /**
     * @return the spacing
     */
    public String getSpacing() {
        return spacing;
    }

    /**
     * @param spacing the spacing to set
     */
    public void setSpacing(String spacing) {
        this.spacing = spacing;
    }

    /**
     * @return the allowOverlap
     */
    public String getAllowOverlap() {
        return allowOverlap;
    }

    /**
     * @param allowOverlap the allowOverlap to set
     */
    public void setAllowOverlap(String allowOverlap) {
        this.allowOverlap = allowOverlap;
    }

    /**
     * @return the opacity
     */
    public String getOpacity() {
        return opacity;
    }

    /**
     * @param opacity the opacity to set
     */
    public void setOpacity(String opacity) {
        this.opacity = opacity;
    }

    /**
     * @return the dx
     */
    public String getDx() {
        return dx;
    }

    /**
     * @param dx the dx to set
     */
    public void setDx(String dx) {
        this.dx = dx;
    }

    /**
     * @return the dy
     */
    public String getDy() {
        return dy;
    }

    /**
     * @param dy the dy to set
     */
    public void setDy(String dy) {
        this.dy = dy;
    }

    /**
     * @return the verticalAlignment
     */
    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * @param verticalAlignment the verticalAlignment to set
     */
    public void setVerticalAlignment(String verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    /**
     * @return the horizontalAlignment
     */
    public String getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * @param horizontalAlignment the horizontalAlignment to set
     */
    public void setHorizontalAlignment(String horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * @return the justifyAlignment
     */
    public String getJustifyAlignment() {
        return justifyAlignment;
    }

    /**
     * @param justifyAlignment the justifyAlignment to set
     */
    public void setJustifyAlignment(String justifyAlignment) {
        this.justifyAlignment = justifyAlignment;
    }

    /**
     * @return the displacement
     */
    public String getDisplacement() {
        return displacement;
    }

    /**
     * @param displacement the displacement to set
     */
    public void setDisplacement(String displacement) {
        this.displacement = displacement;
    }

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier the identifier to set
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the wrapCharacter
     */
    public String getWrapCharacter() {
        return wrapCharacter;
    }

    /**
     * @param wrapCharacter the wrapCharacter to set
     */
    public void setWrapCharacter(String wrapCharacter) {
        this.wrapCharacter = wrapCharacter;
    }

    /**
     * @return the placements
     */
    public String getPlacements() {
        return placements;
    }

    /**
     * @param placements the placements to set
     */
    public void setPlacements(String placements) {
        this.placements = placements;
    }

    /**
     * The accessor is built on the first call, and the same instance is returned afterwards for
     * the life of this object.
     */
    public OsmTextSymbolizerAccessor getAccessor() {
        if (null == accessor) {
            accessor = new OsmTextSymbolizerAccessor(this);
        }

        return accessor;
    }

    /**
     * @return the skipTextDirectionAdjustment
     */
    public String getSkipTextDirectionAdjustment() {
        return skipTextDirectionAdjustment;
    }

    /**
     * @param skipTextDirectionAdjustment the skipTextDirectionAdjustment to set
     */
    public void setSkipTextDirectionAdjustment(String skipTextDirectionAdjustment) {
        this.skipTextDirectionAdjustment = skipTextDirectionAdjustment;
    }

    @Override
    public String toString() {
        // Only a subset of the attributes is printed, and absent ones appear as "null".
        return "OsmTextSymbolizer[identifier=" + identifier + ", value=" + value + ",size=" + size + ", fill=" + fill +
            ", fontsetName=" + fontsetName + ", face-name=" + faceName + ", face-style=" + faceStyle +
            ", wrapWidth=" + wrapWidth + ", placement=" + placement +
            ", skipTextDirectionAdjustment=" + skipTextDirectionAdjustment + "]";
    }

}
