package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightFakeDepthSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class is part of maprender. Data class for height-fake-depth symbolizer definitions.
 */
@XmlRootElement(name = "OsmHeightFakeDepthSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmHeightFakeDepthSymbolizer implements Serializable {

    /**
     * Keep in step with the field layout; serialized copies only load into a class with the same
     * value.
     */
    private static final long serialVersionUID = 1L;

    @XmlTransient
    private OsmRule parent;

    /**
     * Not read from XML; it is only created by getAccessor.
     */
    @XmlTransient
    private OsmHeightFakeDepthSymbolizerAccessor accessor;

    /** Reference name for Rules */
    @XmlAttribute(name = "identifier")
    private String identifier;

    @XmlAttribute(name = "color")
    private String color;

    /**
     * All attributes are raw strings from the XML, including the angle and the intensity values;
     * absent ones stay null, and no parsing or range check happens here.
     */
    @XmlAttribute(name = "shadow-sun-height-degree")
    private String shadowSunHeightDegree;

    @XmlAttribute(name = "sunray-direction-clockwise")
    private String sunrayDirectionClockwise;

    @XmlAttribute(name = "shadow-base-intensity")
    private String shadowBaseIntensity;

    @XmlAttribute(name = "shadow-fuzzy-radius")
    private String shadowFuzzyRadius;

    @XmlAttribute(name = "sunray-dampening")
    private String sunrayDampening;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Get a accessor class to simplify data gets from subclass.
     *
     * @return the accessor for this class
     */
    public OsmHeightFakeDepthSymbolizerAccessor getAccessor() {
        // Built on the first call and reused afterwards; there is no synchronisation, so
        // concurrent first calls may each create an accessor.
        if (accessor == null) {
            accessor = new OsmHeightFakeDepthSymbolizerAccessor(this);
        }

        return accessor;
    }

    /**
     * @return the shadowSunHeightDegree
     */
    public String getShadowSunHeightDegree() {
        return shadowSunHeightDegree;
    }

    /**
     * @param shadowSunHeightDegree the shadowSunHeightDegree to set
     */
    public void setShadowSunHeightDegree(String shadowSunHeightDegree) {
        // Stores the text unchanged; a unit hinted at by the name is not enforced in this class.
        this.shadowSunHeightDegree = shadowSunHeightDegree;
    }

    /**
     * @return the sunrayDirectionClockwise
     */
    public String getSunrayDirectionClockwise() {
        return sunrayDirectionClockwise;
    }

    /**
     * @param sunrayDirectionClockwise the sunrayDirectionClockwise to set
     */
    public void setSunrayDirectionClockwise(String sunrayDirectionClockwise) {
        this.sunrayDirectionClockwise = sunrayDirectionClockwise;
    }

    /**
     * @return the shadowBaseIntensity
     */
    public String getShadowBaseIntensity() {
        return shadowBaseIntensity;
    }

    /**
     * @param shadowBaseIntensity the shadowBaseIntensity to set
     */
    public void setShadowBaseIntensity(String shadowBaseIntensity) {
        this.shadowBaseIntensity = shadowBaseIntensity;
    }

    /**
     * @return the shadowFuzzyRadius
     */
    public String getShadowFuzzyRadius() {
        return shadowFuzzyRadius;
    }

    /**
     * @param shadowFuzzyRadius the shadowFuzzyRadius to set
     */
    public void setShadowFuzzyRadius(String shadowFuzzyRadius) {
        this.shadowFuzzyRadius = shadowFuzzyRadius;
    }

    /**
     * @return the sunrayDampening
     */
    public String getSunrayDampening() {
        return sunrayDampening;
    }

    /**
     * @param sunrayDampening the sunrayDampening to set
     */
    public void setSunrayDampening(String sunrayDampening) {
        this.sunrayDampening = sunrayDampening;
    }

    /**
     * @return the color
     */
    public String getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        // Only the identifier is printed, so logs name the symbolizer without its settings.
        return "OsmHeightFakeDepthSymbolizer[identifier=" + identifier + "]";
    }

}
