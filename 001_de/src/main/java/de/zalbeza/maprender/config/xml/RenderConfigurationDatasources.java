package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access. The XML element names come from the annotations, so renaming fields or getters
 * does not change the file format. Every source is optional, and each getter returns null when its
 * element is absent, so callers must check before use.
 */
@XmlRootElement(name = "datasources")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationDatasources implements Serializable
{
  private static final long serialVersionUID = 1L;

  @XmlElement(name = "db")
  private RenderConfigurationDB db;

  @XmlElement(name = "dbcache")
  private RenderConfigurationDBCache dbCache;

  @XmlElement(name = "srtm")
  private RenderConfigurationSrtm srtm;

  @XmlElement(name = "jaxa")
  private RenderConfigurationJaxa jaxa;

  @XmlElement(name = "gebco")
  private RenderConfigurationGebco gebco;

  @XmlElement(name = "lglbw")
  private RenderConfigurationLglBw lglBw;

  /**
   * The same "sqlitedb" element and type also appear under datatargets, and the two are bound
   * independently.
   */
  @XmlElement(name = "sqlitedb")
  private RenderConfigurationSqlitedb sqLiteDb;

  /**
   * Fonts and symbols live under datasources. RenderConfiguration holds the loaded fonts and
   * symbols cache separately from these settings.
   */
  @XmlElement(name = "fonts")
  private RenderConfigurationFonts fonts;

  @XmlElement(name = "symbols")
  private RenderConfigurationSymbols symbols;

  /**
   * @return the db
   */
  public RenderConfigurationDB getDb()
  {
    return db;
  }

  /**
   * @param db the db to set
   */
  public void setDb(RenderConfigurationDB db)
  {
    this.db = db;
  }

  /**
   * @return the dbCache
   */
  public RenderConfigurationDBCache getDbCache()
  {
    return dbCache;
  }

  /**
   * @param dbCache
   *          the dbCache to set
   */
  public void setDbCache(RenderConfigurationDBCache dbCache)
  {
    this.dbCache = dbCache;
  }

  /**
   * @return the srtm
   */
  public RenderConfigurationSrtm getSrtm()
  {
    return srtm;
  }

  /**
   * @param srtm
   *          the srtm to set
   */
  public void setSrtm(RenderConfigurationSrtm srtm)
  {
    this.srtm = srtm;
  }

  /**
   * @return the jaxa
   */
  public RenderConfigurationJaxa getJaxa()
  {
    return jaxa;
  }

  /**
   * @param jaxa
   *          the jaxa to set
   */
  public void setJaxa(RenderConfigurationJaxa jaxa)
  {
    this.jaxa = jaxa;
  }

  /**
   * @return the gebco
   */
  public RenderConfigurationGebco getGebco()
  {
    return gebco;
  }

  /**
   * @param gebco
   *          the gebco to set
   */
  public void setGebco(RenderConfigurationGebco gebco)
  {
    this.gebco = gebco;
  }

  /**
   * @return the lglBw
   */
  public RenderConfigurationLglBw getLglBw()
  {
    return lglBw;
  }

  /**
   * @param lglBw
   *          the lglBw to set
   */
  public void setLglBw(RenderConfigurationLglBw lglBw)
  {
    this.lglBw = lglBw;
  }

  /**
   * @return the fonts
   */
  public RenderConfigurationFonts getFonts()
  {
    return fonts;
  }

  /**
   * @param fonts
   *          the fonts to set
   */
  public void setFonts(RenderConfigurationFonts fonts)
  {
    this.fonts = fonts;
  }

  /**
   * @return the symbols
   */
  public RenderConfigurationSymbols getSymbols()
  {
    return symbols;
  }

  /**
   * @param symbols
   *          the symbols to set
   */
  public void setSymbols(RenderConfigurationSymbols symbols)
  {
    this.symbols = symbols;
  }

  /**
   * @return the sqLiteDb
   */
  public RenderConfigurationSqlitedb getSqLiteDb()
  {
    return sqLiteDb;
  }

  /**
   * @param sqLiteDb
   *          the sqLiteDb to set
   */
  public void setSqLiteDb(RenderConfigurationSqlitedb sqLiteDb)
  {
    this.sqLiteDb = sqLiteDb;
  }

  @Override
  public String toString()
  {
    // Every field is listed. Absent sources print as null.
    return "RenderConfigurationDatasources[db=" + db + " dbCache=" + dbCache + ", srtm=" + srtm + ", jaxa=" + jaxa
        + ", gebco=" + gebco + ", lglbw=" + lglBw + ", sqLiteDb=" + sqLiteDb + ", fonts=" + fonts + ", symbols="
        + symbols + "]";
  }

}
