package de.zalbeza.maprender.config.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Folders searched for the font files, one <folder> element each.
 */
@XmlRootElement(name = "fonts")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationFonts implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "folder")
	private List<String> folders;

	/**
	 * The list is created on first access, so callers never get null.
	 */
	public List<String> getFolders() {
		if (folders == null) {
			folders = new ArrayList<>();
		}
		return folders;
	}

	@Override
	public String toString() {
		return "RenderConfigurationFonts[folders=" + folders + "]";
	}
}
