/*
 * Holds cached query results for one map tile as named layers of rows of column entries, and
 * stores itself as a zip file whose single entry is the FST-serialised object. The file lies in
 * the folder that FileAccessor.getFolderName builds from base folder, zoom and tile x, and is
 * named after tile y with the dbcache extension. persist takes the base folder from the job output
 * settings while load takes it from the datasources configuration, so both must name the same
 * folder for a written cache to be found.
 */
package de.zalbeza.maprender.datasource.dbcache;

import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.file.FileAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBCache extends FileAccessor implements Serializable {
	private static final long serialVersionUID = 344343511639188639L;

	protected static Logger log = LoggerFactory.getLogger(DBCache.class);

	protected static FSTConfiguration conf = FSTConfiguration.createDefaultConfiguration();

	private LinkedHashMap<String, DBCacheLayer> cacheLayers = new LinkedHashMap<String, DBCacheLayer>();

	public void addCacheLayer(DBCacheLayer layer) {
		// A second layer with the same name replaces the first.
		this.cacheLayers.put(layer.getLayerName(), layer);
	}

	public DBCacheLayer getCacheLayer(String layerName) {
		return this.cacheLayers.get(layerName);
	}

	public void persist(RenderRequest renderRequest) {
		String baseFolder = renderRequest.getOsmMap().getJob().getOutput().getDbCache().getFolder();
		int zoom = (int) renderRequest.getZoomInfo().getZoom();
		int xIndex = (int) renderRequest.getTileIndex().getX();
		int yIndex = (int) renderRequest.getTileIndex().getY();
		String fileType = "dbcache";
		String folder = getFolderName(baseFolder, zoom, xIndex, true);
		if (folder == null) {
			log.error("persist: folder is not accessible. Cannot save db cache. Folder is: " + folder);
			return;
		} else {
			String yFileName = yIndex + "." + fileType;
			String yFilePath = folder + "/" + yFileName;
			File yFile = new File(yFilePath);
			if (yFile.exists()) {
				yFile.delete();
				log.debug("persist: deleted old db cache: " + yFile.getAbsolutePath());
			}

			// Resources close in reverse order, so the FST stream flushes into the zip entry
			// before the zip is finished and the file closed.
			try (FileOutputStream fout = new FileOutputStream(yFile);
					ZipOutputStream zos = new ZipOutputStream(fout);
					FSTObjectOutput oos = new FSTObjectOutput(zos)) {

				// The entry carries only the file name, for example 17.dbcache for tile y 17.
				ZipEntry innerFile = new ZipEntry(yFileName);
				zos.putNextEntry(innerFile);
				oos.writeObject(this, DBCache.class);
			} catch (IOException e) {
				log.error("persist: could not write to file: " + yFile.getAbsolutePath(), e);
			}
		}
	}

	public static DBCache load(RenderRequest renderRequest) {
		String baseFolder = renderRequest.getRenderConfiguration().getMaprenderConfiguration().getDatasources()
				.getDbCache().getFolder();
		int zoom = (int) renderRequest.getZoomInfo().getZoom();
		int xIndex = (int) renderRequest.getTileIndex().getX();
		int yIndex = (int) renderRequest.getTileIndex().getY();
		String fileType = "dbcache";
		// Starts as an empty cache so a missing or unreadable file still yields an empty object;
		// only an inaccessible folder returns null.
		DBCache result = new DBCache();
		String folder = result.getFolderName(baseFolder, zoom, xIndex, true);
		if (folder == null) {
			log.error("load: folder is not accessible. Cannot load db cache. Folder is: " + folder);
			return null;
		} else {
			// For zoom 12, x 2200 and y 1343 this is 1343.dbcache inside the folder built for zoom
			// 12 and x 2200.
			String yFileName = folder + "/" + yIndex + "." + fileType;
			File yFile = new File(yFileName);
			try (FileInputStream fis = new FileInputStream(yFile); ZipInputStream zis = new ZipInputStream(fis)) {
				// only the first entry of the zip file is read
				ZipEntry innerFile = zis.getNextEntry();
				if (innerFile != null) {
					FSTObjectInput ois = new FSTObjectInput(zis);
					// Replaces the empty default only when the zip has an entry and
					// deserialisation succeeds.
					result = (DBCache) ois.readObject(DBCache.class);
					ois.close();
				}
			} catch (Exception e) {
				log.error("load: could not load from file: " + yFile.getAbsolutePath(), e);
			}
		}
		return result;
	}
}
