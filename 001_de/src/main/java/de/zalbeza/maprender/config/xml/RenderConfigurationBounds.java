package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PROPERTY access binds through the getters and setters, so renaming an accessor pair changes the
 * XML element name.
 */
@XmlRootElement(name = "bounds")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class RenderConfigurationBounds implements Serializable
{

  private static final long serialVersionUID = 1L;
  
  /**
   * All three default to "" rather than null. No parsing or range check happens here, so a zoom or
   * box string that is not numeric passes through unchanged.
   */
  private String boundingbox = "";
  private String minzoom = "";
  private String maxzoom = "";

  /**
   * @return the boundingbox
   */
  public String getBoundingbox()
  {
    return boundingbox;
  }

  /**
   * @param boundingbox the boundingbox to set
   */
  public void setBoundingbox(String boundingbox)
  {
    this.boundingbox = boundingbox;
  }

  /**
   * @return the minzoom
   */
  public String getMinzoom()
  {
    return minzoom;
  }

  /**
   * @param minzoom the minzoom to set
   */
  public void setMinzoom(String minzoom)
  {
    this.minzoom = minzoom;
  }

  /**
   * @return the maxzoom
   */
  public String getMaxzoom()
  {
    return maxzoom;
  }

  /**
   * @param maxzoom the maxzoom to set
   */
  public void setMaxzoom(String maxzoom)
  {
    this.maxzoom = maxzoom;
  }
	
	@Override
	public String toString()
	{
		return "RenderConfigurationBounds[boundingbox=" + boundingbox + ", minzoom=" + minzoom + ", maxzoom=" + maxzoom + "]";
	}
}
