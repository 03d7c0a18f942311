/*
 * Renders one zoom 10 tile with a single height symbolizer through RenderTestSupport and compares
 * it with the same tile rendered from flat ground. Each render writes its own synthetic SRTM file
 * into a folder for that run and points the configuration's srtm section at it; changed counts
 * differing pixels in a square to compare the results. Further tests check the colour at a height
 * bound, contour labels, the fake-depth sun directions, and relief at zoom 14.
 */
package de.zalbeza.maprender.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.RenderTestSupport;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.resources.output.format.SlippyMapTiles;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each height symbolizer draws on a tile, behind the licence check, from an SRTM tile with a hill in
 * the middle of the rendered tile: compared with the same tile rendered from flat ground, the output
 * changes on the hill and stays the same away from it.
 */
class HeightSymbolizersTest {

	static final int ZOOM = 10;
	static final SlippyMapTiles OUT = new SlippyMapTiles();
	/**
	 * This is the tile holding lon 8.6, lat 47.5 at zoom 10; the world pixel divided by 256 gives
	 * its column and row.
	 */
	static final Point PIXEL = OUT.getLonLatToPixel(8.6, 47.5, ZOOM);
	static final int X = (int) (PIXEL.getX() / 256), Y = (int) (PIXEL.getY() / 256);
	static final BoundingBox TILE = OUT.getBoundingBoxForTile(ZOOM, X, Y);
	/**
	 * LON0 and LAT0 are the tile centre, where hgt puts the top of the hill.
	 */
	static final double LON0 = (TILE.getLeft() + TILE.getRight()) / 2, LAT0 = (TILE.getTop() + TILE.getBottom()) / 2;

	/**
	 * The string ends inside render-text=", so each test closes it with true"/> or false"/>.
	 */
	static final String LINES = "<HeightLinesSymbolizer height-min=\"0\" height-max=\"3000\" lines-spacing=\"100\" "
			+ "lines-major=\"1\" color=\"#000000\" fontset-name=\"book\" render-text=\"";

	@TempDir
	Path dir;

	/** N47E008 with 121 samples a degree: 1050 m, with a hill of up to 800 m within 0.1 degrees of the tile centre. */
	static void hgt(Path folder, boolean hill) throws Exception {
		Files.createDirectories(folder);
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(folder.resolve("N47E008.hgt")))) {
			// Row 0 is latitude 48 and row 120 is latitude 47; columns run east from 8. Each step
			// is 1/120 degree.
			for (int row = 0; row < 121; row++) {
				for (int col = 0; col < 121; col++) {
					// d is the distance from the tile centre in units of 0.1 degree. Inside d < 1
					// the height rises by 800 (1 - d²)², for example 800 at the centre and 450 at
					// d = 0.5.
					double d = Math.hypot(8 + col / 120d - LON0, 48 - row / 120d - LAT0) / 0.1;
					// DataOutputStream writes shorts big-endian, the byte order of the hgt format.
					out.writeShort(1050 + (hill && d < 1 ? (int) (800 * (1 - d * d) * (1 - d * d)) : 0));
				}
			}
		}
	}

	BufferedImage render(String symbolizer, boolean hill) throws Exception {
		return render(symbolizer, hill, ZOOM, X, Y);
	}

	BufferedImage render(String symbolizer, boolean hill, int zoom, int x, int y) throws Exception {
		// The folder name joins hill, the symbolizer's hash and the zoom, so the renders in one
		// test don't overwrite each other's SRTM file and configuration.
		Path run = Files.createDirectories(dir.resolve(hill + "" + symbolizer.hashCode() + zoom));
		hgt(run.resolve("srtm"), hill);
		String style = "<Style name=\"h\"><Rule>" + symbolizer + "</Rule></Style><Layer name=\"h\"><StyleName>h</StyleName></Layer>";
		// Road height symbolizers need line geometries, so their style is attached to a layer that
		// reads planet_osm_line; the others get a layer with no Datasource element.
		if (symbolizer.startsWith("<HeightRoad")) {
			style = "<Style name=\"h\"><Rule>" + symbolizer + "</Rule></Style>" + RenderTestSupport.layer("roads", "planet_osm_line", "h");
		}
		// Bounds and zoom range always describe the zoom 10 tile, even when a zoom 14 tile is
		// requested later.
		Path configuration = RenderTestSupport.writeConfiguration(run, style, null,
				TILE.getLeft() + "," + TILE.getTop() + "," + TILE.getRight() + "," + TILE.getBottom(), ZOOM, ZOOM, 1);
		// The srtm section is inserted just before the closing datasources tag, and its mock-size
		// of 121 equals the 121 samples a side that hgt writes.
		Files.writeString(configuration, Files.readString(configuration).replace("</datasources>", "<srtm><folder>"
				+ run.resolve("srtm") + "</folder><format>[NS][lat][EW][lon].hgt</format><cache>10</cache>"
				+ "<mock-missing-tiles>true</mock-missing-tiles><mock-size>121</mock-size></srtm></datasources>"));
		BufferedImage tile = RenderTestSupport.renderTile(configuration, zoom, x, y);
		// A render that produced no tile fails here.
		assertTrue(tile != null);
		return tile;
	}

	/** Pixels that differ between the two tiles within the square from (from, from) to (to, to). */
	static int changed(BufferedImage a, BufferedImage b, int from, int to) {
		// getRGB returns full ARGB values, so a change in alpha alone also counts.
		int count = 0;
		for (int y = from; y < to; y++) {
			for (int x = from; x < to; x++) {
				count += a.getRGB(x, y) != b.getRGB(x, y) ? 1 : 0;
			}
		}
		return count;
	}

	@ParameterizedTest
	@ValueSource(strings = {
			"<HeightColorSymbolizer height-min=\"1000\" height-max=\"2000\" color-min=\"#000000\" color-max=\"#ffffff\"/>",
			"<HeightAngleSymbolizer color=\"#000000\"/>",
			LINES + "true\"/>",
			"<HeightFakeDepthSymbolizer color=\"#000000\"/>",
			"<HeightReliefSymbolizer color=\"#000000\"/>",
			"<HeightSurroundReliefSymbolizer color=\"#000000\"/>",
			"<HeightRoadSymbolizer mode=\"slope\" stroke-width=\"5\" color-ranges=\"0,#00ff00,10,#ff0000\"/>",
			"<HeightProfileSymbolizer color=\"#000000\"/>" })
	void drawsWhereTheHillIs(String symbolizer) throws Exception {
		// The primary road crosses the tile at the centre latitude, and only the road symbolizer's
		// layer reads it.
		RenderTestSupport.createTables("highway");
		RenderTestSupport.insert("planet_osm_line", "LINESTRING(" + TILE.getLeft() + " " + LAT0 + ", " + TILE.getRight() + " " + LAT0 + ")",
				"highway", "primary");
		BufferedImage hill = render(symbolizer, true), flat = render(symbolizer, false);
		// More than 50 pixels must change in the 100-pixel square around the centre. None may
		// change in the 20-pixel corner squares at top left and bottom right, which lie beyond the
		// hill's 0.1 degree radius.
		assertTrue(changed(hill, flat, 78, 178) > 50, symbolizer);
		assertEquals(0, changed(hill, flat, 0, 20) + changed(hill, flat, 236, 256), symbolizer);
	}

	@Test
	void heightColorPaintsAHeightOnItsUpperLimit() throws Exception {
		// Flat ground is 1050 everywhere, equal to height-max, so the centre pixel must be the
		// full color-max blue: blue above 250 and red below 8.
		int argb = render("<HeightColorSymbolizer height-min=\"1000\" height-max=\"1050\" color-min=\"#000000\" color-max=\"#0000ff\"/>", false)
				.getRGB(128, 128);
		assertTrue((argb & 255) > 250 && (argb >> 16 & 255) < 8, Integer.toHexString(argb));
	}

	@Test
	void contourLinesCarryHeightLabels() throws Exception {
		// Both renders have the hill, so the only difference is whether the contour labels are
		// drawn.
		assertTrue(changed(render(LINES + "true\"/>", true), render(LINES + "false\"/>", true), 0, 256) > 20);
	}

	@Test
	void fakeDepthWithALevelSunEnds() {
		// A sun at height 0 must finish within two minutes; the preemptive timeout aborts the
		// render thread otherwise.
		assertTimeoutPreemptively(Duration.ofSeconds(120), () -> render("<HeightFakeDepthSymbolizer color=\"#000000\" shadow-sun-height-degree=\"0\"/>", true));
	}

	@Test
	void fakeDepthCastsANorthOrSouthSunLikeTheDirectionBesideIt() throws Exception {
		// Each test closes the open attribute with a direction in degrees, counted clockwise.
		String depth = "<HeightFakeDepthSymbolizer color=\"#000000\" shadow-sun-height-degree=\"2\" shadow-fuzzy-radius=\"0\" sunray-direction-clockwise=\"";
		BufferedImage north = render(depth + "0\"/>", true), south = render(depth + "180\"/>", true);
		// Direction 0 must match 1 and 180 must match 179 pixel for pixel, so a sun exactly north
		// or south casts like one a degree beside it, while north and south differ in over 1000
		// pixels.
		assertEquals(0, changed(north, render(depth + "1\"/>", true), 0, 256) + changed(south, render(depth + "179\"/>", true), 0, 256));
		assertTrue(changed(north, south, 0, 256) > 1000);
	}

	/** At zoom 14 one height sample spans about 100 pixels, so the slope window reaches past the 50 pixel margin. */
	@ParameterizedTest
	@ValueSource(strings = { "S", "E", "NW", "NE", "SW", "SE" })
	void reliefWithLargeSubTilesReadsWithinTheHeightMargin(String sun) throws Exception {
		// A point 0.05 degrees north and east of the hill centre at zoom 14 puts the tile on the
		// hill's slope. The render only has to return a tile; no pixels are compared.
		Point pixel = OUT.getLonLatToPixel(LON0 + 0.05, LAT0 + 0.05, 14);
		render("<HeightReliefSymbolizer color=\"#000000\" shadow-sun-placement=\"" + sun + "\"/>", true, 14, (int) (pixel.getX() / 256),
				(int) (pixel.getY() / 256));
	}
}
