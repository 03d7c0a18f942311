/*
 * Holds the file and provider elements of a sqlitedb section as plain strings. JAXB fills both
 * fields directly through field access, and each getter returns null when its element is absent.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SQLite database file, used both as datasource and as datatarget.
 */
@XmlRootElement(name = "sqlitedb")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationSqlitedb implements Serializable {

	private static final long serialVersionUID = 1L;

	/* path of the SQLite database file */
	@XmlElement(name = "file")
	private String file;

	/**
	 * Kept as text exactly as written; this class gives the value no meaning of its own.
	 */
	@XmlElement(name = "provider")
	private String provider;

	public String getFile() {
		return file;
	}

	public String getProvider() {
		return provider;
	}

	/**
	 * Both values are printed, and any that is absent appears as null.
	 */
	@Override
	public String toString() {
		return "RenderConfigurationSqlitedb[file=" + file + ", provider=" + provider + "]";
	}
}
