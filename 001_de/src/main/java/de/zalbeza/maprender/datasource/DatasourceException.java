package de.zalbeza.maprender.datasource;

/**
 * Checked exception for problems with the datasource.
 */
public class DatasourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatasourceException(String message) {
		super(message);
	}
}
