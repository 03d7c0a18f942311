/*
 * JAXB-bound holder for the optional section of the license XML, mapping each repeated entry child
 * element to one item of a list.
 */
package de.zalbeza.maprender.licenselib.xml;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "optional")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseConfigurationOptional implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Field access lets JAXB fill this list directly, without the setter; the getter returns null
     * until entries are set or unmarshalled.
     */
    @XmlElement(name = "entry")
    private List<LicenseConfigurationEntry> entries;

    public List<LicenseConfigurationEntry> getEntries() {
        return this.entries;
    }

    public void setEntries(List<LicenseConfigurationEntry> entries) {
        this.entries = entries;
    }

    @Override
    public String toString() {
        return "LicenseConfigurationOptional[entries=" + this.entries + "]";
    }
}
