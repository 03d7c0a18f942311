package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmHeightLinesSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class is part of maprender. Data class for height-lines symbolizer definitions.
 */
@XmlRootElement(name = "HeightLinesSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmHeightLinesSymbolizer implements Serializable {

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
    private OsmHeightLinesSymbolizerAccessor accessor;

    /** Reference name for Rules */
    @XmlAttribute(name = "identifier")
    private String identifier;

    /**
     * Every attribute is held as the raw string from the XML, widths, spacings and tolerances
     * included. Absent attributes stay null. Nothing here converts values, checks ranges, or
     * compares heightMin with heightMax or linesWidth with linesWidthMajor.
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

    @XmlAttribute(name = "color")
    private String color;

    @XmlAttribute(name = "lines-spacing")
    private String linesSpacing;

    @XmlAttribute(name = "lines-major")
    private String linesMajor;

    @XmlAttribute(name = "lines-width")
    private String linesWidth;

    @XmlAttribute(name = "lines-width-major")
    private String linesWidthMajor;

    @XmlAttribute(name = "expensive-blur")
    private String expensiveBlur;

    @XmlAttribute(name = "render-text")
    private String renderText;

    /**
     * Plain text; nothing in this class checks that a FontSet with this name exists.
     */
    @XmlAttribute(name = "fontset-name")
    private String fontsetName;

    @XmlAttribute(name = "halo-fill")
    private String haloFill;

    @XmlAttribute(name = "halo-radius")
    private String haloRadius;

    /**
     * Separate from lines-spacing; each attribute binds to its own field and neither falls back to
     * the other.
     */
    @XmlAttribute(name = "spacing")
    private String spacing;

    @XmlAttribute(name = "repeat-distance")
    private String repeatDistance;

    @XmlAttribute(name = "skip-heights")
    private String skipHeights;

    @XmlAttribute(name = "size")
    private String size;

    /**
     * These three attribute names are camelCase, unlike the hyphenated ones above; XML files must
     * spell them exactly this way or the values stay null.
     */
    @XmlAttribute(name = "simplifyDistanceTolerance")
    private String simplifyDistanceTolerance;

    @XmlAttribute(name = "splinePointsPerSegment")
    private String splinePointsPerSegment;

    @XmlAttribute(name = "deleteSmallCyclicLines")
    private String deleteSmallCyclicLines;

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
    public OsmHeightLinesSymbolizerAccessor getAccessor() {
        // Built on the first call and reused afterwards; there is no synchronisation, so
        // concurrent first calls may each create an accessor.
        if (accessor == null) {
            accessor = new OsmHeightLinesSymbolizerAccessor(this);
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
     * @return the color
     */
    public String getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(String color) {
        this.color = color;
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
     * @return the linesSpacing
     */
    public String getLinesSpacing() {
        return linesSpacing;
    }

    /**
     * @param linesSpacing the linesSpacing to set
     */
    public void setLinesSpacing(String linesSpacing) {
        this.linesSpacing = linesSpacing;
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
     * @return the deleteSmallCyclicLines
     */
    public String getDeleteSmallCyclicLines() {
        return deleteSmallCyclicLines;
    }

    /**
     * @param deleteSmallCyclicLines the deleteSmallCyclicLines to set
     */
    public void setDeleteSmallCyclicLines(String deleteSmallCyclicLines) {
        this.deleteSmallCyclicLines = deleteSmallCyclicLines;
    }

    /**
     * @return the linesMajor
     */
    public String getLinesMajor() {
        return linesMajor;
    }

    /**
     * @param linesMajor the linesMajor to set
     */
    public void setLinesMajor(String linesMajor) {
        this.linesMajor = linesMajor;
    }

    /**
     * @return the linesWidth
     */
    public String getLinesWidth() {
        return linesWidth;
    }

    /**
     * @param linesWidth the linesWidth to set
     */
    public void setLinesWidth(String linesWidth) {
        this.linesWidth = linesWidth;
    }

    /**
     * @return the linesWidthMajor
     */
    public String getLinesWidthMajor() {
        return linesWidthMajor;
    }

    /**
     * @param linesWidthMajor the linesWidthMajor to set
     */
    public void setLinesWidthMajor(String linesWidthMajor) {
        this.linesWidthMajor = linesWidthMajor;
    }

    /**
     * @return the fontsetName
     */
    public String getFontsetName() {
        return fontsetName;
    }

    /**
     * @param fontsetName the fontsetName to set
     */
    public void setFontsetName(String fontsetName) {
        this.fontsetName = fontsetName;
    }

    /**
     * @return the haloFill
     */
    public String getHaloFill() {
        return haloFill;
    }

    /**
     * @param haloFill the haloFill to set
     */
    public void setHaloFill(String haloFill) {
        this.haloFill = haloFill;
    }

    /**
     * @return the haloRadius
     */
    public String getHaloRadius() {
        return haloRadius;
    }

    /**
     * @param haloRadius the haloRadius to set
     */
    public void setHaloRadius(String haloRadius) {
        this.haloRadius = haloRadius;
    }

    /**
     * @return the spacing
     */
    public String getSpacing() {
        return spacing;
    }

    /**
     * @param spacing the spacing to set
     */
    public void setSpacing(String spacing) {
        this.spacing = spacing;
    }

    /**
     * @return the repeatDistance
     */
    public String getRepeatDistance() {
        return repeatDistance;
    }

    /**
     * @param repeatDistance the repeatDistance to set
     */
    public void setRepeatDistance(String repeatDistance) {
        this.repeatDistance = repeatDistance;
    }

    /**
     * @return the size
     */
    public String getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(String size) {
        this.size = size;
    }

    /**
     * @return the renderText
     */
    public String getRenderText() {
        return renderText;
    }

    /**
     * @param renderText the renderText to set
     */
    public void setRenderText(String renderText) {
        this.renderText = renderText;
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
     * @return the simplifyDistanceTolerance
     */
    public String getSimplifyDistanceTolerance() {
        return simplifyDistanceTolerance;
    }

    /**
     * @param simplifyDistanceTolerance the simplifyDistanceTolerance to set
     */
    public void setSimplifyDistanceTolerance(String simplifyDistanceTolerance) {
        this.simplifyDistanceTolerance = simplifyDistanceTolerance;
    }

    /**
     * @return the splinePointsPerSegment
     */
    public String getSplinePointsPerSegment() {
        return splinePointsPerSegment;
    }

    /**
     * @param splinePointsPerSegment the splinePointsPerSegment to set
     */
    public void setSplinePointsPerSegment(String splinePointsPerSegment) {
        this.splinePointsPerSegment = splinePointsPerSegment;
    }

    @Override
    public String toString() {
        // Only the identifier is printed, so logs name the symbolizer without its many settings.
        return "OsmHeightLinesSymbolizer[identifier=" + identifier + "]";
    }

}
