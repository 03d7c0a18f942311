/*
 * Converts cached SRTM collect tiles, stored as zip files holding one FST-serialized
 * SrtmCollectTile, into HeightCollectorTile files under a matching target folder tree. migrate
 * walks the source tree in parallel and hands each path to migrateFile, which keeps only
 * ".srtmcache" files, reads the old tile through load, and copies its buffer into a
 * MultiValueCollectorBuffer via a TempOldBuffer. It then builds a new tile from the old bounding
 * boxes, sizes and min/max values. persist writes that tile to the same relative path with a
 * ".heightcache" suffix.
 */
package de.zalbeza.maprender.resources.height;

import de.zalbeza.maprender.deprecated.SrtmCollectTile;
import de.zalbeza.maprender.resources.height.buffer.MultiValueCollectorBuffer;
import de.zalbeza.maprender.resources.srtm.buffer.MultipleValueCollectorBuffer;
import de.zalbeza.maprender.resources.srtm.buffer.TempOldBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeightMigration {
	
	protected static Logger log = LoggerFactory.getLogger(HeightMigration.class);
	
	public String baseFolderSrtm = "C:\\Entwicklung\\Projects\\Maprender\\output\\srtmcache\\collect\\12";
	
	public String targetFolderSrtm = "C:\\Entwicklung\\Projects\\Maprender\\output\\heightcache\\collect\\12";

	public void migrate() {
		
		try {
			Path dir = Paths.get(this.baseFolderSrtm);
			// The walk also yields directories, which migrateFile filters out, and the parallel
			// stream runs migrateFile and persist concurrently for different files; only load is
			// synchronized.
			try (Stream<Path> paths = Files.walk(dir).parallel()) {

				paths.forEach(path -> {
					this.migrateFile(path.toFile());
				});
			}
		} catch (Exception e) {
			// An exception from the walk or from any single file ends the whole walk and is only
			// printed, and "Done" is logged either way.
			e.printStackTrace();
		}
		log.info("Done");
	}

	public void migrateFile(File file) {
		String fileName = file.getAbsolutePath();
		if (!fileName.endsWith(".srtmcache")) {
			return;
		}
		// Leaves the path relative to the base folder, starting with a separator, e.g. base +
		// "\a\b.srtmcache" gives "\a\b.srtmcache"; persist depends on this leading separator.
		fileName = fileName.substring(this.baseFolderSrtm.length());
		Optional<SrtmCollectTile> optionalTile = this.load(file);
		if (optionalTile.isPresent()) {
			SrtmCollectTile tile = optionalTile.get();
			MultipleValueCollectorBuffer srtmBuffer = tile.getMultipleValueBuffer();
			// The converted array is taken from this TempOldBuffer, which is built from the old
			// buffer's dimensions and content.
			TempOldBuffer tempBuffer = new TempOldBuffer(srtmBuffer.getXSize(), srtmBuffer.getYSize(), srtmBuffer);
			
			MultiValueCollectorBuffer newBuffer =  new MultiValueCollectorBuffer(srtmBuffer.getXSize(), srtmBuffer.getYSize());
			try {
				newBuffer.setBuffer(tempBuffer.getBuffer());
			} catch (Exception e) {
				e.printStackTrace();
				// A file whose buffer cannot be set is skipped without writing anything.
				return;
			}
			HeightCollectorTile newTile = new HeightCollectorTile(tile.getLatLonBBox(), tile.getLatLonCollectFromBox(), (int)tile.getPixelTileSize(), tile.getBufferedTileSize(), newBuffer, false, tile.getMinValue(), tile.getMaxValue());
			
			this.persist(newTile, fileName);
		}
	}

	public void persist(HeightCollectorTile heightCollectorTile, String filename) {
		// Cuts at whichever of "\" or "/" comes last, so "\a\b.srtmcache" gives the folder target
		// + "\a"; a name with neither separator would make substring(0, -1) throw.
		String folderName = this.targetFolderSrtm + filename.substring(0, Math.max(filename.lastIndexOf("\\"), (filename.lastIndexOf("/") )));
		File folder = new File(folderName);

		if( ! folder.exists() ) {
			 folder.mkdirs();
		}
		// Cuts at the first dot anywhere in the relative path, folder names included:
		// "\a\b.srtmcache" becomes "\a\b", then ".heightcache" is appended.
		filename = filename.substring(0, filename.indexOf("."));
		File yFile = new File(this.targetFolderSrtm + filename + ".heightcache");

		// An existing target is never overwritten, so rerunning the migration only writes missing
		// tiles.
		if (yFile.exists()) {
			log.debug("persist: cache was already created");
			return;
		} else {
			try {
				yFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			log.debug("persist: saved height cache file: " + yFile.getAbsolutePath());
		} catch (Exception e) {
			log.error("persist: could not write height cache file: " + yFile.getAbsolutePath(), e);
		}
		
		// Resources close in reverse order, FST stream first, then the zip stream, which finishes
		// the entry, then the file.
		try (	// try with ressources
			FileOutputStream fout = new FileOutputStream(yFile);
			ZipOutputStream zos = new ZipOutputStream(fout);
			FSTObjectOutput oos = new FSTObjectOutput(zos);
		) {
			// A single entry named "cache"; load reads back only the first entry of such a zip.
			ZipEntry innerFile = new ZipEntry("cache");
			zos.putNextEntry(innerFile);
			oos.writeObject(heightCollectorTile, HeightCollectorTile.class);
			
			log.info("Persisted: " + yFile.getAbsolutePath());
		} catch (IOException e) {
			log.error("persist: could not write to file: " + yFile.getAbsolutePath(), e);
			// Deleting the partial file keeps the exists check from skipping this tile on a later
			// run.
			yFile.delete();
		}
	}

	/**
	 * Returns empty when the file does not exist, holds no zip entry, or fails to deserialize; a
	 * failed read is logged.
	 */
	public synchronized Optional<SrtmCollectTile> load(File file) {

		Optional<File> optionalYFile = Optional.of(file);
		SrtmCollectTile result = null;
		File yFile = null;
		if (optionalYFile.isPresent()) {
			yFile = optionalYFile.get();
			if (yFile.exists()) {
				try (
					FileInputStream fis = new FileInputStream(yFile); // try with ressources
					ZipInputStream zis = new ZipInputStream(fis);
				) {
					ZipEntry innerFile = zis.getNextEntry();
					if (innerFile != null) {
						FSTObjectInput ois = new FSTObjectInput(zis);
						result = (SrtmCollectTile) ois.readObject(SrtmCollectTile.class);
						ois.close();
					}
				} catch (Exception e) {
					log.error("load: could not load from file: " + yFile.getAbsolutePath(), e);
				}
			}
		} else {
			log.debug("load: file is not accessible. Cannot load srtm cache. Base folder is: "
					+ file.getAbsolutePath());
		}
		return Optional.ofNullable(result);
	}
}
