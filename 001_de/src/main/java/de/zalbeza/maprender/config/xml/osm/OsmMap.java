/*
 * Represents the root Map element: three attributes kept as raw strings, plus Parameters, FontSet,
 * Style and Layer children that JAXB binds into fields. When a list field is null, its getter
 * creates an empty list, so callers can add entries without a null check and those entries go into
 * this map. The rendering job and the accessor are not read from XML, and the job must be attached
 * with setJob after unmarshalling.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmMapAccessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "Map")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmMap implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "identifier")
    private String identifier;

    @XmlAttribute(name = "srs")
    private String srs;

    @XmlAttribute(name = "background-color")
    private String backgroundColor;

    /**
     * Single optional child. Unlike the lists, its getter creates no default, so it is null when
     * the XML has no Parameters element.
     */
    @XmlElement(name = "Parameters")
    private OsmParameters parameters;

    /**
     * Repeated elements are collected in document order. The field may be null after unmarshalling
     * when no such element occurs, and the getters below cover that case.
     */
    @XmlElement(name = "FontSet")
    private List<OsmFontSet> fontSets;

    @XmlElement(name = "Style")
    private List<OsmStyle> styles;

    @XmlElement(name = "Layer")
    private List<OsmLayer> layers;

    @XmlTransient
    private RenderConfigurationJob job;

    @XmlTransient
    private OsmMapAccessor accessor;

    public OsmParameters getParameters() {
        return parameters;
    }

    public void setParameters(OsmParameters parameters) {
        this.parameters = parameters;
    }

    public String getSrs() {
        return srs;
    }

    public void setSrs(String srs) {
        this.srs = srs;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Returns the live list rather than a copy, so adding or removing font sets here changes what
     * is marshalled. If setFontSets stored null, the next call replaces it with a fresh empty
     * list.
     */
    public List<OsmFontSet> getFontSets() {
        if (fontSets == null) {
            fontSets = new ArrayList<OsmFontSet>();
        }
        return fontSets;
    }

    public void setFontSets(List<OsmFontSet> fontSets) {
        this.fontSets = fontSets;
    }

    public List<OsmStyle> getStyles() {
        if (styles == null) {
            styles = new ArrayList<OsmStyle>();
        }
        return styles;
    }

    public void setStyles(List<OsmStyle> styles) {
        this.styles = styles;
    }

    public List<OsmLayer> getLayers() {
        if (layers == null) {
            layers = new ArrayList<OsmLayer>();
        }
        return layers;
    }

    public void setLayers(List<OsmLayer> layers) {
        this.layers = layers;
    }

    public RenderConfigurationJob getJob() {
        return job;
    }

    public void setJob(RenderConfigurationJob job) {
        this.job = job;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Builds one accessor around this map on the first call and reuses it on later calls.
     */
    public OsmMapAccessor getAccessor() {
        if (accessor == null) {
            accessor = new OsmMapAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Prints only the projection string and the background colour, leaving out identifier,
        // parameters and all lists.
        return "OsmMap[" + "srs=" + srs + ", backgroundColor=" + backgroundColor + "]";
    }
}
