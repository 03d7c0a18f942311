package de.zalbeza.maprender.licenselib.exceptions;

/**
 * Thrown when a license cannot be loaded or is not valid.
 */
public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(Exception cause) {
        super(cause);
    }
}
