/*
 * Starts embedded servers on free loopback ports from config files written into a temporary
 * folder, then talks to them over HTTP with the JDK client. start() picks a port, writes a config
 * that serves the temporary folder, starts the server with RenderManager's singleton and records
 * it so stop() can shut it down after each test. It then polls until the port accepts connections.
 * The last test instead launches the whole program in separate JVMs and judges each one by its log
 * file, whether it is still alive, and its /status answer.
 */
package de.zalbeza.maprender.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.request.RenderManager;
import de.zalbeza.maprender.request.RenderRequestJobProgress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The embedded server as MapRender starts it from the server element of the configuration: the
 * output folder, /status and /googleearth, no server when none is configured to run, and the end of
 * the program after a refused licence or a start error.
 */
class EmbeddedJettyServerTest {

	/**
	 * JUnit gives each test a fresh folder, which holds the config files and is also the folder
	 * the server serves.
	 */
	@TempDir
	Path dir;

	/**
	 * Every server start() makes is kept here, so stop() frees its port after each test even when
	 * an assertion fails.
	 */
	private final List<EmbeddedJettyServer> servers = new ArrayList<>();

	@AfterEach
	void stop() {
		servers.forEach(EmbeddedJettyServer::stopServer);
	}

	/**
	 * Binding port 0 lets the system choose a free port; the socket is closed before returning so
	 * the server can bind that port itself.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Wraps the given server element in a maprender root, writes it into the temporary folder and
	 * returns the path as a string, the form that startServer and -c take.
	 */
	private String config(String name, String server) throws IOException {
		return Files.writeString(dir.resolve(name), "<maprender>" + server + "</maprender>").toString();
	}

	/**
	 * run is always true here; the daemon value goes verbatim into its element, and tests that
	 * need run off replace the text afterwards.
	 */
	private String serverXml(int port, String daemon) {
		return "<server><run>true</run><port>" + port + "</port><folder>" + dir + "</folder><daemon>" + daemon
				+ "</daemon></server>";
	}

	/**
	 * Polls at most 100 times with 100 ms pauses, about 10 s; the port is returned even if it
	 * never opens, so a failed start shows up later as a refused request.
	 */
	private int start() throws Exception {
		int port = freePort();
		EmbeddedJettyServer server = new EmbeddedJettyServer();
		servers.add(server);
		server.startServer(config("server.xml", serverXml(port, "false")), RenderManager.getSingleton());
		for (int i = 0; i < 100 && !listening(port); i++) {
			Thread.sleep(100);
		}
		return port;
	}

	/**
	 * A successful TCP connect counts as listening; any IOException counts as not.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static HttpResponse<String> get(int port, String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void servesTheOutputFolder() throws Exception {
		Files.writeString(dir.resolve("tile.txt"), "tile content");
		int port = start();
		HttpResponse<String> listing = get(port, "/");
		assertEquals(200, listing.statusCode());
		assertTrue(listing.body().contains("tile.txt"), listing.body());
		assertEquals("tile content", get(port, "/tile.txt").body());
	}

	@Test
	void statusAnswersTheProgress() throws Exception {
		int port = start();
		// With no jobs in the singleton's progress monitor, the whole answer is the single line
		// allDone=true.
		HttpResponse<String> empty = get(port, "/status");
		assertEquals(200, empty.statusCode());
		assertTrue(empty.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
		assertEquals("allDone=true", empty.body().trim());

		// This list is shared state of the singleton; the test adds to it directly and clears it
		// in finally so other tests again see no jobs.
		ArrayList<RenderRequestJobProgress> jobs = RenderManager.getSingleton().getProgressMonitor().getJobs();
		RenderRequestJobProgress job = new RenderRequestJobProgress("roads", false, null);
		job.setTilesCount(5);
		// Zoom 3 starts with 5 tiles and 1 already done, so after one more done tile its line
		// reads tilesDone=2 and tilesDoneAtStart=1, while the job line counts only this run's
		// tile: tilesDone=1, tilesDoneAtStart=0.
		job.addZoomLevel(3, 5, 1);
		job.addTileDone(3);
		job.addTileFailed(3);
		jobs.add(job);
		// A null entry must be reported as "job 1: skipped=true" rather than breaking the listing.
		jobs.add(null);
		try {
			// Splitting on \r?\n accepts either line ending in the answer.
			String[] lines = get(port, "/status").body().split("\r?\n");
			assertEquals("job 0: name=roads, skipped=false, tilesCount=5, tilesDone=1, tilesFailed=1, "
					+ "tilesDoneAtStart=0, done=false", lines[0]);
			assertEquals("\tzoom 3: tilesCount=5, tilesDone=2, tilesFailed=1, tilesDoneAtStart=1, done=false", lines[1]);
			assertEquals("job 1: skipped=true", lines[2]);
			assertEquals("allDone=false", lines[3]);
		} finally {
			jobs.clear();
		}
	}

	@Test
	void googleEarthAnswersOneGroundOverlayPerTile() throws Exception {
		int port = start();
		// BBOX is given as min lon, min lat, max lon, max lat; tileServer becomes the prefix of
		// every href checked below.
		HttpResponse<String> kml = get(port, "/googleearth?BBOX=7.5,47.5,8.5,48.5&tileServer=http://127.0.0.1:" + port);
		assertEquals(200, kml.statusCode());
		assertTrue(kml.body().contains("<kml xmlns=\"http://earth.google.com/kml/2.2\">"));
		// a side of 1 degree wants tiles of at least 0.1 degree: zoom 11, x 1066..1072, y 707..716
		Matcher href = Pattern.compile("<href>http://127\\.0\\.0\\.1:" + port + "/11/(\\d+)/(\\d+)\\.png</href>")
				.matcher(kml.body());
		List<String> tiles = new ArrayList<>();
		while (href.find()) {
			tiles.add(href.group(1) + "/" + href.group(2));
		}
		// x 1066..1072 is 7 columns and y 707..716 is 10 rows, so 7 × 10 = 70 tiles.
		assertEquals(70, tiles.size());
		// Limit -1 keeps trailing empty pieces, so the piece count minus one equals the number of
		// GroundOverlay tags.
		assertEquals(70, kml.body().split("<GroundOverlay>", -1).length - 1);
		// The first href holds the smallest x and y, the last the largest.
		assertEquals("1066/707", tiles.get(0));
		assertEquals("1072/716", tiles.get(69));

		// Without BBOX the answer is still 200, but with an empty body.
		HttpResponse<String> noBox = get(port, "/googleearth");
		assertEquals(200, noBox.statusCode());
		assertEquals("", noBox.body());
	}

	@Test
	void noServerWhenConfiguredNotToRun() throws Exception {
		int port = freePort();
		String notToRun = config("off.xml", serverXml(port, "false").replace("<run>true", "<run>false"));
		new EmbeddedJettyServer().startServer(notToRun, RenderManager.getSingleton());
		// Nothing can be polled for here, so a fixed 3 s wait gives a wrongly started server time
		// to open the port.
		Thread.sleep(3000);
		assertFalse(listening(port));
	}

	@Test
	void programEndsAfterARefusedLicenceOrAStartErrorUnlessTheServerIsDaemon() throws Exception {
		// Only the daemon run gets a port the test later queries; the other two runs get ports
		// that are never checked.
		int port = freePort();
		// No -l argument and no licence file near the work folder, so the program must log "no
		// valid license found" and end.
		Process ending = mapRender("ending", serverXml(freePort(), "false"));
		// A blank value after -l must be refused with the nonempty file name message, and the
		// program must end.
		Process blankLicence = mapRender("blank", serverXml(freePort(), "false"), "-l", " ");
		Process daemon = mapRender("daemon", serverXml(port, "true"));
		try {
			boolean ended = ending.waitFor(60, TimeUnit.SECONDS);
			String log = Files.readString(dir.resolve("ending.log"));
			assertTrue(ended, log);
			assertTrue(log.contains("no valid license found"), log);
			ended = blankLicence.waitFor(60, TimeUnit.SECONDS);
			log = Files.readString(dir.resolve("blank.log"));
			assertTrue(ended, log);
			assertTrue(log.contains("You need to provide a nonempty file name for the license file"), log);
			// Waits up to 300 × 100 ms, about 30 s, until the daemon's log shows "stopServer:
			// stopped" and its port accepts connections.
			for (int i = 0; i < 300 && !(Files.readString(dir.resolve("daemon.log")).contains("stopServer: stopped") && listening(port)); i++) {
				Thread.sleep(100);
			}
			assertTrue(daemon.isAlive());
			assertEquals(200, get(port, "/status").statusCode());
		} finally {
			// Killed in finally so no child JVM, above all the daemon, outlives the test.
			ending.destroyForcibly();
			blankLicence.destroyForcibly();
			daemon.destroyForcibly();
		}
	}

	/** Starts the program in its own JVM, in a folder without licence files (nor in ../license), with more arguments after -c. */
	private Process mapRender(String name, String server, String... args) throws IOException {
		Path work = Files.createDirectories(dir.resolve(name).resolve("work"));
		// Uses the running JVM's java binary and class path, headless, with the config written
		// under the run's name.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "de.zalbeza.maprender.startup.MapRender", "-c", config(name + ".xml", server)));
		command.addAll(List.of(args));
		// stdout and stderr go together into <name>.log in the temporary folder, which the test
		// reads back.
		return new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(name + ".log").toFile()).start();
	}
}
