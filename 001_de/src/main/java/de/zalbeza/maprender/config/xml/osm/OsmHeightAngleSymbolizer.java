package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightAngleSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class is part of maprender. Data class for height-angle symbolizer definitions.
 */
@XmlRootElement(name = "HeightAngleSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmHeightAngleSymbolizer implements Serializable {

    /**
     * Keep in step with the field layout; serialized copies only load into a class with the same
     * value.
     */
    private static final long serialVersionUID = 1L;

    @XmlTransient
    private OsmRule parent;

    @XmlTransient
    private OsmHeightAngleSymbolizerAccessor accessor;

    /** Reference name for Rules */
    @XmlAttribute(name = "identifier")
    private String identifier;

    /**
     * Attributes are kept as the raw strings from the XML; an absent one stays null, and no number
     * or colour parsing happens in this class.
     */
    @XmlAttribute(name = "angle-impact")
    private String angleImpact;

    @XmlAttribute(name = "render-mock-tiles")
    private String renderMockTiles;

    @XmlAttribute(name = "color")
    private String color;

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
    public OsmHeightAngleSymbolizerAccessor getAccessor() {
        // Built on the first call and reused afterwards; there is no synchronisation, so
        // concurrent first calls may each create an accessor.
        if (accessor == null) {
            accessor = new OsmHeightAngleSymbolizerAccessor(this);
        }

        return accessor;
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

    /**
     * @return the angleImpact
     */
    public String getAngleImpact() {
        return angleImpact;
    }

    /**
     * @param angleImpact the angleImpact to set
     */
    public void setAngleImpact(String angleImpact) {
        this.angleImpact = angleImpact;
    }

    /**
     * @return the renderMockTiles
     */
    public String getRenderMockTiles() {
        return renderMockTiles;
    }

    /**
     * @param renderMockTiles the renderMockTiles to set
     */
    public void setRenderMockTiles(String renderMockTiles) {
        this.renderMockTiles = renderMockTiles;
    }

    @Override
    public String toString() {
        // Only the identifier is printed, so logs name the symbolizer without its settings.
        return "OsmHeightAngleSymbolizer[identifier=" + identifier + "]";
    }

}
