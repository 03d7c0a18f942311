/*
 * JAXB root type for the maprender-license XML document, joining a source section with a generated
 * section. It is bound through its getters and setters, so whatever JAXB reads or writes passes
 * through the accessors below.
 */
package de.zalbeza.maprender.licenselib.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "maprender-license")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseConfigurationRoot implements Serializable {
    private static final long serialVersionUID = 1L;

    private LicenseConfigurationGenerated generated;
    private LicenseConfigurationSource source;

    /**
     * Creates an empty generated part on the first call, so this never returns null; toString
     * called before any getGenerated call may still print null.
     */
    public LicenseConfigurationGenerated getGenerated() {
        if (this.generated == null) {
            this.generated = new LicenseConfigurationGenerated();
        }
        return this.generated;
    }

    public void setGenerated(LicenseConfigurationGenerated generated) {
        this.generated = generated;
    }

    public LicenseConfigurationSource getSource() {
        return this.source;
    }

    public void setSource(LicenseConfigurationSource source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "LicenseConfigurationRoot[source=" + this.source + ", generated=" + this.generated + "]";
    }
}
