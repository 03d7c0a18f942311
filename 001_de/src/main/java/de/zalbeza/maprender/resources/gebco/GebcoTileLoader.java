package de.zalbeza.maprender.resources.gebco;

import de.zalbeza.maprender.resources.height.ITile;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a single GEBCO tile from disk.
 */
public class GebcoTileLoader 
{
  
  /** Logger. */
  protected Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * The folder to load tiles for (absolute)
   */
  private String folder;
  
  /**
   * Pattern used to find the file matching a tile.<br/>
   * It contains the placeholders [east], [west], [north] and [south] which are replaced by the bounds of the 90° tile.
   */
  private String filePattern;
  
  /**
   * Defines if the GEBCO tiles are comming as ZIP files
   */
  private boolean zipped;
  
  /**
   * When set to true missing tiles will be mocked instead of failing to load.
   */
  private boolean mockMissingTiles;
  
  /**
   * The size of the tile in pixels that should be constructed when a missing tile is found.
   */
  private int tileSizeForMock;
  
  /**
   * Constructor.
   */
  public GebcoTileLoader(String folder, String filePattern, Boolean zipped, Boolean mockMissingTiles, Integer tileSizeForMock)
  {
    // The folder must be non-null. Double backslashes are replaced first so they become one '/'
    // instead of two, e.g. C:\\data\\gebco becomes C:/data/gebco/.
    this.folder = folder;
    this.filePattern = filePattern;
    // Replace double backslashes by '/':
    this.folder = this.folder.replaceAll("\\\\\\\\", "/");
    // Replace single backslashes by '/':
    this.folder = this.folder.replaceAll("\\\\", "/");
    if (!this.folder.endsWith("/"))
    {
      this.folder += "/";
    }
    // Missing options default to no zip and no mocking. The mock size defaults to -1.
    if (zipped != null)
    {
      this.zipped = zipped;
    }
    else
    {
      this.zipped = false;
    }
    if (mockMissingTiles != null)
    {
      this.mockMissingTiles = mockMissingTiles;
    }
    else
    {
      this.mockMissingTiles = false;
    }
    if (tileSizeForMock != null)
    {
      this.tileSizeForMock = tileSizeForMock;
    }
    else
    {
      this.tileSizeForMock = -1;
    }
  }
  
  
  /**
   * Loads the raw data of the given tile from disk, or mocks it when the file is missing and mocking is enabled.
   * @param unloadedTile The tile to load
   * @return the loaded tile, or null when it could not be loaded
   */
  public GebcoTile loadTile(GebcoTile unloadedTile)
  {
    // Tile-File-Name:
    String tileName = getTileFileName(unloadedTile);
    // The name must contain a dot, or substring throws on index -1. The part before the last dot
    // is used to find the entry inside a zip archive.
    String tileNameWithoutEnding = tileName.substring(0, tileName.lastIndexOf("."));
    // Get Gebco file for tile name:
    File gebcoFile = getGebcoFile(tileName);
    
    // Since some tiles are not available mock them empty here:
    if (!gebcoFile.exists())
    {
      // A mocked tile counts as loaded even though no file exists. Without mocking the caller gets
      // null.
      if (this.mockMissingTiles)
      {
        log.info("loadTile: mocking missing Gebco tile file: " + tileName);
        unloadedTile.setMockedRawBuffer(this.tileSizeForMock, tileName);
        log.debug("loadTile: mocked missing tile file");
        
        return unloadedTile;
      }
      else
      {
        log.warn("loadTile: the required Gebco tile file does not exist: " + gebcoFile.getAbsolutePath());
        return null;
      }
    }
    log.debug("loadTile: loading raw Gebco tile " + tileName);
    // The whole heightmap is loaded as raw image
    BufferedImage bufferedImage = readerJaxaFile(gebcoFile, tileNameWithoutEnding);
    if (bufferedImage == null)
    {
      log.warn("loadTile: the required Gebco tile file could not be loaded, buffer was null: " + gebcoFile.getAbsolutePath());
      return null;
    }
    unloadedTile.setRawBuffer(bufferedImage, tileName);
    gebcoFile = null;
    bufferedImage = null;
    log.info("loadTile: loaded Gebco tile " + tileName);
    return unloadedTile;
  }

  /**
   * Returns the name of the tile depending on the current tile data and the filePattern configured.
   * @param unloadedTile
   * @return
   */
  private String getTileFileName(ITile unloadedTile)
  {
    // Select 90 ° tile:
    int lon = unloadedTile.getLon();
    int lat = unloadedTile.getLat();
    String north = "";
    String south = "";
    // Only the sign of lat picks the row. lon is wrapped by 360 once, so -270 is named like 90
    // (west 90.0, east 180.0).
    if (lat >= 0)
    {
      north = "90.0";
      south = "0.0";
    }
    else
    {
      north = "0.0";
      south = "-90.0";
    }
    String east = "";
    String west = "";
    if (lon < -180)
    {
      lon = lon+360;
    }
    else if (lon >= 180)
    {
      lon = lon-360;
    }
    if (lon >= -180 && lon < -90)
    {
      west = "-180.0";
      east = "-90.0";
    }
    else if (lon >= -90 && lon < 0)
    {
      west = "-90.0";
      east = "0.0";
    }
    else if (lon >= 0 && lon < 90)
    {
      west = "0.0";
      east = "90.0";
    }
    else if (lon >= 90 && lon < 180)
    {
      west = "90.0";
      east = "180.0";
    }
    // The replacement texts hold only digits, '.' and '-', so replaceAll treats them literally.
    String tileName = this.filePattern.replaceAll("\\[east\\]", "" + east);
    tileName = tileName.replaceAll("\\[west\\]", "" + west);
    tileName = tileName.replaceAll("\\[north\\]", "" + north);
    tileName = tileName.replaceAll("\\[south\\]", "" + south);

    return tileName;
  }

  /**
   * Builds the file for the given tile file name within the configured folder.
   * 
   * @param tileFileName The filename of the tile to look for.
   * 
   * @return
   */
  private File getGebcoFile(String tileFileName)
  {
    return new File(folder + tileFileName);
  }
  
  /**
   * Returns true when the tile file is existing.
   * @param unloadedTile
   * @return
   */
  public boolean isTileFileExisting(ITile unloadedTile)
  {
    String tileName = getTileFileName(unloadedTile);
    
    // Get Gebco file for tile name:
    File gebcoFile = getGebcoFile(tileName);
    
    if (gebcoFile.exists())
    {
      return true;
    }
    return false;
  }
  
  private BufferedImage readerJaxaFile(File gebcoFile, String latLonFilename)
  {
    if (this.zipped)
    {
      return readerGebcoFileZip(gebcoFile, latLonFilename);
    }
    else
    {
      return readerGebcoFilePlain(gebcoFile);
    }
  }
  
  private BufferedImage readerGebcoFilePlain(File gebcoFile)
  {
      BufferedImage result = null;
      if (gebcoFile.exists()) 
      {
          try 
          {
              // ImageIO.read returns null when no reader accepts the file. Exceptions are logged
              // and also end in null.
              result = ImageIO.read(gebcoFile);
          }
          catch (Exception e)
          {
              log.error("readerGebcoFilePlain: could not load tile file: " + gebcoFile, e);
          }
      }
      return result;
  }
  
  /**
   * Loads the tile image from a zip archive.
   * 
   * @param gebcoFile
   * @param latLonFilename
   * @return
   */
  private BufferedImage readerGebcoFileZip(File gebcoFile, String latLonFilename)
  {
      BufferedImage result = null;
      if (gebcoFile.exists()) 
      {
          try (FileInputStream fis = new FileInputStream(gebcoFile);
             BufferedInputStream bis = new BufferedInputStream(fis);
             ZipInputStream stream = new ZipInputStream(bis))
          {
            ZipEntry entry = null;
            // The first entry whose lower-cased name ends with the base name plus "_dsm.tif" wins.
            // If none matches, the result stays null.
            while((entry = stream.getNextEntry()) != null)
            {
              // In case of a gebco tile(s), it would be within a folder, thus it is located by checking for _dsm.tif file
              String entryLowercase = entry.getName().toLowerCase();
              String fileEnding = latLonFilename.toLowerCase() + "_dsm.tif";
              if (entryLowercase.endsWith(fileEnding))
              {
                // read the entry into memory and decode the image from there
                byte[] allBytes = stream.readAllBytes();
                try (ByteArrayInputStream bais = new ByteArrayInputStream(allBytes);)
                {
                  result = ImageIO.read(bais);
                }
                break;
              }
            }
          }
          catch (Exception e)
          {
              log.error("readerGebcoFileZip: could not load tile file: " + gebcoFile, e);
          }
      }
      return result;
  }
}
