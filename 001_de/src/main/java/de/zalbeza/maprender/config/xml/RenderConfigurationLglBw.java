/*
 * Holds the settings of an <lglbw> XML element. The element set matches the <jaxa> one, except
 * that there is no flattened file cache. JAXB fills the fields directly through field access.
 * Every value is boxed, so an omitted element leaves its field null.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "lglbw")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationLglBw implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "folder")
	private String folder;

	@XmlElement(name = "format")
	private String format;

	/**
	 * The hyphenated element <mock-size> is read into mockSize.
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
	 * <collect-file-cache> is read into fileCache, and the next element,
	 * <collect-file-cache-max-zoom>, is read into fileCacheMaxZoom.
	 */
	@XmlElement(name = "collect-file-cache")
	private String fileCache;

	@XmlElement(name = "collect-file-cache-max-zoom")
	private Integer fileCacheMaxZoom;

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Integer getCache() {
		return cache;
	}

	public void setCache(Integer cache) {
		this.cache = cache;
	}

	public Boolean getZipped() {
		return zipped;
	}

	public void setZipped(Boolean zipped) {
		this.zipped = zipped;
	}

	public Boolean getMockMissingTiles() {
		return mockMissingTiles;
	}

	public void setMockMissingTiles(Boolean mockMissingTiles) {
		this.mockMissingTiles = mockMissingTiles;
	}

	public Integer getMockSize() {
		return mockSize;
	}

	public void setMockSize(Integer mockSize) {
		this.mockSize = mockSize;
	}

	public String getFileCache() {
		return fileCache;
	}

	public void setFileCache(String fileCache) {
		this.fileCache = fileCache;
	}

	public Integer getFileCacheMaxZoom() {
		return fileCacheMaxZoom;
	}

	public void setFileCacheMaxZoom(Integer fileCacheMaxZoom) {
		this.fileCacheMaxZoom = fileCacheMaxZoom;
	}

	@Override
	public String toString() {
		// Prints every field, with "null" shown for any value that was not set.
		return "RenderConfigurationLglBw[folder=" + folder + ", format=" + format + ", cache=" + cache + ", zipped="
				+ zipped + ", mockMissingTiles=" + mockMissingTiles + ", mockSize=" + mockSize + ", fileCache="
				+ fileCache + ", fileCacheMaxZoom=" + fileCacheMaxZoom + "]";
	}
}
