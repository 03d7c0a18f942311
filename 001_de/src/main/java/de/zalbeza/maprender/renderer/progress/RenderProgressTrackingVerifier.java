/*
 * Checks rendered-tile tracking against the tile images on disk. It loads the configuration, then
 * for each job and each zoom from min to max walks every tile index covering the configured
 * bounding box. When a tile's PNG cannot be read but the job's tracking database counts it as
 * rendered, the tile is marked incomplete, so isTileRenderingRequired reports it as needed again.
 * Progress and problems are printed to standard output, and each job's tracking is started before
 * its scan and stopped after it.
 */
package de.zalbeza.maprender.renderer.progress;

import de.zalbeza.maprender.config.ConfigurationLoader;
import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.resources.file.TilesAsImagePersister;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.output.format.OutputFormatFactory;

import java.io.File;
import java.util.List;
import java.util.Optional;

public class RenderProgressTrackingVerifier {

    public void verify(String configurationFile) {

        // Any exception, including a non-numeric zoom, ends the run for all remaining jobs; the
        // current job's tracking is still stopped.
        try {

            ConfigurationLoader configurationLoader = new ConfigurationLoader();
            RenderConfiguration configuration = configurationLoader
                    .loadConfiguration(configurationFile);

            // Zoom limits are stored as strings and parsed here, and the range is inclusive at
            // both ends.
            int zoomMin = Integer.parseInt(configuration.getMaprenderConfiguration().getBounds()
                    .getMinzoom());
            int zoomMax = Integer.parseInt(configuration.getMaprenderConfiguration().getBounds()
                    .getMaxzoom());

            BoundingBox areaToRenderLatLon = new BoundingBox(
                    configuration.getMaprenderConfiguration().getBounds().getBoundingbox());

            AbstractMapTileOutput tileOutputter = OutputFormatFactory.getInstance()
                    .getMapTileOutputter(
                            configuration.getMaprenderConfiguration().getProcessing()
                                    .getProjection());
            TilesAsImagePersister persister = new TilesAsImagePersister();

            List<RenderConfigurationJob> jobs = configuration.getMaprenderConfiguration().getJobs()
                    .getJobs();

            // Jobs are handled one after another. The bounds and zoom range are shared by all
            // jobs; only the output folder and tracking file differ per job.
            for (int jobIndex = 0; jobIndex < jobs.size(); jobIndex++) {
                RenderConfigurationJob job = jobs.get(jobIndex);

                System.out.println("Job: " + job.getName());

                // A fresh tracker is created per job, since each job may name its own SQLite file.
                RenderProgressTracking renderProgressTracking = new RenderProgressTracking(
                        configuration, jobs.get(jobIndex));
                renderProgressTracking.startTracking();
                try {

                // use zoom levels from the configured range
                for (int zoom = zoomMin; zoom <= zoomMax; zoom++) {
                    System.out.println("Zoom: " + zoom);
                    // min max tile index bounding box for given boundingbox
                    BoundingBox minMaxTileIndexBoundingBox = tileOutputter.getMinMaxTileBoundingBox(
                            areaToRenderLatLon, zoom);

                    // Casting truncates the fractional tile indices toward zero.
                    int tileIndexLeft = (int) minMaxTileIndexBoundingBox.getLeft();
                    int tileIndexRight = (int) minMaxTileIndexBoundingBox.getRight();
                    int tileIndexTop = (int) minMaxTileIndexBoundingBox.getTop();
                    int tileIndexBottom = (int) minMaxTileIndexBoundingBox.getBottom();

                    // Reversed bounds are clamped so at least one column and one row are scanned;
                    // for example, left=5 and right=3 scans only x=5.
                    if (tileIndexRight < tileIndexLeft) {
                        tileIndexRight = tileIndexLeft;
                    }
                    if (tileIndexBottom < tileIndexTop) {
                        tileIndexBottom = tileIndexTop;
                    }

                    for (int y = tileIndexTop; y <= tileIndexBottom; y++) {
                        for (int x = tileIndexLeft; x <= tileIndexRight; x++) {
                            if (x < tileIndexLeft || x > tileIndexRight) {
                                System.out.println("Error: out of index");
                                continue;
                            }
                            if (y < tileIndexTop || y > tileIndexBottom) {
                                System.out.println("Error: out of index");
                                continue;
                            }

                            String outputFolder = job.getOutput().getFile()
                                    .getFolder();

                            // An empty result means no path for the tile could be obtained, so the
                            // tile is skipped and its tracking left untouched.
                            Optional<File> optionalYFile = persister
                                    .getFile(outputFolder, zoom, x, y, "png", true);
                            File yFile = null;
                            if (optionalYFile.isPresent()) {
                                yFile = optionalYFile.get();
                            } else {
                                System.out
                                        .println(
                                                "Error: file is not accessible. Cannot save tile. Base folder is: "
                                                        +
                                                        outputFolder);
                                continue;
                            }

                            // canRead is false for a missing or unreadable file, and only such
                            // tiles can have their tracking reset.
                            if (!yFile.canRead()) {

                                System.out.println("File: does not exist: " + yFile
                                        .getAbsolutePath());

                                // isTileRenderingRequired returns true without a tracking
                                // connection, so nothing is reset in that case. For a job flagged
                                // skip it returns false, so every unreadable file is marked
                                // incomplete.
                                if (!renderProgressTracking
                                        .isTileRenderingRequired(x, y, zoom)) {
                                    System.out.println("File: tracked as rendered. Fixing this. ");
                                    renderProgressTracking
                                            .trackRenderRequestIncomplete(x, y, zoom);

                                }

                            }

                        }
                    }
                }

                } finally {
                    renderProgressTracking.stopTracking();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
