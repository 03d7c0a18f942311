/*
 * Holds the Parameter children of a Parameters element as a list and finds a parameter by name
 * through the shared helper.
 */
package de.zalbeza.maprender.config.xml.osm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Parameters")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so lookups work on an instance built in code, but setParameters can
     * replace it with null.
     */
    @XmlElement(name = "Parameter")
    private List<OsmParameter> parameters = new ArrayList<>();

    public List<OsmParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<OsmParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Passes the live list and the name to OsmXmlUtil.findParameter and returns its Optional
     * unchanged.
     */
    public Optional<OsmParameter> findParameter(String name) {
        return OsmXmlUtil.findParameter(parameters, name);
    }

    @Override
    public String toString() {
        return "OsmParameters[" + "parameters=" + parameters + "]";
    }
}
