/*
 * Renders one zoom-16 tile with a red road across it through the RenderTestSupport helpers, and
 * checks each output a configuration can name: tile files, one big image, an FTP upload, a
 * sqlitedb database and a dbCache folder. Each test builds its configuration with
 * configuration(...), which fills the PostGIS line table and writes the XML, then runs it with Run
 * and reads back what landed on disk, on the FTP server or in SQLite. The sqlitedb and dbCache
 * outputs are then named as datasources in a later run that has no road rows, and that run still
 * shows the red road.
 */
package de.zalbeza.maprender.resources.output;

import static de.zalbeza.maprender.RenderTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import de.zalbeza.maprender.RenderTestSupport.Run;
import de.zalbeza.maprender.TestSupport;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.resources.file.TilesAsImagePersister;
import de.zalbeza.maprender.resources.ftp.FtpConnector;
import de.zalbeza.maprender.resources.output.format.SlippyMapTiles;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The job outputs RenderOutputQueue sets up, each fed by a rendered tile with a red road across it. */
class RenderOutputsTest {

	/**
	 * TILE is the box of tile Z/X/Y in the slippy map scheme, and BOUNDS lists it as left, top,
	 * right and bottom.
	 */
	static final int Z = 16, X = 34277, Y = 22560;
	static final BoundingBox TILE = new SlippyMapTiles().getBoundingBoxForTile(Z, X, Y);
	static final String BOUNDS = TILE.getLeft() + "," + TILE.getTop() + "," + TILE.getRight() + "," + TILE.getBottom();

	@TempDir
	Path dir;

	/** Loads a road across the tile (or none) and writes a configuration with the given output. */
	static Path configuration(Path dir, boolean road, String color, String output) throws Exception {
		// With a road, it ends one degree east of the tile's right edge, so it crosses the whole
		// tile; NaN makes the other overload insert no row.
		return configuration(dir, road ? TILE.getRight() + 1 : Double.NaN, color, output, BOUNDS);
	}

	/** Loads a road across the middle of tile Z/X/Y from west of it to roadEnd (NaN: no road). */
	static Path configuration(Path dir, double roadEnd, String color, String output, String bounds) throws Exception {
		createTables("highway");
		// The road runs along the latitude of the tile centre, which is pixel row 128, where
		// assertRoad samples.
		double lat = TILE.getCenter().getY();
		if (!Double.isNaN(roadEnd)) {
			insert("planet_osm_line", "LINESTRING(" + (TILE.getLeft() - 1) + " " + lat + "," + roadEnd + " " + lat + ")",
					"highway", "primary");
		}
		return writeConfiguration(dir, "<Style name=\"roads\"><Rule><LineSymbolizer stroke=\"" + color
				+ "\" stroke-width=\"8\"/></Rule></Style>" + layer("roads", "planet_osm_line", "roads"), output, bounds, Z, Z, 1);
	}

	static String files(Path folder) {
		return "<file><folder>" + folder + "</folder></file>";
	}

	/**
	 * String.replace swaps every occurrence and the file is rewritten in place; the same path is
	 * returned so the call can be chained into new Run.
	 */
	static Path edit(Path file, String from, String to) throws Exception {
		Files.writeString(file, Files.readString(file).replace(from, to));
		return file;
	}

	/** The road colour across the middle, white above it (the watermark shifts colours by a few steps). */
	static void assertRoad(BufferedImage image, int rgb) {
		assertNotNull(image);
		assertColor(rgb, image.getRGB(128, 128));
		assertColor(0xffffff, image.getRGB(128, 20));
	}

	static void assertColor(int expected, int actual) {
		// Compares the blue, green and red bytes (shifts 0, 8 and 16) within 8 each and ignores
		// alpha; for example, expected 0xff0000 against actual 0xf80402 passes, since red differs
		// by 7, green by 4 and blue by 2.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 8, Integer.toHexString(actual));
		}
	}

	@Test
	void fileOutputWritesPngAndJpgWithItsQualityAndNothingForNone() throws Exception {
		// With no output element, renderTile hands back the image itself instead of writing it.
		assertRoad(renderTile(configuration(dir, true, "#ff0000", null), Z, X, Y), 0xff0000);
		long[] sizes = new long[2];
		for (int quality : new int[] { 10, 95 }) {
			Path jpg = Files.createDirectories(dir.resolve("q" + quality));
			new Run(configuration(jpg, true, "#ff0000", "<output imagetype=\"jpg\" quality=\"" + quality + "\">"
					+ files(jpg.resolve("tiles")) + "</output>")).renderTile(Z, X, Y);
			File file = jpg.resolve("tiles/" + Z + "/" + X + "/" + Y + ".jpg").toFile();
			assertEquals(256, ImageIO.read(file).getWidth());
			// Slot 0 holds the file size at quality 10 and slot 1 the size at quality 95.
			sizes[quality == 10 ? 0 : 1] = file.length();
		}
		assertTrue(sizes[0] < sizes[1], "quality 10 gives the smaller file");
		Path none = Files.createDirectories(dir.resolve("none"));
		new Run(configuration(none, true, "#ff0000", "<output imagetype=\"none\">" + files(none.resolve("tiles")) + "</output>")).renderTile(Z, X, Y);
		// The imagetype none writes nothing, not even the tile folder.
		assertFalse(none.resolve("tiles").toFile().exists());
	}

	@Test
	void bigImageCoversTheBoundsWithEachTileAtItsPlaceAndKeepsThemWhenATileIsRenderedAgain() throws Exception {
		// two tiles side by side; the road ends in the middle of the right one
		BoundingBox right = new SlippyMapTiles().getBoundingBoxForTile(Z, X + 1, Y);
		// Moving each edge 1e-6 degrees inward keeps the area to exactly the two tiles, so the big
		// image is 512 by 256.
		String bounds = (TILE.getLeft() + 1e-6) + "," + (TILE.getTop() - 1e-6) + "," + (right.getRight() - 1e-6) + ","
				+ (TILE.getBottom() + 1e-6);
		// The road ends at the centre of the right tile: pixel 300 is x 44 of that tile and still
		// red, while pixel 500 is x 244 and white.
		Path configuration = configuration(dir, right.getCenter().getX(), "#ff0000",
				"<output imagetype=\"png\"><image><folder>" + dir.resolve("big") + "</folder></image></output>", bounds);
		new Run(configuration).renderArea(TestSupport.license());
		BufferedImage image = ImageIO.read(dir.resolve("big/" + Z + "/bigimage.png").toFile());
		assertEquals(512, image.getWidth());
		assertEquals(256, image.getHeight());
		assertColor(0xff0000, image.getRGB(128, 128));
		assertColor(0xff0000, image.getRGB(300, 128));
		assertColor(0xffffff, image.getRGB(500, 128));
		assertColor(0xffffff, image.getRGB(128, 20));
		// a new process, with no image cached, renders the right tile again: the left one stays
		Field cache = TilesAsImagePersister.class.getDeclaredField("bigImagesForZoom");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		new Run(configuration).renderTile(Z, X + 1, Y);
		image = ImageIO.read(dir.resolve("big/" + Z + "/bigimage.png").toFile());
		assertColor(0xff0000, image.getRGB(128, 128));
		assertColor(0xff0000, image.getRGB(300, 128));
	}

	@Test
	void ftpOutputUploadsTheLocalTileIntoCreatedFolders() throws Exception {
		int port;
		// Binding port 0 on the loopback address lets the system pick a free port; the socket is
		// closed again so the FTP server can listen on that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Path home = Files.createDirectories(dir.resolve("ftphome"));
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		serverFactory.addListener("default", listener.createListener());
		// The user's home is under the temporary folder and has write permission, so uploads can
		// be checked on the local disk.
		BaseUser user = new BaseUser();
		user.setName("tiles");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(List.of(new WritePermission()));
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		String tile = Z + "/" + X + "/" + Y + ".png";
		try {
			Path configuration = configuration(dir, true, "#ff0000", "<output imagetype=\"png\">" + files(dir.resolve("tiles"))
					+ "<ftp><folder>/remote/tiles</folder></ftp></output>");
			// The FTP connection details go into a datatargets element right after the
			// datasources.
			edit(configuration, "</datasources>", "</datasources><datatargets><ftp><server>127.0.0.1</server><port>" + port
					+ "</port><username>tiles</username><password>secret</password></ftp></datatargets>");
			new Run(configuration).renderTile(Z, X, Y);
			// again, into new folders, from a working directory whose name is only a prefix of the absolute folder
			assertTrue(Files.exists(home.resolve("remote/tiles/" + tile)));
			// Moving remote away means the next upload has to create /remote/tiles again.
			Files.move(home.resolve("remote"), home.resolve("first"));
			Run run = new Run(configuration);
			// The client the run will use is put in /remo, a prefix of /remote, before rendering,
			// and the comparison after the server stops shows the tile still lands in
			// /remote/tiles.
			FTPClient client = ((FtpConnector) run.resources.getConnectableResource(FtpConnector.class)).getClient();
			client.makeDirectory("/remo");
			client.changeWorkingDirectory("/remo");
			run.renderTile(Z, X, Y);
		} finally {
			server.stop();
		}
		assertArrayEquals(Files.readAllBytes(dir.resolve("tiles/" + tile)), Files.readAllBytes(home.resolve("remote/tiles/" + tile)));
	}

	@Test
	void sqliteOutputKeepsExistingTilesAndFeedsTheSqlitedbInput() throws Exception {
		Path db = dir.resolve("tiles.sqlitedb");
		// Provider 7 is named here and read back from the info table below.
		String target = "</datasources><datatargets><sqlitedb><file>" + db + "</file><provider>7</provider></sqlitedb></datatargets>";
		byte[] stored = null;
		// Red is rendered first and blue second into the same database; stored keeps the first
		// image, and the second run must leave it unchanged.
		for (String color : new String[] { "#ff0000", "#0000ff" }) {
			Path run = Files.createDirectories(dir.resolve(color.substring(1)));
			new Run(edit(configuration(run, true, color, "<output imagetype=\"png\"><sqlitedb/></output>"), "</datasources>", target))
					.renderTile(Z, X, Y);
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
				ResultSet info = s.executeQuery("SELECT minzoom, maxzoom, center_x, center_y, zooms, provider FROM info");
				assertTrue(info.next());
				// The database keeps zoom as 17 - Z, which is 1 for Z = 16; the zooms column holds
				// the same number as text.
				assertEquals(17 - Z, info.getInt(1));
				assertEquals(17 - Z, info.getInt(2));
				assertEquals(TILE.getCenter().getX(), info.getDouble(3), 1e-9);
				assertEquals(TILE.getCenter().getY(), info.getDouble(4), 1e-9);
				assertEquals("" + (17 - Z), info.getString(5));
				assertEquals(7, info.getInt(6));
				assertEquals("de_DE", s.executeQuery("SELECT locale FROM android_metadata").getString(1));
				ResultSet tile = s.executeQuery("SELECT image FROM tiles WHERE x = " + X + " AND y = " + Y + " AND z = " + (17 - Z));
				assertTrue(tile.next());
				if (stored == null) {
					stored = tile.getBytes(1);
				}
				assertArrayEquals(stored, tile.getBytes(1), "an existing tile is not replaced");
			}
		}
		assertRoad(ImageIO.read(new ByteArrayInputStream(stored)), 0xff0000);
		// rendered from the sqlitedb input, with no rows in PostGIS
		Path input = Files.createDirectories(dir.resolve("input"));
		// This configuration draws blue and has no road rows, so the red road in its image can
		// only come from the sqlitedb datasource.
		Path configuration = edit(configuration(input, false, "#0000ff", null), "</datasources>",
				"<sqlitedb><file>" + db + "</file></sqlitedb></datasources>");
		assertRoad(renderTile(configuration, Z, X, Y), 0xff0000);
		// a sqlitedb named only among the datasources is written too, with provider 0
		Path only = Files.createDirectories(dir.resolve("only"));
		new Run(edit(configuration(only, true, "#ff0000", "<output imagetype=\"png\"><sqlitedb/></output>"), "</datasources>",
				"<sqlitedb><file>" + only.resolve("only.sqlitedb") + "</file></sqlitedb></datasources>")).renderTile(Z, X, Y);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + only.resolve("only.sqlitedb")); Statement s = c.createStatement()) {
			assertEquals(0, s.executeQuery("SELECT provider FROM info").getInt(1));
			assertTrue(s.executeQuery("SELECT image FROM tiles").next());
		}
	}

	@Test
	void dbCacheIsWrittenAndThenRenderedFromWithoutPostgis() throws Exception {
		// The missing/cache folder does not exist before the run, so the dbCache output has to
		// create it.
		Path cache = dir.resolve("missing/cache");
		new Run(configuration(dir, true, "#ff0000", "<output imagetype=\"png\">" + files(dir.resolve("tiles")) + "<dbCache><folder>"
				+ cache + "</folder></dbCache></output>")).renderTile(Z, X, Y);
		assertTrue(Files.size(cache.resolve(Z + "/" + X + "/" + Y + ".dbcache")) > 0);
		// the second run finds no rows in PostGIS
		Path second = Files.createDirectories(dir.resolve("second"));
		// The second configuration names the cache folder as a dbcache datasource.
		Path configuration = edit(configuration(second, false, "#ff0000", null), "</datasources>",
				"<dbcache><folder>" + cache + "</folder></dbcache></datasources>");
		assertRoad(renderTile(configuration, Z, X, Y), 0xff0000);
	}
}
