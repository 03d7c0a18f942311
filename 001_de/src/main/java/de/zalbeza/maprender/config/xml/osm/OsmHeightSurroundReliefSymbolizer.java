/*
 * Binds one HeightSurroundReliefSymbolizer element, the largest of the height symbolizers. It has
 * the shared height, noise, colour and blur attributes, plus sunray direction, shadow
 * circumference and weight, shadow intensity and a forced aggregation radius. JAXB stores each
 * attribute as its raw String through field access and leaves absent ones null. The accessor is
 * built from this object on first use and does any conversion. The parent and accessor fields are
 * runtime links that XML binding excludes.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightSurroundReliefSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class is part of maprender. Data class for height-surround-relief symbolizer definitions, parsed
 * by OsmHeightSurroundReliefSymbolizerAccessor.
 */
@XmlRootElement(name = "HeightSurroundReliefSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmHeightSurroundReliefSymbolizer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Excluded from XML binding, so unmarshalling never assigns it.
     */
    @XmlTransient
    private OsmRule parent;

    /**
     * Not read from XML; it is only created by getAccessor.
     */
    @XmlTransient
    private OsmHeightSurroundReliefSymbolizerAccessor accessor;

    @XmlAttribute(name = "identifier")
    private String identifier;

    /**
     * height-min and height-max arrive as text; "250" stays the string "250" here.
     */
    @XmlAttribute(name = "height-min")
    private String heightMin;

    @XmlAttribute(name = "height-max")
    private String heightMax;

    @XmlAttribute(name = "render-mock-tiles")
    private String renderMockTiles;

    @XmlAttribute(name = "flatten-noise")
    private String flattenNoise;

    @XmlAttribute(name = "flatten-point-noise")
    private String flattenPointNoise;

    @XmlAttribute(name = "color")
    private String color;

    @XmlAttribute(name = "expensive-blur")
    private String expensiveBlur;

    @XmlAttribute(name = "skip-heights")
    private String skipHeights;

    /**
     * Raw text; a value such as "true" is not yet checked as a boolean.
     */
    @XmlAttribute(name = "sunray-direction-clockwise")
    private String sunrayDirectionClockwise;

    /**
     * The field name follows the attribute "shadow-circumfence" exactly; the XML must use that
     * spelling, or the field stays null.
     */
    @XmlAttribute(name = "shadow-circumfence")
    private String shadowCircumfence;

    /**
     * Separate from the circumfence itself; either attribute may be present without the other.
     */
    @XmlAttribute(name = "shadow-circumfence-weight")
    private String shadowCircumfenceWeight;

    @XmlAttribute(name = "shadow-intensity")
    private String shadowIntensity;

    /**
     * Kept as text, so an empty attribute is stored as an empty string rather than null.
     */
    @XmlAttribute(name = "forced-aggregation-radius")
    private String forcedAggregationRadius;

    public String getIdentifier() {
        return identifier;
    }

    public String getHeightMin() {
        return heightMin;
    }

    public String getHeightMax() {
        return heightMax;
    }

    public String getRenderMockTiles() {
        return renderMockTiles;
    }

    public String getFlattenNoise() {
        return flattenNoise;
    }

    public String getFlattenPointNoise() {
        return flattenPointNoise;
    }

    public String getColor() {
        return color;
    }

    public String getExpensiveBlur() {
        return expensiveBlur;
    }

    public String getSkipHeights() {
        return skipHeights;
    }

    public String getSunrayDirectionClockwise() {
        return sunrayDirectionClockwise;
    }

    public String getShadowCircumfence() {
        return shadowCircumfence;
    }

    public String getShadowCircumfenceWeight() {
        return shadowCircumfenceWeight;
    }

    public String getShadowIntensity() {
        return shadowIntensity;
    }

    public String getForcedAggregationRadius() {
        return forcedAggregationRadius;
    }

    /**
     * The accessor is constructed with this object, so it reads the current raw fields. The
     * instance created on the first call is reused from a field that is not bound to XML.
     */
    public OsmHeightSurroundReliefSymbolizerAccessor getAccessor() {
        // Created on the first call and reused afterwards.
        if (accessor == null) {
            accessor = new OsmHeightSurroundReliefSymbolizerAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Only the identifier is printed, despite the fourteen bound attributes.
        return "OsmHeightSurroundReliefSymbolizer[identifier=" + identifier + "]";
    }
}
