package de.zalbeza.maprender.config.xml.osm;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class is part of maprender. A Font element of a FontSet, naming a font by its face name.
 */
@XmlRootElement(name = "Font")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmFont implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "face-name")
    private String faceName;

    public String getFaceName() {
        return faceName;
    }

    /**
     * Fonts are equal when their face names are, so FontsLoader keeps one entry per face name.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof OsmFont && Objects.equals(faceName, ((OsmFont) obj).faceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(faceName);
    }

    @Override
    public String toString() {
        return "OsmFont[faceName=" + faceName + "]";
    }
}
