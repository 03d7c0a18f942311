package de.zalbeza.maprender.licenselib;

import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationEntry;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationOptional;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationRoot;

import java.awt.Point;
import java.util.Optional;

/**
 * This class is used to hold a maprender license and to retrieve the license values.
 * 
 * <p>The license is initialized from the license XML file. The license entries are represented
 * in a Jaxb compatible way. This class gives access to all license values.</p>
 * 
 * <p>Optional values can be retrieved with {@link #getOptionalLicenseEntry(String)}. The helper
 * methods parse the values and fall back to a default value if the value is not available.</p>
 *
 */
public class LicenseContainer {

	
	/**
	 * License constriction key: maximum number of tiles.
	 */
	public static final String LICENSE_CONSTRICTION_TILES_MAX = "tiles-max";
	
	/**
	 * License constriction key: image height feature.
	 */
	public static final String LICENSE_CONSTRICTION_FEATURE_HEIGHT = "feature-height";
	
	/**
	 * License constriction key: KML feature.
	 */
	public static final String LICENSE_CONSTRICTION_FEATURE_KML = "feature-kml";
	
	/**
	 * License constriction key: tile load feature.
	 */
	public static final String LICENSE_CONSTRICTION_FEATURE_TILELOAD = "feature-tileload";
	
	
	/** The unmarshalled license. */
	private LicenseConfigurationRoot license;
	
	/**
	 * Constructor.
	 * 
	 * @param unmarshalledLicense
	 */
	public LicenseContainer(LicenseConfigurationRoot unmarshalledLicense) {
		// The root is not checked for null, and every getter below reads license.getSource()
		// directly.
		license = unmarshalledLicense;
	}

	/**
	 * Getter.
	 * 
	 * @return
	 */
	public LicenseConfigurationRoot getLicense() {
		return license;
	}

	/**
	 * Delivers the optional inner part of the license.
	 * 
	 * @return The optional part of the license as LicenseConfigurationOptional object, if existing;
	 * 		  otherwise an empty Optional object.
	 */
	public Optional<LicenseConfigurationOptional> getOptionalLicenseEntries() {
		// An absent optional section becomes an empty Optional. The mandatory section has no such
		// guard.
		return Optional.ofNullable(license.getSource().getOptional());
	}
	
	/**
	 * Get a single optional license entry by its name.
	 * 
	 * @param name A name of a license entry, compared ignoring case. If there are multiple
	 * 		  entries with the same name, the first occurrence will be returned.
	 * @return
	 */
	public Optional<String> getOptionalLicenseEntry(String name) {
		LicenseConfigurationOptional optional = license.getSource().getOptional();
		if(optional != null) {
			for(LicenseConfigurationEntry lce: optional.getEntries()) {
				// Names match ignoring case and the first match wins. Entry names must not be
				// null, or equalsIgnoreCase is called on null.
				if(lce.getName().equalsIgnoreCase(name)) {
					return Optional.of(lce.getValue());
				}
			}
		}
		return Optional.empty();
	}
	
	/**
	 * The open readable license information, the mandatory and optional values as string.
	 * 
	 * @return
	 */
	public String getLicenseInformationAsString() {
		// This string is the exact plaintext that encryptLicense encrypts and LicenseCheck
		// compares after decryption. Changing the layout, field order or separators invalidates
		// every license already issued.
		StringBuffer buffy = new StringBuffer();
		// mandatory values
		buffy.append("LicenseContainer[mandatory[customerId=");
		buffy.append(license.getSource().getMandatory().getCustomerId());
		buffy.append(",customer=");
		buffy.append(license.getSource().getMandatory().getCustomer());
		buffy.append(",email=");
		buffy.append(license.getSource().getMandatory().getEmail());
		buffy.append(",startDate=");
		buffy.append(license.getSource().getMandatory().getStartDate());
		buffy.append(",endDate=");
		buffy.append(license.getSource().getMandatory().getEndDate());
		// Null values are appended as the text "null", so a missing field still gives a stable
		// string.
		buffy.append("],optional[");

		// optional values
		if(license.getSource().getOptional() != null) {
			// Entries are written in document order, and each is followed by a comma. With one
			// entry tiles-max=100 the tail reads "optional[tiles-max=100,]]". With no optional
			// section it reads "optional[]]".
			for(LicenseConfigurationEntry optionalEntry: license.getSource().getOptional().getEntries()) {
				buffy.append(optionalEntry.getName());
				buffy.append("=");
				buffy.append(optionalEntry.getValue());
				buffy.append(",");			
			}
		}
		buffy.append("]]");
		return buffy.toString();
	}

	
	@Override
	public String toString() {
		// This prints the root object, not the open license information compared during the check.
		return "LicenseContainer[license=" + license + "]";
	}

	
	
	// --- Helper methods - safe search ----------------------------------------------------------
	
	/**
	 * Test whether a string is not NULL and not blank.
	 * 
	 * @param test The string to test
	 * @return {@code true} if the string is not null and not blank, or {@code false}
	 */
	protected boolean isStringNotNullNotEmpty(String test) {
		// isBlank also treats whitespace-only text such as "  " as empty.
		if(test != null && !test.isBlank()) {
			return true;
		}
		return false;
	}


	
	/**
	 * Retrieve the optional string or otherwise return the default value.
	 * 
	 * @param input The Optional to check.
	 * @param otherwise The default value to use in case the Optional is empty.
	 * @return The Optional's value, otherwise the default value if the Optional is empty.
	 */
	public String getFromOptionalOrElse(Optional<String> input, String otherwise) {
		// The Optional itself must not be null; only its content may be absent.
		if(input.isPresent()) {
			return input.get();
		}
		return otherwise;
	}
	

	/**
	 * Retrieve the optional Boolean or otherwise return the default value.
	 * 
	 * @param input The Optional to check.
	 * @param otherwise The default value to use in case the Optional is empty.
	 * @return The Optional's value, otherwise the default value if the Optional is empty.
	 */
	public Boolean getFromOptionalOrElse(Optional<Boolean> input, boolean otherwise) {
		if(input.isPresent()) {
			return input.get();
		}
		return otherwise;
	}
	
	/**
	 * Retrieve the optional Double or otherwise return the default value.
	 * 
	 * @param input The Optional to check.
	 * @param otherwise The default value to use in case the Optional is empty.
	 * @return The Optional's value, otherwise the default value if the Optional is empty.
	 */
	public Double getFromOptionalOrElse(Optional<Double> input, double otherwise) {
		if(input.isPresent()) {
			return input.get();
		}
		return otherwise;
	}
	

	/**
	 * Retrieve the optional Float or otherwise return the default value.
	 * 
	 * @param input The Optional to check.
	 * @param otherwise The default value to use in case the Optional is empty.
	 * @return The Optional's value, otherwise the default value if the Optional is empty.
	 */
	public Float getFromOptionalOrElse(Optional<Float> input, float otherwise) {
		if(input.isPresent()) {
			return input.get();
		}
		return otherwise;
	}
	

	/**
	 * Retrieve the optional Integer or otherwise return the default value.
	 * 
	 * @param input The Optional to check.
	 * @param otherwise The default value to use in case the Optional is empty.
	 * @return The Optional's value, otherwise the default value if the Optional is empty.
	 */
	public Integer getFromOptionalOrElse(Optional<Integer> input, int otherwise) {
		if(input.isPresent()) {
			return input.get();
		}
		return otherwise;
	}
	

	/**
	 * Retrieve the optional Point or otherwise return the default value.
	 * 
	 * @param input The Optional to check.
	 * @param otherwise The default value to use in case the Optional is empty.
	 * @return The Optional's value, otherwise the default value if the Optional is empty.
	 */
	public Point getFromOptionalOrElse(Optional<Point> input, Point otherwise) {
		if(input.isPresent()) {
			return input.get();
		}
		return otherwise;	
	}
	
	
	public Optional<String> safeGetNonEmptyString(String value) {
		if(isStringNotNullNotEmpty(value)) {
			// The value is already known to be non-null and non-blank here, so the result is never
			// empty.
			return Optional.ofNullable(value);
		}
		return Optional.empty();
	}
	
	public Optional<Double> safeParseDouble(String value) {
		if(isStringNotNullNotEmpty(value)) {
			// Unparseable text gives an empty Optional because parseDouble returns null. "abc"
			// gives empty, and " 2.5 " gives 2.5 because Double.parseDouble trims whitespace.
			return Optional.ofNullable(parseDouble(value));
		}
		return Optional.empty();
	}	

	public Optional<Float> safeParseFloat(String value) {
		if(isStringNotNullNotEmpty(value)) {
			return Optional.ofNullable(parseFloat(value));
		}
		return Optional.empty();
	}

	public Optional<Integer> safeParseInteger(String value) {
		if(isStringNotNullNotEmpty(value)) {
			// Integer.parseInt does not trim, so " 42" gives an empty Optional, as do "3.0" and
			// "3000000000".
			return Optional.ofNullable(parseInteger(value));
		}
		return Optional.empty();
	}
	
	public Optional<Boolean> safeParseBoolean(String value) {
		if(isStringNotNullNotEmpty(value)) {
			// This is never empty for non-blank text. Anything other than "true" in any case, for
			// example "yes", gives false.
			return Optional.ofNullable(parseBoolean(value));
		}
		return Optional.empty();
	}
	
	public Optional<Double> safeParseDouble(Optional<String> value) {
		
		// null-safe
		if(!value.isPresent()) {
			// An empty Optional gives an empty result. A null Optional reference throws instead.
			return Optional.empty();
		}
				
		// call the parser
		if(isStringNotNullNotEmpty(value.get())) {
			return Optional.ofNullable(parseDouble(value.get()));
		}
		
		return Optional.empty();
	}	

	public Optional<Float> safeParseFloat(Optional<String> value) {
		
		// null-safe
		if(!value.isPresent()) {
			return Optional.empty();
		}
				
		// call the parser
		if(isStringNotNullNotEmpty(value.get())) {
			return Optional.ofNullable(parseFloat(value.get()));
		}
		
		return Optional.empty();
	}

	public Optional<Integer> safeParseInteger(Optional<String> value) {
	
		// null-safe
		if(!value.isPresent()) {
			return Optional.empty();
		}
				
		// call the parser
		if(isStringNotNullNotEmpty(value.get())) {
			return Optional.ofNullable(parseInteger(value.get()));
		}
		
		return Optional.empty();
	}
	
	public Optional<Boolean> safeParseBoolean(Optional<String> value) {
		
		// null-safe
		if(!value.isPresent()) {
			return Optional.empty();
		}
				
		// call the parser
		if(isStringNotNullNotEmpty(value.get())) {
			return Optional.ofNullable(parseBoolean(value.get()));
		}
		
		return Optional.empty();
	}
	
	
	/**
	 * Convert a double-string to a double value. Delivers null if the string is not parseable.
	 * 
	 * @param value Some string.
	 * @return A Double object, or {@code null} if not parseable.
	 */
	public Double parseDouble(String value) {
		Double result = null;
		try {
			// Double.parseDouble also accepts "NaN", "Infinity" and a trailing "d" or "f", so
			// these pass as numbers.
			result = Double.parseDouble(value);
		} catch(NumberFormatException e) {
			// the value is not parseable: return null
		}
		return result;
	}
	
	
	/**
	 * Convert a float-string to a float value.
	 * 
	 * @param value Some string.
	 * @return A Float object, or {@code null} if not parseable.
	 */
	public Float parseFloat(String value) {
		Float result = null;
		try {
			result = Float.parseFloat(value);
		} catch(NumberFormatException e) {
			// the value is not parseable: ignore
		}
		return result;
	}

	
	/**
	 * Convert an integer-string to an integer value.
	 * 
	 * @param value Some string.
	 * @return An Integer object, or {@code null} if not parseable.
	 */
	public Integer parseInteger(String value) {
		Integer result = null;
		try {
			// A value outside the int range, e.g. "2147483648", throws NumberFormatException and
			// yields null.
			result = Integer.parseInt(value);
		} catch(NumberFormatException e) {
			// the value is not parseable: ignore
		}
		return result;
	}
	

	/**
	 * Convert a boolean-string to a boolean value.
	 * 
	 * @param value Some string.
	 * @return {@code true} if the string equals "true" ignoring case, otherwise {@code false}.
	 */
	public Boolean parseBoolean(String value) {
		Boolean result = null;
		try {
			// Boolean.parseBoolean never throws. Null or any text other than "true" gives false,
			// so the result is never null.
			result = Boolean.parseBoolean(value);
		} catch(NumberFormatException e) {
			// the value is not parseable: ignore
		}
		return result;
	}
}
