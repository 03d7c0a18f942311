package de.zalbeza.maprender.resources.kml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import net.opengis.kml._2.KmlType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads KML files, parses the content and returns the initialized {@code KmlFile}.
 *
 */
public class KmlFileLoader {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Loads the file with the passed {@code fileName} and unmarshals its content
	 * to a {@code KmlFile} object which is initialized and
	 * returned. If some errors occur an error message is logged and a {@code null}
	 * value is returned.
	 *
	 * @param fileName Name of the kml file - a unique string identifier used for
	 *                 loading and caching. At the moment, the filename is equal
	 *                 with the filepath on disk.
	 * @return {@code KmlFile} object whose content stems from the kml file
	 *         specified by the passed {@code fileName}. If some errors occur a
	 *         {@code null} value is returned.
	 */
	public KmlFile loadKml(String fileName) {

		if (fileName != null) {
			File kmlFile = new File(fileName);

			if (!kmlFile.exists()) {
				log.error("loadKml: file does not exist: " + kmlFile.getAbsolutePath());
				return null;
			}

			if (!kmlFile.canRead()) {
				log.error("loadKml: file is not readable: " + kmlFile.getAbsolutePath());
				return null;
			}

			try {
				// A new JAXBContext is built on every load.
				JAXBContext jaxbContext = JAXBContext.newInstance(KmlType.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

				// parse without DTDs and external entities
				XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
				// Without these settings a DOCTYPE in the file could make the parser expand
				// entities from local files or remote locations.
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

				// The stream is closed even when unmarshalling or initialize throws.
				try (InputStream kmlInputStream = new FileInputStream(kmlFile)) {
					XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(kmlInputStream);
					// Passing the declared type binds the root element as KmlType whatever its
					// element name.
					JAXBElement<KmlType> kmlWrapper = jaxbUnmarshaller.unmarshal(xmlStreamReader, KmlType.class);
					log.info("loadKml: successfully unmashalled kml file: " + fileName);

					KmlFile newKmlFile = new KmlFile(fileName, kmlWrapper.getValue());
					// initialize runs inside the try, so a failure there is also logged and turned
					// into null.
					newKmlFile.initialize();

					return newKmlFile;
				}
			} catch (Exception e) {
				log.error("loadKml: could not unmarshal kml file " + kmlFile.getAbsolutePath(), e);
				return null;
			}
		} else {
			log.error("loadKml: no filename was given");
			return null;
		}
	}

}
