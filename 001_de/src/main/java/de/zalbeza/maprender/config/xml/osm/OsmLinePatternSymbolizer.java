/*
 * Holds the identifier, file and opacity attributes of one line-pattern symbolizer as read by
 * JAXB, plus two links that JAXB leaves alone: the owning rule, which stays null until setParent
 * is called, and one accessor that is built on first request and reused afterwards.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmLinePatternSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * JAXB binding for a LinePatternSymbolizer element. Attributes are kept as raw strings and parsed
 * by OsmLinePatternSymbolizerAccessor; absent ones stay null.
 */
@XmlRootElement(name = "LinePatternSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmLinePatternSymbolizer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so unmarshalling never fills it; only setParent does.
     */
    @XmlTransient
    private OsmRule parent;

    @XmlTransient
    private OsmLinePatternSymbolizerAccessor accessor;

    @XmlAttribute(name = "identifier")
    private String identifier;

    @XmlAttribute(name = "file")
    private String file;

    @XmlAttribute(name = "opacity")
    private String opacity;

    public String getIdentifier() {
        return identifier;
    }

    public String getFile() {
        return file;
    }

    public String getOpacity() {
        return opacity;
    }

    public OsmRule getParent() {
        return parent;
    }

    public void setParent(OsmRule parent) {
        this.parent = parent;
    }

    public OsmLinePatternSymbolizerAccessor getAccessor() {
        // Created once and cached, so every caller shares the same accessor for this symbolizer.
        if (accessor == null) {
            accessor = new OsmLinePatternSymbolizerAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Only the identifier is shown; file and opacity are left out.
        return "OsmLinePatternSymbolizer[identifier=" + identifier + "]";
    }
}
