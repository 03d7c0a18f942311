/*
 * Turns an SRTM cell's integer latitude and longitude into a file name and reads that file into
 * the tile as a buffer of big-endian 16-bit height samples. The constructor normalises the folder
 * path and replaces null options with false, or with -1 for the mock size. loadTile builds the
 * name from the configured pattern and, when the file is missing, either gives the tile a mocked
 * buffer or returns null. Otherwise it reads the plain file or the first zip entry; a failed read
 * also returns null.
 */
package de.zalbeza.maprender.resources.srtm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and parses SRTM hgt files, plain or zipped.
 */
public class SrtmTileLoader {
	
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	private String folder;
	private String filePattern;
	private boolean zipped;
	
	private boolean mockMissingTiles;
	private boolean removeVoids;
	
	private int tileSizeForMock;

	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Constructor with srtm folder, file name pattern and loading options. */
	public SrtmTileLoader(String folder, String filePattern, Boolean zipped, Boolean mockMissingTiles, Integer tileSizeForMock, Boolean removeVoids) {
		super();
		this.folder = folder;		
		this.filePattern = filePattern;

		// handle windows directory paths too
		this.folder = this.folder.replaceAll("\\\\\\\\", "/");		
		// Doubled backslashes were collapsed to one slash first, so a path written as "C:\\\\srtm"
		// or "C:\\srtm" ends up as "C:/srtm".
		this.folder = this.folder.replaceAll("\\\\", "/");
		// The trailing slash is needed because the file path is built by plain concatenation of
		// folder and tile name.
		if(this.folder.endsWith("/") == false) {
			this.folder = this.folder + "/";
		}
		
		if(zipped != null) {
			this.zipped = zipped;
		}
		else {
			this.zipped = false;
		}
		if(mockMissingTiles != null) {
			this.mockMissingTiles = mockMissingTiles;
		}
		else {
			this.mockMissingTiles = false;
		}
		if(tileSizeForMock != null) {
			this.tileSizeForMock = tileSizeForMock;
		}
		else {
			// -1 marks that no mock size was configured; it is passed unchanged to
			// setMockedRawBuffer.
			this.tileSizeForMock = -1;
		}
		if(removeVoids != null) {
			this.removeVoids = removeVoids;
		}
		else {
			this.removeVoids = false;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Loads the tile passed with tile from SRTM directory. */
	public SrtmTile loadTile(SrtmTile unloadedTile) {
		// load elevation data file with Java.IO..
		int lon = unloadedTile.getLon();
		int lat = unloadedTile.getLat();
		
		// tiles count as voidless unless void removal is enabled
		unloadedTile.setVoidless(this.removeVoids == false);
		
		// retrieve full name of srtm file to load
		String northSouth = "";
		// Negative coordinates are mirrored and marked with S or W. Example: lat -5, lon 12 gives
		// "S", "05", "E", "012", so the pattern "[NS][lat][EW][lon].hgt" becomes "S05E012.hgt".
		if(lat >= 0) {
			northSouth = "N";			
		}
		else {
			northSouth = "S";							
			lat = -lat;
		}
		String eastWest = "";		
		if(lon >= 0) {
			eastWest = "E";			
		}
		else {
			eastWest = "W";							
			lon = -lon;
		}
		
		String latFormatted = this.fillNumber(lat, 2);
		String lonFormatted = this.fillNumber(lon, 3);
		
		// replaceAll substitutes every occurrence of each placeholder; a pattern without a
		// placeholder simply leaves that part out.
		String tileName = this.filePattern.replaceAll("\\[lat\\]", "" + latFormatted);
		tileName = tileName.replaceAll("\\[lon\\]", "" + lonFormatted);
		tileName = tileName.replaceAll("\\[NS\\]", "" + northSouth);
		tileName = tileName.replaceAll("\\[EW\\]", "" + eastWest);
		
		File srtmFile = new File(this.folder + tileName);
		
		if(srtmFile.exists() == false) {
			// A mocked tile still counts as loaded for the caller, so rendering goes on for areas
			// without data files.
			if(this.mockMissingTiles) {
				this.log.info("loadTile: mocking missing SRTM tile file: " + tileName);
				unloadedTile.setMockedRawBuffer(this.tileSizeForMock, tileName);
				this.log.debug("loadTile: mocked missing tile file");

				return unloadedTile;
			}
			else {
				this.log.warn("loadTile: the required SRTM tile file does not exist: " + srtmFile.getAbsolutePath());
				// Returning null makes collectValues in SrtmTileAccessor give up on the whole
				// collector tile.
				return null;
			}
		}

		this.log.info("loadTile: loading raw srtm tile " + tileName);

		ShortBuffer sb = this.readerSrtmFile(srtmFile);
		
		// The readers return null when an exception was caught or the zip held no entry.
		if(sb == null) {			
			this.log.warn("loadTile: the required SRTM tile file could not be loaded, buffer was null: " + srtmFile.getAbsolutePath()); 
			return null; // skip loading, loading had failed		
		}
		unloadedTile.setRawBuffer(sb, tileName);		 

		this.log.debug("loadTile: loaded srtm tile " + tileName);
		return unloadedTile;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	private String fillNumber(int number, int length) {
		// Zero-pads to the given width, e.g. 7 with length 3 becomes "007".
		String result = String.format("%0" + length + "d", number);
		return result;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////

	private ShortBuffer readerSrtmFile(File srtmFile) {
		if(this.zipped) {
			return this.readerSrtmFileZip(srtmFile);
		}
		else {
			return this.readerSrtmFilePlain(srtmFile);
		}
	}
	
	/* Reader for plain srtm HGT file. */
	private ShortBuffer readerSrtmFilePlain(File srtmFile) {
    	ShortBuffer result = null;
    	if(srtmFile.exists()) {	
	    	try(FileInputStream fis = new FileInputStream(srtmFile); 
		    	FileChannel fc = fis.getChannel();
		    ) {
	            // The buffer holds the whole file; the loop repeats because one FileChannel.read
	            // may fill only part of it.
	            ByteBuffer bb = ByteBuffer.allocateDirect((int) fc.size());
	            while (bb.remaining() > 0) {
	                fc.read(bb);
	            }
	            bb.flip();
	            // flip limits the buffer to the bytes read; the short view takes each byte pair as
	            // one big-endian value. clear only resets the byte buffer's position and limit,
	            // and the short view keeps its own.
	            result = bb.order(ByteOrder.BIG_ENDIAN).asShortBuffer();
	            bb.clear();
		    }
	        catch (Exception e) {
	        	this.log.error("readerSrtmFilePlain: could not load tile file: " + srtmFile, e);
	        }
    	}
        return result;	
	}

	/* Zipped reader for plain srtm HGT file. */
	private ShortBuffer readerSrtmFileZip(File srtmFile) {
    	ShortBuffer result = null;
    	if(srtmFile.exists()) {	
	     	try(FileInputStream fis = new FileInputStream(srtmFile);
	     		BufferedInputStream bis = new BufferedInputStream(fis);
	        	ZipInputStream stream = new ZipInputStream(bis);
	        ) {
		         ZipEntry entry = null;	 		             
		         // Only the first entry of the archive is read; any further entries are ignored.
		         if ((entry = stream.getNextEntry()) != null) {		        	
			         byte[] allBytes = stream.readAllBytes();
		             ByteBuffer bb = ByteBuffer.allocateDirect(allBytes.length);
		             for(int i = 0; i < allBytes.length; i++) {
		            	 bb.put(allBytes[i]);
		             }
		             bb.flip();
		             result = bb.order(ByteOrder.BIG_ENDIAN).asShortBuffer();
		             bb.clear();
		         }	 		             
	     		}
		     	catch (Exception e) {
		    		this.log.error("readerSrtmFileZip: could not load tile file: " + srtmFile, e);
		    	}
    	}	
     	return result;	
	}	
}
