/*
 * Writes a job over two neighbouring tiles with file output and a SQLite progress database. The
 * first test renders only the left tile through a RenderRequestThread that holds the tracking,
 * then opens a second tracking over the same database and checks what it reports. The second test
 * marks both tiles as rendered but writes a PNG only for the left one. It then runs MapRender with
 * -v in a child JVM and checks its log and the tracking that remains. Every tracking instance is
 * started before it is queried and stopped before another one opens the same database.
 */
package de.zalbeza.maprender.renderer.progress;

import static de.zalbeza.maprender.RenderTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.zalbeza.maprender.RenderTestSupport.Run;
import de.zalbeza.maprender.TestSupport;
import de.zalbeza.maprender.config.ConfigurationLoader;
import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.datasource.osm.PostgresCache;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.request.RenderRequestThread;
import de.zalbeza.maprender.request.RenderRequestZoomInfo;
import de.zalbeza.maprender.resources.height.HeightTileAccessor;
import de.zalbeza.maprender.resources.kml.KmlFileCache;
import de.zalbeza.maprender.resources.output.format.SlippyMapTiles;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Progress tracking of a job: a second run skips tracked tiles, and -v unmarks tracked tiles without PNG. */
class RenderProgressTrackingTest {

	/**
	 * One zoom level and one row; column X + 1 is the eastern neighbour of X.
	 */
	static final int Z = 16, X = 34277, Y = 22560;

	@TempDir
	Path dir;

	/** A job over tiles X and X+1 of row Y with file output and progress tracking in dir. */
	Path configuration() throws Exception {
		BoundingBox left = new SlippyMapTiles().getBoundingBoxForTile(Z, X, Y);
		BoundingBox right = new SlippyMapTiles().getBoundingBoxForTile(Z, X + 1, Y);
		createTables("highway");
		// The job's box is the two tiles' lon/lat extent shrunk inwards by 1e-6 degrees on each
		// side. The 1e-6 keeps the edges from touching the surrounding tiles, so exactly the tiles
		// X and X + 1 of row Y are in the job.
		return writeConfiguration(dir, "<Style name=\"roads\"><Rule><LineSymbolizer stroke=\"#ff0000\"/></Rule></Style>"
				+ layer("roads", "planet_osm_line", "roads"), "<output imagetype=\"png\"><file><folder>" + dir.resolve("tiles")
				+ "</folder></file></output><progress><sqlitedb>" + dir.resolve("progress.sqlite") + "</sqlitedb></progress>",
				(left.getLeft() + 1e-6) + "," + (left.getTop() - 1e-6) + "," + (right.getRight() - 1e-6) + "," + (left.getBottom() + 1e-6),
				Z, Z, 1);
	}

	/** The tracking of a fresh run of the configuration's job, started. */
	static RenderProgressTracking tracking(Path configuration) throws Exception {
		RenderConfiguration loaded = new ConfigurationLoader().loadConfiguration(configuration.toString());
		RenderProgressTracking tracking = new RenderProgressTracking(loaded, loaded.getMaprenderConfiguration().getJobs().getJobs().get(0));
		tracking.startTracking();
		return tracking;
	}

	@Test
	void secondRunSkipsTilesTrackedAsRendered() throws Exception {
		Path configuration = configuration();
		Run run = new Run(configuration);
		// The same tracking is passed into the request below, so the rendered tile is recorded in
		// the database.
		RenderProgressTracking tracking = new RenderProgressTracking(run.configuration, run.job);
		assertTrue(tracking.isTrackingConfigured());
		tracking.startTracking();
		run.expect(Z, 1);
		// run() executes on the test thread, so the tile is rendered and tracked before the next
		// line. Only tile (X, Y) is rendered; X + 1 never is.
		new RenderRequestThread(new RenderRequest(run.job.getOsmMap().getAccessor(), new RenderRequestZoomInfo(Z, Z, Z),
				run.tileOutputter.getBoundingBoxForTile(Z, X, Y), run.tileOutputter.getScaleDenominator(Z, 45), new Point(X, Y),
				run.configuration, 1, 1, 1, System.nanoTime(), 1,
				new HeightTileAccessor(run.configuration.getMaprenderConfiguration().getDatasources()), run.metrics,
				run.datasource, new KmlFileCache(), run.resources, run.jobProgress, run.outputQueue, run.tileOutputter,
				TestSupport.license(), tracking, (PostgresCache) run.resources.getConnectableResource(PostgresCache.class)),
				run.metrics).run();
		// Tracking is stopped before a second instance opens the same database.
		tracking.stopTracking();
		run.close();
		assertNotNull(run.tile(Z, X, Y));

		RenderProgressTracking second = tracking(configuration);
		// The second instance reads the first run's records: the rendered tile is done and its
		// neighbour is not.
		assertFalse(second.isTileRenderingRequired(X, Y, Z));
		assertTrue(second.isTileRenderingRequired(X + 1, Y, Z));
		// The arguments are the zoom, the tile count and the x and y ranges. The range holding
		// only X, one tile, needs nothing, but X to X + 1, two tiles with one done, still needs
		// rendering.
		assertFalse(second.isZoomLevelRenderingRequired(Z, 1, X, X, Y, Y));
		assertTrue(second.isZoomLevelRenderingRequired(Z, 2, X, X + 1, Y, Y));
		assertEquals(1, second.getRenderedCount(Z, X, X + 1, Y, Y));
		second.stopTracking();
	}

	@Test
	void verifySwitchMarksTrackedTilesWithoutPngAsNotRendered() throws Exception {
		Path configuration = configuration();
		RenderProgressTracking tracking = tracking(configuration);
		// Both tiles are recorded as rendered without rendering anything.
		tracking.trackRenderRequestComplete(X, Y, Z);
		tracking.trackRenderRequestComplete(X + 1, Y, Z);
		tracking.stopTracking();
		// Only the left tile gets a file at tiles/Z/X/Y.png, so the right tile is tracked but has
		// no file.
		Files.createDirectories(dir.resolve("tiles/" + Z + "/" + X));
		Files.write(dir.resolve("tiles/" + Z + "/" + X + "/" + Y + ".png"), new byte[] { 1 });

		File log = dir.resolve("verify.log").toFile();
		// A separate JVM on the same class path runs MapRender with -v and the configuration; its
		// output and errors both go to the log file.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "de.zalbeza.maprender.startup.MapRender", "-v", "-c", configuration.toString())
				.redirectErrorStream(true).redirectOutput(log).start();
		// Waits at most 60 seconds; destroyForcibly ends the process if it is still running and
		// has no effect once it has exited.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		String output = Files.readString(log.toPath());
		// The log text serves as the failure message, so a failed run shows what MapRender
		// printed.
		assertTrue(ended && process.exitValue() == 0, output);
		assertTrue(output.contains("File: does not exist: " + new File(dir.toFile(), "tiles/" + Z + "/" + (X + 1) + "/" + Y + ".png")),
				output);
		assertTrue(output.contains("File: tracked as rendered. Fixing this."), output);

		// A fresh tracking sees the verification's change: the tile with a file stays rendered and
		// the other is required again.
		RenderProgressTracking after = tracking(configuration);
		assertFalse(after.isTileRenderingRequired(X, Y, Z));
		assertTrue(after.isTileRenderingRequired(X + 1, Y, Z));
		after.stopTracking();
	}
}
