/*
 * Binds one Layer element: seven string attributes, a list of StyleName children and one
 * Datasource child. JAXB fills these through field access. Three further fields are excluded from
 * XML and set later through setters: the resolved style list, a collision flag and a lazily built
 * accessor. The styleNames setter also lets loaded names be replaced. Code that uses the styles
 * must run after setStyles, because that list is null before it.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmLayerAccessor;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * JAXB binding for a Layer element: raw string attributes, the StyleName children and the
 * Datasource. The styles named by StyleName are linked in by ConfigurationLoader after loading.
 */
@XmlRootElement(name = "Layer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmLayer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as raw text, as are all the attributes below; an absent one stays null.
     */
    @XmlAttribute(name = "identifier")
    private String identifier;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "srs")
    private String srs;

    /**
     * Both scale denominators are strings; "25000" is not a number until something parses it.
     */
    @XmlAttribute(name = "minimum-scale-denominator")
    private String minimumScaleDenominator;

    @XmlAttribute(name = "maximum-scale-denominator")
    private String maximumScaleDenominator;

    @XmlAttribute(name = "group-by")
    private String groupBy;

    /**
     * Raw text; "true" is only a string here.
     */
    @XmlAttribute(name = "over-caching")
    private String overCaching;

    /**
     * Null when the layer has no StyleName element.
     */
    @XmlElement(name = "StyleName")
    private List<OsmStyleName> styleNames;

    /**
     * Null when the layer has no Datasource element. If several appear, only one is kept in this
     * single field.
     */
    @XmlElement(name = "Datasource")
    private OsmDatasource datasource;

    /**
     * Not part of the XML: the styles resolved from styleNames, and the collision flag set by
     * ConfigurationLoader.
     */
    @XmlTransient
    private List<OsmStyle> styles;

    @XmlTransient
    private boolean hasCollisionElements;

    @XmlTransient
    private OsmLayerAccessor accessor;

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getSrs() {
        return srs;
    }

    public String getMinimumScaleDenominator() {
        return minimumScaleDenominator;
    }

    public String getMaximumScaleDenominator() {
        return maximumScaleDenominator;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getOverCaching() {
        return overCaching;
    }

    /**
     * Returns the field itself rather than a copy, so changes to the list change the layer.
     */
    public List<OsmStyleName> getStyleNames() {
        return styleNames;
    }

    /**
     * Replaces the unmarshalled list completely; passing null clears it.
     */
    public void setStyleNames(List<OsmStyleName> styleNames) {
        this.styleNames = styleNames;
    }

    public OsmDatasource getDatasource() {
        return datasource;
    }

    /**
     * Null until setStyles has been called.
     */
    public List<OsmStyle> getStyles() {
        return styles;
    }

    public void setStyles(List<OsmStyle> styles) {
        this.styles = styles;
    }

    /**
     * False until setHasCollisionElements(true) is called, because that is the default for a
     * boolean field.
     */
    public boolean hasCollisionElements() {
        return hasCollisionElements;
    }

    public void setHasCollisionElements(boolean hasCollisionElements) {
        this.hasCollisionElements = hasCollisionElements;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public OsmLayerAccessor getAccessor() {
        // The accessor receives this layer, so it sees any later change to styles or the collision
        // flag.
        if (accessor == null) {
            accessor = new OsmLayerAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Includes the StyleName list and the datasource through their own toString methods; the
        // resolved styles, identifier and scale attributes are left out.
        return "OsmLayer[name=" + name + ", srs=" + srs + ", styleNames=" + styleNames + ", datasource=" + datasource + "]";
    }
}
