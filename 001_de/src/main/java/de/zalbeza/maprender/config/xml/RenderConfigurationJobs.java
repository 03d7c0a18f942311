/*
 * Wraps the <job> elements found under <jobs>. Each repeated <job> child becomes one
 * RenderConfigurationJob in the list, in the order the children appear in the document.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jobs")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationJobs implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, so getJobs returns an empty list rather than null when no job is
	 * given. setJobs(null) removes that guarantee.
	 */
	@XmlElement(name = "job")
	private List<RenderConfigurationJob> jobs = new ArrayList<>();

	public RenderConfigurationJobs() {
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller alter this configuration.
	 */
	public List<RenderConfigurationJob> getJobs() {
		return jobs;
	}

	public void setJobs(List<RenderConfigurationJob> jobs) {
		this.jobs = jobs;
	}

	@Override
	public String toString() {
		return "RenderConfigurationJobs[jobs=" + jobs + "]";
	}


}
