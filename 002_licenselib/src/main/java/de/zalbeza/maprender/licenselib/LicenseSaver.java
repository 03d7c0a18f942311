package de.zalbeza.maprender.licenselib;

import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationRoot;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to save the license XML information into a file.
 * 
 *
 */
public class LicenseSaver {

	protected Logger log;

	public LicenseSaver() {
		log = LoggerFactory.getLogger(getClass());
	}
	
	/**
	 * Saves the license as {@literal license-signed.xml} in the folder of the given file.
	 * 
	 * @param licenseFileString
	 * @param license
	 * @throws Exception
	 */
	public void saveLicense(String licenseFileString, LicenseContainer license) throws Exception {
		
		log.info("saveLicense: start saving license: " + licenseFileString);
		
		File licenseFile = new File(licenseFileString);
		
		// the file name, make it most simple
		File parentFolder = licenseFile.getAbsoluteFile().getParentFile();
		// The output name is fixed and placed beside the given file. The given file itself is
		// never written, and an earlier license-signed.xml there is replaced. A relative input
		// path resolves against the working directory.
		File signedLicenseFile = new File(parentFolder.getAbsolutePath()  + "/license-signed.xml");
		
		// write the license to the signed license file
		marshallLicenseToFile(signedLicenseFile, license);
		
		log.info("loadLicense: finished saving license");
	}
	
	/**
	 * Writes the license to the given file object. The license is marshalled using JAXB.
	 * 
	 * @param licenseFile The target file object
	 * @param license The license to save
	 * @throws Exception
	 */
	private void marshallLicenseToFile(File licenseFile, LicenseContainer license) throws Exception {
		
		log.info("marshallLicense: " + license);
		
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(LicenseConfigurationRoot.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			
			// write the entry to file
			jaxbMarshaller.marshal(license.getLicense(), licenseFile);
			// The marshaller writes to the file itself, so on failure the target may be left
			// partly written.
			log.info("marshallLicense: successfully mashalled license to file: " + licenseFile.getAbsolutePath());
			
		} catch (Exception e) {
			log.error("marshallLicense: could not marshal license", e);
			// This throws a plain Exception that keeps only the cause message. The stack trace is
			// logged above.
			throw new Exception("Could not write the content of the license file: " + e.getMessage());
		}
	}
}
