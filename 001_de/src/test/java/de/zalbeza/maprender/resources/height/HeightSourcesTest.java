package de.zalbeza.maprender.resources.height;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.TestSupport;
import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationMaprender;
import de.zalbeza.maprender.config.xml.osm.OsmMap;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmMapAccessor;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.request.RenderRequestZoomInfo;
import de.zalbeza.maprender.resources.jaxa.JaxaTile;
import de.zalbeza.maprender.resources.lglbw.LglBwHelper;
import de.zalbeza.maprender.resources.output.format.SlippyMapTiles;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntBinaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each height source loads small tiles written here and gives the expected height at a known point
 * through HeightTileAccessor.collectValues, as the height symbolizers call it; SRTM voids are filled,
 * and the collector, void and flattened caches are read back on a second run.
 */
class HeightSourcesTest {

	static final SlippyMapTiles OUT = new SlippyMapTiles();
	static final short VOID = Short.MIN_VALUE;

	@TempDir
	Path dir;

	/** The collected height at lon/lat on the zoom level's tile that holds it, as a fresh run sees it. */
	float heightAt(String datasource, int zoom, double lon, double lat, int diff, int pointDiff) {
		return heightAt(datasource, zoom, lon, lat, diff, pointDiff, false);
	}

	/** With northNeighbour, the tile is collected as the northern neighbour of the tile below it. */
	float heightAt(String datasource, int zoom, double lon, double lat, int diff, int pointDiff, boolean northNeighbour) {
		Point pixel = OUT.getLonLatToPixel(lon, lat, zoom);
		return heightAt(datasource, zoom, pixel, (int) (pixel.getX() / 256), (int) (pixel.getY() / 256), diff, pointDiff, northNeighbour);
	}

	/** The collected height at the zoom level's pixel as tile x, y collects it; outside the tile, from its border. */
	float heightAt(String datasource, int zoom, Point pixel, int x, int y, int diff, int pointDiff, boolean northNeighbour) {
		RenderConfigurationMaprender maprender = JAXB.unmarshal(new StringReader(
				"<maprender><datasources>" + datasource + "</datasources></maprender>"), RenderConfigurationMaprender.class);
		HeightTileAccessor accessor = new HeightTileAccessor(maprender.getDatasources());
		int below = northNeighbour ? 1 : 0;
		RenderRequest request = new RenderRequest(new OsmMapAccessor(new OsmMap()), new RenderRequestZoomInfo(zoom, zoom, zoom),
				OUT.getBoundingBoxForTile(zoom, x, y + below), 0, new Point(x, y + below), new RenderConfiguration(maprender),
				1, 1, 1, 0, 1, accessor, null, null, null, null, null, null, OUT, TestSupport.license(), null, null);
		HeightCollectorTile tile = northNeighbour
				? accessor.collectSurroundingValues(zoom, x, y + 1, request.getBoundingBoxLatLon(), request, 256, false, diff, pointDiff, OUT)[1]
				: accessor.collectValues(zoom, x, y, request.getBoundingBoxLatLon(), request, 256, false, diff, pointDiff, OUT);
		return tile.getValue((int) (pixel.getX() - x * 256), (int) (pixel.getY() - y * 256));
	}

	static void hgt(Path file, int size, IntBinaryOperator height) throws Exception {
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
			for (int row = 0; row < size; row++) {
				for (int col = 0; col < size; col++) {
					out.writeShort(height.applyAsInt(row, col));
				}
			}
		}
	}

	/** A signed 16-bit grey TIFF written by the twelvemonkeys TIFF writer. */
	static void tiff(Path file, int size, IntBinaryOperator height) throws Exception {
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
				ColorModel.OPAQUE, DataBuffer.TYPE_SHORT);
		WritableRaster raster = cm.createCompatibleWritableRaster(size, size);
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				raster.setSample(col, row, 0, height.applyAsInt(row, col));
			}
		}
		assertTrue(ImageIO.write(new BufferedImage(cm, raster, false, null), "tiff", file.toFile()));
	}

	/** 121 samples a degree, falling 5 m a row to the south, with a void around row 55, column 55. */
	static int srtm(int row, int col) {
		return row >= 50 && row <= 60 && col >= 50 && col <= 60 ? VOID : 1000 + 5 * row;
	}

	String srtmSource(String caches) {
		return "<srtm><folder>" + dir + "</folder><format>[NS][lat][EW][lon].hgt</format><cache>20</cache>"
				+ "<mock-missing-tiles>true</mock-missing-tiles><mock-size>121</mock-size><remove-voids>true</remove-voids>"
				+ caches + "</srtm>";
	}

	@Test
	void srtmGivesHeightsAndFillsVoids() throws Exception {
		hgt(dir.resolve("N47E008.hgt"), 121, HeightSourcesTest::srtm);
		assertEquals(1100, heightAt(srtmSource(""), 10, 8 + 90 / 120d, 48 - 20 / 120d, 0, 0), 5);
		assertEquals(1100, heightAt(srtmSource(""), 10, 8 + 90 / 120d, 48 - 20 / 120d, 0, 0, true), 5);
		// the void cell takes the distance-weighted outline heights, also when the tile is flattened again
		assertEquals(1275, heightAt(srtmSource(""), 10, 8 + 55 / 120d, 48 - 55 / 120d, 0, 0), 15);
	}

	@Test
	void srtmEastEdgeAndOneCellVoidsReadTheRightNeighbours() throws Exception {
		// the cells share their edge column, so the east neighbour's next sample lies one column in
		hgt(dir.resolve("N47E008.hgt"), 121, (row, col) -> 100 * col);
		hgt(dir.resolve("N47E009.hgt"), 121, (row, col) -> 12000 + 100 * col);
		assertEquals(12025, heightAt(srtmSource(""), 12, 9 + 0.25 / 120, 48 - 20 / 120d, 0, 0), 5);
		// a one-cell void takes its whole outline, the four 2000 m corners too
		hgt(dir.resolve("N47E008.hgt"), 121, (row, col) -> row == 60 && col == 60 ? VOID
				: Math.abs(row - 60) == 1 && Math.abs(col - 60) == 1 ? 2000 : 1000);
		assertEquals(1256, heightAt(srtmSource(""), 12, 8.5, 47.5, 0, 0), 10);
	}

	@Test
	void jaxaReadsSignedTiff() throws Exception {
		tiff(dir.resolve("N047E008.tif"), 120, (row, col) -> -300 + 5 * row);
		String jaxa = "<jaxa><folder>" + dir + "</folder><format>[NS][lat][EW][lon].tif</format><cache>20</cache>"
				+ "<mock-missing-tiles>true</mock-missing-tiles><mock-size>120</mock-size></jaxa>";
		assertEquals(-200, heightAt(jaxa, 10, 8.5, 48 - 20 / 120d, 0, 0), 5);
	}

	@Test
	void theBorderAroundATileReachesIntoTheNeighbouringCell() throws Exception {
		// tile 532 of zoom 10 begins at 7.03125 degrees east; its border reaches back into the cell of 6 degrees
		tiff(dir.resolve("N047E006.tif"), 120, (row, col) -> 2000);
		tiff(dir.resolve("N047E007.tif"), 120, (row, col) -> 1000);
		hgt(dir.resolve("N47E006.hgt"), 121, (row, col) -> 2000);
		hgt(dir.resolve("N47E007.hgt"), 121, (row, col) -> 1000);
		String jaxa = "<jaxa><folder>" + dir + "</folder><format>[NS][lat][EW][lon].tif</format><cache>20</cache>"
				+ "<mock-missing-tiles>true</mock-missing-tiles><mock-size>120</mock-size></jaxa>";
		Point inside = OUT.getLonLatToPixel(7.04, 47.5, 10), border = new Point(532 * 256 - 40, inside.getY());
		int y = (int) (inside.getY() / 256);
		for (String source : new String[] { jaxa, srtmSource("") }) {
			assertEquals(1000, heightAt(source, 10, inside, 532, y, 0, 0, false), 5, source);
			assertEquals(2000, heightAt(source, 10, border, 532, y, 0, 0, false), 5, source);
		}
	}

	@Test
	void missingNeighboursWithoutMockTilesLeaveTheTileItsHeights() throws Exception {
		hgt(dir.resolve("N47E008.hgt"), 121, HeightSourcesTest::srtm);
		tiff(dir.resolve("N047E008.tif"), 120, (row, col) -> -300 + 5 * row);
		String mock = "<mock-missing-tiles>true</mock-missing-tiles>", noMock = "<mock-missing-tiles>false</mock-missing-tiles>";
		// inside the cell, so that the missing neighbours are asked for but not read
		assertEquals(1150, heightAt(srtmSource("").replace(mock, noMock), 12, 8.5, 47.75, 0, 0), 5);
		String jaxa = "<jaxa><folder>" + dir + "</folder><format>[NS][lat][EW][lon].tif</format><cache>20</cache>" + noMock
				+ "<mock-size>120</mock-size></jaxa>";
		assertEquals(-150, heightAt(jaxa, 12, 8.5, 47.75, 0, 0), 5);
	}

	@Test
	void gebcoSkipsItsBorder() throws Exception {
		// 20 data cells of 4.5 degrees between a one-pixel border, 100 m higher each row southwards
		tiff(dir.resolve("gebco_90.0_0.0_0.0_90.0.tif"), 22, (row, col) -> row == 0 || col == 0 || row == 21 || col == 21 ? 9999 : 100 * row);
		String gebco = "<gebco><folder>" + dir + "</folder><format>gebco_[north]_[south]_[west]_[east].tif</format>"
				+ "<cache>20</cache><mock-missing-tiles>true</mock-missing-tiles><mock-size>22</mock-size></gebco>";
		assertEquals(100 * (90 - 45) / 4.5, heightAt(gebco, 5, 20, 45, 0, 0), 50);
		assertEquals(100 * (90 - 45) / 4.5, heightAt(gebco, 5, 20, 45, 0, 0, true), 50);
		// zipped, the entry is found by the whole name before the extension
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("gebco_90.0_0.0_0.0_90.0.zip")))) {
			zip.putNextEntry(new ZipEntry("gebco/gebco_90.0_0.0_0.0_90.0_dsm.tif"));
			Files.copy(dir.resolve("gebco_90.0_0.0_0.0_90.0.tif"), zip);
		}
		String zipped = gebco.replace(".tif</format>", ".zip</format><zipped>true</zipped>");
		assertEquals(100 * (90 - 45) / 4.5, heightAt(zipped, 5, 20, 45, 0, 0), 50);
	}

	@Test
	void lglBwReadsGeoTiffNamedInUtmKilometres() throws Exception {
		// 100 cells of 10 m over the kilometre square east 470, north 5400, 1 m lower each row southwards
		tiff(dir.resolve("dgm_470_5400.tif"), 100, (row, col) -> 400 - row);
		String lglbw = "<lglbw><folder>" + dir + "</folder><format>dgm_[easting]_[northing].tif</format><cache>20</cache>"
				+ "<mock-missing-tiles>true</mock-missing-tiles><mock-size>10</mock-size></lglbw>";
		Point lonLat = new LglBwHelper().getLatLonFromEastingNorthing(470500, 5400300, 1);
		assertEquals(400 - 70, heightAt(lglbw, 16, lonLat.getX(), lonLat.getY(), 0, 0), 3);
		// the last column of the square too
		Point east = new LglBwHelper().getLatLonFromEastingNorthing(470990, 5400500, 1);
		assertEquals(400 - 50, heightAt(lglbw, 16, east.getX(), east.getY(), 0, 0), 3);
	}

	@Test
	void srtmCachesAreReadBackOnASecondRun() throws Exception {
		hgt(dir.resolve("N47E008.hgt"), 121, HeightSourcesTest::srtm);
		hgt(dir.resolve("N47E009.hgt"), 121, HeightSourcesTest::srtm);
		String voids = "<voidcache>" + dir.resolve("missing/voids") + "</voidcache>";
		String flattened = "<flattened-file-cache>" + dir.resolve("flat") + "</flattened-file-cache>";
		String all = srtmSource(voids + flattened + "<collect-file-cache>" + dir.resolve("collect")
				+ "</collect-file-cache><collect-file-cache-max-zoom>12</collect-file-cache-max-zoom>");
		// a tile across the border of both cells, so that the east neighbour is read too
		double lon = 8 + 110 / 120d, lat = 48 - 20 / 120d;
		float first = heightAt(all, 10, lon, lat, 10, 5);
		assertEquals(1100, first, 10);
		for (String cache : new String[] { "missing/voids", "flat", "collect" }) {
			assertTrue(Files.list(dir.resolve(cache)).findAny().isPresent(), cache);
		}
		// new files 500 m higher outside the voids: only what is not read from a cache changes
		hgt(dir.resolve("N47E008.hgt"), 121, (row, col) -> srtm(row, col) == VOID ? VOID : srtm(row, col) + 500);
		hgt(dir.resolve("N47E009.hgt"), 121, (row, col) -> srtm(row, col) == VOID ? VOID : srtm(row, col) + 500);
		assertEquals(first, heightAt(all, 10, lon, lat, 10, 5));
		assertEquals(first, heightAt(srtmSource(voids + flattened), 10, lon, lat, 10, 5), 0.01);
		assertEquals(1600, heightAt(srtmSource(voids), 10, 8 + 90 / 120d, lat, 0, 0), 5);
		assertEquals(1275, heightAt(srtmSource(voids), 10, 8 + 55 / 120d, 48 - 55 / 120d, 10, 5), 15);
	}

	@Test
	void jaxaFlattenedCacheIsReadBackFlattened() throws Exception {
		tiff(dir.resolve("N047E008.tif"), 120, (row, col) -> 1000 + 5 * row + (col % 7) * 3);
		tiff(dir.resolve("N047E009.tif"), 120, (row, col) -> 1000 + 5 * row + (col % 7) * 3);
		String jaxa = "<jaxa><folder>" + dir + "</folder><format>[NS][lat][EW][lon].tif</format><cache>20</cache>"
				+ "<mock-missing-tiles>true</mock-missing-tiles><mock-size>120</mock-size><flattened-file-cache>"
				+ dir.resolve("flat") + "</flattened-file-cache></jaxa>";
		double lon = 8 + 110 / 120d, lat = 48 - 20 / 120d;
		float first = heightAt(jaxa, 10, lon, lat, 10, 5);
		tiff(dir.resolve("N047E008.tif"), 120, (row, col) -> 0);
		tiff(dir.resolve("N047E009.tif"), 120, (row, col) -> 0);
		assertEquals(first, heightAt(jaxa, 10, lon, lat, 10, 5), 0.01);
		RenderConfigurationMaprender maprender = JAXB.unmarshal(new StringReader(
				"<maprender><datasources>" + jaxa + "</datasources></maprender>"), RenderConfigurationMaprender.class);
		ITile reloaded = new HeightTileAccessor(maprender.getDatasources()).getTileCache()
				.loadTileFromFlattenedFile(new JaxaTile(47, 9, 10, 5), 10);
		assertTrue(reloaded.isLoaded() && reloaded.isFlattened());
	}
}
