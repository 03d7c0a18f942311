package de.zalbeza.maprender.config.xml.osm;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class is part of maprender. Data class for datasource definitions.
 */
@XmlRootElement(name = "Datasource")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmDatasource implements Serializable {

    /**
     * Keep in step with the field layout; serialized copies only load into a class with the same
     * value.
     */
    private static final long serialVersionUID = 1L;

    /** Key-Value-pairs of datasource settings */
    @XmlElement(name = "Parameter")
    private List<OsmParameter> parameters;

    /**
     * @return the parameters
     */
    public List<OsmParameter> getParameters() {
        // Returns the bound list itself, so caller changes affect this datasource; may be null if
        // the XML held no Parameter element.
        return parameters;
    }

    /**
     * @param parameters the parameters to set
     */
    public void setParameters(List<OsmParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Find a named parameter in the list and return it.
     *
     * @param name : Name of the parameter to find.
     * @return the Parameter or an Optional.empty()
     */
    public Optional<OsmParameter> findParameter(String name) {
        // Handling of a null list and of duplicate names is left to OsmXmlUtil.findParameter.
        return OsmXmlUtil.findParameter(parameters, name);
    }

    @Override
    public String toString() {
        return "OsmDatasource[parameters=" + parameters + "]";
    }

}
