/*
 * Binds a PolygonSymbolizer element: fill, fill opacity, gamma, closed-line handling and five
 * shadow attributes. Each is kept as the raw attribute string, or null when the attribute is
 * absent. Nothing is converted or validated here, so a value such as gamma may hold any text the
 * XML contains. The parent rule and the accessor are not part of the XML: setParent must be called
 * after unmarshalling, and the accessor wraps this instance and is created only once.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmPolygonSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "PolygonSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmPolygonSymbolizer implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "identifier")
    private String identifier;

    @XmlAttribute(name = "fill")
    private String fill;

    @XmlAttribute(name = "fill-opacity")
    private String fillOpacity;

    @XmlAttribute(name = "gamma")
    private String gamma;

    /**
     * Kept as text like every other attribute, so "true", "false" or any other string reaches
     * readers unchanged.
     */
    @XmlAttribute(name = "use-closed-lines")
    private String useClosedLines;

    /**
     * The shadow group is this field and the four below it. Each is bound on its own, so any of
     * them can be present while the others are absent.
     */
    @XmlAttribute(name = "shadow")
    private String shadow;

    @XmlAttribute(name = "shadow-color")
    private String shadowColor;

    @XmlAttribute(name = "shadow-direction")
    private String shadowDirection;

    @XmlAttribute(name = "shadow-radius")
    private String shadowRadius;

    @XmlAttribute(name = "shadow-offset")
    private String shadowOffset;

    /**
     * Set by code, not by JAXB; it is null until setParent runs.
     */
    @XmlTransient
    private OsmRule parent;

    @XmlTransient
    private OsmPolygonSymbolizerAccessor accessor;

    public String getFill() {
        return fill;
    }

    public void setFill(String fill) {
        this.fill = fill;
    }

    public OsmRule getParent() {
        return parent;
    }

    public void setParent(OsmRule parent) {
        this.parent = parent;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getFillOpacity() {
        return fillOpacity;
    }

    public void setFillOpacity(String fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public String getGamma() {
        return gamma;
    }

    public void setGamma(String gamma) {
        this.gamma = gamma;
    }

    public String getShadow() {
        return shadow;
    }

    public void setShadow(String shadow) {
        this.shadow = shadow;
    }

    public String getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(String shadowColor) {
        this.shadowColor = shadowColor;
    }

    public String getShadowDirection() {
        return shadowDirection;
    }

    public void setShadowDirection(String shadowDirection) {
        this.shadowDirection = shadowDirection;
    }

    public String getShadowRadius() {
        return shadowRadius;
    }

    public void setShadowRadius(String shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public String getShadowOffset() {
        return shadowOffset;
    }

    public void setShadowOffset(String shadowOffset) {
        this.shadowOffset = shadowOffset;
    }

    public String getUseClosedLines() {
        return useClosedLines;
    }

    public void setUseClosedLines(String useClosedLines) {
        this.useClosedLines = useClosedLines;
    }

    /**
     * The first call constructs the accessor around this instance and stores it; later calls
     * return that same object.
     */
    public OsmPolygonSymbolizerAccessor getAccessor() {
        if (accessor == null) {
            accessor = new OsmPolygonSymbolizerAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Includes all ten XML-bound attributes, with gamma and useClosedLines printed before
        // fillOpacity; absent ones print as null.
        return "OsmPolygonSymbolizer[" + "identifier=" + identifier + ", fill=" + fill + ", gamma=" + gamma
                + ", useClosedLines=" + useClosedLines + ", fillOpacity=" + fillOpacity + ", shadow=" + shadow
                + ", shadowColor=" + shadowColor + ", shadowDirection=" + shadowDirection + ", shadowRadius="
                + shadowRadius + ", shadowOffset=" + shadowOffset + "]";
    }
}
