/*
 * The root of the XML configuration tree. It joins datasources, data targets, processing, jobs,
 * bounds and server sections into one object. Unlike most sibling classes, it uses PROPERTY
 * access, so JAXB maps the getter and setter pairs rather than the fields. Each child element name
 * is derived from its property name, and any section missing from the XML stays null.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML configuration for maprender.
 *
 */
@XmlRootElement(name = "maprender")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class RenderConfigurationMaprender implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The fields carry no annotations. The mapping comes from the accessor pairs, so renaming a
	 * getter or setter renames the expected XML element.
	 */
	private RenderConfigurationDatasources datasources;

	private RenderConfigurationDataTargets datatargets;

	private RenderConfigurationProcessing processing;

	private RenderConfigurationJobs jobs;

	private RenderConfigurationBounds bounds;

	private RenderConfigurationServer server;

	public RenderConfigurationMaprender() {
	}

	public RenderConfigurationDatasources getDatasources() {
		return datasources;
	}

	public void setDatasources(RenderConfigurationDatasources datasources) {
		this.datasources = datasources;
	}

	public RenderConfigurationProcessing getProcessing() {
		return processing;
	}

	public void setProcessing(RenderConfigurationProcessing processing) {
		this.processing = processing;
	}

	public RenderConfigurationBounds getBounds() {
		return bounds;
	}

	public void setBounds(RenderConfigurationBounds bounds) {
		this.bounds = bounds;
	}

	public RenderConfigurationJobs getJobs() {
		return jobs;
	}

	public void setJobs(RenderConfigurationJobs jobs) {
		this.jobs = jobs;
	}

	/**
	 * The property name is derived from getDatatargets, so the element must be spelled
	 * "datatargets" with a lowercase t.
	 */
	public RenderConfigurationDataTargets getDatatargets() {
		return datatargets;
	}

	public void setDatatargets(RenderConfigurationDataTargets datatargets) {
		this.datatargets = datatargets;
	}

	public RenderConfigurationServer getServer() {
		return server;
	}

	public void setServer(RenderConfigurationServer server) {
		this.server = server;
	}

	@Override
	public String toString() {
		// Each section is printed through its own toString, and a missing section is shown as
		// "null".
		return "RenderConfigurationMaprender[" +
				"datasources=" + datasources +
				", datatargets=" + datatargets +
				", processing=" + processing +
				", jobs=" + jobs +
				", bounds=" + bounds +
				", server=" + server + "]";
	}

}
