package de.zalbeza.maprender.resources;

/**
 * Represents resources that can be connected on demand: worker pool must connect before usage and disconnect
 * afterwards.
 *
 */
public interface AbstractConnectableResource {
	/**
	 * May throw any exception; the manager stops connecting at the first failure.
	 */
	public void connect() throws Exception;

	public void disconnect();

}
