package de.zalbeza.maprender.licenselib;

import de.zalbeza.maprender.licenselib.exceptions.LicenseException;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationEntry;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationOptional;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class checks the validity of the license.
 * 
 * <h4>Overview</h4>
 * 
 * <p>The license file contains the customer, a start and end date, and an encrypted key and data
 * part. It may also have a list of optional constrictions to the functionality.</p>
 * <p>This class checks every single part of the license on its own. The encrypted data must be
 * decryptable and it must match the open data. The current date must be within the licensed date
 * range. The maprender build date must not be after the end date.</p>
 * 
 * <h4>License management</h4>
 * 
 * <ul>
 *  <li>The needed license values are stored in the class {@literal LicenseContainer}.</li>
 *  <li>The {@literal LicenseLoader} class is used to load the license.</li>
 *  <li>The class {@literal LicensePublicKeyProvider} returns the public decryption key of the key
 *      pair used to encrypt the license.</li>
 * </ul>
 * 
 */
public class LicenseCheck {

	/**
	 * Parses and prints license dates as day.month.year, e.g. "31.12.2024". A parsed date is
	 * midnight at the start of that day in the JVM default time zone.
	 */
	public static final SimpleDateFormat DDMMYYYY_Format = new SimpleDateFormat("dd.MM.yyyy");
	
	protected Logger log;

	/**
	 * Constructor.
	 * 
	 */
	public LicenseCheck() {
		log = LoggerFactory.getLogger(getClass());
	}
	
	/**
	 * Check whether the license is valid.
	 * 
	 * 
	 * @return LicenseContainer Returns the license if it is valid
	 * @throws LicenseException Thrown if the license is not valid. All error messages are
	 *         logged in the first place.
	 */
	public LicenseContainer isLicenseValid(String licenseFileString, Date buildDate) throws LicenseException {
		
		// load the license file
		LicenseLoader licenseLoader = new LicenseLoader();		
		// Loading runs outside the try block, so a missing file or unreadable XML reaches the
		// caller as the loader's LicenseException, not wrapped.
		LicenseContainer license = licenseLoader.loadLicense(licenseFileString);
		
		LicensePublicKeyProvider publicKeyProvider = new LicensePublicKeyProvider();
		LicenseEncryption licenseEncryption = new LicenseEncryption();
		
		// decrypt the license and compare
		try {

			// decrypt
			String decryptedLicense = licenseEncryption.decryptLicense(license, publicKeyProvider);
			
			// retrieve
			String openLicense = license.getLicenseInformationAsString();
			
			// compare
			if(!openLicense.equals(decryptedLicense)) {
				// The decrypted text must equal getLicenseInformationAsString() character for
				// character. Any change to a readable mandatory or optional value, or to the order
				// of optional entries, makes the check fail.
				log.error("isLicenseValid: license is not valid: open information and encrypted information does not match. Manually updating the license file will corrupt it.");
				log.error("isLicenseValid: open license information:      " + openLicense);
				log.error("isLicenseValid: encrypted license information: " + decryptedLicense);
				// This exception is thrown inside the try, so the catch below wraps it in a second
				// LicenseException.
				throw new LicenseException("Invalid license");
			}
			
			// check dates
			if(!isLicenseInValidDateRange(license)) {
				// Both bounds of the range are inclusive, and the end includes one day of
				// tolerance.
				log.error("isLicenseValid: license is not valid: the system is not in the licensed date range.");
				log.error("isLicenseValid: license start date: " + license.getLicense().getSource().getMandatory().getStartDate());
				log.error("isLicenseValid: license end date:   " + license.getLicense().getSource().getMandatory().getEndDate());
				throw new LicenseException("Invalid license");
			}
			
			// check whether the used maprender was built before the license has expired
			if(!isMaprenderBuildTimestampOk(license, buildDate)) {
				// Only the end date is compared, so a build made before the start date still
				// passes.
				log.error("isLicenseValid: license is not valid: the currently use maprender was released after this license expired. Therefore the license must be invalid.");
				log.error("isLicenseValid: license end date:     " + license.getLicense().getSource().getMandatory().getEndDate());
				log.error("isLicenseValid: maprender build date: " + DDMMYYYY_Format.format(buildDate));
				throw new LicenseException("Invalid license");
			}
			
			// seems to be valid
			log.info("isLicenseValid: license is valid");
			log.info("isLicenseValid: license valid until: " + license.getLicense().getSource().getMandatory().getEndDate());
			log.info("isLicenseValid: license owner: " + license.getLicense().getSource().getMandatory().getCustomer());
			log.info("isLicenseValid: license owner ID: " + license.getLicense().getSource().getMandatory().getCustomerId());
			log.info("isLicenseValid: license owner mail: " + license.getLicense().getSource().getMandatory().getEmail());
			
		    Optional<LicenseConfigurationOptional> optionalLicenseConfigurations = license.getOptionalLicenseEntries();
		    if(optionalLicenseConfigurations.isPresent()) {
		    	for(LicenseConfigurationEntry optionalEntry : optionalLicenseConfigurations.get().getEntries()) {
		    		log.info("isLicenseValid: license optional entry: " + optionalEntry.getName() + " = " + optionalEntry.getValue());
		    	}
		    }
			
			// exit
			return license;
			
		} catch (Exception e) {
			// Every failure ends here and is rethrown wrapped. This includes bad Base64, a wrong
			// key, cipher errors, unparseable dates and the LicenseExceptions thrown above.
			log.error("isLicenseValid: exception during decryption of license", e);
			throw new LicenseException(e);
		}			
	}
	
	
	/**
	 * Check whether the system date is in the range between the licensed start and end date.
	 * The end date is extended by a tolerance of one day.
	 * 
	 * @param license
	 * @return
	 * @throws Exception
	 */
	private boolean isLicenseInValidDateRange(LicenseContainer license) throws Exception {

		// the start date
		String startDateString = license.getLicense().getSource().getMandatory().getStartDate();
		Date startDate = DDMMYYYY_Format.parse(startDateString);
		long startTimestamp = startDate.getTime();

		// the end date
		String endDateString = license.getLicense().getSource().getMandatory().getEndDate();
		Date endDate = DDMMYYYY_Format.parse(endDateString);
		// I allow maprender instances which run one day after the end date
		long oneDay = 86400000L; // 1 day
		// "31.12.2024" parses to midnight at the start of that day. Adding 86400000 ms accepts
		// times up to midnight at its end, so the whole last day counts.
		long endTimestamp = endDate.getTime() + oneDay;

		// check
		long currentSystemTime = System.currentTimeMillis();
		boolean isValid = false;
		// Times before the start date are rejected, and an unparseable start date throws before
		// this comparison.
		if(startTimestamp <= currentSystemTime && currentSystemTime <= endTimestamp) {
			isValid = true;
		}		
		return isValid;
	}
	
	/**
	 * Check whether the timestamp of the built maprender is not after the license end date
	 * (with a tolerance of one day).
	 * 
	 * @param license
	 * @param buildDate
	 * @return
	 * @throws Exception
	 */
	private boolean isMaprenderBuildTimestampOk(LicenseContainer license, Date buildDate) throws Exception {
		
		// the end date
		String endDateString = license.getLicense().getSource().getMandatory().getEndDate();
		Date endDate = DDMMYYYY_Format.parse(endDateString);
		// I allow maprender builds up to one day after the end date
		long oneDay = 86400000L; // 1 day
		// This uses the same one-day tolerance as the date range. buildDate must not be null.
		long endTimestamp = endDate.getTime() + oneDay;

		// the build timestamp
		long buildTimestamp = buildDate.getTime();
		
		// check
		boolean isValid = false;
		if(buildTimestamp <= endTimestamp) {
			isValid = true;
		}		
		return isValid;
	}
}
