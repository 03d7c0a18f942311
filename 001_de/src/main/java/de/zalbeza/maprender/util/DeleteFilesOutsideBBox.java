/*
 * Command-line tool that removes tile files lying outside a bounding box at one zoom level. run
 * reads -bbox, -zoom and -folder through findIndexOfParameter and the get helpers, turns the box
 * corners into tile index bounds with SlippyMapTiles, lists every regular file under folder/zoom
 * and passes them to deleteFiles. deleteFiles reads the x and y index from each file's path below
 * the zoom folder and deletes files outside the inclusive index range. A missing parameter value
 * or folder ends the JVM with status 1.
 */
package de.zalbeza.maprender.util;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.resources.output.format.SlippyMapTiles;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFilesOutsideBBox {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public static void main(String[] args) {
		DeleteFilesOutsideBBox instance = new DeleteFilesOutsideBBox();
		instance.run(args);
	}
	
	public void run(String[] args) 
	{
		log.warn("run: starting deletion");

		// Three flags, each followed by a value, need at least six arguments; only the count is
		// checked here, and each flag is located later.
		if(args.length < 6) {
			log.error("run: expected parameters -bbox, -zoom and -folder");
			System.exit(1);
		}		
		
		// getBBox exits by itself when -bbox has no value slot, so an empty Optional here means
		// the value was blank.
		Optional<BoundingBox> optionalBBox = this.getBBox(args);
		if(!optionalBBox.isPresent()) {
			log.error("run: no bounding box given");
			System.exit(1);			
		}
		BoundingBox bbox = optionalBBox.get();
		
		Optional<Integer> optionalZoom = this.getZoom(args);
		if(!optionalZoom.isPresent()) {
			log.error("run: no zoom given");
			System.exit(1);	
		}
		// A non-numeric zoom makes getZoom throw NumberFormatException rather than return empty.
		int zoom = optionalZoom.get();
		
		Optional<File> optionalFolder = this.getFolder(args);
		if(!optionalFolder.isPresent()) {
			log.error("run: no folder given");
			System.exit(1);	
		}
		File folder = optionalFolder.get();
		if(!folder.exists()) {
			log.error("run: given folder does not exist");
			System.exit(1);				
		}
				
		log.info("run: using bbox=" + bbox);
		log.info("run: using zoom=" + zoom);
		log.info("run: using folder=" + folder);
		
		SlippyMapTiles slippyMapTiles = new SlippyMapTiles();
		// The minimum index comes from the left/top corner and the maximum from the right/bottom
		// corner; these four bounds form the inclusive rectangle of tiles that is kept.
		Point minTileIndex = slippyMapTiles.getMinTileIndex(bbox.getLeft(), bbox.getTop(), zoom);
		Point maxTileIndex = slippyMapTiles.getMaxTileIndex(bbox.getRight(), bbox.getBottom(), zoom);
		int tileIndexLeft = (int)minTileIndex.getX();
		int tileIndexRight = (int)maxTileIndex.getX();
		int tileIndexTop= (int)minTileIndex.getY();
		int tileIndexBottom = (int)maxTileIndex.getY();
		
		log.info("run: index left=" + tileIndexLeft);
		log.info("run: index right=" + tileIndexRight);
		log.info("run: index top=" + tileIndexTop);
		log.info("run: index bottom=" + tileIndexBottom);

		// Tiles are expected under folder/zoom/x/y.ext, a layout that deleteFiles relies on when
		// it parses paths.
		File zoomFolder = new File(folder.getAbsolutePath() + File.separator + zoom);
		log.info("run: searching files in zoomFolder: " + zoomFolder);

		List<String> files = new ArrayList<String>();
		// Only regular files are collected, so directories such as the x folders are skipped; if
		// the walk fails, the trace is printed and the list stays empty, so nothing is deleted.
		try (Stream<Path> stream = Files.walk(Paths.get(zoomFolder.toURI()))) {
			files = stream.filter(file -> !Files.isDirectory(file))
					.map(Path::toAbsolutePath)
					.map(Path::toString)
					.sorted()
					.collect(Collectors.toList());
			} catch (Exception e) {
			  e.printStackTrace();
			}
		
		log.info("run: found #" + files.size() + " files");
		
		this.deleteFiles(zoomFolder, files, tileIndexLeft, tileIndexRight, tileIndexTop, tileIndexBottom);

		log.info("run: exit");
	}
	
	private void deleteFiles(File zoomFolder, List<String> files, int tileIndexLeft, int tileIndexRight, int tileIndexTop, int tileIndexBottom)
	{
		long deleteCounter = 0l;
		for(String fileString : files) {
			File file = new File(fileString);
			
			// Strips the zoom folder and one separator: zoomFolder /tiles/12 with file
			// /tiles/12/2200/1343.png leaves 2200/1343.png, the separator is at index 4, so x=2200
			// and y=1343, read up to the first dot.
			String fileXYStructure = fileString.substring(zoomFolder.getAbsolutePath().length() + 1);
			int indexSeparator = fileXYStructure.indexOf("/");
			// Falls back to a backslash so that paths using the Windows separator parse too.
			if(indexSeparator == -1) {
				indexSeparator = fileXYStructure.indexOf("\\");
			}
			int x = Integer.parseInt(fileXYStructure.substring(0, indexSeparator));
			int y = Integer.parseInt(fileXYStructure.substring(indexSeparator + 1, fileXYStructure.indexOf(".")));
			
			// Bounds are inclusive: with left=2190 and right=2210, x=2200 is kept and x=2211 is
			// deleted.
			if(x < tileIndexLeft || x > tileIndexRight || y < tileIndexTop || y > tileIndexBottom) {
				log.info("deleteFiles: deleting file: " + file.getAbsolutePath());
				file.delete();
				deleteCounter++;
			}
		}
		
		log.info("deleteFiles: deleted #" + deleteCounter + " files");
	}
	
	/**
	 * Returns the index of the argument after the first exact match of parameter, or -1 when
	 * parameter is null or blank, absent, or the last argument; e.g. -zoom in [-bbox, b, -zoom,
	 * 12] gives 3.
	 */
	private int findIndexOfParameter(String parameter, String[] args)
	{
		if(parameter != null && !parameter.isBlank()) {
			for(int i= 0; i <args.length; i++) {
				if(parameter.equals(args[i])) {
					if(i+1 >= args.length) {
						return -1;
					} else {
						return i+1;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Exits with status 1 when -bbox has no value slot and returns empty only for a null or blank
	 * value; parsing the text is left to the BoundingBox constructor.
	 */
	private Optional<BoundingBox> getBBox(String[] args)
	{
		int indexBBox = this.findIndexOfParameter("-bbox", args);
		if(indexBBox == -1) {
			log.error("getBBox: expected parameters -bbox");
			System.exit(1);
		}
		
		String bboxString = args[indexBBox];
		if(bboxString == null || bboxString.isBlank()) {
			return Optional.empty();
		}

		BoundingBox bbox = new BoundingBox(bboxString);
		return Optional.of(bbox);
	}
	
	/**
	 * Same lookup for -zoom; Integer.parseInt takes only a plain decimal integer, so a value such
	 * as 12.5 throws.
	 */
	private Optional<Integer> getZoom(String[] args)
	{
		int indexZoom = this.findIndexOfParameter("-zoom", args);
		if(indexZoom == -1) {
			log.error("getZoom: expected parameters -zoom");
			System.exit(1);
		}
		
		String zoomString = args[indexZoom];
		if(zoomString == null || zoomString.isBlank()) {
			return Optional.empty();
		}

		Integer zoom = Integer.parseInt(zoomString);
		return Optional.of(zoom);
	}
	
	/**
	 * Same lookup for -folder; whether the folder exists is checked by run, not here.
	 */
	private Optional<File> getFolder(String[] args)
	{
		int indexFolder = this.findIndexOfParameter("-folder", args);
		if(indexFolder == -1) {
			log.error("getFolder: expected parameters -folder");
			System.exit(1);
		}
		
		String folderString = args[indexFolder];
		if(folderString == null || folderString.isBlank()) {
			return Optional.empty();
		}

		File file = new File(folderString);
		return Optional.of(file);
	}
}
