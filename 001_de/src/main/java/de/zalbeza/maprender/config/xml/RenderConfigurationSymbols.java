package de.zalbeza.maprender.config.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Folders searched for symbol files in the given order, one <folder> element each.
 */
@XmlRootElement(name = "symbols")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationSymbols implements Serializable {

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
		return "RenderConfigurationSymbols[folders=" + folders + "]";
	}
}
