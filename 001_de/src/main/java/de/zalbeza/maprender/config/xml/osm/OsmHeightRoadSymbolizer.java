/*
 * Binds one HeightRoadSymbolizer element with four attributes, all kept as raw strings. JAXB fills
 * them through field access and leaves missing ones null. An accessor, created on first request
 * from this object, is where the text gets interpreted.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightRoadSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class is part of maprender. Data class for height-road symbolizer definitions, parsed by
 * OsmHeightRoadSymbolizerAccessor.
 */
@XmlRootElement(name = "HeightRoadSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmHeightRoadSymbolizer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Excluded from XML binding; unmarshalling never fills it.
     */
    @XmlTransient
    private OsmRule parent;

    /**
     * Not read from XML; it is only created by getAccessor.
     */
    @XmlTransient
    private OsmHeightRoadSymbolizerAccessor accessor;

    @XmlAttribute(name = "identifier")
    private String identifier;

    /**
     * Raw mode text; this class does not check it against any set of values.
     */
    @XmlAttribute(name = "mode")
    private String mode;

    @XmlAttribute(name = "stroke-width")
    private String strokeWidth;

    /**
     * One attribute string that may describe several ranges; it is stored unsplit.
     */
    @XmlAttribute(name = "color-ranges")
    private String colorRanges;

    public String getIdentifier() {
        return identifier;
    }

    public String getMode() {
        return mode;
    }

    public String getStrokeWidth() {
        return strokeWidth;
    }

    public String getColorRanges() {
        return colorRanges;
    }

    /**
     * The accessor wraps this object, so it reads these same string fields.
     */
    public OsmHeightRoadSymbolizerAccessor getAccessor() {
        // Created on the first call and reused afterwards.
        if (accessor == null) {
            accessor = new OsmHeightRoadSymbolizerAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Only the identifier appears in the output.
        return "OsmHeightRoadSymbolizer[identifier=" + identifier + "]";
    }
}
