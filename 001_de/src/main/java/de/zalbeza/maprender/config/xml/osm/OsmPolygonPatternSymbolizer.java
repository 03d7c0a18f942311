/*
 * Binds a PolygonPatternSymbolizer element, which holds a pattern file reference and an opacity,
 * both kept as unparsed strings. The owning rule and the accessor are kept out of the XML. The
 * parent must be set after unmarshalling, and the accessor is built from this instance on first
 * request.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmPolygonPatternSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "PolygonPatternSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmPolygonPatternSymbolizer implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "identifier")
    private String identifier;

    /**
     * Stored exactly as written in the XML; nothing here resolves the path or checks that the file
     * exists.
     */
    @XmlAttribute(name = "file")
    private String file;

    @XmlAttribute(name = "opacity")
    private String opacity;

    @XmlTransient
    private OsmRule parent;

    @XmlTransient
    private OsmPolygonPatternSymbolizerAccessor accessor;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getOpacity() {
        return opacity;
    }

    public void setOpacity(String opacity) {
        this.opacity = opacity;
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
     * Creates the wrapper once and then returns the cached one, so every caller gets the same
     * accessor.
     */
    public OsmPolygonPatternSymbolizerAccessor getAccessor() {
        if (accessor == null) {
            accessor = new OsmPolygonPatternSymbolizerAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Prints only file and opacity; identifier and parent are left out.
        return "OsmPolygonPatternSymbolizer[" + "file=" + file + ", opacity=" + opacity + "]";
    }
}
