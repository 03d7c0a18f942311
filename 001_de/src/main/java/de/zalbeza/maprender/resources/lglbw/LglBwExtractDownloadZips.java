/*
 * Command-line tool that reads the -in and -out directory options, then opens each .zip file
 * directly inside the input directory. It copies every .tif entry into the output directory,
 * flattening the entry path to its last segment. main checks the options and calls
 * extractDownloadedZips only when both are present. A ZIP that fails part-way is reported and the
 * loop moves on to the next one, and the final line prints how many tiles were written across all
 * ZIPs.
 */
package de.zalbeza.maprender.resources.lglbw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LglBwExtractDownloadZips {

	public static void main(String[] args) {
		if (args == null || args.length == 0) {
			System.out.println("LglBwExtractDownloadZips: a tool to extract the tiles of LglBW ZIP files.");
			System.out.println("    Mandatory config parameters:");
			System.out.println("    -in <input-directory> : the directory containing the downloaded ZIP files");
			System.out.println("    -out <output-directory> : the directory to write the extracted tiles to");
			return;
		}

		Optional<String> inputDirectory = LglBwExtractDownloadZips.getConfig("-in", args);
		if (!inputDirectory.isPresent()) {
			System.out.println("    Mandatory config parameter missing: -in <input-directory> "); 
			return;
		}

		Optional<String> outputDirectory = LglBwExtractDownloadZips.getConfig("-out", args);
		if (!outputDirectory.isPresent()) {
			System.out.println("    Mandatory config parameter missing: -out <output-directory> "); 
			return;
		}

		LglBwExtractDownloadZips.extractDownloadedZips(inputDirectory.get(), outputDirectory.get());
	}

	/**
	 * Returns the value after the first occurrence of identifier that has a following argument.
	 * Example: for {"-in", "-out", "/x"} and "-in", the next token "-out" starts with '-', so the
	 * result is empty. A blank value, or an identifier given as the last argument, also gives
	 * empty.
	 */
	private static Optional<String> getConfig(String identifier, String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (identifier.equals(args[i]) && (i < args.length - 1)) {
				String result = args[i + 1];
				if (result == null || result.isBlank()) {
					return Optional.empty();
				} else {
					if (result.trim().startsWith("-")) {
						System.out.println("Identifier '" + identifier + "' was directly followed by the next identifier without a provided value");
						return Optional.empty();
					} else {
						return Optional.of(result);
					}
				}
			}
		}
		
		return Optional.empty();
	}
	
	private static void extractDownloadedZips(String inputDirectoryString, String outputDirectoryString) {
		
		// strip a trailing separator from the output directory
		if (outputDirectoryString.endsWith(File.separator)) {
			// E.g. "/data/out/" becomes "/data/out", so the joined path below gets a single
			// separator; only one trailing separator is removed.
			outputDirectoryString = outputDirectoryString.substring(0, outputDirectoryString.length() - 1);
		}
		
		// check or create output directory
		File outputDirectory = new File(outputDirectoryString);
		if (!outputDirectory.exists()) {
			// The result of mkdirs is not checked; the isDirectory test below catches both a
			// failed creation and a path that names an existing regular file.
			outputDirectory.mkdirs();
		}
		if (!outputDirectory.isDirectory()) {
			System.out.println("The given -out configuration is not a directory.");
			return;
		}
		
		// check or create input directory
		File inputDirectory = new File(inputDirectoryString);
		if (!inputDirectory.exists()) {
			// A newly created input directory is empty, so the run then ends with zero tiles.
			inputDirectory.mkdirs();
		}
		if (!inputDirectory.isDirectory()) {
			System.out.println("The given -in configuration is not a directory.");
			return;
		}
		
		// process files
		int tileCounter = 0;
		
		File[] files = inputDirectory.listFiles();
		for(File inputFile : files) {
			// The test is case-sensitive, so a name ending in ".ZIP" is skipped, as are
			// subdirectories; the scan does not recurse.
			if (!inputFile.isDirectory() && inputFile.getName().endsWith(".zip")) {
				System.out.println("    Extracting ZIP: " + inputFile.getAbsolutePath());
				
				try (ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile))) {
					
				     // One buffer serves every entry of this ZIP.
				     byte[] buffer = new byte[1024];
				     ZipEntry entry;
				     while ((entry = zis.getNextEntry()) != null) {
					     // Non-.tif entries are never read; getNextEntry moves past their data.
					     if (entry.getName().endsWith(".tif")) {
						     String entryName = entry.getName();
						     // Keeps only the last path segment so every tile lands directly in
						     // the output directory. ZIP entry names always use '/' as the
						     // separator.
						     String[] entryFileNameParts = entry.getName().split("/"); 
						     if (entryFileNameParts.length > 1) {
						    	 entryName = entryFileNameParts[entryFileNameParts.length - 1];
						     }
						     System.out.println("        Entry: " + entryName);
						     
						     // An existing file with this name is overwritten, including a
						     // same-named tile from an earlier ZIP in this run.
						     File extratedFile = new File(outputDirectoryString + File.separator + entryName);
						     
							 try (FileOutputStream fos = new FileOutputStream(extratedFile)) {
								 int length;
								 // read returns -1 at the end of the current entry, so this copies
								 // exactly one entry before the outer loop asks for the next.
								 while ((length = zis.read(buffer)) > 0) {
									 fos.write(buffer, 0, length);
								 }
							 }
							 tileCounter++;
					     }
				     }
				} catch (Exception e) {
					// Tiles written before the failure stay on disk and stay counted.
					System.out.println("Could not export ZIP file: " + inputFile.getAbsolutePath());
					e.printStackTrace();
				}
			}
		}

		System.out.println("    Finished extraction of " + tileCounter + " tiles.");
	}
}
