/*
 * JAXB binding for the datatargets element: field access maps a child ftp element and a child
 * sqlitedb element onto two fields. An element absent from the XML leaves its field null. toString
 * prints both fields, and it is used when the loader logs the data targets.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "datatargets")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationDataTargets implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null when the XML has no ftp element.
	 */
	@XmlElement(name="ftp")
	private RenderConfigurationFtp	ftp;

	/**
	 * Uses the same sqlitedb element name as the datasources binding, but is read here under
	 * datatargets.
	 */
	@XmlElement(name="sqlitedb")
	private RenderConfigurationSqlitedb	sqLiteDb;

  /**
   * @return the ftp
   */
  public RenderConfigurationFtp getFtp()
  {
    return ftp;
  }

  /**
   * @param ftp the ftp to set
   */
  public void setFtp(RenderConfigurationFtp ftp)
  {
    this.ftp = ftp;
  }

  /**
   * @return the sqLiteDb
   */
  public RenderConfigurationSqlitedb getSqLiteDb()
  {
    return sqLiteDb;
  }

  /**
   * @param sqLiteDb the sqLiteDb to set
   */
  public void setSqLiteDb(RenderConfigurationSqlitedb sqLiteDb)
  {
    this.sqLiteDb = sqLiteDb;
  }

  @Override
	public String toString()
	{
		return "RenderConfigurationDataTargets[ftp=" + ftp + ", sqLiteDb=" + sqLiteDb + "]";
	}
	
	
}
