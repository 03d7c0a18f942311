/*
 * Holds the settings read from a <jaxa> XML element: a folder, a format, a mock size and a cache
 * size, flags for zipping and for mocking missing tiles, and three file cache entries. JAXB writes
 * the fields directly because the access type is FIELD, so the setters are not called while
 * unmarshalling. Every value is a boxed type, so any element missing from the XML leaves its field
 * null, and callers must check for null before unboxing.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jaxa")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationJaxa implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "folder")
	private String folder;

	@XmlElement(name = "format")
	private String format;

	/**
	 * The XML element names are hyphenated and do not always match the field names. For example,
	 * <mock-size> is read into mockSize.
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
	 * The <collect-file-cache> element is read into fileCache, and <collect-file-cache-max-zoom>
	 * is read into fileCacheMaxZoom. Code that looks for an element by its field name will
	 * therefore not find it.
	 */
	@XmlElement(name = "collect-file-cache")
	private String fileCache;

	@XmlElement(name = "collect-file-cache-max-zoom")
	private Integer fileCacheMaxZoom;

	/**
	 * RenderConfigurationLglBw declares the same elements as this class except this one, so
	 * <flattened-file-cache> is mapped only here.
	 */
	@XmlElement(name = "flattened-file-cache")
	private String flattenedCache;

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

	public String getFlattenedCache() {
		return flattenedCache;
	}

	public void setFlattenedCache(String flattenedCache) {
		this.flattenedCache = flattenedCache;
	}

	@Override
	public String toString() {
		// Every field is printed, and a field that was never set appears as "null".
		return "RenderConfigurationJaxa[folder=" + folder + ", format=" + format + ", cache=" + cache + ", zipped="
				+ zipped + ", mockMissingTiles=" + mockMissingTiles + ", mockSize=" + mockSize + ", fileCache="
				+ fileCache + ", fileCacheMaxZoom=" + fileCacheMaxZoom + ", flattenedCache=" + flattenedCache + "]";
	}

}
