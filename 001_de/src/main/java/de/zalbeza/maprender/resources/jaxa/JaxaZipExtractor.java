/*
 * Walks an input folder tree and, for each zip archive found, repacks every entry whose name ends
 * with _dsm.tif into its own small zip named after the latitude/longitude part of the entry name.
 * The tree is walked twice, first to count paths for progress logging and then to extract, with
 * the static counters shared across calls. Each output zip holds one entry
 * <latLon>/<latLon>_DSM.tif, a layout that JaxaTileLoader's zip reader matches by the _dsm.tif
 * ending.
 */
package de.zalbeza.maprender.resources.jaxa;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaxaZipExtractor {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private static int totalFileCount = 0;
	private static int currentFileCount = 0;
	
	public static void main (String[] args) {
		String inputFolder = "/home/developer/Entwicklung/Projects/Maprender/data/input/jaxa/download";
		String outputFolder = "/home/developer/Entwicklung/Projects/Maprender/data/input/jaxa/extracted2";
		
		JaxaZipExtractor instance = new JaxaZipExtractor();
		instance.extractFolder(inputFolder, outputFolder);
	}

	public void extractFolder(String inputFolderString, String outputFolderString) {
		
		try {
			
			File outputFolder = new File(outputFolderString);
			if (!outputFolder.exists()) {
				outputFolder.mkdirs();
			}
			
			Path dir = Paths.get(inputFolderString);
		    try (Stream<Path> paths = Files.walk(dir)) {
		    	// Every walked path is counted, directories and non-zip files included, so the
		    	// total in the progress log can exceed the number of archives processed.
		    	paths.forEach(path -> totalFileCount++);
		    }
		    try (Stream<Path> paths = Files.walk(dir)) {
		    	paths.forEach(path -> extractFile(path.toFile(), outputFolder));
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.info("Done");
	}
	
	
	public void extractFile(File inputFile, File outputFolder) {
		
		// Only existing paths ending in .zip are processed; directories and other files from the
		// walk are skipped without logging.
		if (inputFile.exists() && inputFile.getAbsolutePath().endsWith(".zip")) {

			currentFileCount++;
			try (FileInputStream fis = new FileInputStream(inputFile);
					BufferedInputStream bis = new BufferedInputStream(fis);){
				
				ZipEntry entry = null;
				try (ZipInputStream stream = new ZipInputStream(bis);){					
					while ((entry = stream.getNextEntry()) != null) {
						String entryLowercase = entry.getName().toLowerCase();
						String fileEndingLowercase = "_dsm.tif";
						if (entryLowercase.endsWith(fileEndingLowercase)) {
							byte[] allBytes = stream.readAllBytes();
							String fileName = entry.getName();
							fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
							String filenamePrefixToIgnore = "ALPSMLC30_";
							String filenameSuffixToIgnore = "_DSM.tif";
							// Strips the ALPSMLC30_ prefix and the _DSM.tif suffix; an entry path
							// ending in ALPSMLC30_N047E009_DSM.tif gives N047E009 and the output
							// file N047E009.zip.
							String latLonPart = fileName.substring(filenamePrefixToIgnore.length());
							latLonPart = latLonPart.substring(0, latLonPart.indexOf(filenameSuffixToIgnore));
							
							String newZipFilePath = outputFolder.getAbsolutePath() + File.separator + latLonPart + ".zip";
							// An existing output zip of the same name is overwritten; a write
							// failure is logged and the scan continues with the next entry.
							try (FileOutputStream fout = new FileOutputStream(newZipFilePath);
									ZipOutputStream zos = new ZipOutputStream(fout);	) {
								ZipEntry innerFile = new ZipEntry(latLonPart + "/" + latLonPart + filenameSuffixToIgnore);
								zos.putNextEntry(innerFile);
								zos.write(allBytes,0,allBytes.length);
							} catch (IOException e) {
								log.error("persist: could not write to file: " + newZipFilePath , e);
							}
							log.info("extractFile: extracted file " + currentFileCount + "/" + totalFileCount + " : " + inputFile.getName() + "[" + entry.getName() + "] -> " + newZipFilePath);
						}
					}
				}
			} catch (Exception e) {
				log.error("extractFile: could not extract file: " + inputFile, e);
			}
		}
	}
}
