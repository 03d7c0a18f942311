/*
 * Each test launches MapRender in a child JVM through run(), then assertRun requires exit code 0
 * and output containing an expected fragment. run() reads the child's output to its end before
 * waiting for it. The watermark tests first write PNG tiles into the temporary folder, one marked
 * through LicenseWatermarkFilter and one plain, and pass them with -w.
 */
package de.zalbeza.maprender.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.TestSupport;
import de.zalbeza.maprender.config.xml.osm.OsmMap;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmMapAccessor;
import de.zalbeza.maprender.config.xml.osm.imagefilter.LicenseWatermarkFilter;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.request.RenderImageLayer;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.resources.output.format.SlippyMapTiles;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's start jobs, each run as its own process (MapRender ends the JVM with
 * System.exit), checking what it prints and logs (slf4j-simple logs to stderr, merged here).
 */
class MapRenderTest {

	@TempDir
	Path dir;

	/** Runs MapRender with the given arguments; returns its exit code and then its whole output. */
	private static String[] run(String... args) throws Exception {
		// The java binary comes from java.home and the class path is the test's own, so the child
		// runs the same classes.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), MapRender.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from stalling on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(process.waitFor()), output };
	}

	private static void assertRun(String expected, String... args) throws Exception {
		String[] result = run(args);
		// The exit code is compared as text, and the output is the failure message so a failed run
		// shows what it printed.
		assertEquals("0", result[0], result[1]);
		assertTrue(result[1].contains(expected), result[1]);
	}

	@Test
	void noArgumentsPrintsTheUsageAndExitsZero() throws Exception {
		// The platform line separator is expected because the message spans two printed lines.
		assertRun("MapRender: you need to provide at least the following configuration:" + System.lineSeparator()
				+ "maprender.jar -c <configfile>");
	}

	@Test
	void missingOrBlankFlagValuesPrintTheConfigurationProblem() throws Exception {
		String problem = "MapRender: could not start MapRender due to a configuration problem:" + System.lineSeparator();
		// A missing value after -c and a blank one give the same message; -l without -c reports
		// the missing configuration, and an empty -w value is refused like -c.
		assertRun(problem + "You need to provide a nonempty file name for the configuration file", "-c");
		assertRun(problem + "You need to provide a nonempty file name for the configuration file", "-c", " ");
		assertRun(problem + "You need to provide a configuration file", "-l", "license.xml");
		assertRun(problem + "You need to provide a nonempty file name for the watermark file", "-w", "");
	}

	@Test
	void watermarkOfAMarkedTileIsReadBack() throws Exception {
		// A request over lon 8..9, lat 48..49 with slippy map tiles and the test licence; the
		// remaining arguments are left null or zero.
		RenderRequest request = new RenderRequest(new OsmMapAccessor(new OsmMap()), null, new BoundingBox(8.0, 48.0, 9.0, 49.0),
				0, new Point(), null, 0, 0, 0, 0, 0, null, null, null, null, null, null, null, new SlippyMapTiles(),
				TestSupport.license(), null, null);
		RenderImageLayer layer = request.getRenderImage().getBaseLayer();
		new LicenseWatermarkFilter(request).applyFilter(layer);
		File tile = dir.resolve("marked.png").toFile();
		// PNG is lossless, so the pixels written by the filter reach the file unchanged.
		ImageIO.write(layer.getImage(), "png", tile);
		// -w alone, without -c, reads the watermark back and exits 0.
		assertRun("checkWatermark: watermark is: 4711 Test Customer", "-w", tile.toString());
	}

	@Test
	void plainOrMissingTileHasNoWatermark() throws Exception {
		File tile = dir.resolve("plain.png").toFile();
		// An all-black 256 × 256 tile has no watermark blocks, and a path that does not exist is
		// reported as not accessible; both runs still exit 0.
		ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", tile);
		assertRun("checkWatermark: no watermark blocks found", "-w", tile.toString());
		assertRun("checkWatermark: watermark file not accessible.", "-w", dir.resolve("none.png").toString());
	}
}
