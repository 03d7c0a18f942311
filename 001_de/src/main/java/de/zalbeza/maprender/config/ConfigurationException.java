package de.zalbeza.maprender.config;

/**
 * Checked exception for problems with the config.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
