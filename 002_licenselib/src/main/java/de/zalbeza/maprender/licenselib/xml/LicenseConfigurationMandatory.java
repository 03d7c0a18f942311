/*
 * JAXB bean for a mandatory element: customer id, name, e-mail address and the start and end of
 * the validity period. Every value is kept as an unparsed string and bound through its getter and
 * setter pairs.
 */
package de.zalbeza.maprender.licenselib.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PROPERTY access makes JAXB use the getter and setter pairs, so a renamed pair changes the
 * element name.
 */
@XmlRootElement(name = "mandatory")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseConfigurationMandatory implements Serializable {
    private static final long serialVersionUID = 1L;

    private String customerId;

    private String customer;

    private String email;

    private String startDate;

    private String endDate;

    public String getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomer() {
        return this.customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The tests fill both dates in the day.month.year form of LicenseCheck.DDMMYYYY_Format, for
     * example "01.01.2020".
     */
    public String getStartDate() {
        return this.startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        // Prints all five values as they stand, null ones as "null".
        return "LicenseConfigurationMandatory[customerId=" + this.customerId + ", customer=" + this.customer + ", email=" + this.email + ", startDate=" + this.startDate + ", endDate=" + this.endDate + "]";
    }
}
