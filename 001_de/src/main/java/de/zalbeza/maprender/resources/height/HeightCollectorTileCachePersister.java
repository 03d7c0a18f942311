/*
 * Stores height collector tiles on disk and reads them back, one zip file per tile holding a
 * single FST-serialized HeightCollectorTileData, in a subfolder named by the two thresholds. The
 * file path comes from the inherited getFile for a zoom and tile position. getFile is called with
 * false when loading and true when persisting. load and persist both normalize and share the base
 * folder field. Both are synchronized on the instance, so loads and writes through one persister
 * never interleave.
 */
package de.zalbeza.maprender.resources.height;

import de.zalbeza.maprender.resources.file.FileAccessor;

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

public class HeightCollectorTileCachePersister extends FileAccessor {
	
	protected static Logger log = LoggerFactory.getLogger(HeightCollectorTileCachePersister.class);
	
	private static final String FILETYPE = "heightcache";
	
	/**
	 * Used when the constructor gets null for the max zoom; tiles above the limit are not written.
	 */
	private static final Integer DEFAULT_MAX_ZOOM = 10;
	
	private String baseFolder;
	
	private Integer fileCacheMaxZoom;

	public HeightCollectorTileCachePersister(String baseFolder, Integer fileCacheMaxZoom)
	{
		this.baseFolder = baseFolder;
		this.fileCacheMaxZoom = fileCacheMaxZoom;
		if (this.fileCacheMaxZoom == null)
		{
			this.fileCacheMaxZoom = DEFAULT_MAX_ZOOM;
		}
	}
	
	public synchronized Optional<HeightCollectorTile> load(int zoom, int xTileIndex, int yTileIndex, int heightDiffThreshold, int heightPointDiffThreshold)
	{
		log.debug("load: zoom=" + zoom + " / xTileIndex=" + xTileIndex + " / yTileIndex=" + yTileIndex);
		// Rewrites the shared field itself: backslashes become slashes and a trailing slash is
		// added, so C:\cache becomes C:/cache/ and later calls find it already normalized.
		baseFolder = baseFolder.replaceAll("\\\\", "/");
		if (!baseFolder.endsWith("/"))
		{
			baseFolder += "/";
		}
		String baseFolderWithThresholds = baseFolder;
		// Each threshold pair gets its own subfolder, so thresholds 5 and 2 give base/5_2/, and
		// tiles built with different thresholds never share a file.
		baseFolderWithThresholds += heightDiffThreshold + "_" + heightPointDiffThreshold + "/";
		Optional<File> optionalYFile = getFile(baseFolderWithThresholds, zoom, xTileIndex, yTileIndex, FILETYPE, false);
		
		
		HeightCollectorTileData data = null;
		File yFile = null;
		if (optionalYFile.isPresent())
		{
			yFile = optionalYFile.get();
			if (yFile.exists())
			{
				try (FileInputStream fis = new FileInputStream(yFile);
				ZipInputStream zis = new ZipInputStream(fis)) 
				{
					// Only the first zip entry is read, whatever its name. An entry-less zip
					// leaves data null, so the result is empty, as for a missing file.
					ZipEntry innerFile = zis.getNextEntry();
					if (innerFile != null)
					{
						FSTObjectInput ois = new FSTObjectInput(zis);
						data = (HeightCollectorTileData) ois.readObject(HeightCollectorTileData.class);
						ois.close();
					}
				}
				catch (Exception e)
				{
					log.error("load: could not load from file: " + yFile.getAbsolutePath(), e);
					// Any read or deserialization failure is logged with its cause and rethrown
					// unchecked, so a corrupt cache file reaches the caller as an exception rather
					// than as a cache miss.
					throw new RuntimeException("load: could not load from file: " + yFile.getAbsolutePath());
				}
			}
		}
		else
		{
			log.debug("load: file is not accessible. Cannot load height cache. Base folder is: " + baseFolder);
		}
		
		HeightCollectorTile result = null;
		if (data != null)
		{
			result = new HeightCollectorTile(data);
		}
		return Optional.ofNullable(result);
	}
	
	public synchronized void persist(int zoom, int xTileIndex, int yTileIndex, HeightCollectorTile heightCollectorTile, int heightDiffThreshold, int heightPointDiffThreshold)
	{
		log.debug("persist: zoom=" + zoom + " / xTileIndex=" + xTileIndex + " / yTileIndex=" + yTileIndex + " / heightDiffThreshold=" + heightDiffThreshold + " / heightPointDiffThreshold=" + heightPointDiffThreshold);
		baseFolder = baseFolder.replaceAll("\\\\", "/");
		if (!baseFolder.endsWith("/"))
		{
			baseFolder += "/";
		}
		String baseFolderWithThresholds = baseFolder;
		baseFolderWithThresholds += heightDiffThreshold + "_" + heightPointDiffThreshold + "/";
		// With the default limit of 10, zoom 10 is saved and zoom 11 returns without writing; load
		// makes no such check.
		if (zoom > fileCacheMaxZoom)
		{
			log.debug("persist: zoom level was higher than the configured max zoom level, so we are not saving to cache");
			return;
		}
		
		Optional<File> optionalYFile = getFile(baseFolderWithThresholds, zoom, xTileIndex, yTileIndex, FILETYPE, true);
		
		File yFile = null;
		if (optionalYFile.isPresent())
		{
			yFile = optionalYFile.get();
		}
		else
		{
			log.error("persist: file is not accessible. Cannot save tile. Base folder is: " + baseFolder);
			return;
		}
		// An existing file is left unchanged, so the first tile written for a given zoom, position
		// and thresholds is the one kept.
		if (yFile.exists())
		{
			log.debug("persist: cache was already created");
			return;
		}
					
		try
		{
			log.debug("persist: saved height cache file: " + yFile.getAbsolutePath());
		}
		catch (Exception e)
		{
			log.error("persist: could not write height cache file: " + yFile.getAbsolutePath(), e);
		}
		
		// Resources close in reverse order, the object stream first, so its buffered output
		// reaches the zip entry before the zip and the file are closed.
		try (FileOutputStream fout = new FileOutputStream(yFile);
			ZipOutputStream zos = new ZipOutputStream(fout);
			FSTObjectOutput oos = new FSTObjectOutput(zos)) 
		{
			ZipEntry innerFile = new ZipEntry("cache");
			zos.putNextEntry(innerFile);
			oos.writeObject(heightCollectorTile.getData(), HeightCollectorTileData.class);
        }
		catch (IOException e)
		{
			log.error("persist: could not write to file: " + yFile.getAbsolutePath(), e);
			// Removes a partly written file so a later load does not open a truncated zip.
			yFile.delete();
		}
	}

}
