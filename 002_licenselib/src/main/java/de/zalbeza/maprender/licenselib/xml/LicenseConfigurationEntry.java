/*
 * JAXB bean for an entry element, a name and value pair; the tests build one named
 * LICENSE_CONSTRICTION_TILES_MAX with value "100".
 */
package de.zalbeza.maprender.licenselib.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PROPERTY access makes JAXB bind through the getter and setter pairs rather than the private
 * fields.
 */
@XmlRootElement(name = "entry")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseConfigurationEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    private String value;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Both parts are printed as they stand, a null one as "null".
        return "LicenseConfigurationEntry[name=" + this.name + ", value=" + this.value + "]";
    }
}
