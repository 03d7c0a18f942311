package de.zalbeza.maprender.config.xml.osm;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A StyleName element of a layer; its text names the Style the layer uses.
 */
@XmlRootElement(name = "StyleName")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmStyleName implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlValue
    private String value;

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "OsmStyleName[value=" + value + "]";
    }
}
