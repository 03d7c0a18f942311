/*
 * Turns a tile's easting and northing into a file name from a configured pattern, finds the
 * matching file in the configured folder, and stores its image on the tile. getTileFileName builds
 * the name and getLglBwFile resolves it by wildcard matching. readerLglBwFilePlain then reads the
 * file, preferring the GeoTIFF coverage image over the plain ImageIO result. When no file is
 * found, loadTile either fills the tile with a mocked buffer of the configured size or returns
 * null, depending on mockMissingTiles.
 */
package de.zalbeza.maprender.resources.lglbw;

import de.zalbeza.maprender.resources.height.ITile;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LglBwTileLoader {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * After construction uses forward slashes and ends with '/'.
     */
    private String folder;
    private String filePattern;
    private boolean mockMissingTiles;
    private int tileSizeForMock;

    public LglBwTileLoader(String folder, String filePattern, Boolean mockMissingTiles, Integer tileSizeForMock) {
        this.folder = folder;
        this.filePattern = filePattern;

        // Doubled backslashes are replaced first so each pair becomes one '/'. Running the
        // single-backslash rule first would turn each pair into two slashes.
        this.folder = this.folder.replaceAll("\\\\\\\\", "/");
        this.folder = this.folder.replaceAll("\\\\", "/");

        if (!this.folder.endsWith("/"))
            this.folder += "/";

        if (mockMissingTiles != null)
            this.mockMissingTiles = mockMissingTiles;
        else
            this.mockMissingTiles = false;

        // -1 is used when no mock size is configured and is passed unchanged to
        // setMockedRawBuffer.
        if (tileSizeForMock != null)
            this.tileSizeForMock = tileSizeForMock;
        else
            this.tileSizeForMock = -1;
    }



    public LglBwTile loadTile(LglBwTile unloadedTile) {
        String tileName = getTileFileName(unloadedTile);
        // Everything from the first '.' on is cut off. The name must contain a '.', otherwise
        // substring throws.
        String tileNameWithoutEnding = tileName.substring(0, tileName.indexOf("."));

        File lglBwTile = getLglBwFile(tileName);

        if (lglBwTile != null && lglBwTile.exists()) {   // load the raw tile data
            log.debug("loadTile: loading raw LglBw tile " + lglBwTile.getName());

            BufferedImage bufferedImage = readerLglBwFile(lglBwTile, tileNameWithoutEnding);

            // A null image means the read failed; the tile stays unloaded and null is returned.
            if (bufferedImage == null) {
                log.warn("loadTile: the required LglBw tile file could not be loaded, buffer was null: " + lglBwTile.getAbsolutePath());
                return null;
            }

            unloadedTile.setRawBuffer(bufferedImage, tileName);
            lglBwTile = null;
            bufferedImage = null;
            log.debug("loadTile: loaded LglBw tile " + tileName);
            return unloadedTile;
        }
        else if (mockMissingTiles) {
            log.info("loadTile: mocking missing LglBw tile file: " + tileName);
            unloadedTile.setMockedRawBuffer(tileSizeForMock, tileName);
            log.debug("loadTile: mocked missing tile file");
            return unloadedTile;
        }
        else {
            // getLglBwFile returns null when nothing matched, so the message falls back to the
            // folder plus the unresolved pattern name.
            log.warn("loadTile: the required LglBw tile file does not exist: " + (lglBwTile != null ? lglBwTile.getAbsolutePath() : folder + tileName));
            return null;
        }
    }

    private String getTileFileName(ITile unloadedTile) {
        int northing = unloadedTile.getLat();
        int easting = unloadedTile.getLon();

        // Example: pattern dgm_[easting]_[northing].tif with easting 512 and northing 5400 gives
        // dgm_512_5400.tif. The placeholders are regexes, hence the escaped brackets.
        String tileName = filePattern;
        tileName = tileName.replaceAll("\\[easting\\]", "" + easting);
        tileName = tileName.replaceAll("\\[northing\\]", "" + northing);
        return tileName;
    }

    private File getLglBwFile(String tileFileName) {
        File tileFileWithPossibleWildcards = new File(folder + tileFileName);
        File parentFolder = tileFileWithPossibleWildcards.getParentFile();

        // The name may hold wildcards such as * or ?, so the parent folder is listed and each
        // entry's name matched. With several matches the first in listing order wins, and
        // listFiles yields null when the folder is missing.
        File[] foundFiles = parentFolder.listFiles(file -> FilenameUtils.wildcardMatch(file.getName(), tileFileName));
        
        if (foundFiles != null && foundFiles.length > 0)
            return foundFiles[0];
        else {
            log.info("getLglBwFile: file not found: " + tileFileName);
            return null;
        }
    }

    public boolean isTileFileExisting(ITile unloadedTile) {
        String tileName = getTileFileName(unloadedTile);
        File lglBwFile = getLglBwFile(tileName);

        if (lglBwFile != null && lglBwFile.exists())
            return true;
        else
            return false;
    }

    /**
     * Read the LglBw tile file.
     * @param lblBwFile File to read
     */
    private BufferedImage readerLglBwFile(File lblBwFile, String latLonFilename) {
        return readerLglBwFilePlain(lblBwFile);
    }

    private BufferedImage readerLglBwFilePlain(File lblBwFile) {
        BufferedImage result = null;
        if (lblBwFile.exists()) {
            try {
                // load the tile as a plain BufferedImage
                result = ImageIO.read(lblBwFile);

                // load the tile as GridCoverage2D and transform it to a simple image
                GeoTiffReader reader = new GeoTiffReader (lblBwFile);
                // Passing null reads the coverage with default parameters.
                GridCoverage2D coverage = reader.read(null);

                RenderedImage renderedImage = coverage.getRenderedImage();

                if (renderedImage instanceof BufferedImage)
                    result = (BufferedImage) renderedImage;
                else {
                    // A rendered image that is not a BufferedImage is copied into a new
                    // BufferedImage with the same color model, a compatible raster and its
                    // properties, so callers always get a BufferedImage.
                    ColorModel cm = renderedImage.getColorModel();
                    WritableRaster raster = cm.createCompatibleWritableRaster(
                            renderedImage.getWidth(), renderedImage.getHeight());
                    boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
                    Hashtable<String, Object> properties = new Hashtable<>();
                    String[] keys = renderedImage.getPropertyNames();
                    if (keys != null) {
                        for (int i = 0; i < keys.length; i++) {
                            properties.put(keys[i], renderedImage.getProperty(keys[i]));
                        }
                    }
                    result = new BufferedImage(cm, raster, isAlphaPremultiplied, properties);
                    renderedImage.copyData(raster);
                }
            }
            catch (Exception e) {
                log.error("readerLglBwFilePlain: could not load tile file: " + lblBwFile, e);
            }
        }

        return result;
    }
}
