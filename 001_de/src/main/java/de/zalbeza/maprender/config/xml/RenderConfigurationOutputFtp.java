/*
 * Holds the folder element of an ftp output section. It shares the root name "ftp" with
 * RenderConfigurationFtp, and JAXB fills its private field directly through field access.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Output of rendered tiles to this folder on the configured FTP server.
 */
@XmlRootElement(name = "ftp")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationOutputFtp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the section has no folder element; the text is kept exactly as written.
	 */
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
		return "RenderConfigurationOutputFtp[folder=" + folder + "]";
	}
}
