package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access with explicit, mostly hyphenated element names. Renaming a field does not change
 * the XML, but changing an annotation does.
 */
@XmlRootElement(name = "gebco")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationGebco implements Serializable
{
  private static final long serialVersionUID = 1L;

  @XmlElement(name = "folder")
  private String folder;

  @XmlElement(name = "format")
  private String format;

  /**
   * Boxed types stay null when an element is absent, which keeps "not configured" apart from 0 or
   * false. Unboxing without a null check throws NullPointerException.
   */
  @XmlElement(name = "mock-size")
  private Integer mockSize;

  @XmlElement(name = "cache")
  private Integer cache;

  @XmlElement(name = "zipped")
  private Boolean zipped;

  @XmlElement(name = "mock-missing-tiles")
  private Boolean mockMissingTiles;

  /**
   * The field name differs from the element: "collect-file-cache" binds to fileCache and
   * "collect-file-cache-max-zoom" to fileCacheMaxZoom.
   */
  @XmlElement(name = "collect-file-cache")
  private String fileCache;

  @XmlElement(name = "collect-file-cache-max-zoom")
  private Integer fileCacheMaxZoom;

  /**
   * @return the folder
   */
  public String getFolder()
  {
    return folder;
  }

  /**
   * @param folder
   *          the folder to set
   */
  public void setFolder(String folder)
  {
    this.folder = folder;
  }

  /**
   * @return the format
   */
  public String getFormat()
  {
    return format;
  }

  /**
   * @param format
   *          the format to set
   */
  public void setFormat(String format)
  {
    this.format = format;
  }

  /**
   * @return the cache
   */
  public Integer getCache()
  {
    return cache;
  }

  /**
   * @param cache
   *          the cache to set
   */
  public void setCache(Integer cache)
  {
    this.cache = cache;
  }

  /**
   * @return the zipped
   */
  public Boolean getZipped()
  {
    return zipped;
  }

  /**
   * @param zipped
   *          the zipped to set
   */
  public void setZipped(Boolean zipped)
  {
    this.zipped = zipped;
  }

  /**
   * @return the mockMissingTiles
   */
  public Boolean getMockMissingTiles()
  {
    return mockMissingTiles;
  }

  /**
   * @param mockMissingTiles
   *          the mockMissingTiles to set
   */
  public void setMockMissingTiles(Boolean mockMissingTiles)
  {
    this.mockMissingTiles = mockMissingTiles;
  }

  /**
   * @return the mockSize
   */
  public Integer getMockSize()
  {
    return mockSize;
  }

  /**
   * @param mockSize
   *          the mockSize to set
   */
  public void setMockSize(Integer mockSize)
  {
    this.mockSize = mockSize;
  }

  /**
   * @return the fileCache
   */
  public String getFileCache()
  {
    return fileCache;
  }

  /**
   * @param fileCache
   *          the fileCache to set
   */
  public void setFileCache(String fileCache)
  {
    this.fileCache = fileCache;
  }

  /**
   * @return the fileCacheMaxZoom
   */
  public Integer getFileCacheMaxZoom()
  {
    return fileCacheMaxZoom;
  }

  /**
   * @param fileCacheMaxZoom
   *          the fileCacheMaxZoom to set
   */
  public void setFileCacheMaxZoom(Integer fileCacheMaxZoom)
  {
    this.fileCacheMaxZoom = fileCacheMaxZoom;
  }

  @Override
  public String toString()
  {
    // All eight fields are included, in a different order from their declaration.
    return "RenderConfigurationGebco[folder=" + folder + ", format=" + format + ", cache=" + cache + ", zipped="
        + zipped + ", mockMissingTiles=" + mockMissingTiles + ", mockSize=" + mockSize + ", fileCache=" + fileCache
        + ", fileCacheMaxZoom=" + fileCacheMaxZoom + "]";
  }

}
