/*
 * Stores and loads SrtmCollectTile objects as files under a base folder, keyed by a render
 * request's zoom and tile x/y index. Each file is a zip archive whose first entry holds the tile
 * serialized with FST. load finds the file through the inherited getFile, reads the first zip
 * entry and deserializes it; it returns empty when the file is absent, has no entry or fails to
 * read. persist writes only for zooms up to the configured maximum and never overwrites an
 * existing file. load is synchronized on the instance; persist is not.
 */
package de.zalbeza.maprender.deprecated;

import de.zalbeza.maprender.request.RenderRequest;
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

public class SrtmCollectTileCachePersister extends FileAccessor {
  
  protected static Logger log = LoggerFactory.getLogger(SrtmCollectTileCachePersister.class);

  private static final String FILETYPE = "srtmcache";
  
  /**
   * Applied when the constructor gets null for the max zoom: with this default, zoom 10 tiles are
   * written and zoom 11 tiles are skipped.
   */
  private static final Integer DEFAULT_MAX_ZOOM = 10;
  
  private String baseFolder;
  private Integer fileCacheMaxZoom;

  public SrtmCollectTileCachePersister(String baseFolder, Integer fileCacheMaxZoom) {
    this.baseFolder = baseFolder;
    this.fileCacheMaxZoom = fileCacheMaxZoom;
    if (this.fileCacheMaxZoom == null) {
      this.fileCacheMaxZoom = DEFAULT_MAX_ZOOM;
    }
  }
  
  private synchronized Optional<SrtmCollectTile> load(RenderRequest renderRequest) {
    log.debug("load: zoom=" + renderRequest.getZoomInfo().getZoom() + " / tileIndex=" + renderRequest.getTileIndex() + " / bbox" + renderRequest.getBoundingBoxLatLon());
    // The casts truncate, so a fractional zoom such as 10.7 maps to the same file as zoom 10;
    // persist uses the same casts, so both sides agree on the path.
    int zoom = (int) renderRequest.getZoomInfo().getZoom();
    int xIndex = (int) renderRequest.getTileIndex().getX();
    int yIndex = (int) renderRequest.getTileIndex().getY();
    Optional<File> optionalYFile = getFile(baseFolder, zoom, xIndex, yIndex, FILETYPE, false);
    SrtmCollectTile result = null;
    File yFile = null;
    if (optionalYFile.isPresent()) {
      yFile = optionalYFile.get();
      if (yFile.exists()) {
        try (FileInputStream fis = new FileInputStream(yFile);
            ZipInputStream zis = new ZipInputStream(fis);
        ) {
          // Only the first entry is read; persist writes exactly one entry, named "cache".
          ZipEntry innerFile = zis.getNextEntry();
          if (innerFile != null) {
            FSTObjectInput ois = new FSTObjectInput(zis);
            // The class hint must match the one given to writeObject in persist, or the bytes may
            // not deserialize.
            result = (SrtmCollectTile) ois.readObject(SrtmCollectTile.class);
            ois.close();
          }
        } catch (Exception e) {
          log.error("load: could not load from file: "+yFile.getAbsolutePath(), e);
        } 
      }
    } else {
      log.debug("load: file is not accessible. Cannot load srtm cache. Base folder is: " + baseFolder);
    }
    return Optional.ofNullable(result);
  }
  
  private void persist(RenderRequest renderRequest, SrtmCollectTile srtmCollectTile) {
    log.debug("persist: zoom=" + renderRequest.getZoomInfo().getZoom() + " / tileIndex=" + renderRequest.getTileIndex() + " / bbox" + renderRequest.getBoundingBoxLatLon());

    int zoom = (int) renderRequest.getZoomInfo().getZoom();
    int xIndex = (int) renderRequest.getTileIndex().getX();
    int yIndex = (int) renderRequest.getTileIndex().getY();

    // This check comes before the file lookup, so nothing is resolved on disk for deeper zooms.
    if (zoom > fileCacheMaxZoom) {
      log.debug("persist: zoom level was higher than the configured max zoom level, so we are not saving to cache");
      return;
    }
    
    Optional<File> optionalYFile = getFile(baseFolder, zoom, xIndex, yIndex, FILETYPE, true);
    File yFile = null;
    if (optionalYFile.isPresent()) {
      yFile = optionalYFile.get();
    } else {
      log.error("persist: file is not accessible. Cannot save tile. Base folder is: " + baseFolder);
      return;
    }

    // Existing cache files are kept as they are, so the first write for a tile wins.
    if (yFile.exists()) {
      log.debug("persist: cache was already created");
      return;
    }

    try {
      log.debug("persist: saved srtm cache file: " + yFile.getAbsolutePath());
    } catch (Exception e) {
      log.error("persist: could not write srtm cache file: "+yFile.getAbsolutePath(), e);
    }

    // Resources close in reverse order: the FST stream, then the zip, then the file. That order
    // lets the object bytes flush into the "cache" entry before the zip is finalized. A write error
    // is logged and the partial file deleted.
    try (FileOutputStream fout = new FileOutputStream(yFile);
        ZipOutputStream zos = new ZipOutputStream(fout);
        FSTObjectOutput oos = new FSTObjectOutput(zos)) {
      ZipEntry innerFile = new ZipEntry("cache");
      zos.putNextEntry(innerFile);
      oos.writeObject(srtmCollectTile, SrtmCollectTile.class);
    } catch (IOException e) {
      log.error("persist: could not write to file: "+yFile.getAbsolutePath(), e);
      yFile.delete();
    }
  }

}
