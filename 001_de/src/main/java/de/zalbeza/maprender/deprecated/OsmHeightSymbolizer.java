package de.zalbeza.maprender.deprecated;

import de.zalbeza.maprender.config.xml.osm.OsmRule;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Special symbolizer for height data and its rendering
 * 
 * 
 */
@XmlRootElement(name = "HeightSymbolizer")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmHeightSymbolizer implements 
		Serializable
{
	/**
	 * Fixed so that serialized instances still load after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Reference to parent rule
	 */
	@XmlTransient
	private OsmRule	parent;
	
	/**
	 * XmlTransient keeps the accessor and the parent rule out of the XML, so JAXB does not fill
	 * either. getAccessor creates the accessor on demand.
	 */
	@XmlTransient
	private OsmHeightSymbolizerAccessor accessor;
	
	
	/**
	 * Filter identifier - the config of this filter
	 */
	@XmlAttribute(name = "identifier")
	private String identifier;
	
	/**
	 * Either RASTER_MODE or LINES_MODE
	 */
	@XmlAttribute(name = "mode")
	private String mode;
	
	/**
	 * Minimale Höhe
	 */
	@XmlAttribute(name = "height-min")
	private String heightMin;	
	
	/**
	 * Maximale Höhe
	 */
	@XmlAttribute(name = "height-max")
	private String heightMax;	
	
	/**
	 * Height scaling factor
	 * e.g. "1.4" results in +40% height 
	 */	
	@XmlAttribute(name = "height-scaling")
	private String heightScaling;
	
	/**
	 * Shadow direction of the shadow
	 */
	@XmlAttribute(name = "shadow-direction")
	private String shadowDirection;
	
	/**
	 * The placement of the sun against the sky (height of sun during the day)
	 * Values from 0 to 1, 0 = abyssal night when sun is at opposite side of the globe,
	 * 0.5 = sun still 90° opp. below of horizon after sunrise or before sunset
	 * 1.0 = middle of the day, sun on highest point 90° from horizon
	 */
	@XmlAttribute(name = "shadow-sun-placement")
	private String shadowSunPlacement;
	
	/**
	 * With field access, JAXB binds each attribute straight to its field, so the XML must use the
	 * attribute name given here, not the getter name. An absent attribute leaves the field null.
	 */
	@XmlAttribute(name = "shadow-sun-height")
	private String shadowSunHeight;
	
	/**
	 * Value from 0 to 1, defining the amount of impact of the shadow
	 * 0 is no shadow at all, 1 is darkest shadow possible (which in relation to the original
	 * color may also be much lighter than black...)
	 */
	@XmlAttribute(name = "shadow-impact")
	private String shadowImpact;
	
	
    /**
     * Stored as raw text; nothing in this class checks that it is a boolean.
     */
    @XmlAttribute(name = "render-mock-tiles")
    private String renderMockTiles;
    
    
    /**
     * Flattens the elevation data to only render real elevation changes 
     * by composing the input data with several elevation mock-tiles for 
     * the specific LOD-level and later subtracting these image looks from 
     * the original raster tile (which is not affected of the filter)
     * 
     * The strength of the noise value defines how large the height scale
     * of the mock-tiles is.
     * 
     * Value between 0.0 and 1.0 (0% - 100%) on the strength of variations
     * which will be interpreted as noise and subtracted from the raster 
     * output!
     */
    @XmlAttribute(name = "flatten-noise")
    private String flattenNoise;
    
    
    /**
     * Raw text; no value range is checked here.
     */
    @XmlAttribute(name = "flatten-point-noise")
    private String flattenPointNoise;
    
    
	/**
	 * Color for lines
	 * Hex-String with 8 digits as long as alpha, e.g. "FFFF66FF", 00 is invisible...
	 */
	@XmlAttribute(name = "color")
	private String color;
	
	
    /**
     * Color for min value
     * Hex-String with 8 digits as long as alpha, e.g. "FFFF66FF", 00 is invisible...
     * Result color is left: 100% minColor, right: 100% maxColor
     */
    @XmlAttribute(name = "color-min")
    private String colorMin;


    /**
     * Color for max value
     * Hex-String with 8 digits as long as alpha, e.g. "FFFF66FF", 00 is invisible...
     * Result color is left: 100% minColor, right: 100% maxColor
     */
    @XmlAttribute(name = "color-max")
    private String colorMax;

    
    /**
     * Multiple ranges, each one and its colors beginnings, separated by comma
     */
    @XmlAttribute(name = "color-ranges")
    private String colorRanges;
    
    
    /**
     * Lines spacing in meters (same unit as height values)
     */
    @XmlAttribute(name = "lines-spacing")
    private String linesSpacing;
    
    
    /**
     * Which line is the major line? (based on the lines-spacing value)
     */
    @XmlAttribute(name = "lines-major")
    private String linesMajor;
    
    
    /**
     * with of lines
     */
    @XmlAttribute(name = "lines-width")
    private String linesWidth;
    
    
    /**
     * with of major lines
     */
    @XmlAttribute(name = "lines-width-major")
    private String linesWidthMajor;
    
    
    /**
     * Raw text; any value the XML holds is accepted.
     */
    @XmlAttribute(name = "expensive-blur")
    private String expensiveBlur;
    
    
    /**
     * Render text?
     */
    @XmlAttribute(name = "render-text")
    private String renderText;
    
    
    /**
     * Stored by name only; this class does not look the fontset up.
     */
    @XmlAttribute(name = "fontset-name")
    private String fontsetName;
    

    /**
     * Color of the halo
     * Hex-String with 8 digits as long as alpha, e.g. "FFFF66FF"
     */
    @XmlAttribute(name = "halo-fill")
    private String haloFill;
    
    
    /**
     * Radius of the halo
     */
    @XmlAttribute(name = "halo-radius")
    private String haloRadius;
    
    
    /**
     * Kept separately from lines-spacing; the two attributes are independent.
     */
    @XmlAttribute(name = "spacing")
    private String spacing;
    
    
    @XmlAttribute(name = "repeat-distance")
    private String repeatDistance;
    
    
    /**
     * A single string; any list structure is left to whoever reads the value.
     */
    @XmlAttribute(name = "skip-heights")
    private String skipHeights;
    
    
    @XmlAttribute(name = "size")
    private String size;


    
    /**
     * These three attribute names are camel case, unlike the hyphenated ones above, and must be
     * spelled exactly so in the XML.
     */
    @XmlAttribute(name = "simplifyDistanceTolerance")
    private String simplifyDistanceTolerance;
    
    @XmlAttribute(name = "splinePointsPerSegment")
    private String splinePointsPerSegment;
    
    @XmlAttribute(name = "deleteSmallCyclicLines")
    private String deleteSmallCyclicLines;
    
    // =================================================================



	/**
	 * Identifier of the filter
	 * 
	 * @return
	 */
	public String getIdentifier() 
	{
		return identifier;
	}



	/**
	 * Set identifier of the filter
	 * 
	 * @param identifier
	 */
	public void setIdentifier(String identifier) 
	{
		// Plain text; duplicates across symbolizers are not detected here.
		this.identifier = identifier;
	}


	/**
	 * 
	 * @return the selected mode
	 */
	public String getMode()
	{
		return this.mode;
	}


	public void setMode (String mode)
	{
		// Any string is stored; RASTER_MODE or LINES_MODE is not enforced here.
		this.mode = mode;
	}


	//<accessor>
		public OsmHeightSymbolizerAccessor getAccessor()
		{
			// Created on first call with this instance and reused afterwards. This is not
			// synchronized, so two threads calling first at the same time may each build one.
			if (this.accessor == null)
			{
				this.accessor = new OsmHeightSymbolizerAccessor(this);
			}
			
			return this.accessor; 
		}
	//</accessor>


	public String getHeightMin ()
	{
		return heightMin;
	}



	public void setHeightMin (String heightMin)
	{
		// There is no check that height-min stays below height-max, and both values remain
		// strings.
		this.heightMin = heightMin;
	}



	public String getHeightMax ()
	{
		return heightMax;
	}



	public void setHeightMax (String heightMax)
	{
		this.heightMax = heightMax;
	}



	public String getHeightScaling ()
	{
		return heightScaling;
	}



	public void setHeightScaling (String heightScaling)
	{
		this.heightScaling = heightScaling;
	}



	public String getColor ()
	{
		return color;
	}



	public void setColor (String color)
	{
		this.color = color;
	}



	public String getShadowDirection()
	{
		return this.shadowDirection;
	}



	public void setShadowDirection(String shadowDirection)
	{
		this.shadowDirection = shadowDirection;
	}



	public String getShadowSunPlacement()
	{
		return this.shadowSunPlacement;
	}



	public void setShadowSunPlacement(String shadowSunPlacement)
	{
		// The 0 to 1 range documented on the field is not enforced by this setter.
		this.shadowSunPlacement = shadowSunPlacement;
	}



	public String getShadowSunHeight()
	{
		return this.shadowSunHeight;
	}



	public void setShadowSunHeight(String shadowSunHeight)
	{
		this.shadowSunHeight = shadowSunHeight;
	}



	public String getShadowImpact()
	{
		return this.shadowImpact;
	}



	public void setShadowImpact(String shadowImpact)
	{
		// Not clamped to 0 to 1 here.
		this.shadowImpact = shadowImpact;
	}



	/**
	 * @return the renderMockTiles
	 */
	public String getRenderMockTiles()
	{
		return renderMockTiles;
	}



	/**
	 * @param renderMockTiles
	 *            the renderMockTiles to set
	 */
	public void setRenderMockTiles(String renderMockTiles)
	{
		this.renderMockTiles = renderMockTiles;
	}


    /**
     * @return the flattenNoise
     */
    public String getFlattenNoise()
    {
        return flattenNoise;
    }


    /**
     * @param flattenNoise the flattenNoise to set
     */
    public void setFlattenNoise(String flattenNoise)
    {
        // Stored as given; the 0.0 to 1.0 range is not checked.
        this.flattenNoise = flattenNoise;
    }


    /**
     * @return the colorMin
     */
    public String getColorMin()
    {
        return colorMin;
    }


    /**
     * @param colorMin the colorMin to set
     */
    public void setColorMin(String colorMin)
    {
        // The 8-digit hex form is not validated, so any string is kept.
        this.colorMin = colorMin;
    }


    /**
     * @return the colorMax
     */
    public String getColorMax()
    {
        return colorMax;
    }


    /**
     * @param colorMax the colorMax to set
     */
    public void setColorMax(String colorMax)
    {
        this.colorMax = colorMax;
    }


    /**
     * @return the colorRanges
     */
    public String getColorRanges()
    {
        return this.colorRanges;
    }


    /**
     * @param colorRanges the colorRanges to set
     */
    public void setColorRanges(String colorRanges)
    {
        // Kept as one comma-separated string; nothing is split here.
        this.colorRanges = colorRanges;
    }


    /**
     * @return the flattenPointNoise
     */
    public String getFlattenPointNoise()
    {
        return flattenPointNoise;
    }


    /**
     * @param flattenPointNoise the flattenPointNoise to set
     */
    public void setFlattenPointNoise(String flattenPointNoise)
    {
        this.flattenPointNoise = flattenPointNoise;
    }


    /**
     * @return the linesSpacing
     */
    public String getLinesSpacing()
    {
        return linesSpacing;
    }


    /**
     * @param linesSpacing the linesSpacing to set
     */
    public void setLinesSpacing(String linesSpacing)
    {
        // Meters are assumed, the same unit as the height values; no conversion happens here.
        this.linesSpacing = linesSpacing;
    }


    /**
     * @return the expensiveBlur
     */
    public String getExpensiveBlur()
    {
        return expensiveBlur;
    }


    /**
     * @param expensiveBlur the expensiveBlur to set
     */
    public void setExpensiveBlur(String expensiveBlur)
    {
        this.expensiveBlur = expensiveBlur;
    }


    /**
     * @return the deleteSmallCyclicLines
     */
    public String getDeleteSmallCyclicLines()
    {
        return deleteSmallCyclicLines;
    }


    /**
     * @param deleteSmallCyclicLines the deleteSmallCyclicLines to set
     */
    public void setDeleteSmallCyclicLines(String deleteSmallCyclicLines)
    {
        this.deleteSmallCyclicLines = deleteSmallCyclicLines;
    }


    /**
     * @return the linesMajor
     */
    public String getLinesMajor()
    {
        return linesMajor;
    }


    /**
     * @param linesMajor the linesMajor to set
     */
    public void setLinesMajor(String linesMajor)
    {
        this.linesMajor = linesMajor;
    }


    /**
     * @return the linesWidth
     */
    public String getLinesWidth()
    {
        return linesWidth;
    }


    /**
     * @param linesWidth the linesWidth to set
     */
    public void setLinesWidth(String linesWidth)
    {
        this.linesWidth = linesWidth;
    }


    /**
     * @return the linesWidthMajor
     */
    public String getLinesWidthMajor()
    {
        return linesWidthMajor;
    }


    /**
     * @param linesWidthMajor the linesWidthMajor to set
     */
    public void setLinesWidthMajor(String linesWidthMajor)
    {
        this.linesWidthMajor = linesWidthMajor;
    }


    /**
     * @return the fontsetName
     */
    public String getFontsetName()
    {
        return fontsetName;
    }


    /**
     * @param fontsetName the fontsetName to set
     */
    public void setFontsetName(String fontsetName)
    {
        this.fontsetName = fontsetName;
    }


    /**
     * @return the haloFill
     */
    public String getHaloFill()
    {
        return haloFill;
    }


    /**
     * @param haloFill the haloFill to set
     */
    public void setHaloFill(String haloFill)
    {
        this.haloFill = haloFill;
    }


    /**
     * @return the haloRadius
     */
    public String getHaloRadius()
    {
        return haloRadius;
    }


    /**
     * @param haloRadius the haloRadius to set
     */
    public void setHaloRadius(String haloRadius)
    {
        this.haloRadius = haloRadius;
    }


    /**
     * @return the spacing
     */
    public String getSpacing()
    {
        return spacing;
    }


    /**
     * @param spacing the spacing to set
     */
    public void setSpacing(String spacing)
    {
        this.spacing = spacing;
    }


    /**
     * @return the repeatDistance
     */
    public String getRepeatDistance()
    {
        return repeatDistance;
    }


    /**
     * @param repeatDistance the repeatDistance to set
     */
    public void setRepeatDistance(String repeatDistance)
    {
        this.repeatDistance = repeatDistance;
    }


    /**
     * @return the size
     */
    public String getSize()
    {
        return size;
    }


    /**
     * @param size the size to set
     */
    public void setSize(String size)
    {
        this.size = size;
    }


    /**
     * @return the renderText
     */
    public String getRenderText()
    {
        return renderText;
    }


    /**
     * @param renderText the renderText to set
     */
    public void setRenderText(String renderText)
    {
        this.renderText = renderText;
    }


    /**
     * @return the skipHeights
     */
    public String getSkipHeights()
    {
        return skipHeights;
    }


    /**
     * @param skipHeights the skipHeights to set
     */
    public void setSkipHeights(String skipHeights)
    {
        // Raw string; whatever separator it uses is not parsed here.
        this.skipHeights = skipHeights;
    }


    /**
     * @return the simplifyDistanceTolerance
     */
    public String getSimplifyDistanceTolerance()
    {
        return simplifyDistanceTolerance;
    }


    /**
     * @param simplifyDistanceTolerance the simplifyDistanceTolerance to set
     */
    public void setSimplifyDistanceTolerance(String simplifyDistanceTolerance)
    {
        this.simplifyDistanceTolerance = simplifyDistanceTolerance;
    }


    /**
     * @return the splinePointsPerSegment
     */
    public String getSplinePointsPerSegment()
    {
        return splinePointsPerSegment;
    }


    /**
     * @param splinePointsPerSegment the splinePointsPerSegment to set
     */
    public void setSplinePointsPerSegment(String splinePointsPerSegment)
    {
        this.splinePointsPerSegment = splinePointsPerSegment;
    }


    /*
    (non-Javadoc)
    @see java.lang.Object#toString()
    */
    @Override
    public String toString()
    {
        // Only the identifier is printed, under the prefix OsmSrtmSymbolizer rather than the class
        // name, so log searches must use that prefix.
        return "OsmSrtmSymbolizer[identifier=" + this.identifier + "]";
    }
	
	
}
