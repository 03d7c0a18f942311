package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Embedded web server section of the render configuration. run and daemon are false when their
 * elements are absent; port and folder are null then.
 */
@XmlRootElement(name = "server")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationServer implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "run")
	private boolean run;

	/* kept as text, parsed by the caller */
	@XmlElement(name = "port")
	private String port;

	/* folder the server delivers files from */
	@XmlElement(name = "folder")
	private String folder;

	@XmlElement(name = "daemon")
	private boolean daemon;

	public boolean getRun() {
		return run;
	}

	public String getPort() {
		return port;
	}

	public String getFolder() {
		return folder;
	}

	public boolean getDaemon() {
		return daemon;
	}

	@Override
	public String toString() {
		return "RenderConfigurationServer[run=" + run + ", port=" + port + ", folder=" + folder + ", daemon=" + daemon
				+ "]";
	}
}
