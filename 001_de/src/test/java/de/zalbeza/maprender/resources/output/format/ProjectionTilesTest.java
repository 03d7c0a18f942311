package de.zalbeza.maprender.resources.output.format;

import static de.zalbeza.maprender.RenderTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.zalbeza.maprender.config.xml.RenderConfigurationProcessingProjection;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tile index, tile box and scale rules of the three projections, as OutputFormatFactory hands them out; a tile renders in each. */
class ProjectionTilesTest {

	static AbstractMapTileOutput outputter(String name, double offsetLon, double offsetLat, double lonOrigin) {
		RenderConfigurationProcessingProjection conf = new RenderConfigurationProcessingProjection();
		conf.setName(name);
		conf.setOffsetLon(offsetLon);
		conf.setOffsetLat(offsetLat);
		conf.setLonOrigin(lonOrigin);
		return OutputFormatFactory.getInstance().getMapTileOutputter(conf);
	}

	static boolean contains(BoundingBox box, double lon, double lat) {
		return box.getLeft() <= lon && lon <= box.getRight()
				&& Math.min(box.getTop(), box.getBottom()) <= lat && lat <= Math.max(box.getTop(), box.getBottom());
	}

	@ParameterizedTest
	@ValueSource(strings = { "SlippyMap", "mollweide", "ALBERS" })
	void tileIndicesBoxesAndScalesAgree(String name) {
		AbstractMapTileOutput out = outputter(name, 0, 0, 0);
		assertEquals(name.toLowerCase(), out.getMapTileOutputName());
		BoundingBox area = new BoundingBox("8.0,49.0,9.0,48.0");
		BoundingBox indices = out.getMinMaxTileBoundingBox(area, 10);
		// the corner tiles of the area hold its corners
		assertTrue(contains(out.getBoundingBoxForTile(10, (int) indices.getLeft(), (int) indices.getTop()), 8.0, 49.0));
		assertTrue(contains(out.getBoundingBoxForTile(10, (int) indices.getRight(), (int) indices.getBottom()), 9.0, 48.0));
		assertTrue(indices.getRight() > indices.getLeft() && indices.getBottom() > indices.getTop());
		// pixel and lon/lat are inverse of one another (slippy map truncates to whole pixels)
		Point pixel = out.getLonLatToPixel(8.5, 48.5, 10);
		Point back = out.getPixelToLonLat(pixel.getX(), pixel.getY(), 10);
		assertEquals(8.5, back.getX(), 1e-3);
		assertEquals(48.5, back.getY(), 1e-3);
		// the whole world at zoom 3: x runs from 0 to the tile count
		BoundingBox world = out.getMinMaxTileBoundingBox(new BoundingBox("-180,60,180,-60"), 3);
		assertEquals(0, world.getLeft());
		assertEquals(8, world.getRight());
		// scale denominators: 0.28 mm per pixel at the equator, halving per zoom
		for (int zoom = 0; zoom <= 20; zoom++) {
			assertEquals(out.getMeterPerPixel(zoom, 0) / 0.00028, out.getScaleDenominator(zoom, 45),
					out.getScaleDenominator(zoom, 45) * 1e-3);
		}
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> out.getScaleDenominator(21, 45));
	}

	@Test
	void slippyMapTilesAreMercatorTiles() {
		AbstractMapTileOutput out = outputter("unknown", 0, 0, 0);
		assertTrue(out instanceof SlippyMapTiles);
		BoundingBox box = out.getBoundingBoxForTile(1, 0, 0);
		assertEquals(-180, box.getLeft(), 1e-9);
		assertEquals(0, box.getRight(), 1e-9);
		assertEquals(85.0511287798, Math.max(box.getTop(), box.getBottom()), 1e-9);
		assertEquals(0, Math.min(box.getTop(), box.getBottom()), 1e-9);
		// neighbouring tiles share their edges
		BoundingBox right = out.getBoundingBoxForTile(10, 535, 352);
		BoundingBox below = out.getBoundingBoxForTile(10, 534, 353);
		BoundingBox tile = out.getBoundingBoxForTile(10, 534, 352);
		assertEquals(tile.getRight(), right.getLeft(), 1e-12);
		assertEquals(Math.min(tile.getTop(), tile.getBottom()), Math.max(below.getTop(), below.getBottom()), 1e-12);
		assertEquals(new Point(534, 351).toString(), out.getMinTileIndex(8.0, 49.0, 10).toString());
		assertEquals(new Point(537, 355).toString(), out.getMaxTileIndex(9.0, 48.0, 10).toString());
		// rows are clamped to the map, columns are not
		assertEquals(new Point(2, 1).toString(), out.getMaxTileIndex(180, -89, 1).toString());
	}

	@Test
	void mollweideAppliesOffsetsAndWidensBoxesTowardsThePoles() {
		AbstractMapTileOutput shifted = outputter("mollweide", 10, 5, 0);
		AbstractMapTileOutput plain = new MollweideTiles();
		assertEquals(plain.getLonLatToPixel(8.5, 48.5, 10).toString(), shifted.getLonLatToPixel(18.5, 53.5, 10).toString());
		// tile 3/4/1: corners reach 0..68.03 degrees east and up to 58.84 degrees north;
		// the east edge grows by width * maxLat / 90
		Point rightTop = plain.getPixelToLonLat(1280, 256, 3);
		BoundingBox box = plain.getBoundingBoxForTile(3, 4, 1);
		assertEquals(0, box.getLeft(), 1e-9);
		assertEquals(rightTop.getX() * (1 + rightTop.getY() / 90), box.getRight(), 1e-9);
		assertEquals(-180, plain.getBoundingBoxForTile(2, 0, 0).getLeft(), 1e-9);
	}

	@Test
	void albersLeavesTilesOffTheGlobeWithoutBoxAndTakesItsAnglesInDegrees() {
		AbstractMapTileOutput out = outputter("albers", 0, 0, 0);
		assertNull(out.getBoundingBoxForTile(3, 0, 4));
		assertNull(out.getBoundingBoxForTile(3, 0, 7));
		assertNull(out.getBoundingBoxForTile(3, 0, 0));
		assertNotNull(out.getBoundingBoxForTile(3, 3, 1));
		// west of the origin the bottom left corner lies furthest left and the top right one furthest right
		BoundingBox west = out.getMinMaxTileBoundingBox(new BoundingBox("-170,70,-100,10"), 3);
		assertEquals(1, west.getLeft());
		assertEquals(3, west.getRight());
		// parallels 0 and 70 degrees: on the unit sphere lon 9.176, lat 48.783 lies at x 0.0866288, y 0.9792637
		// (PROJ +proj=aea +lat_1=0 +lat_2=70), and lon 0, lat 0 at the pixel centre
		Point point = out.getLonLatToPixel(9.176, 48.783, 10), origin = out.getLonLatToPixel(0, 0, 10);
		assertEquals(0.0866288 / 0.9792637, (point.getX() - origin.getX()) / (origin.getY() - point.getY()), 1e-6);
		// an origin longitude of 9 degrees turns the map so that north is up along 9 degrees east
		AbstractMapTileOutput turned = outputter("albers", 0, 0, 9);
		Point south = turned.getLonLatToPixel(9, 40, 10), north = turned.getLonLatToPixel(9, 50, 10);
		assertEquals(south.getX(), north.getX(), 1e-6);
		assertTrue(north.getY() < south.getY());
		assertEquals(9, turned.getPixelToLonLat(north.getX(), north.getY(), 10).getX(), 1e-6);
	}

	@ParameterizedTest
	@ValueSource(strings = { "slippymap", "mollweide", "albers" })
	void aTileRendersInEachProjection(String name, @TempDir Path dir) throws Exception {
		// a short road, so that its one straight segment stays on the curved parallels of Albers and Mollweide
		createTables("highway");
		insert("planet_osm_line", "LINESTRING(8.49 48.5,8.51 48.5)", "highway", "primary");
		Point tile = outputter(name, 0, 0, 0).getMinTileIndex(8.5, 48.5, 16);
		int x = (int) tile.getX(), y = (int) tile.getY();
		Path configuration = writeConfiguration(dir, "<Style name=\"roads\"><Rule><LineSymbolizer stroke=\"#ff0000\" stroke-width=\"8\"/>"
				+ "</Rule></Style>" + layer("roads", "planet_osm_line", "roads"), null, "8,49,9,48", 16, 16, 1);
		Files.writeString(configuration, Files.readString(configuration).replace("</processing>", "<projection>" + name + "</projection></processing>"));
		BufferedImage image = renderTile(configuration, 16, x, y);
		int red = 0;
		for (int px = 0; px < 256; px++) {
			for (int py = 0; py < 256; py++) {
				int rgb = image.getRGB(px, py);
				red += (rgb >> 16 & 0xff) > 0xf0 && (rgb >> 8 & 0xff) < 0x20 && (rgb & 0xff) < 0x20 ? 1 : 0;
			}
		}
		assertTrue(red > 256 && red < 256 * 32, name + ": " + red + " red pixels");
	}
}
