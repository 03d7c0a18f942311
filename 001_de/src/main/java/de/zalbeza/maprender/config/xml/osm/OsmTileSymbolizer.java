/*
 * Maps a TileSymbolizer XML element by field access, so JAXB fills the four annotated string
 * fields directly and leaves them null when an attribute is absent. Parent and accessor are marked
 * transient for XML, so unmarshalling never fills them. Callers read typed values through the
 * accessor, which getAccessor builds around this object on first use.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmTileSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Mapping class for a TileSymbolizer.
 */
@XmlRootElement(name = "TileSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmTileSymbolizer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unmarshalling leaves this null; it holds a value only after setParent is called.
     */
    @XmlTransient
    private OsmRule parent;

    @XmlTransient
    private OsmTileSymbolizerAccessor accessor;

    @XmlAttribute(name = "identifier")
    private String identifier;

    /**
     * Attribute values stay unparsed strings here; any conversion happens outside this class.
     */
    @XmlAttribute(name = "folder")
    private String folder;

    @XmlAttribute(name = "opacity")
    private String opacity;

    @XmlAttribute(name = "mock-missing")
    private String mockMissing;

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier the identifier to set
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the folder
     */
    public String getFolder() {
        return folder;
    }

    /**
     * @param folder the folder to set
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * @return the opacity
     */
    public String getOpacity() {
        return opacity;
    }

    /**
     * @param opacity the opacity to set
     */
    public void setOpacity(String opacity) {
        this.opacity = opacity;
    }

    /**
     * @return the mockMissing
     */
    public String getMockMissing() {
        return mockMissing;
    }

    /**
     * @param mockMissing the mockMissing to set
     */
    public void setMockMissing(String mockMissing) {
        this.mockMissing = mockMissing;
    }

    /**
     * The first call creates the accessor and later calls return that same instance, so later
     * setter calls don't give a new accessor.
     */
    public OsmTileSymbolizerAccessor getAccessor() {
        if(accessor == null) {
            accessor = new OsmTileSymbolizerAccessor(this);
        }

        return accessor;
    }

    @Override
    public String toString() {
        // Absent attributes print as "null", for example "folder=null".
        return "OsmTileSymbolizer[identifier=" + identifier + ", folder=" + folder + ", opacity=" + opacity +
            ", mockMissing=" + mockMissing + "]";
    }
}
