/*
 * Binds one HeightProfileSymbolizer element. JAXB copies each XML attribute into a String field of
 * the same hyphenated name and leaves absent ones null. Numbers and flags stay text until the
 * accessor reads them. The accessor is built lazily from this object, so it sees exactly the
 * values unmarshalled here. The fields excluded from binding hold only runtime links, not
 * configuration.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightProfileSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class is part of maprender. Data class for height-profile symbolizer definitions, parsed by
 * OsmHeightProfileSymbolizerAccessor.
 */
@XmlRootElement(name = "HeightProfileSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmHeightProfileSymbolizer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Excluded from XML binding, so unmarshalling never sets it.
     */
    @XmlTransient
    private OsmRule parent;

    /**
     * Not read from XML; it is only created by getAccessor.
     */
    @XmlTransient
    private OsmHeightProfileSymbolizerAccessor accessor;

    @XmlAttribute(name = "identifier")
    private String identifier;

    /**
     * Kept as the raw attribute text; for example height-min="100" is stored as "100", not as a
     * number.
     */
    @XmlAttribute(name = "height-min")
    private String heightMin;

    @XmlAttribute(name = "height-max")
    private String heightMax;

    /**
     * Raw text as well: a value such as "true" is only a string here and is not yet checked as a
     * boolean.
     */
    @XmlAttribute(name = "render-mock-tiles")
    private String renderMockTiles;

    @XmlAttribute(name = "flatten-noise")
    private String flattenNoise;

    @XmlAttribute(name = "flatten-point-noise")
    private String flattenPointNoise;

    /**
     * Stored verbatim; whatever colour notation the file uses reaches the accessor unchanged.
     */
    @XmlAttribute(name = "color")
    private String color;

    @XmlAttribute(name = "expensive-blur")
    private String expensiveBlur;

    @XmlAttribute(name = "shadow-impact")
    private String shadowImpact;

    public String getIdentifier() {
        return identifier;
    }

    public String getHeightMin() {
        return heightMin;
    }

    public String getHeightMax() {
        return heightMax;
    }

    public String getRenderMockTiles() {
        return renderMockTiles;
    }

    public String getFlattenNoise() {
        return flattenNoise;
    }

    public String getFlattenPointNoise() {
        return flattenPointNoise;
    }

    public String getColor() {
        return color;
    }

    public String getExpensiveBlur() {
        return expensiveBlur;
    }

    public String getShadowImpact() {
        return shadowImpact;
    }

    /**
     * The accessor is handed this object itself, so it reads the live raw fields. The cached
     * instance is kept in a field that is excluded from XML binding.
     */
    public OsmHeightProfileSymbolizerAccessor getAccessor() {
        // Created on the first call and reused afterwards.
        if (accessor == null) {
            accessor = new OsmHeightProfileSymbolizerAccessor(this);
        }
        return accessor;
    }

    @Override
    public String toString() {
        // Only the identifier is printed, which keeps log lines short despite the many attributes.
        return "OsmHeightProfileSymbolizer[identifier=" + identifier + "]";
    }
}
