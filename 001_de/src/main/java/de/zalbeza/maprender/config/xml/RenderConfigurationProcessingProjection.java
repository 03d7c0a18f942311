/*
 * Reads the projection settings from a <projection> element. Its numeric attributes become the
 * Double fields, and the element's text content becomes the projection name. JAXB fills the fields
 * directly through field access.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The projection to use.
 *
 */
@XmlRootElement(name = "projection")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationProcessingProjection implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The latitude offset.
	 */
	@XmlAttribute(name = "offsetLat")
	private Double offsetLat = 0.0D;

	/**
	 * The longitude offset.
	 */
	@XmlAttribute(name = "offsetLon")
	private Double offsetLon = 0.0D;

	/**
	 * The longitude origin.
	 */
	@XmlAttribute(name = "lonOrigin")
	private Double lonOrigin = 0.0D;

	/**
	 * The top latitude parallel.
	 */
	@XmlAttribute(name = "topLatParallel")
	private Double topLatParallel = 70.0D;

	/**
	 * The bottom latitude parallel.
	 */
	@XmlAttribute(name = "bottomLatParallel")
	private Double bottomLatParallel = 0.0D;

	/**
	 * The name of the projection to use.
	 */
	@XmlValue
	private String name = "slippymap";

	/**
	 * Starts with the field defaults, and only the attributes present in the XML replace them. For
	 * example, if offsetLat is given alone, the result is offsetLat from the XML, offsetLon 0.0,
	 * lonOrigin 0.0, topLatParallel 70.0, bottomLatParallel 0.0 and name "slippymap".
	 */
	public RenderConfigurationProcessingProjection() {
	}

	public String getName() {
		return name;
	}

	/**
	 * The setters accept null, which replaces the default value.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public Double getOffsetLat() {
		return offsetLat;
	}

	public void setOffsetLat(Double offsetLat) {
		this.offsetLat = offsetLat;
	}

	public Double getOffsetLon() {
		return offsetLon;
	}

	public void setOffsetLon(Double offsetLon) {
		this.offsetLon = offsetLon;
	}

	public Double getLonOrigin() {
		return lonOrigin;
	}

	public void setLonOrigin(Double lonOrigin) {
		this.lonOrigin = lonOrigin;
	}

	public Double getTopLatParallel() {
		return topLatParallel;
	}

	public void setTopLatParallel(Double topLatParallel) {
		this.topLatParallel = topLatParallel;
	}

	public Double getBottomLatParallel() {
		return bottomLatParallel;
	}

	public void setBottomLatParallel(Double bottomLatParallel) {
		this.bottomLatParallel = bottomLatParallel;
	}

	@Override
	public String toString() {
		// Prints the name and all five numeric settings.
		return "RenderConfigurationProcessingProjection[name=" + name + ", offsetLon=" + offsetLon + ", offsetLat="
				+ offsetLat + ", lonOrigin=" + lonOrigin + ", topLatParallel=" + topLatParallel + ", bottomLatParallel="
				+ bottomLatParallel + "]";
	}

}
