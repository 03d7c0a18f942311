/*
 * JAXB type for the source section, holding a mandatory part and an optional part that are both
 * bound through their accessors. Unlike the generated part of the root, neither part gets a
 * default value.
 */
package de.zalbeza.maprender.licenselib.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "source")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseConfigurationSource implements Serializable {
    private static final long serialVersionUID = 1L;

    private LicenseConfigurationMandatory mandatory;

    private LicenseConfigurationOptional optional;

    /**
     * Returns null when no mandatory element was set or unmarshalled, so callers must check before
     * use.
     */
    public LicenseConfigurationMandatory getMandatory() {
        return this.mandatory;
    }

    public void setMandatory(LicenseConfigurationMandatory mandatory) {
        this.mandatory = mandatory;
    }

    public LicenseConfigurationOptional getOptional() {
        return this.optional;
    }

    public void setOptional(LicenseConfigurationOptional optional) {
        this.optional = optional;
    }

    @Override
    public String toString() {
        // Parts that are null print as null.
        return "LicenseConfigurationSource[mandatory=" + this.mandatory + ", optional=" + this.optional + "]";
    }
}
