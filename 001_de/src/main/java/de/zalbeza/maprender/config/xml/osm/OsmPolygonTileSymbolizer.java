/*
 * Binds a PolygonTileSymbolizer element whose identifier, opacity, use-closed-lines and folder
 * attributes are kept as unparsed strings. Like the other symbolizers, it holds a back link to its
 * rule that JAXB does not set, and it builds an accessor from itself on first request.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmPolygonTileSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "PolygonTileSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmPolygonTileSymbolizer implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "identifier")
    private String identifier;

    @XmlAttribute(name = "opacity")
    private String opacity;

    @XmlAttribute(name = "use-closed-lines")
    private String useClosedLines;

    /**
     * Stored as the literal folder text from the XML; this class neither resolves nor checks the
     * path.
     */
    @XmlAttribute(name = "folder")
    private String folder;

    /**
     * Null after unmarshalling until setParent is called.
     */
    @XmlTransient
    private OsmRule parent;

    @XmlTransient
    private OsmPolygonTileSymbolizerAccessor accessor;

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

    public String getUseClosedLines() {
        return useClosedLines;
    }

    public void setUseClosedLines(String useClosedLines) {
        this.useClosedLines = useClosedLines;
    }

    public String getOpacity() {
        return opacity;
    }

    public void setOpacity(String opacity) {
        this.opacity = opacity;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * The accessor is built only when first needed and is then reused on every later call.
     */
    public OsmPolygonTileSymbolizerAccessor getAccessor() {
        if (accessor == null) {
            accessor = new OsmPolygonTileSymbolizerAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Prints all four XML attributes, and unset ones appear as null: an element with only
        // folder gives identifier=null, useClosedLines=null, opacity=null.
        return "OsmPolygonTileSymbolizer[" + "identifier=" + identifier + ", useClosedLines=" + useClosedLines + ", opacity=" + opacity + ", folder=" + folder + "]";
    }
}
