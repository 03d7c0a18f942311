/*
 * Loads a small KML document from a temporary file and checks what the loader makes of it.
 * Placemarks from nested folders come out in document order, and only LineString and Polygon
 * geometries become line strings. A style reached through a StyleMap resolves to the style named
 * by its normal pair. The one test writes the text with Files.writeString, loads it through
 * KmlFileLoader and then queries the resulting KmlFile.
 */
package de.zalbeza.maprender.resources.kml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.zalbeza.maprender.datasource.kml.KmlLineString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KmlFileTest {

	/**
	 * The document holds two styles, a StyleMap pairing them, a top-level LineString, a Point one
	 * folder deep and a Polygon two folders deep, whose outer ring carries a third coordinate per
	 * point and whose inner ring has three points.
	 */
	static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
			+ " <Style id=\"hi\"><LineStyle><color>ff00ff00</color></LineStyle></Style>\n"
			+ " <Style id=\"road\"><LineStyle><color>ff0000ff</color><width>3</width></LineStyle></Style>\n"
			+ " <StyleMap id=\"roadMap\"><Pair><key>highlight</key><styleUrl>#hi</styleUrl></Pair>"
			+ "<Pair><key>normal</key><styleUrl>#road</styleUrl></Pair></StyleMap>\n"
			+ " <Placemark id=\"top\"><styleUrl>#road</styleUrl><LineString><coordinates>8.0,49.0 8.1,49.1</coordinates></LineString></Placemark>\n"
			+ " <Folder><Placemark id=\"pin\"><Point><coordinates>8.0,49.0</coordinates></Point></Placemark>\n"
			+ "  <Folder><Placemark id=\"area\"><styleUrl>#roadMap</styleUrl><Polygon><outerBoundaryIs><LinearRing>"
			+ "<coordinates>8.0,49.0,0 8.1,49.0,0 8.1,49.1,0 8.0,49.0,0</coordinates></LinearRing></outerBoundaryIs>"
			+ "<innerBoundaryIs><LinearRing><coordinates>8.01,49.01 8.02,49.01 8.01,49.01</coordinates></LinearRing></innerBoundaryIs>"
			+ "</Polygon></Placemark></Folder></Folder>\n"
			+ "</Document></kml>\n";

	@Test
	void walksFoldersAndResolvesStyleMaps(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("walk.kml"), KML);
		// loadKml takes the location as a string, so the temporary path is converted first.
		KmlFile kml = new KmlFileLoader().loadKml(file.toString());

		// placemarks of nested folders are found depth-first; the Point adds no line string
		assertEquals(List.of("top", "pin", "area"), kml.getPlacemarks().stream().map(p -> p.getId()).toList());
		List<KmlLineString> lines = kml.getKmlLineStrings();
		assertEquals(List.of("top", "area"), lines.stream().map(KmlLineString::getSource).toList());
		// The LineString's two points differ, so it is open, while the polygon's outer ring starts
		// and ends at 8.0,49.0.
		assertEquals(false, lines.get(0).isClosedPolygon());
		// only the polygon's outer ring is kept, the third coordinate is dropped
		assertEquals(4, lines.get(1).getPoints().length);
		assertEquals(true, lines.get(1).isClosedPolygon());

		// the StyleMap's normal pair leads to the Style "road", the highlight pair is passed over
		assertSame(kml.findStyle("road"), kml.findStyle(lines.get(1).getStyleUrl()));
		assertEquals("ff0000ff", kml.findStyle("#roadMap").getLineStyle().getColor());
		assertEquals(3.0, kml.findStyle("#roadMap").getLineStyle().getWidth());
		// Neither an unknown id nor a null reference raises an exception; both give null.
		assertNull(kml.findStyle("#nothing"));
		assertNull(kml.findStyle(null));

		// a placemark without geometry adds no line string
		Path bare = Files.writeString(dir.resolve("bare.kml"), KML.replaceFirst("<Folder>", "<Placemark id=\"note\"/><Folder>"));
		assertEquals(List.of("top", "area"), new KmlFileLoader().loadKml(bare.toString()).getKmlLineStrings().stream().map(KmlLineString::getSource).toList());
	}
}
