/*
 * Holds the folder element of a dbcache section. With field access, JAXB writes the value straight
 * into the private field, so no setter is needed, and getFolder returns null when the element is
 * missing.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Folder the DB cache is read from.
 */
@XmlRootElement(name = "dbcache")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationDBCache implements Serializable {

	/**
	 * Fixed so that Java serialization accepts stored instances of this class.
	 */
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "folder")
	private String folder;

	public String getFolder() {
		return folder;
	}

	/**
	 * Used when the configuration is logged; a missing folder prints as null.
	 */
	@Override
	public String toString() {
		return "RenderConfigurationDBCache[folder=" + folder + "]";
	}
}
