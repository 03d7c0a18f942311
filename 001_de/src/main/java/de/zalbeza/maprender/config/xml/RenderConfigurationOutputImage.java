/*
 * Holds the folder element of an image output section. JAXB fills the private field directly
 * through field access, and the class has no setter, so the value is fixed once it is
 * unmarshalled.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Output of the rendered tiles joined into images in this folder.
 */
@XmlRootElement(name = "image")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationOutputImage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the image section has no folder element.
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
		return "RenderConfigurationOutputImage[folder=" + folder + "]";
	}
}
