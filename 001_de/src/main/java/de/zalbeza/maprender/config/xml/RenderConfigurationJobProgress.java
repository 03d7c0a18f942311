/*
 * Keeps the job's progress as a single string taken from the <sqlitedb> child element. JAXB fills
 * it through field access, and it stays null when the element is absent.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Stores information about the state of the job.
 *
 */
@XmlRootElement(name = "progress")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationJobProgress implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The XML name sqlitedb differs in case from the field name sqliteDB.
	 */
	@XmlElement(name = "sqlitedb")
	private String sqliteDB;

	public RenderConfigurationJobProgress() {
	}

	public String getSqliteDB() {
		return sqliteDB;
	}

	public void setSqliteDB(String sqliteDB) {
		this.sqliteDB = sqliteDB;
	}

	@Override
	public String toString() {
		return "RenderConfigurationJobProgress[sqliteDB=" + sqliteDB + "]";
	}

}
