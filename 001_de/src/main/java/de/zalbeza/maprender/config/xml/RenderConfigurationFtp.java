package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FTP target of the render configuration. sftp is false when its element is absent; the other
 * values are null then.
 */
@XmlRootElement(name = "ftp")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationFtp implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "server")
	private String server;

	/* kept as text, parsed by the caller */
	@XmlElement(name = "port")
	private String port;

	@XmlElement(name = "username")
	private String username;

	@XmlElement(name = "password")
	private String password;

	@XmlElement(name = "sftp")
	private boolean sftp;

	public String getServer() {
		return server;
	}

	public String getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean getSftp() {
		return sftp;
	}

	@Override
	public String toString() {
		// The password is left out so that logged configurations do not show it.
		return "RenderConfigurationFtp[server=" + server + ", port=" + port + ", username=" + username + ", sftp="
				+ sftp + "]";
	}
}
