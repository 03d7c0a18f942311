package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightColorSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class is part of maprender. Data class for height-color symbolizer definitions.
 */
@XmlRootElement(name = "HeightColorSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmHeightColorSymbolizer implements Serializable {

    /**
     * Keep in step with the field layout; serialized copies only load into a class with the same
     * value.
     */
    private static final long serialVersionUID = 1L;

    @XmlTransient
    private OsmRule parent;

    /**
     * Not read from XML; it is only created by getAccessor.
     */
    @XmlTransient
    private OsmHeightColorSymbolizerAccessor accessor;

    /** Reference name for Rules */
    @XmlAttribute(name = "identifier")
    private String identifier;

    /**
     * Every attribute, the numeric-looking height bounds and radius included, is held as the raw
     * string written in the XML. Absent attributes stay null. Nothing here converts values or
     * checks ranges, so heightMin is not compared with heightMax, nor colorMin with colorMax.
     */
    @XmlAttribute(name = "height-min")
    private String heightMin;

    @XmlAttribute(name = "height-max")
    private String heightMax;

    @XmlAttribute(name = "render-mock-tiles")
    private String renderMockTiles;

    @XmlAttribute(name = "flatten-noise")
    private String flattenNoise;

    @XmlAttribute(name = "flatten-point-noise")
    private String flattenPointNoise;

    @XmlAttribute(name = "color-min")
    private String colorMin;

    @XmlAttribute(name = "color-max")
    private String colorMax;

    @XmlAttribute(name = "color-ranges")
    private String colorRanges;

    @XmlAttribute(name = "expensive-blur")
    private String expensiveBlur;

    /**
     * Kept as one unparsed string; any list format is decided by whoever reads it.
     */
    @XmlAttribute(name = "skip-heights")
    private String skipHeights;

    @XmlAttribute(name = "use-relative-heights")
    private String useRelativeHeights;

    @XmlAttribute(name = "relative-heights-radius")
    private String relativeHeightsRadius;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Get a accessor class to simplify data gets from subclass.
     *
     * @return the accessor for this class
     */
    public OsmHeightColorSymbolizerAccessor getAccessor() {
        // Built on the first call and reused afterwards; there is no synchronisation, so
        // concurrent first calls may each create an accessor.
        if (accessor == null) {
            accessor = new OsmHeightColorSymbolizerAccessor(this);
        }

        return accessor;
    }

    /**
     * @return the heightMin
     */
    public String getHeightMin() {
        return heightMin;
    }

    /**
     * @param heightMin the heightMin to set
     */
    public void setHeightMin(String heightMin) {
        // Setters only replace the stored string and leave an already built accessor in place.
        this.heightMin = heightMin;
    }

    /**
     * @return the heightMax
     */
    public String getHeightMax() {
        return heightMax;
    }

    /**
     * @param heightMax the heightMax to set
     */
    public void setHeightMax(String heightMax) {
        this.heightMax = heightMax;
    }

    /**
     * @return the renderMockTiles
     */
    public String getRenderMockTiles() {
        return renderMockTiles;
    }

    /**
     * @param renderMockTiles the renderMockTiles to set
     */
    public void setRenderMockTiles(String renderMockTiles) {
        this.renderMockTiles = renderMockTiles;
    }

    /**
     * @return the flattenNoise
     */
    public String getFlattenNoise() {
        return flattenNoise;
    }

    /**
     * @param flattenNoise the flattenNoise to set
     */
    public void setFlattenNoise(String flattenNoise) {
        this.flattenNoise = flattenNoise;
    }

    /**
     * @return the colorMin
     */
    public String getColorMin() {
        return colorMin;
    }

    /**
     * @param colorMin the colorMin to set
     */
    public void setColorMin(String colorMin) {
        this.colorMin = colorMin;
    }

    /**
     * @return the colorMax
     */
    public String getColorMax() {
        return colorMax;
    }

    /**
     * @param colorMax the colorMax to set
     */
    public void setColorMax(String colorMax) {
        this.colorMax = colorMax;
    }

    /**
     * @return the colorRanges
     */
    public String getColorRanges() {
        return colorRanges;
    }

    /**
     * @param colorRanges the colorRanges to set
     */
    public void setColorRanges(String colorRanges) {
        this.colorRanges = colorRanges;
    }

    /**
     * @return the flattenPointNoise
     */
    public String getFlattenPointNoise() {
        return flattenPointNoise;
    }

    /**
     * @param flattenPointNoise the flattenPointNoise to set
     */
    public void setFlattenPointNoise(String flattenPointNoise) {
        this.flattenPointNoise = flattenPointNoise;
    }

    /**
     * @return the expensiveBlur
     */
    public String getExpensiveBlur() {
        return expensiveBlur;
    }

    /**
     * @param expensiveBlur the expensiveBlur to set
     */
    public void setExpensiveBlur(String expensiveBlur) {
        this.expensiveBlur = expensiveBlur;
    }

    /**
     * @return the skipHeights
     */
    public String getSkipHeights() {
        return skipHeights;
    }

    /**
     * @param skipHeights the skipHeights to set
     */
    public void setSkipHeights(String skipHeights) {
        this.skipHeights = skipHeights;
    }

    /**
     * @return the useRelativeHeights
     */
    public String getUseRelativeHeights() {
        return useRelativeHeights;
    }

    /**
     * @param useRelativeHeights the useRelativeHeights to set
     */
    public void setUseRelativeHeights(String useRelativeHeights) {
        this.useRelativeHeights = useRelativeHeights;
    }

    /**
     * @return the relativeHeightsRadius
     */
    public String getRelativeHeightsRadius() {
        return relativeHeightsRadius;
    }

    /**
     * @param relativeHeightsRadius the relativeHeightsRadius to set
     */
    public void setRelativeHeightsRadius(String relativeHeightsRadius) {
        this.relativeHeightsRadius = relativeHeightsRadius;
    }

    @Override
    public String toString() {
        // Only the identifier is printed, so logs name the symbolizer without its settings.
        return "OsmHeightColorSymbolizer[identifier=" + identifier + "]";
    }

}
