package de.zalbeza.maprender;

import de.zalbeza.maprender.licenselib.LicenseContainer;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationMandatory;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationRoot;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationSource;

/**
 * Shared test settings: the PostGIS test database (environment variables MAPRENDER_DB_URL,
 * MAPRENDER_DB_USER, MAPRENDER_DB_PASSWORD or system properties of the same name), and a license
 * built in memory. The in-memory license stands behind RenderManager's check: it is only handed to
 * the public classes that render once a license exists, never to the check itself.
 */
public final class TestSupport {

	public static final String DB_URL = setting("MAPRENDER_DB_URL", "jdbc:postgresql://127.0.0.1:5432/maprender_test");
	public static final String DB_USER = setting("MAPRENDER_DB_USER", "maprender");
	public static final String DB_PASSWORD = setting("MAPRENDER_DB_PASSWORD", "maprender");

	private TestSupport() {
	}

	private static String setting(String name, String otherwise) {
		String value = System.getProperty(name, System.getenv(name));
		return value == null || value.isBlank() ? otherwise : value;
	}

	/** A license container as LicenseCheck would return it for customer 4711 "Test Customer". */
	public static LicenseContainer license() {
		LicenseConfigurationMandatory mandatory = new LicenseConfigurationMandatory();
		mandatory.setCustomerId("4711");
		mandatory.setCustomer("Test Customer");
		mandatory.setEmail("test@example.org");
		mandatory.setStartDate("01.01.2020");
		mandatory.setEndDate("31.12.2099");
		LicenseConfigurationSource source = new LicenseConfigurationSource();
		source.setMandatory(mandatory);
		LicenseConfigurationRoot root = new LicenseConfigurationRoot();
		root.setSource(source);
		return new LicenseContainer(root);
	}
}
