/*
 * Maps a LineSymbolizer XML element onto a JAXB bean whose ten attributes are bound straight to
 * String fields, so every value keeps its raw XML text and is neither parsed nor checked here.
 * With field access, JAXB fills the fields directly and does not call the setters. The owning rule
 * and the accessor are hidden from JAXB, so code must set or build them after unmarshalling.
 * Callers get a wrapper over this same instance through getAccessor.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmLineSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "LineSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmLineSymbolizer implements Serializable {

    /**
     * Fixed version tag for Java serialization; changing it makes earlier serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Like every attribute field below, this stays null when the attribute is absent from the
     * element, and marshalling writes it back under the same attribute name.
     */
    @XmlAttribute(name = "identifier")
    private String identifier;

    @XmlAttribute(name = "stroke-width")
    private String strokeWidth;

    @XmlAttribute(name = "stroke-linejoin")
    private String strokeLinejoin;

    @XmlAttribute(name = "stroke-linecap")
    private String strokeLinecap;

    @XmlAttribute(name = "stroke")
    private String stroke;

    @XmlAttribute(name = "stroke-opacity")
    private String strokeOpacity;

    @XmlAttribute(name = "stroke-dasharray")
    private String strokeDasharray;

    @XmlAttribute(name = "stroke-dashoffset")
    private String strokeDashoffset;

    @XmlAttribute(name = "simplify")
    private String simplify;

    @XmlAttribute(name = "simplify-algorithm")
    private String simplifyAlgorithm;

    /**
     * Back link to the enclosing rule; JAXB never sets it, so it is null after unmarshalling until
     * setParent is called.
     */
    @XmlTransient
    private OsmRule parent;

    /**
     * Cached wrapper that getAccessor builds on demand; it is never read from or written to XML.
     */
    @XmlTransient
    private OsmLineSymbolizerAccessor accessor;

    public String getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(String strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public String getStrokeLinejoin() {
        return strokeLinejoin;
    }

    public void setStrokeLinejoin(String strokeLinejoin) {
        this.strokeLinejoin = strokeLinejoin;
    }

    public String getStrokeLinecap() {
        return strokeLinecap;
    }

    public void setStrokeLinecap(String strokeLinecap) {
        this.strokeLinecap = strokeLinecap;
    }

    public String getStroke() {
        return stroke;
    }

    public void setStroke(String stroke) {
        this.stroke = stroke;
    }

    public String getStrokeOpacity() {
        return strokeOpacity;
    }

    public void setStrokeOpacity(String strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public String getStrokeDasharray() {
        return strokeDasharray;
    }

    public void setStrokeDasharray(String strokeDasharray) {
        this.strokeDasharray = strokeDasharray;
    }

    public String getStrokeDashoffset() {
        return strokeDashoffset;
    }

    public void setStrokeDashoffset(String strokeDashoffset) {
        this.strokeDashoffset = strokeDashoffset;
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

    /**
     * Builds the accessor from this instance on the first call and returns that same object on
     * every later call, so repeated calls share one wrapper.
     */
    public OsmLineSymbolizerAccessor getAccessor() {
        if (accessor == null) {
            accessor = new OsmLineSymbolizerAccessor(this);
        }
        return accessor;
    }

    public String getSimplify() {
        return simplify;
    }

    public void setSimplify(String simplify) {
        this.simplify = simplify;
    }

    public String getSimplifyAlgorithm() {
        return simplifyAlgorithm;
    }

    public void setSimplifyAlgorithm(String simplifyAlgorithm) {
        this.simplifyAlgorithm = simplifyAlgorithm;
    }

    @Override
    public String toString() {
        // Prints identifier, width, colour, opacity, the dash settings and simplification, but not
        // line join, line cap, parent or accessor. Absent attributes print as null, so a
        // symbolizer with only stroke set starts "identifier=null, strokeWidth=null, stroke=".
        return "OsmLineSymbolizer[" + "identifier=" + identifier + ", strokeWidth=" + strokeWidth + ", stroke="
                + stroke + ", strokeOpacity=" + strokeOpacity + ", strokeDasharray=" + strokeDasharray
                + ", strokeDashoffset=" + strokeDashoffset + ", simplifyAlgorithm=" + simplifyAlgorithm + ", simplify="
                + simplify + "]";
    }
}
