package de.zalbeza.maprender.config.xml;

import de.zalbeza.maprender.resources.symbols.SymbolsCache;

import java.awt.Font;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is the main exposed merged configuration<br>
 * It contains:<br>
 * - MaprenderConfiguration<br>
 * - the loaded fonts<br>
 * - the symbols cache
 * 
 */
public class RenderConfiguration implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** the unmarshalled configuration */
  private RenderConfigurationMaprender maprenderConfiguration;
 
  /**
   * all loaded fonts
   */
  private LinkedHashMap<String, Font> loadedFonts;

  /**
   * the loaded symbols cache
   */
  private SymbolsCache symbolsCache;

  /**
   * The font map starts empty and this class never fills it. symbolsCache stays null until
   * setSymbolsCache is called.
   */
  public RenderConfiguration(RenderConfigurationMaprender maprenderConfiguration)
  {
    this.maprenderConfiguration = maprenderConfiguration;
    this.loadedFonts = new LinkedHashMap<String, Font>();
  }

  /**
   * @return the maprenderConfiguration
   */
  public RenderConfigurationMaprender getMaprenderConfiguration()
  {
    return maprenderConfiguration;
  }
  
  /**
   * @return the loadedFonts
   */
  public Map<String, Font> getLoadedFonts()
  {
    // This returns the live map, so fonts a caller adds become part of this configuration.
    // Insertion order is kept.
    return loadedFonts;
  }

  /**
   * @param symbolsCache the symbolsCache to set
   */
  public void setSymbolsCache(SymbolsCache symbolsCache)
  {
    this.symbolsCache = symbolsCache;
  }
 
  /**
   * @return the symbolsCache
   */
  public SymbolsCache getSymbolsCache()
  {
    return symbolsCache;
  }

  @Override
  public String toString()
  {
    // Fonts and the symbols cache are left out.
    return "RenderConfiguration[maprenderConfiguration=" + maprenderConfiguration + "]";
  }
}
