package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Database connection of the render configuration.
 */
@XmlRootElement(name = "db")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationDB implements Serializable {

	private static final long serialVersionUID = 1L;

	/* JDBC URL */
	@XmlElement(name = "connection")
	private String connection;

	@XmlElement(name = "user")
	private String user;

	@XmlElement(name = "password")
	private String password;

	public String getConnection() {
		return connection;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		// The password is left out so that logged configurations do not show it.
		return "RenderConfigurationDB[connection=" + connection + ", user=" + user + "]";
	}
}
