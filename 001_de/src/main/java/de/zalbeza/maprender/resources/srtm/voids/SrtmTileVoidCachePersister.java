/*
 * Writes and reads a SrtmTileVoidCache as a zip file holding one FST-serialized entry, stored as
 * the tile name plus .voidcache under the base folder. Unlike the flattened tile cache, persist
 * replaces an existing file rather than keeping it. load returns null when the file is missing or
 * cannot be read, and both methods log errors instead of throwing them.
 */
package de.zalbeza.maprender.resources.srtm.voids;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrtmTileVoidCachePersister {
	protected static Logger log = LoggerFactory.getLogger(SrtmTileVoidCachePersister.class);
	
	private String baseFolder = null;
	
	public SrtmTileVoidCachePersister(String baseFolder) {
		this.baseFolder = baseFolder;
	}
	
	/**
	 * Normalizes backslashes and appends a trailing slash. Returns null only when the folder is
	 * missing and creation is not requested. mkdirs creates missing parents too, and its result is
	 * not checked.
	 */
	private String getFileName(String baseFolder, String fileName, boolean createMissingFolders) {
    	// *** verify ***
    	baseFolder = baseFolder.replaceAll("\\\\", "/");
    	// For example, C:\srtm becomes C:/srtm/ before the file name is appended.
    	if (!baseFolder.endsWith("/")) {
    		baseFolder += "/";
    	}
    	File baseFolderFile = new File(baseFolder);
    	if (!baseFolderFile.exists()) {
    		if (createMissingFolders) {
    			baseFolderFile.mkdirs();
    		}
    		else {
    			return null;
    		}
    	}
    	return baseFolder + fileName;
	}

	
	public void persist(String srtmTileName, SrtmTileVoidCache voidCache) {
		String fileName = srtmTileName+".voidcache";
		// Passing true makes the helper create the folder instead of returning null.
		String folderFileName = getFileName(baseFolder, fileName, true);
		
		if (folderFileName == null) {
			log.error("persist: file is not accessible. Cannot save void cache. file is: "+folderFileName);
    		return;
    	}
		
		File file = new File(folderFileName);
		
		// An old cache is deleted so the new one replaces it; the result of delete is not checked.
		if (file.exists()) {
			file.delete();
			log.debug("persist: deleted old void cache: "+file.getAbsolutePath());
		}
		
		try (FileOutputStream 	 fout = new FileOutputStream(file);	
			 ZipOutputStream 	 zos = new ZipOutputStream(fout);
			 FSTObjectOutput     oos = new FSTObjectOutput(zos)) {

			// The entry is named like the file, but load reads whatever entry comes first.
			ZipEntry innerFile = new ZipEntry(fileName);
			zos.putNextEntry(innerFile);
			
		    oos.writeObject( voidCache, SrtmTileVoidCache.class);

		} catch (IOException e) {
			log.error("persist: could not write to file: " + file.getAbsolutePath(),e);
		}
		
	}
	
	public SrtmTileVoidCache load(String srtmTileName) {
		String fileName = srtmTileName+".voidcache";
		// Loading also passes true, so a missing base folder is created even when only reading.
		String folderFileName = getFileName(baseFolder, fileName, true);
		
		SrtmTileVoidCache result = null;
		if (folderFileName == null) {
			log.error("load: file is not accessible. Cannot load void cache. File is: "+folderFileName);
    		return null;
    	}
		
		File file = new File(folderFileName);
		
		// A missing file is an expected case, logged at info level, and yields null.
		if (!file.exists()) {
			log.info("load: file does not exist. Cannot load void cache. File is: "+folderFileName);
			return null;
		}
		
		try (FileInputStream fis = new FileInputStream(file);
				ZipInputStream zis = new ZipInputStream(fis)) {
		    
			ZipEntry innerFile = zis.getNextEntry();
			if (innerFile != null) {
				FSTObjectInput ois = new FSTObjectInput(zis);
			   	result = (SrtmTileVoidCache) ois.readObject(SrtmTileVoidCache.class);
			   	ois.close();
		   	}
			
		} catch (Exception e) {
			log.error("load: could not load from file: " + file.getAbsolutePath(), e);
		}
		return result;
	}
	
	
}
