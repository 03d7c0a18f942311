/*
 * Describes one <job> entry. The name and skip values come from XML attributes, while
 * configuration, output and progress come from child elements. The OsmMap is kept out of the XML
 * by @XmlTransient, so it is null after unmarshalling until setOsmMap is called. isSkip turns the
 * textual skip attribute into a boolean.
 */
package de.zalbeza.maprender.config.xml;

import de.zalbeza.maprender.config.xml.osm.OsmMap;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "job")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationJob implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "configuration")
	private String configuration;

	@XmlElement(name = "output")
	private RenderConfigurationOutput output;

	@XmlElement(name = "progress")
	private RenderConfigurationJobProgress progress;

	@XmlAttribute(name = "name")
	private String name;

	/**
	 * The attribute is kept as raw text, and isSkip is where it gets interpreted.
	 */
	@XmlAttribute(name = "skip")
	private String skip;

	/**
	 * This field is never read from or written to XML. It exists only at runtime and is not part
	 * of toString.
	 */
	@XmlTransient
	private OsmMap osmMap;

	public RenderConfigurationJob() {
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public RenderConfigurationOutput getOutput() {
		return output;
	}

	public void setOutput(RenderConfigurationOutput output) {
		this.output = output;
	}

	public OsmMap getOsmMap() {
		return osmMap;
	}

	public void setOsmMap(OsmMap osmMap) {
		this.osmMap = osmMap;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSkip() {
		return skip;
	}

	public void setSkip(String skip) {
		this.skip = skip;
	}

	public RenderConfigurationJobProgress getProgress() {
		return progress;
	}

	public void setProgress(RenderConfigurationJobProgress progress) {
		this.progress = progress;
	}

	/**
	 * Only the exact, case-sensitive text "true" counts as true. "TRUE", " true", or a missing
	 * attribute (null) all give false. A null skip does not throw, because the string literal is
	 * the receiver of equals.
	 */
	public boolean isSkip() {
		return "true".equals(skip);
	}

	@Override
	public String toString() {
		return "RenderConfigurationJob[name=" + this.name + ", skip=" + skip + ", configuration=" + configuration
				+ ", output=" + output + ", progress=" + progress + "]";
	}

}
