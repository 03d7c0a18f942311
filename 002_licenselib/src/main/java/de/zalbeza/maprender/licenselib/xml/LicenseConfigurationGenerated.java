/*
 * JAXB bean for a generated element: five plain strings, bound through its getter and setter
 * pairs. Nothing is parsed or checked here; every value is null until it is set.
 */
package de.zalbeza.maprender.licenselib.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PROPERTY access means a value reaches XML only through its getter and setter.
 */
@XmlRootElement(name = "generated")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseConfigurationGenerated implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;

    private String data;

    private String hash;

    private String issued;

    private String pkUsed;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getHash() {
        return this.hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getIssued() {
        return this.issued;
    }

    public void setIssued(String issued) {
        this.issued = issued;
    }

    public String getPkUsed() {
        return this.pkUsed;
    }

    public void setPkUsed(String pkUsed) {
        this.pkUsed = pkUsed;
    }

    @Override
    public String toString() {
        // Prints all five values as they stand, null ones as "null".
        return "LicenseConfigurationGenerated[key=" + this.key + ", data=" + this.data + ", hash=" + this.hash + ", issued=" + this.issued + ", pkUsed=" + this.pkUsed + "]";
    }
}
