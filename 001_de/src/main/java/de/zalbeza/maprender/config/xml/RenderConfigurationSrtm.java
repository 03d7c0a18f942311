/*
 * Holds the settings read from an srtm XML element, one field per child element, which JAXB fills
 * directly through the fields rather than through the setters. Every field is a wrapper type or
 * String, so any element missing from the XML leaves its field null. Readers get the raw value
 * back with no default applied.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Srtm section of the render configuration. Supports JAXB annotations for
 * deserialization.
 */
@XmlRootElement(name = "srtm")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationSrtm implements Serializable {

    /**
     * The fixed value keeps serialized instances readable after fields are added; a field missing
     * from an older stream comes back null.
     */
    private static final long serialVersionUID = 1L;

    /* SRTM files folder */
    @XmlElement(name = "folder")
    private String folder;

    /* type of input SRTM file */
    @XmlElement(name = "format")
    private String format;

    /**
     * Bound from the child element mock-size; stays null when that element is absent.
     */
    @XmlElement(name = "mock-size")
    private Integer mockSize;

    /* max number to keep in cache */
    @XmlElement(name = "cache")
    private Integer cache;

    /* Indicates that input SRTM files are zip archives */
    @XmlElement(name = "zipped")
    private Boolean zipped;

    /**
     * The element name is voidcache, without the hyphen used by the other multi-word names, so the
     * XML must spell it that way.
     */
    @XmlElement(name = "voidcache")
    private String voidCache;

    /**
     * As a Boolean this has three states: true, false, or null when the element is absent, so
     * unboxing it without a null check throws.
     */
    @XmlElement(name = "mock-missing-tiles")
    private Boolean mockMissingTiles;

    @XmlElement(name = "remove-voids")
    private Boolean removeVoids;

    /* Folder where to save SRTM files in OSM tile structure */
    @XmlElement(name = "collect-file-cache")
    private String fileCache;

    /* Max zoom of file cache output */
    @XmlElement(name = "collect-file-cache-max-zoom")
    private Integer fileCacheMaxZoom;

    /* Folder where to save flattened & collected SRTM files in OSM tile structure */
    @XmlElement(name = "flattened-file-cache")
    private String flattenedCache;

    /**
     * Returns the field as bound and applies no default, so null means the XML had no folder
     * element.
     */
    public String getFolder() {
        return folder;
    }

    /**
     * Under field access JAXB does not call this setter; it runs only when program code sets the
     * value.
     */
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

    public String getVoidCache() {
        return voidCache;
    }

    public void setVoidCache(String voidCache) {
        this.voidCache = voidCache;
    }

    public Integer getMockSize() {
        return mockSize;
    }

    public void setMockSize(Integer mockSize) {
        this.mockSize = mockSize;
    }

    public Boolean getRemoveVoids() {
        return removeVoids;
    }

    public void setRemoveVoids(Boolean removeVoids) {
        this.removeVoids = removeVoids;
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
        // Lists all eleven fields, in an order that differs from their declaration order; absent
        // values print as null.
        return "RenderConfigurationSrtm[folder=" + folder + ", format=" + format + ", cache="
                + cache + ", zipped=" + zipped + ", mockMissingTiles=" + mockMissingTiles + ", voidCache="
                + voidCache + ", mockSize=" + mockSize + ", removeVoids=" + removeVoids + ", fileCache="
                + fileCache + ", fileCacheMaxZoom=" + fileCacheMaxZoom + ", flattenedCache=" + flattenedCache
                + "]";
    }
}
