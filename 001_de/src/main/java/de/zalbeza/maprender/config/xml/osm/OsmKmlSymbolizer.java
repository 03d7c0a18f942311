/*
 * Maps a KmlSymbolizer element to ten String fields: a file reference, width adjustment, fill and
 * opacity, and a set of shadow settings. JAXB fills them through field access. A lazily created
 * accessor receives this object and reads the raw values. The parent and accessor fields are
 * excluded from XML binding.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmKmlSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * JAXB binding for a KmlSymbolizer element. Attributes are kept as raw strings and parsed by
 * OsmKmlSymbolizerAccessor; absent ones stay null.
 */
@XmlRootElement(name = "KmlSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmKmlSymbolizer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Excluded from XML binding, so an unmarshalled instance never has it set.
     */
    @XmlTransient
    private OsmRule parent;

    /**
     * Not read from XML; it is only created by getAccessor.
     */
    @XmlTransient
    private OsmKmlSymbolizerAccessor accessor;

    @XmlAttribute(name = "identifier")
    private String identifier;

    /**
     * Path text exactly as written; this class does not resolve or check it.
     */
    @XmlAttribute(name = "file")
    private String file;

    @XmlAttribute(name = "adjust-width")
    private String adjustWidth;

    @XmlAttribute(name = "fill")
    private String fill;

    /**
     * Kept as text; "0.5" is stored as that string, not as a number.
     */
    @XmlAttribute(name = "fill-opacity")
    private String fillOpacity;

    /**
     * The shadow switch and its colour, direction, offset and radius are separate attributes; each
     * may be missing on its own.
     */
    @XmlAttribute(name = "shadow")
    private String shadow;

    @XmlAttribute(name = "shadow-color")
    private String shadowColor;

    @XmlAttribute(name = "shadow-direction")
    private String shadowDirection;

    @XmlAttribute(name = "shadow-offset")
    private String shadowOffset;

    @XmlAttribute(name = "shadow-radius")
    private String shadowRadius;

    public String getIdentifier() {
        return identifier;
    }

    public String getFile() {
        return file;
    }

    public String getAdjustWidth() {
        return adjustWidth;
    }

    public String getFill() {
        return fill;
    }

    public String getFillOpacity() {
        return fillOpacity;
    }

    public String getShadow() {
        return shadow;
    }

    public String getShadowColor() {
        return shadowColor;
    }

    public String getShadowDirection() {
        return shadowDirection;
    }

    public String getShadowOffset() {
        return shadowOffset;
    }

    public String getShadowRadius() {
        return shadowRadius;
    }

    /**
     * Passes this object to the accessor, so the accessor reads these raw fields. The first call
     * creates the instance and later calls return it.
     */
    public OsmKmlSymbolizerAccessor getAccessor() {
        // Created on the first call and reused afterwards.
        if (accessor == null) {
            accessor = new OsmKmlSymbolizerAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Prints the identifier only.
        return "OsmKmlSymbolizer[identifier=" + identifier + "]";
    }
}
