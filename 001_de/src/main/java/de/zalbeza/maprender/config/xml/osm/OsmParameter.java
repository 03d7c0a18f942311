/*
 * JAXB fills the two fields directly on unmarshalling, through field access, so the class needs no
 * setters and other code can only read the values.
 */
package de.zalbeza.maprender.config.xml.osm;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A Parameter element: the name attribute and the element text as value, e.g.
 * {@code <Parameter name="table">...</Parameter>}.
 */
@XmlRootElement(name = "Parameter")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An element without a name attribute leaves this field null.
     */
    @XmlAttribute(name = "name")
    private String name;

    @XmlValue
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Concatenation prints an unset field as the text null.
        return "OsmParameter[name=" + name + ", value=" + value + "]";
    }
}
