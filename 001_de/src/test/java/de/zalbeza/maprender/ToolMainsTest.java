/*
 * Tests four command-line tools by calling their main methods and checking the files they leave
 * behind. DeleteFilesOutsideBBox and JaxaZipExtractor run in this JVM. The other two tools, and
 * the usage case that ends with a non-zero exit code, run in a child JVM through runJava, which
 * checks the exit code and returns the combined output for text assertions. Each test builds its
 * input first (a temporary folder, or the fixed absolute folder for JAXA), then runs the tool and
 * compares the results cell by cell or entry by entry.
 */
package de.zalbeza.maprender;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.zalbeza.maprender.resources.gebco.GebcoMigrateTileToBorderTile;
import de.zalbeza.maprender.resources.jaxa.JaxaZipExtractor;
import de.zalbeza.maprender.resources.lglbw.LglBwExtractDownloadZips;
import de.zalbeza.maprender.util.DeleteFilesOutsideBBox;

/** The four command-line tools besides MapRender, each run through its main method. */
class ToolMainsTest {

	/** Runs a main class in a child JVM (for System.exit and the working directory) and returns its output. */
	private static String runJava(Path workingDir, int expectedExit, Class<?> mainClass, String... args) throws Exception {
		// The child starts with this JVM's own java binary and class path, so it sees the same
		// classes. Headless mode lets image code run without a display.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), mainClass.getName()));
		command.addAll(List.of(args));
		// Stderr is merged into stdout so that the returned text and the failure message hold
		// both. The working directory is where the tool's relative folders resolve.
		Process process = new ProcessBuilder(command).directory(workingDir.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(expectedExit, process.waitFor(), output);
		return output;
	}

	/**
	 * Lists only the direct children of the folder; the stream is closed by try-with-resources.
	 */
	private static Set<String> names(Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(f -> f.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	@Test
	void deleteFilesOutsideBBoxKeepsTheTilesOfTheBoxAndPrintsUsage(@TempDir Path dir) throws Exception {
		// At zoom 10, 8,49,9,48 covers columns 534..537 and rows 351..355.
		List<String> inside = List.of("534/351.png", "537/355.png"), outside = List.of("533/352.png", "538/352.png", "535/350.png", "535/356.png");
		for (String tile : Stream.concat(inside.stream(), outside.stream()).toList()) {
			Files.createDirectories(dir.resolve("10/" + tile).getParent());
			Files.createFile(dir.resolve("10/" + tile));
		}
		DeleteFilesOutsideBBox.main(new String[] { "-bbox", "8,49,9,48", "-zoom", "10", "-folder", dir.toString() });
		inside.forEach(tile -> assertTrue(Files.exists(dir.resolve("10/" + tile)), tile));
		outside.forEach(tile -> assertTrue(Files.notExists(dir.resolve("10/" + tile)), tile));

		// Leaving out -zoom and -folder must end with exit code 1, so this case runs in a child
		// JVM.
		String usage = runJava(dir, 1, DeleteFilesOutsideBBox.class, "-bbox", "8,49,9,48");
		assertTrue(usage.contains("expected parameters -bbox, -zoom and -folder"), usage);
	}

	@Test
	void lglBwExtractDownloadZipsCopiesAndCountsTheTifEntriesFlat(@TempDir Path dir) throws Exception {
		Path zips = Files.createDirectories(dir.resolve("zips")), out = dir.resolve("out");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zips.resolve("dgm1.zip")))) {
			// One tif sits in a subfolder and one at the root, and the txt must not be copied.
			// Each entry's content is its own path, so a copy can be traced back to its source.
			for (String entry : new String[] { "dgm1/dgm1_32_500_5400.tif", "dgm1_32_501_5400.tif", "dgm1/readme.txt" }) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes());
			}
		}
		String output = runJava(dir, 0, LglBwExtractDownloadZips.class, "-in", zips.toString(), "-out", out.toString());
		assertTrue(output.contains("Finished extraction of 2 tiles."), output);
		assertEquals(Set.of("dgm1_32_500_5400.tif", "dgm1_32_501_5400.tif"), names(out));
		// The subfolder is dropped from the file name, but the content shows which entry was
		// copied.
		assertEquals("dgm1/dgm1_32_500_5400.tif", Files.readString(out.resolve("dgm1_32_500_5400.tif")));
	}

	/** Sample of GEBCO tile (row, column) at (x, y) of a 4x4 tile: the tile number, then y, then x. */
	private static int gebcoSample(int row, int column, int x, int y) {
		// Tile numbers run from 1 to 8, and x and y stay below 4, so no digits overlap. For
		// example, (1,2,3,0) gives (4+2+1)*100+0+3 = 703, at most 833.
		return (row * 4 + column + 1) * 100 + y * 10 + x;
	}

	/**
	 * The sample the bordered tile (row, column) holds at (x, y): its own interior, the border cells
	 * from the adjacent cell of each neighbour (columns wrap at the date line), and the outer edge
	 * towards the pole a copy of the row inside it.
	 */
	private static int borderedSample(int row, int column, int x, int y) {
		// The pole edge is y=0 for the north row and y=5 for the south row. It repeats the row
		// just inside, at y 1 or 4.
		if (y == (row == 0 ? 0 : 5)) {
			return borderedSample(row, column, x, row == 0 ? 1 : 4);
		}
		// A top or bottom border takes the other row of tiles. x=0 and x=5 take the left and right
		// neighbours, wrapping, so column 0's left neighbour is column 3.
		int tileRow = y == 0 || y == 5 ? 1 - row : row, tileColumn = x == 0 ? (column + 3) % 4 : x == 5 ? (column + 1) % 4 : column;
		// Border cells read the neighbour's facing edge (3 or 0), and interior cells shift by one.
		// For example, (0,0,0,2) reads tile (0,3) at (3,1), which is 413.
		return gebcoSample(tileRow, tileColumn, x == 0 ? 3 : x == 5 ? 0 : x - 1, y == 0 ? 3 : y == 5 ? 0 : y - 1);
	}

	@Test
	void gebcoMigrateTileToBorderTileTakesTheBorderFromTheNeighbours(@TempDir Path dir) throws Exception {
		// The folders of its main method hold backslashes, so here each is one folder name under the working directory.
		Path in = Files.createDirectories(dir.resolve("C:\\Entwicklung\\Projects\\Maprender\\data\\input\\gebco\\gebco_2021_geotiff"));
		Path out = dir.resolve("C:\\Entwicklung\\Projects\\Maprender\\data\\input\\gebco\\gebco_2021_geotiff_bordered");
		String[][] names = new String[2][4];
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 4; column++) {
				names[row][column] = "gebco_2021_n" + (row == 0 ? "90.0_s0.0" : "0.0_s-90.0") + "_w" + (-180.0 + 90 * column) + "_e" + (-90.0 + 90 * column) + ".tif";
				// 16-bit grey, so samples up to 833 are kept.
				BufferedImage tile = new BufferedImage(4, 4, BufferedImage.TYPE_USHORT_GRAY);
				for (int x = 0; x < 4; x++) {
					for (int y = 0; y < 4; y++) {
						tile.getRaster().setSample(x, y, 0, gebcoSample(row, column, x, y));
					}
				}
				// write returns false when no TIFF writer is found, so this assertion catches it.
				assertTrue(ImageIO.write(tile, "TIFF", in.resolve(names[row][column]).toFile()));
			}
		}
		runJava(dir, 0, GebcoMigrateTileToBorderTile.class);

		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 4; column++) {
				Raster bordered = ImageIO.read(out.resolve(names[row][column]).toFile()).getRaster();
				// A border of one cell on each side turns 4 into 6.
				assertEquals(6, bordered.getWidth(), names[row][column]);
				for (int x = 0; x < 6; x++) {
					for (int y = 0; y < 6; y++) {
						assertEquals(borderedSample(row, column, x, y), bordered.getSample(x, y, 0), names[row][column] + " " + x + "," + y);
					}
				}
			}
		}
	}

	@Test
	void jaxaZipExtractorRepacksTheDsmEntry() throws Exception {
		// The folders of its main method are absolute: the test lays them out there and removes what it made.
		Path jaxa = Paths.get("/home/developer/Entwicklung/Projects/Maprender/data/input/jaxa"), made = jaxa;
		// Walks up to the topmost folder that does not yet exist, which is the highest folder this
		// test creates.
		while (Files.notExists(made.getParent())) {
			made = made.getParent();
		}
		// If the folder already existed, the cleanup deletes only the two files this test wrote.
		boolean fresh = Files.notExists(jaxa);
		Path in = Files.createDirectories(jaxa.resolve("download")).resolve("ALPSMLC30_N047E009.zip"), out = jaxa.resolve("extracted2/N047E009.zip");
		try {
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(in))) {
				for (String entry : new String[] { "N047E009/ALPSMLC30_N047E009_DSM.tif", "N047E009/ALPSMLC30_N047E009_MSK.tif" }) {
					zip.putNextEntry(new ZipEntry(entry));
					zip.write(entry.getBytes());
				}
			}
			JaxaZipExtractor.main(new String[0]);
			try (ZipFile repacked = new ZipFile(out.toFile())) {
				// Only the DSM entry is kept, renamed without its prefix, and the MSK entry is
				// left out.
				assertEquals(List.of("N047E009/N047E009_DSM.tif"), repacked.stream().map(ZipEntry::getName).toList());
				assertArrayEquals("N047E009/ALPSMLC30_N047E009_DSM.tif".getBytes(), repacked.getInputStream(repacked.getEntry("N047E009/N047E009_DSM.tif")).readAllBytes());
			}
		} finally {
			if (fresh) {
				FileUtils.deleteDirectory(made.toFile());
			} else {
				Files.deleteIfExists(in);
				Files.deleteIfExists(out);
			}
		}
	}
}
