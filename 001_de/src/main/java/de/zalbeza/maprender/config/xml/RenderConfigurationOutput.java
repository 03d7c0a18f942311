/*
 * Describes where and how a job writes its results. There are five optional child elements (file,
 * ftp, dbCache, sqlitedb, image) and two attributes, imagetype and quality. Each one stays null
 * unless it is present in the XML, so the non-null children show which outputs were configured.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "output")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationOutput implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "file")
	private RenderConfigurationOutputFile file;

	@XmlElement(name = "ftp")
	private RenderConfigurationOutputFtp ftp;

	/**
	 * This element name is written in camel case as dbCache, unlike the lowercase names of its
	 * siblings.
	 */
	@XmlElement(name = "dbCache")
	private RenderConfigurationOutputDBCache dbCache;

	/**
	 * The <sqlitedb> element is read into the field sqLiteDb.
	 */
	@XmlElement(name = "sqlitedb")
	private RenderConfigurationOutputSqlitedb sqLiteDb;

	@XmlElement(name = "image")
	private RenderConfigurationOutputImage image;

	@XmlAttribute(name = "imagetype")
	private String imageType;

	/**
	 * Field access lets JAXB fill this attribute even though the class has only a getter for it.
	 */
	@XmlAttribute(name = "quality")
	private String quality;

	public RenderConfigurationOutput() {
	}

	public RenderConfigurationOutputFile getFile() {
		return file;
	}

	public void setFile(RenderConfigurationOutputFile file) {
		this.file = file;
	}

	public RenderConfigurationOutputFtp getFtp() {
		return ftp;
	}

	public void setFtp(RenderConfigurationOutputFtp ftp) {
		this.ftp = ftp;
	}

	public RenderConfigurationOutputDBCache getDbCache() {
		return dbCache;
	}

	public void setDbCache(RenderConfigurationOutputDBCache dbCache) {
		this.dbCache = dbCache;
	}

	public RenderConfigurationOutputSqlitedb getSqLiteDb() {
		return sqLiteDb;
	}
	
	public void setSqLiteDb(RenderConfigurationOutputSqlitedb sqLiteDb) {
		this.sqLiteDb = sqLiteDb;
	}

	public RenderConfigurationOutputImage getImage() {
		return image;
	}

	public void setImage(RenderConfigurationOutputImage image) {
		this.image = image;
	}

	/**
	 * Both attributes are plain text, and no parsing or range check happens here.
	 */
	public String getImageType() {
		return imageType;
	}

	public String getQuality() {
		return quality;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	@Override
	public String toString() {
		return "RenderConfigurationOutput[imageType="+ imageType+" quality=" + quality + ", file=" + file + ", ftp=" + ftp + ", dbCache=" + dbCache + ", sqLiteDb="+ sqLiteDb+", image=" + image + "]";
	}
}
