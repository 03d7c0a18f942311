package de.zalbeza.maprender.licenselib;

import de.zalbeza.maprender.licenselib.exceptions.LicenseException;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationRoot;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class is responsible to load the license XML file into a {@link LicenseContainer}.
 * 
 */
public class LicenseLoader {

	protected Logger log;

	public LicenseLoader() {
		log = LoggerFactory.getLogger(getClass());
	}
	
	/**
	 * Loads the license file which is given by its path.
	 * 
	 * @param licenseFileString Path to the license file.
	 * @throws LicenseException Thrown if the file does not exist or cannot be read.
	 */
	public LicenseContainer loadLicense(String licenseFileString) throws LicenseException {
		
		log.info("loadLicense: start loading license: " + licenseFileString);
		
		// A relative path resolves against the process working directory.
		File licenseFile = new File(licenseFileString);
		
		// test file existence
		if(!licenseFile.exists() || licenseFile.isDirectory()) {
			// Only existence and non-directory are checked here. An unreadable file surfaces later
			// as an unmarshalling failure.
			throw new LicenseException("License file does not exist: " + licenseFileString);
		}
		
		// load the license from the file (actually)
		LicenseConfigurationRoot licenseConfigurationRoot = unmarshallLicense(licenseFile);
		
		// wrap in container
		LicenseContainer licenseContainer = new LicenseContainer(licenseConfigurationRoot);
		
		log.debug("loadLicense: finished loading license");
		return licenseContainer;
	}	
	
	/**
	 * Reads the content of the given file into a license object.
	 * The file is unmarshalled using JAXB.
	 * 
	 * @param configurationFile
	 * @return The license root element read from the file.
	 * @throws LicenseException
	 */
	private LicenseConfigurationRoot unmarshallLicense(File configurationFile) throws LicenseException {
		
		log.debug("unmarshallLicense: " + configurationFile);
		
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(LicenseConfigurationRoot.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			
			// parse without resolving external entities
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// With these three features off, the license XML cannot pull in other files or URLs
			// through entities or an external DTD. A parser that lacks a feature throws, and the
			// catch handles it.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			// The file URI is the system id, so the parser opens the file itself.
			SAXSource source = new SAXSource(xmlReader, new InputSource(configurationFile.toURI().toString()));
			
			// unmarshal file to class
			LicenseConfigurationRoot licenseConfigurationRoot = (LicenseConfigurationRoot) jaxbUnmarshaller.unmarshal(source);			
			return licenseConfigurationRoot;
			
		} catch (Exception e) {
			log.error("unmarshallLicense: could not unmarshal license", e);
			// Only the message of the cause is kept. The full stack trace is in the log entry
			// above.
			throw new LicenseException("Could not read the content of the license file: " + e.getMessage());
		}
	}

}
