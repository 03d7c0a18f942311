/*
 * Maps a MarkersSymbolizer element to thirteen String fields covering file, type, size, spacing,
 * fill, stroke and placement flags. JAXB fills them through field access. Unlike some other
 * symbolizers, this class exposes its parent rule through a getter and setter, because XML binding
 * never sets that link. A lazily built accessor takes this object and reads the raw strings.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmMarkersSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * JAXB binding for a MarkersSymbolizer element. Attributes are kept as raw strings and parsed by
 * OsmMarkersSymbolizerAccessor; absent ones stay null.
 */
@XmlRootElement(name = "MarkersSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmMarkersSymbolizer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null after unmarshalling; only setParent assigns it.
     */
    @XmlTransient
    private OsmRule parent;

    /**
     * Not read from XML; it is only created by getAccessor.
     */
    @XmlTransient
    private OsmMarkersSymbolizerAccessor accessor;

    @XmlAttribute(name = "identifier")
    private String identifier;

    @XmlAttribute(name = "file")
    private String file;

    /**
     * Raw type text; this class does not check it against any set of values.
     */
    @XmlAttribute(name = "marker-type")
    private String markerType;

    /**
     * Width, height and spacing are kept as strings; "12" stays "12".
     */
    @XmlAttribute(name = "width")
    private String width;

    @XmlAttribute(name = "height")
    private String height;

    @XmlAttribute(name = "spacing")
    private String spacing;

    @XmlAttribute(name = "fill")
    private String fill;

    @XmlAttribute(name = "opacity")
    private String opacity;

    @XmlAttribute(name = "stroke")
    private String stroke;

    @XmlAttribute(name = "stroke-width")
    private String strokeWidth;

    @XmlAttribute(name = "stroke-opacity")
    private String strokeOpacity;

    /**
     * Kept as text; "true" and "false" are not turned into booleans here, and an absent attribute
     * stays null.
     */
    @XmlAttribute(name = "allow-overlap")
    private String allowOverlap;

    /**
     * Stored separately from allow-overlap; the two attributes are independent in the XML.
     */
    @XmlAttribute(name = "ignore-placement")
    private String ignorePlacement;

    public String getIdentifier() {
        return identifier;
    }

    public String getFile() {
        return file;
    }

    public String getMarkerType() {
        return markerType;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getSpacing() {
        return spacing;
    }

    public String getFill() {
        return fill;
    }

    public String getOpacity() {
        return opacity;
    }

    public String getStroke() {
        return stroke;
    }

    public String getStrokeWidth() {
        return strokeWidth;
    }

    public String getStrokeOpacity() {
        return strokeOpacity;
    }

    public String getAllowOverlap() {
        return allowOverlap;
    }

    public String getIgnorePlacement() {
        return ignorePlacement;
    }

    /**
     * Returns null until setParent has been called.
     */
    public OsmRule getParent() {
        return parent;
    }

    /**
     * Overwrites any earlier link; this setter is the only way the field gets a value.
     */
    public void setParent(OsmRule parent) {
        this.parent = parent;
    }

    /**
     * Created with this object, so the accessor also sees the parent once it has been set. The
     * first call stores the instance and later calls reuse it.
     */
    public OsmMarkersSymbolizerAccessor getAccessor() {
        // Created on the first call and reused afterwards.
        if (accessor == null) {
            accessor = new OsmMarkersSymbolizerAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Prints the identifier only, not the parent or any attributes.
        return "OsmMarkersSymbolizer[identifier=" + identifier + "]";
    }
}
