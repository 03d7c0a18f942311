/*
 * Stores and retrieves flattened JAXA tiles as FST-serialised objects inside single-entry zip
 * files below a base folder, one file per latitude, longitude and height-difference threshold.
 * load and persist both derive the name through getFileName and resolve the file through the
 * inherited getFile, so a tile persisted with one threshold is found only by a load with the same
 * threshold. persist writes once and does not overwrite an existing file, and load reports a
 * missing or unreadable file as an empty Optional.
 */
package de.zalbeza.maprender.resources.jaxa.cache;

import de.zalbeza.maprender.resources.file.FileAccessor;
import de.zalbeza.maprender.resources.jaxa.JaxaTile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaxaFlattenedTileCachePersister extends FileAccessor {

	protected static Logger log = LoggerFactory.getLogger(JaxaFlattenedTileCachePersister.class);
	private static final String FILETYPE = "flattened.zip";
	
	private String baseFolder;
	
	public JaxaFlattenedTileCachePersister(String baseFolder) {
		this.baseFolder = baseFolder;
	}
	
	/**
	 * Builds the cache file name, e.g. N047E009F<threshold>.
	 */
	private String getFileName(int lat, int lon, int heightDiffThreshold) {
		
		String fileName = "";
		// Negative coordinates take S or W with the absolute value; lat -3, lon -120 and threshold
		// 20 give S003W120F20.
		if (lat < 0) {
			fileName += "S";
		} else {
			fileName += "N";
		}
		fileName += String.format("%03d", Math.abs(lat));

		if (lon < 0) {
			fileName += "W";
		} else {
			fileName += "E";
		}
		fileName += String.format("%03d", Math.abs(lon));
		
		fileName += "F";
		// The threshold is appended without padding, so 5 and 50 give names of different lengths.
		fileName += heightDiffThreshold;
		
		return fileName;
	}
	
	public Optional<JaxaTile> load(int lat, int lon, int heightDiffThreshold) {
		log.debug("load: lat=" + lat + " / lon=" + lon);
		String fileName = getFileName(lat, lon, heightDiffThreshold);
		// An empty Optional is treated as an inaccessible location and leads to an empty result.
		Optional<File> optionalYFile = this.getFile(baseFolder, fileName, FILETYPE, false);
		JaxaTile result = null;
		File yFile = null;
		if (optionalYFile.isPresent()) {
			yFile = optionalYFile.get();
			if (yFile.exists()) {
				try (FileInputStream fis = new FileInputStream(yFile);
						ZipInputStream zis = new ZipInputStream(fis);) {
					// Only the first entry is read, matching the single entry that persist writes.
					ZipEntry innerFile = zis.getNextEntry();
					if (innerFile != null) {
						FSTObjectInput ois = new FSTObjectInput(zis);
						result = (JaxaTile) ois.readObject(JaxaTile.class);
						ois.close();
					}
				} catch (Exception e) {
					log.error("load: could not load from file: " + yFile.getAbsolutePath(), e);
				}
			}
		} else {
			log.debug("load: file is not accessible. Cannot load flattened JAXA cache. Base folder is: " + baseFolder);
		}
		return Optional.ofNullable(result);
	}
	
	/**
	 * zoom and the tile indices only appear in the log; the file name comes from the tile's own
	 * lat and lon.
	 */
	public void persist(int zoom, int xTileIndex, int yTileIndex, JaxaTile jaxaTile, int heightDiffThreshold) {
		log.debug("persist: zoom=" + zoom + " / xTileIndex=" + xTileIndex + " / yTileIndex=" + yTileIndex);
		String fileName = getFileName(jaxaTile.getLat(), jaxaTile.getLon(), heightDiffThreshold);
		Optional<File> optionalYFile = this.getFile(baseFolder, fileName, FILETYPE, true);
		// The name is set before serialisation, so it is stored with the tile, and it is set even
		// when writing is skipped.
		jaxaTile.setFileName(fileName + "." + FILETYPE);
		
		File yFile = null;
		if (optionalYFile.isPresent()) {
			yFile = optionalYFile.get();	
		} else {
			log.error("persist: file is not accessible. Cannot save tile. Base folder is: " + baseFolder);
			return;
		}
		
		// An existing file is kept as is, so the first version persisted for a name and threshold
		// stays.
		if (yFile.exists()) {
			log.debug("persist: cache was already created");
			return;
		} else {
			try {
				log.debug("persist: saved flattened JAXA cache file: " + yFile.getAbsolutePath());
			} catch (Exception e) {
				log.error("persist: could not write flattened JAXA cache file: " + yFile.getAbsolutePath(), e);
			}
		}

		try (FileOutputStream fout = new FileOutputStream(yFile);
				ZipOutputStream zos = new ZipOutputStream(fout);
				FSTObjectOutput oos = new FSTObjectOutput(zos);
			) {
			// load does not check this entry name; it just takes the first entry.
			ZipEntry innerFile = new ZipEntry("cache");
			zos.putNextEntry(innerFile);
			oos.writeObject(jaxaTile, JaxaTile.class);
			log.info("persist: saved flattened JAXA tile to file: " + fileName + "." + FILETYPE);
		}
		catch(IOException e) {
			log.error("persist: could not write to file: " + yFile.getAbsolutePath() , e);
			// Deleting a partly written file keeps the exists check from preserving a broken cache
			// and lets a later persist write it again.
			yFile.delete();
		}
	}
}
