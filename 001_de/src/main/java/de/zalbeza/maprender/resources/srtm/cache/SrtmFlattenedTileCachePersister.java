/*
 * Saves and reloads flattened SRTM tiles as zip files holding one FST-serialized SrtmTile, named
 * from latitude, longitude and a height difference threshold. Paths are resolved by the inherited
 * getFile under baseFolder. load reports a missing or unreadable file as an empty Optional instead
 * of throwing. persist writes a file only when none exists yet for that name and removes the file
 * again when writing fails with an IOException.
 */
package de.zalbeza.maprender.resources.srtm.cache;

import de.zalbeza.maprender.resources.file.FileAccessor;
import de.zalbeza.maprender.resources.srtm.SrtmTile;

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

public class SrtmFlattenedTileCachePersister extends FileAccessor {
	protected static Logger log = LoggerFactory.getLogger(SrtmFlattenedTileCachePersister.class);

	private final static String FILETYPE   = "flattened.zip";
	
	private String baseFolder = null;
	
	public SrtmFlattenedTileCachePersister(String baseFolder) {
		this.baseFolder = baseFolder;
	}
	
	/**
	 * Builds names like S03E012F50 for lat -3, lon 12 and threshold 50: the sign picks S or N and
	 * W or E, the absolute values are zero padded to two and three digits, and F precedes the
	 * threshold.
	 */
	private String getFileName(int lat, int lon, int heightDiffThreshold) {
		String fileName = "";
		if (lat < 0) {
			fileName += "S";
		}
		else {
			fileName += "N";
		}
		fileName += String.format("%02d", Math.abs(lat));
		if (lon < 0) {
			fileName += "W";
		}
		else {
			fileName += "E";
		}	
		fileName += String.format("%03d", Math.abs(lon));
		fileName += "F";
		fileName += heightDiffThreshold;
		return fileName;
	}
	
	public Optional<SrtmTile> load(int lat, int lon, int heightDiffThreshold) {
		
		log.debug("load: lat="+lat+" / lon="+lon);
		
		String fileName = getFileName(lat, lon, heightDiffThreshold);
		// The last argument is false here, whereas persist passes true at this position.
		Optional<File> optionalYFile = getFile(baseFolder, fileName, FILETYPE, false);

		SrtmTile result = null;
		File yFile = null;
		if (optionalYFile.isPresent()) {
			yFile = optionalYFile.get();
			if (yFile.exists()) {
				try (FileInputStream fis = new FileInputStream(yFile);
						ZipInputStream zis = new ZipInputStream(fis)) {
				    
					// Only the first zip entry is read; its name is ignored.
					ZipEntry innerFile = zis.getNextEntry();
					if (innerFile != null) {
						FSTObjectInput ois = new FSTObjectInput(zis);
					   	result = (SrtmTile) ois.readObject(SrtmTile.class);
					   	ois.close();
				   	}
					
				} catch (Exception e) {
					log.error("load: could not load from file: " + yFile.getAbsolutePath(), e);
				}
			}
		} else {
			log.debug("load: file is not accessible. Cannot load flattened srtm cache. Base folder is: "+baseFolder);
		}
		
		return Optional.ofNullable(result);
	}
	
	/**
	 * Zoom and tile indexes are only logged; the file name is derived from the tile's own latitude
	 * and longitude.
	 */
	public void persist(int zoom, int xTileIndex, int yTileIndex, SrtmTile srtmTile, int heightDiffThreshold) {

		log.debug("persist: zoom="+zoom+" / xTileIndex="+xTileIndex+" / yTileIndex="+yTileIndex);
		
		String fileName = getFileName(srtmTile.getLat(),srtmTile.getLon(), heightDiffThreshold);
		Optional<File> optionalYFile = getFile(baseFolder, fileName, FILETYPE, true);

		// extend file with local file name
		srtmTile.setFileName(fileName+".flattened"+".zip");
		
		File yFile = null;
		if (optionalYFile.isPresent()) {
			yFile = optionalYFile.get();
		}
		else {
			log.error("persist: file is not accessible. Cannot save tile. Base folder is: "+baseFolder);
			return;
		}

		// An existing file is never overwritten; a cache for the same latitude, longitude and
		// threshold is reused as it is.
		if (yFile.exists()) {
			log.debug("persist: cache was already created");
			return;
		}

		try {
			log.debug("persist: saved flattened srtm cache file: "+yFile.getAbsolutePath());
		} catch (Exception e) {
			log.error("persist: could not write flattened srtm cache file: "+yFile.getAbsolutePath(),e);
		}
		
		
		// Resources close in reverse order: the FST stream first, then the zip stream, then the
		// file stream.
		try (FileOutputStream fout = new FileOutputStream(yFile);	
			 ZipOutputStream    zos = new ZipOutputStream(fout);
			 FSTObjectOutput    oos = new FSTObjectOutput(zos)) {

			// The entry name is not used by load, which reads whatever entry comes first.
			ZipEntry innerFile = new ZipEntry("cache");
			zos.putNextEntry(innerFile);
			
		    oos.writeObject( srtmTile, SrtmTile.class);
		    log.info("persist: saved flattened srtm tile to file: " + fileName + ".flattened" + ".zip");

		} catch (IOException e) {
			log.error("persist: could not write to file: " + yFile.getAbsolutePath(),e);
			// The partly written file is deleted so that the next persist does not take it for a
			// finished cache and return early.
			yFile.delete();
		}
		
	}

}
