/*
 * Renders one zoom 12 tile from a small KML file that is drawn twice, once as a layer datasource
 * and once through a KmlSymbolizer, and samples pixels at positions computed from longitude and
 * latitude. A second test gives a missing and a broken KML file and checks that both errors reach
 * standard error while the tile is still produced.
 */
package de.zalbeza.maprender.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.RenderTestSupport;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tile z12/2139/1406 spans lon 7.998..8.086, lat 48.980..49.038 (256 px). The KML is drawn by a KML
 * layer (its closed ring filled by the style's PolygonSymbolizer) and by a KmlSymbolizer (every line
 * in its KML style's colour and width).
 */
class OsmKmlSymbolizerRendererTest {

	/**
	 * There is one line at latitude 49.03 across nearly the whole tile and one closed rectangular
	 * ring, both using the style map that leads to the road style.
	 */
	static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
			// aabbggrr: opaque orange (255,128,0), 6 px wide
			+ "<Style id=\"road\"><LineStyle><color>ff0080ff</color><width>6</width></LineStyle></Style>"
			+ "<StyleMap id=\"roadMap\"><Pair><key>normal</key><styleUrl>#road</styleUrl></Pair></StyleMap>"
			+ "<Folder><Placemark><styleUrl>#roadMap</styleUrl><LineString><coordinates>"
			+ "8.0,49.03 8.084,49.03</coordinates></LineString></Placemark>"
			+ "<Placemark><styleUrl>#roadMap</styleUrl><Polygon><outerBoundaryIs><LinearRing><coordinates>"
			+ "8.03,48.995 8.06,48.995 8.06,49.015 8.03,49.015 8.03,48.995</coordinates></LinearRing>"
			+ "</outerBoundaryIs></Polygon></Placemark></Folder></Document></kml>";

	/**
	 * The same path feeds both the layer's kml parameter and the symbolizer's file attribute. Only
	 * the layer's style has a PolygonSymbolizer, so the green fill comes from the layer.
	 */
	static String map(String kmlFile) {
		return "<Style name=\"area\"><Rule><PolygonSymbolizer fill=\"#00ff00\"/></Rule></Style>"
				+ "<Style name=\"kml\"><Rule><KmlSymbolizer file=\"" + kmlFile + "\"/></Rule></Style>"
				+ "<Layer name=\"kmlLayer\"><StyleName>area</StyleName><Datasource>"
				+ "<Parameter name=\"kml\">" + kmlFile + "</Parameter></Datasource></Layer>"
				+ "<Layer name=\"kmlSymbolizer\"><StyleName>kml</StyleName></Layer>";
	}

	static Path configuration(Path dir, String kmlFile) throws Exception {
		// Bounds are given as left, top, right, bottom, just inside the tile's edges, for zoom 12
		// only.
		return RenderTestSupport.writeConfiguration(dir, map(kmlFile), null, "7.998,49.037,8.085,48.981", 12, 12, 1);
	}

	static int px(double lon) {
		// At zoom 12 the world is 4096 tiles wide; subtracting column 2139 and multiplying by 256
		// gives the tile pixel. For lon 8.04: 188.04 / 360 * 4096 ≈ 2139.477, and 0.477 * 256
		// gives 122.
		return (int) Math.round(((lon + 180) / 360 * 4096 - 2139) * 256);
	}

	static int py(double lat) {
		// This is the Web Mercator row measured from the top of tile row 1406, so it counts pixels
		// down from the tile's top edge.
		double r = Math.toRadians(lat);
		return (int) Math.round(((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * 4096 - 1406) * 256);
	}

	/** The licence watermark shifts a channel by a few steps. */
	static void near(int rgb, BufferedImage tile, int x, int y) {
		Color expected = new Color(rgb), actual = new Color(tile.getRGB(x, y));
		// Red, green and blue must each be within 7 steps; alpha is not compared.
		assertTrue(Math.abs(expected.getRed() - actual.getRed()) < 8 && Math.abs(expected.getGreen() - actual.getGreen()) < 8
				&& Math.abs(expected.getBlue() - actual.getBlue()) < 8, "(" + x + "," + y + ") " + actual);
	}

	@Test
	void drawsKmlLinesInTheirStyleAndFillsTheClosedRing(@TempDir Path dir) throws Exception {
		Path kml = Files.writeString(dir.resolve("roads.kml"), KML);
		BufferedImage tile = RenderTestSupport.renderTile(configuration(dir, kml.toString()), 12, 2139, 1406);

		// The column for lon 8.04, about pixel 122, and the row of the line.
		int x = px(8.04), y = py(49.03);
		// 6 px wide: solid two pixels off its middle, white five off
		near(0xff8000, tile, x, y - 2);
		near(0xff8000, tile, x, y + 1);
		near(0xffffff, tile, x, y - 5);
		near(0xffffff, tile, x, y + 5);
		// the ring: filled inside, outlined in the KML colour
		near(0x00ff00, tile, px(8.045), py(49.005));
		// py(48.995) is the ring's bottom edge, so this pixel lies on the outline.
		near(0xff8000, tile, px(8.045), py(48.995));
	}

	@Test
	void missingOrUnreadableKmlLogsItsErrorAndTheTileIsStillRendered(@TempDir Path dir) throws Exception {
		// An unclosed element makes this file unreadable as KML, while the other file fails
		// because it does not exist.
		Path broken = Files.writeString(dir.resolve("broken.kml"), "<kml><Document>");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// For both files the ring's inside must stay white, since the layer drew nothing.
			for (String kml : new String[] { dir.resolve("missing.kml").toString(), broken.toString() }) {
				BufferedImage tile = RenderTestSupport.renderTile(configuration(dir, kml), 12, 2139, 1406);
				near(0xffffff, tile, px(8.045), py(49.005));
			}
		} finally {
			System.setErr(err);
		}
		// The logged messages contain the paths exactly as the configuration gives them.
		assertTrue(log.toString().contains("loadKml: file does not exist: " + dir.resolve("missing.kml")));
		assertTrue(log.toString().contains("loadKml: could not unmarshal kml file " + broken));
	}
}
