/*
 * Maps tile coordinates to paths in a folder tree laid out as base/zoom/x/y.type, plus a per-zoom
 * bigimage file and free-named files, optionally creating missing folders on the way. Each method
 * first turns backslashes into forward slashes and ensures a trailing slash, then checks folders
 * from the base down. With createMissingFolders false, a missing folder ends the walk with an
 * empty Optional or null. The final file itself is never checked for existence, so callers such as
 * FileLoader and FilePersister decide what to do with it.
 */
package de.zalbeza.maprender.resources.file;

import java.io.File;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileAccessor {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public Optional<File> getFile(
			String baseFolder,
			int zoom,
			int xIndex,
			int yIndex,
			String fileType,
			boolean createMissingFolders
	) {
		// Example: base C:\tiles, zoom 12, x 2200, y 1343 and type png give
		// C:/tiles/12/2200/1343.png; java.io.File accepts forward slashes on Windows too.
		baseFolder = baseFolder.replaceAll("\\\\", "/");
		if (!baseFolder.endsWith("/")) {
			baseFolder = baseFolder + "/";
		}
		File rootFolder = new File(baseFolder);
		if (!rootFolder.exists()) {
			if (!createMissingFolders) {
				return Optional.empty();
			}
			log.error("getFile: the folder does not exist. Trying to create it : " + baseFolder);
			// Only the base uses mkdirs, which also creates its parents. The zoom and x folders
			// below use mkdir, which is enough because their parent was just ensured.
			rootFolder.mkdirs();
		}
		// Writability is checked on the base folder only, not on the zoom or x folders.
		if (!rootFolder.canWrite()) {
			log.error("getFile: the folder is not writable. Can not save tile: " + baseFolder);
			return Optional.empty();
		}
		File zoomFolder = new File(baseFolder + zoom + "/");
		if (!zoomFolder.exists()) {
			if (!createMissingFolders) {
				return Optional.empty();
			}
			zoomFolder.mkdir();
		}
		File xFolder = new File(baseFolder + zoom + "/" + xIndex + "/");
		if (!xFolder.exists()) {
			if (!createMissingFolders) {
				return Optional.empty();
			}
			xFolder.mkdir();
		}
		File yFile = new File(baseFolder + zoom + "/" + xIndex + "/" + yIndex + "." + fileType);
		return Optional.of(yFile);
	}


	public Optional<File> getFile(
			String baseFolder,
			int zoom,
			String fileType,
			boolean createMissingFolders
	) {
		baseFolder = baseFolder.replaceAll("\\\\", "/");
		if (!baseFolder.endsWith("/")) {
			baseFolder = baseFolder + "/";
		}
		File rootFolder = new File(baseFolder);
		if (!rootFolder.exists()) {
			if (!createMissingFolders) {
				return Optional.empty();
			}
			log.error("getFile: the folder does not exist. Trying to create it : " + baseFolder);
			rootFolder.mkdirs();
		}
		if (!rootFolder.canWrite()) {
			log.error("getFile: the folder is not writable. Can not save tile: " + baseFolder);
			return Optional.empty();
		}
		File zoomFolder = new File(baseFolder + zoom + "/");
		if (!zoomFolder.exists()) {
			if (!createMissingFolders) {
				return Optional.empty();
			}
			zoomFolder.mkdir();
		}
		// One image per zoom level, named bigimage, sits directly in the zoom folder.
		File yFile = new File(baseFolder + zoom + "/bigimage." + fileType);
		return Optional.of(yFile);
	}


	/**
	 * Will return the folder name to a given zoom and x index.
	 */
	public String getFolderName(
			String baseFolder,
			int zoom,
			int xIndex,
			boolean createMissingFolders
	) {
		baseFolder = baseFolder.replaceAll("\\\\", "/");
		if (!baseFolder.endsWith("/")) {
			baseFolder = baseFolder + "/";
		}
		File baseFolderFile = new File(baseFolder);
		if (!baseFolderFile.exists()) {
			if (!createMissingFolders) {
				return null;
			}
			// Unlike getFile, writability is not checked here.
			baseFolderFile.mkdirs();
		}
		File zoomFolder = new File(baseFolder + zoom + "/");
		if (!zoomFolder.exists()) {
			if (!createMissingFolders) {
				return null;
			}
			zoomFolder.mkdir();
		}
		File xFolder = new File(baseFolder + zoom + "/" + xIndex + "/");
		if (!xFolder.exists()) {
			if (!createMissingFolders) {
				return null;
			}
			xFolder.mkdir();
		}
		// Returned without a trailing slash, e.g. tiles/5/10 for base tiles, zoom 5 and x 10.
		return baseFolder + zoom + "/" + xIndex;
	}

	/**
	 * Will return a file name to a given zoom, x index and y index - without creating a File instance.
	 */
	public String getFileName(
			String baseFolder,
			int zoom,
			int xIndex,
			int yIndex,
			String fileType,
			boolean createMissingFolders
	) {
		baseFolder = baseFolder.replaceAll("\\\\", "/");
		if (!baseFolder.endsWith("/")) {
			baseFolder = baseFolder + "/";
		}
		// Normalizing again inside getFolderName changes nothing, because the path already uses
		// forward slashes and ends in one. With y 7 and png, the result becomes tiles/5/10/7.png.
		String folderName = getFolderName(baseFolder, zoom, xIndex, createMissingFolders);
		if (folderName == null) {
			return null;
		}
		return folderName + "/" + yIndex + "." + fileType;
	}

	public Optional<File> getFile(
			String baseFolder,
			String fileName,
			String fileType,
			boolean createMissingFolders
	) {
		baseFolder = baseFolder.replaceAll("\\\\", "/");
		if (!baseFolder.endsWith("/")) {
			baseFolder = baseFolder + "/";
		}
		File rootFolder = new File(baseFolder);
		if (!rootFolder.exists()) {
			if (!createMissingFolders) {
				return Optional.empty();
			}
			log.error("getFile: the folder does not exist. Trying to create it : " + baseFolder);
			rootFolder.mkdirs();
		}
		if (!rootFolder.canWrite()) {
			log.error("getFile: the folder is not writable. Can not save tile: " + baseFolder);
			return Optional.empty();
		}
		// baseFolder already ends in a slash, so this builds a doubled separator such as
		// tiles//name.png; java.io.File collapses it when normalizing the path.
		File yFile = new File(baseFolder + "/" + fileName + "." + fileType);
		return Optional.of(yFile);
	}

	public Optional<File> getFile(
			String folderAndFileName,
			boolean createMissingFolders
	) {
		File folderAndFile = new File(folderAndFileName);
		// The parent comes straight from the given path, so the path must name a folder as well as
		// a file.
		File folder = folderAndFile.getParentFile();
		if (!folder.exists()) {
			if (!createMissingFolders) {
				return Optional.empty();
			}
			log.error("getFile: the folder does not exist. Trying to create it : " + folder);
			folder.mkdirs();
		}
		if (!folder.canWrite()) {
			log.error("getFile: the folder is not writable. Can not save tile: " + folderAndFile);
			return Optional.empty();
		}
		return Optional.of(folderAndFile);
	}


}
