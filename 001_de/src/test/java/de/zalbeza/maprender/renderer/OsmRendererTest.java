/*
 * Renders zoom 16 tiles at column 34277, row 22560 from rows inserted into PostGIS and compares
 * chosen pixels with expected ARGB values within a small tolerance. Helpers turn tile pixel
 * positions into WKT geometries, build Style XML, and write a configuration whose bounds cover the
 * tile or a row of tiles to its right. Single tiles go through render; tests that need progress
 * counters, several tiles or several threads use RenderTestSupport.Run instead.
 */
package de.zalbeza.maprender.renderer;

import static de.zalbeza.maprender.RenderTestSupport.createTables;
import static de.zalbeza.maprender.RenderTestSupport.insert;
import static de.zalbeza.maprender.RenderTestSupport.layer;
import static de.zalbeza.maprender.RenderTestSupport.renderTile;
import static de.zalbeza.maprender.RenderTestSupport.writeConfiguration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.RenderTestSupport.Run;
import de.zalbeza.maprender.TestSupport;
import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.datasource.DatasourceRequest;
import de.zalbeza.maprender.datasource.PooledRenderDatasource;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.licenselib.LicenseContainer;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationEntry;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationOptional;
import de.zalbeza.maprender.request.RenderManager;
import de.zalbeza.maprender.request.RenderRequestJobProgress;
import de.zalbeza.maprender.resources.output.format.SlippyMapTiles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Renders one tile (zoom 16) from rows in PostGIS through the program's classes and checks pixels.
 * The licence watermark changes the lowest bits of red and green, so colours are compared loosely.
 */
class OsmRendererTest {

	/**
	 * The zoom, column and row of the tile each test renders; some tests extend to columns to its
	 * right.
	 */
	static final int Z = 16, X = 34277, Y = 22560;
	static final SlippyMapTiles TILES = new SlippyMapTiles();

	@TempDir
	Path dir;

	/**
	 * Runs before each test; the names are the tag columns that the inserts below fill.
	 */
	@BeforeEach
	void tables() throws Exception {
		createTables("highway", "name", "ref", "leisure", "amenity");
	}

	/** "lon lat" of a pixel of the tile (x, y). */
	static String p(int x, double px, double py) {
		// The tile pixel (px, py) becomes a world pixel by adding column x times 256 and row Y
		// times 256; the row is always Y.
		Point lonLat = TILES.getPixelToLonLat(x * 256 + px, Y * 256 + py, Z);
		return lonLat.getX() + " " + lonLat.getY();
	}

	static String line(double... xy) {
		StringBuilder wkt = new StringBuilder("LINESTRING(");
		for (int i = 0; i < xy.length; i += 2) {
			// Points are separated by commas with none before the first, so line(0, 0, 10, 0)
			// gives LINESTRING(lon lat,lon lat).
			wkt.append(i == 0 ? "" : ",").append(p(X, xy[i], xy[i + 1]));
		}
		return wkt.append(")").toString();
	}

	static String square(double x0, double y0, double x1, double y1) {
		// The ring runs top left, top right, bottom right, bottom left and repeats the first
		// point, since a WKT ring must be closed.
		return "POLYGON((" + p(X, x0, y0) + "," + p(X, x1, y0) + "," + p(X, x1, y1) + "," + p(X, x0, y1) + ","
				+ p(X, x0, y0) + "))";
	}

	static String style(String name, String attributes, String rules) {
		// attributes go into the opening tag as raw text; an empty string adds only a space.
		return "<Style name=\"" + name + "\" " + attributes + ">" + rules + "</Style>";
	}

	Path configuration(String mapBody, int lastX, int threads) throws Exception {
		// Bounds run from the left and top of tile X to the right and bottom of tile lastX, all in
		// row Y, so lastX = X gives exactly one tile.
		BoundingBox first = TILES.getBoundingBoxForTile(Z, X, Y), last = TILES.getBoundingBoxForTile(Z, lastX, Y);
		return writeConfiguration(dir, mapBody, null,
				first.getLeft() + "," + first.getTop() + "," + last.getRight() + "," + last.getBottom(), Z, Z, threads);
	}

	BufferedImage render(String mapBody) throws Exception {
		// Renders tile X, Y from a configuration with one tile and one thread.
		return renderTile(configuration(mapBody, X, 1), Z, X, Y);
	}

	/**
	 * Writes a PNG filled with one colour into the temp folder, creating subfolders, so a path
	 * like base/16/34277/22560.png can serve as a tile tree.
	 */
	void image(String name, int width, int height, Color color) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		File file = dir.resolve(name).toFile();
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	static boolean near(int argb, int expected) {
		// Checks each byte, blue at shift 0 up to alpha at 24; any byte that differs by more than
		// 3 fails.
		for (int shift = 0; shift < 32; shift += 8) {
			if (Math.abs((argb >>> shift & 255) - (expected >>> shift & 255)) > 3) {
				return false;
			}
		}
		return true;
	}

	static void assertPixel(BufferedImage image, int x, int y, int expectedArgb) {
		int argb = image.getRGB(x, y);
		assertTrue(near(argb, expectedArgb), "pixel " + x + "," + y + ": " + Integer.toHexString(argb) + " instead of "
				+ Integer.toHexString(expectedArgb));
	}

	static void assertSomePixel(BufferedImage image, int x0, int y0, int x1, int y1, int expectedArgb) {
		// Scans the rectangle including both corners and returns at the first close pixel; it is
		// used where text and shields land at positions the test can't predict exactly.
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				if (near(image.getRGB(x, y), expectedArgb)) {
					return;
				}
			}
		}
		throw new AssertionError("no pixel " + Integer.toHexString(expectedArgb) + " in " + x0 + "," + y0 + "-" + x1 + "," + y1);
	}

	@Test
	void tileShowsRoadParkNamedPointShieldAndMarker() throws Exception {
		// The road runs along row 200 past both tile edges, the park covers 20 to 100, the named
		// point is at (180, 60) and the pub is at (200, 140).
		insert("planet_osm_line", line(-20, 200, 276, 200), "highway", "primary", "ref", "B3");
		insert("planet_osm_polygon", square(20, 20, 100, 100), "leisure", "park");
		insert("planet_osm_point", "POINT(" + p(X, 180, 60) + ")", "name", "Town");
		insert("planet_osm_point", "POINT(" + p(X, 200, 140) + ")", "amenity", "pub");
		// A 40 by 18 blue image serves as the shield behind the ref text.
		image("shield.png", 40, 18, Color.BLUE);
		// A 16-pixel magenta SVG square serves as the pub marker.
		Files.writeString(dir.resolve("pub.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"16\" height=\"16\">"
				+ "<rect width=\"16\" height=\"16\" fill=\"#ff00ff\"/></svg>");
		BufferedImage tile = render(style("roads", "", "<Rule><LineSymbolizer stroke=\"#ff0000\" stroke-width=\"6\"/>"
				+ "<ShieldSymbolizer file=\"shield.png\" fontset-name=\"book\" size=\"10\" fill=\"#ffffff\" placement=\"line\""
				+ " placements=\"N,S\" repeat-distance=\"300\">[ref]</ShieldSymbolizer></Rule>")
				+ style("parks", "", "<Rule><PolygonSymbolizer fill=\"#00ff00\" shadow=\"true\" shadow-color=\"#000000\""
						+ " shadow-radius=\"4\" shadow-offset=\"6\" shadow-direction=\"135\"/></Rule>")
				+ style("points", "", "<Rule><Filter>[name] != null</Filter><TextSymbolizer fontset-name=\"book\" size=\"16\""
						+ " fill=\"#000000\" halo-fill=\"#ffff00\" halo-radius=\"3\">[name]</TextSymbolizer></Rule>"
						+ "<Rule><Filter>[amenity] = 'pub'</Filter><MarkersSymbolizer file=\"pub.svg\" width=\"16\" height=\"16\"/></Rule>")
				+ layer("parks", "planet_osm_polygon", "parks") + layer("roads", "planet_osm_line", "roads")
				+ layer("points", "planet_osm_point", "points"));

		// The 6-pixel road is red at its centre row and leaves row 190 white.
		assertPixel(tile, 140, 200, 0xffff0000);
		assertPixel(tile, 140, 190, 0xffffffff);
		assertPixel(tile, 60, 60, 0xff00ff00);
		// Only the blue byte is read: a black shadow on white lowers it. Pixel 101 is just past
		// the park edge at 100, and 105 lies further out, where the soft edge grows lighter.
		int shadow = tile.getRGB(101, 60) & 255, softEdge = tile.getRGB(105, 60) & 255;
		assertTrue(shadow < 0x60 && (tile.getRGB(60, 101) & 255) < 0x60, "shadow right of and below the park");
		assertTrue(softEdge > shadow && softEdge < 0xf0, "shadow edge softened");
		// The label Town in black with a yellow halo must show up somewhere in the box around the
		// point at (180, 60).
		assertSomePixel(tile, 150, 40, 215, 80, 0xffffff00);
		assertSomePixel(tile, 150, 40, 215, 80, 0xff000000);
		// A blue shield pixel must appear somewhere in the band around the road, rows 190 to 210.
		assertSomePixel(tile, 0, 190, 255, 210, 0xff0000ff);
		// The pub point's own pixel is covered by the magenta marker.
		assertPixel(tile, 200, 140, 0xffff00ff);
		// Nothing is drawn at the tile centre, so it stays background white.
		assertPixel(tile, 128, 128, 0xffffffff);
	}

	/**
	 * A 6-pixel red line style that the tests below reuse.
	 */
	static final String ROAD = style("roads", "", "<Rule><LineSymbolizer stroke=\"#ff0000\" stroke-width=\"6\"/></Rule>");

	@Test
	void everyTileCarriesTheWatermarkThatCheckWatermarkReadsBack() throws Exception {
		// The tile is written as tiles/Z/X/Y.png in the temp folder, which checkWatermark then
		// reads back.
		render(ROAD);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// checkWatermark reports what it finds on standard error, so the output is captured
			// there.
			RenderManager.getSingleton().checkWatermark(dir.resolve("tiles/" + Z + "/" + X + "/" + Y + ".png").toString());
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("watermark is: 4711 Test Customer"), log.toString());
	}

	@Test
	void overCachedLayerServesTheNextTileFromTheCache() throws Exception {
		// One road crosses tile X and tile X + 1 at row 128.
		insert("planet_osm_line", "LINESTRING(" + p(X, 0, 128) + "," + p(X + 1, 256, 128) + ")", "highway", "primary");
		// over-caching="1" is put into the Layer tag, and the bounds cover both tiles.
		Run run = new Run(configuration(ROAD + layer("roads", "planet_osm_line", "roads").replace("<Layer ", "<Layer over-caching=\"1\" "), X + 1, 1));
		// Both tiles are rendered in one call, X first, so the second can be served from what the
		// first cached.
		run.renderTile(Z, X, Y, X + 1, Y);

		assertEquals(2, run.jobProgress.getTilesDone());
		assertPixel(run.tile(Z, X + 1, Y), 128, 128, 0xffff0000);
	}

	@Test
	void threadManagerRendersTilesOnSeveralThreadsAndFinishesOnce() throws Exception {
		// A road runs through four tiles, X to X + 3.
		insert("planet_osm_line", "LINESTRING(" + p(X, 0, 128) + "," + p(X + 3, 256, 128) + ")", "highway", "primary");
		// A concurrent set, since getNewRequest is called from the render threads.
		Set<String> threads = ConcurrentHashMap.newKeySet();
		AtomicInteger disconnects = new AtomicInteger();
		// Run is subclassed to supply a datasource that records which threads ask for requests and
		// counts disconnects.
		Run run = new Run(configuration(ROAD + layer("roads", "planet_osm_line", "roads"), X + 3, 2)) {
			@Override
			protected PooledRenderDatasource datasource(RenderConfiguration configuration) {
				return new PooledRenderDatasource(configuration) {
					@Override
					public DatasourceRequest getNewRequest() {
						threads.add(Thread.currentThread().getName());
						return super.getNewRequest();
					}

					@Override
					public void disconnect() {
						disconnects.incrementAndGet();
						super.disconnect();
					}
				};
			}
		};
		// The fixed pause gives the worker threads time to finish and disconnect before the
		// checks.
		run.renderArea(TestSupport.license());
		Thread.sleep(2500);

		// The datasource is disconnected exactly once for the whole run, not once per thread or
		// per tile.
		assertEquals(1, disconnects.get());
		// With 2 threads and 4 tiles, more than one thread must have asked for a request.
		assertTrue(threads.size() > 1, "threads: " + threads);
		for (int x = X; x <= X + 3; x++) {
			assertPixel(run.tile(Z, x, Y), 128, 128, 0xffff0000);
		}
	}

	@Test
	void exitafterAndTheLicencesTilesMaxRenderTheTilesTheyAllowThenTheRunEnds() throws Exception {
		// A road runs through six tiles, X to X + 5.
		insert("planet_osm_line", "LINESTRING(" + p(X, 0, 128) + "," + p(X + 5, 256, 128) + ")", "highway", "primary");
		Path configuration = configuration(ROAD + layer("roads", "planet_osm_line", "roads"), X + 5, 2);
		String unlimited = Files.readString(configuration);
		// A licence entry that limits tiles to 3 is built by hand and set as the optional part of
		// a test licence.
		LicenseConfigurationEntry tilesMax = new LicenseConfigurationEntry();
		tilesMax.setName(LicenseContainer.LICENSE_CONSTRICTION_TILES_MAX);
		tilesMax.setValue("3");
		LicenseConfigurationOptional optional = new LicenseConfigurationOptional();
		optional.setEntries(List.of(tilesMax));
		LicenseContainer limitedLicense = TestSupport.license();
		limitedLicense.getLicense().getSource().setOptional(optional);
		// The first pass keeps the plain licence and adds exitafter 3 to processing; the second
		// keeps the configuration unchanged but uses the limited licence. Both must stop after 3
		// of the 6 tiles.
		for (boolean byLicense : new boolean[] { false, true }) {
			// Tiles from the earlier pass are deleted so the PNG count reflects this pass only.
			FileUtils.deleteDirectory(dir.resolve("tiles").toFile());
			Files.writeString(configuration, byLicense ? unlimited : unlimited.replace("</processing>", "<exitafter>3</exitafter></processing>"));
			// The progress object's first job holds the tile counters.
			RenderRequestJobProgress job = new Run(configuration).renderArea(byLicense ? limitedLicense : TestSupport.license()).getJobs().get(0);

			assertEquals(3, job.getTilesDone());
			assertEquals(0, job.getTilesFailed());
			// listFiles searches below tiles recursively, so it counts every png written.
			assertEquals(3, FileUtils.listFiles(dir.resolve("tiles").toFile(), new String[] { "png" }, true).size());
		}
	}

	@Test
	void unreachableDatabaseWritesNoTileAndCountsItFailed() throws Exception {
		// The configuration is pointed at port 1 on localhost, where the test expects no database.
		Path configuration = configuration(ROAD + layer("roads", "planet_osm_line", "roads"), X, 1);
		Files.writeString(configuration, Files.readString(configuration).replace(TestSupport.DB_URL, "jdbc:postgresql://127.0.0.1:1/none"));
		Run run = new Run(configuration);
		// Confirms that the connection is unusable before rendering.
		assertFalse(run.datasource.inspectConnection(run.datasource.getConnection()));
		run.renderTile(Z, X, Y);

		// No PNG is written, no tile is done and one has failed, yet the progress still reports
		// all done, so a failed tile counts toward completion.
		assertNull(run.tile(Z, X, Y));
		assertEquals(0, run.jobProgress.getTilesDone());
		assertEquals(1, run.jobProgress.getTilesFailed());
		assertTrue(run.progress.isAllDone());
	}

	@Test
	void ruleFiltersPickTheSymbolizerAndModeFirstStopsAtTheFirstMatch() throws Exception {
		// A primary road at row 60 and a secondary road at row 180.
		insert("planet_osm_line", line(-20, 60, 276, 60), "highway", "primary");
		insert("planet_osm_line", line(-20, 180, 276, 180), "highway", "secondary");
		// With filter-mode first the primary road stops at the first rule, although the second
		// rule, != 'none', would match it too.
		BufferedImage tile = render(style("roads", "filter-mode=\"first\"",
				"<Rule><Filter>[highway] = 'primary'</Filter><LineSymbolizer stroke=\"#ff0000\" stroke-width=\"6\"/></Rule>"
						+ "<Rule><Filter>[highway] != 'none'</Filter><LineSymbolizer stroke=\"#0000ff\" stroke-width=\"16\"/></Rule>")
				+ layer("roads", "planet_osm_line", "roads"));

		// Row 54 is 6 off the primary's centre; a 16-pixel blue line there would cover it, so
		// white proves the second rule was skipped, while the secondary gets blue.
		assertPixel(tile, 140, 60, 0xffff0000);
		assertPixel(tile, 140, 54, 0xffffffff);
		assertPixel(tile, 140, 174, 0xff0000ff);
	}

	@Test
	void lineLabelsFollowTheirLine() throws Exception {
		// A diagonal from top left to bottom right, where pixel x equals y.
		insert("planet_osm_line", line(-20, -20, 276, 276), "highway", "primary", "name", "Long Road Name");
		BufferedImage tile = render(style("names", "", "<Rule><TextSymbolizer fontset-name=\"book\" size=\"14\" fill=\"#000000\""
				+ " placement=\"line\">[name]</TextSymbolizer></Rule>") + layer("names", "planet_osm_line", "names"));

		// Dark means a blue byte under 100. Dark pixels within 16 of the diagonal count as on the
		// line, and any other dark pixel fails the test.
		int onLine = 0, offLine = 0;
		for (int x = 0; x < 256; x++) {
			for (int y = 0; y < 256; y++) {
				if ((tile.getRGB(x, y) & 255) < 100) {
					if (Math.abs(x - y) < 16) onLine++;
					else offLine++;
				}
			}
		}
		assertTrue(onLine > 50 && offLine == 0, onLine + " dark pixels along the line, " + offLine + " off it");
	}

	@Test
	void visvalingamWhyattDropsSmallBends() throws Exception {
		// A 10-pixel bend upward in the middle: (20,128), (128,118), (236,128).
		insert("planet_osm_line", line(20, 128, 128, 118, 236, 128), "highway", "primary");
		// A simplify value of 1000000 drops the middle point, so the line runs straight along row
		// 128.
		BufferedImage tile = render(style("roads", "", "<Rule><LineSymbolizer stroke=\"#ff0000\" stroke-width=\"4\""
				+ " simplify=\"1000000\" simplify-algorithm=\"visvalingam-whyatt\"/></Rule>") + layer("roads", "planet_osm_line", "roads"));

		// The straight line passes the centre, while row 119, near the apex of the dropped bend,
		// stays white.
		assertPixel(tile, 128, 128, 0xffff0000);
		assertPixel(tile, 128, 119, 0xffffffff);
	}

	@Test
	void patternAndTileSymbolizersDrawTheirImages() throws Exception {
		insert("planet_osm_line", line(-20, 200, 276, 200), "highway", "primary");
		insert("planet_osm_polygon", square(20, 20, 100, 100), "leisure", "park");
		insert("planet_osm_polygon", square(150, 20, 230, 100), "leisure", "garden");
		// An 8-pixel blue dot serves as both the line pattern and the polygon pattern.
		image("dot.png", 8, 8, Color.BLUE);
		// The base and photo trees each hold one image named z/x/y for exactly this tile, cyan and
		// orange.
		image("base/" + Z + "/" + X + "/" + Y + ".png", 256, 256, Color.CYAN);
		image("photo/" + Z + "/" + X + "/" + Y + ".png", 256, 256, Color.ORANGE);
		// The base layer has no datasource and draws its tile image first; the areas layer and
		// then the roads layer are drawn over it.
		BufferedImage tile = render(style("base", "", "<Rule><TileSymbolizer folder=\"" + dir.resolve("base") + "\"/></Rule>")
				+ style("roads", "", "<Rule><LinePatternSymbolizer file=\"dot.png\"/></Rule>")
				+ style("areas", "", "<Rule><Filter>[leisure] = 'park'</Filter><PolygonPatternSymbolizer file=\"dot.png\"/></Rule>"
						+ "<Rule><Filter>[leisure] = 'garden'</Filter><PolygonTileSymbolizer folder=\"" + dir.resolve("photo") + "\"/></Rule>")
				+ "<Layer name=\"base\"><StyleName>base</StyleName></Layer>" + layer("areas", "planet_osm_polygon", "areas")
				+ layer("roads", "planet_osm_line", "roads"));

		// Away from the road and the areas, the cyan of the base tile shows.
		assertPixel(tile, 128, 140, 0xff00ffff);
		assertPixel(tile, 140, 200, 0xff0000ff);
		assertPixel(tile, 60, 60, 0xff0000ff);
		// 0xffc800 is Color.ORANGE, taken from the photo tile into the garden square.
		assertPixel(tile, 190, 60, 0xffffc800);
	}

	@Test
	void styleOpacityImageFiltersAndCompOpsChangeThePixelsBelow() throws Exception {
		// Blue water reaches past the whole tile, under six small squares: four in rows 10 to 50
		// and two in rows 130 to 170.
		insert("planet_osm_polygon", square(-50, -50, 306, 306), "leisure", "water");
		String[] names = { "half", "hsla", "dark", "hsl", "invert", "cut" };
		for (int i = 0; i < names.length; i++) {
			insert("planet_osm_polygon", square(10 + i % 4 * 60, 10 + i / 4 * 120, 50 + i % 4 * 60, 50 + i / 4 * 120), "leisure", names[i]);
		}
		String styles = style("water", "", "<Rule><Filter>[leisure] = 'water'</Filter><PolygonSymbolizer fill=\"#0000ff\"/></Rule>");
		// Attributes and fills line up with names by index, and each style's filter selects only
		// its own square.
		String[] attributes = { "opacity=\"0.5\"", "image-filters=\"scale-hsla(0,1,0,1,0,0,0,1)\"", "comp-op=\"darken\"",
				"comp-op=\"opacityToHSL(0,0,0,0,0,0,0.1)\"", "comp-op=\"invertOpacity\"", "comp-op=\"cutOutOpacity\"" };
		// Each fill string carries its own closing quote, which lets the invertOpacity case add
		// fill-opacity 0.25 after it.
		String[] fills = { "#ff0000\"", "#ff0000\"", "#ffff64\"", "#ff0000\"", "#ff0000\" fill-opacity=\"0.25\"", "#ff0000\"" };
		StringBuilder layers = new StringBuilder(layer("water", "planet_osm_polygon", "water"));
		for (int i = 0; i < names.length; i++) {
			styles += style(names[i], attributes[i], "<Rule><Filter>[leisure] = '" + names[i] + "'</Filter><PolygonSymbolizer fill=\""
					+ fills[i] + "/></Rule>");
			layers.append(layer(names[i], "planet_osm_polygon", names[i]));
		}
		BufferedImage tile = render(styles + layers);

		// Red at half opacity over blue gives about 0x7f red and 0x80 blue.
		assertPixel(tile, 30, 30, 0xff7f0080);
		// scale-hsla with these arguments turns the red square black.
		assertPixel(tile, 90, 30, 0xff000000);
		// darken keeps each channel's minimum of #ffff64 and blue: red 0, green 0, blue 0x64.
		assertPixel(tile, 150, 30, 0xff000064);
		assertPixel(tile, 210, 30, 0xff00007d);
		// invertOpacity turns the fill opacity of 0.25 into about 0.75, alpha 191.
		assertEquals(191, tile.getRGB(30, 150) >>> 24, 1, "inverted opacity");
		// cutOutOpacity leaves the square fully transparent, so the water below is cut away too.
		assertEquals(0, tile.getRGB(90, 150) >>> 24, "cut out");
		// Between the squares only the blue water shows.
		assertPixel(tile, 128, 100, 0xff0000ff);
	}
}
