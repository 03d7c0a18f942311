package de.zalbeza.maprender;

import de.zalbeza.maprender.config.ConfigurationLoader;
import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.datasource.IRenderDatasource;
import de.zalbeza.maprender.datasource.PooledRenderDatasource;
import de.zalbeza.maprender.datasource.osm.PostgresCache;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.licenselib.LicenseContainer;
import de.zalbeza.maprender.metrics.PerformanceMetrics;
import de.zalbeza.maprender.metrics.StopWatch;
import de.zalbeza.maprender.renderer.progress.RenderProgressTracking;
import de.zalbeza.maprender.request.RenderManager;
import de.zalbeza.maprender.request.RenderRequest;
import de.zalbeza.maprender.request.RenderRequestAllJobsProgress;
import de.zalbeza.maprender.request.RenderRequestJobProgress;
import de.zalbeza.maprender.request.RenderRequestThread;
import de.zalbeza.maprender.request.RenderRequestThreadManager;
import de.zalbeza.maprender.request.RenderRequestZoomInfo;
import de.zalbeza.maprender.resources.ConnectableResourceManager;
import de.zalbeza.maprender.resources.fonts.FontsLoader;
import de.zalbeza.maprender.resources.height.HeightTileAccessor;
import de.zalbeza.maprender.resources.kml.KmlFileCache;
import de.zalbeza.maprender.resources.output.RenderOutputQueue;
import de.zalbeza.maprender.resources.output.format.AbstractMapTileOutput;
import de.zalbeza.maprender.resources.output.format.OutputFormatFactory;
import de.zalbeza.maprender.resources.symbols.SymbolsCache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.imageio.ImageIO;

/**
 * Renders tiles behind the licence check, joining the program's classes as
 * RenderManager.startRendering does once its check has passed: ConfigurationLoader, FontsLoader and
 * SymbolsCache, PooledRenderDatasource, ConnectableResourceManager, OutputFormatFactory, then one
 * RenderRequest per tile run by RenderRequestThread (or, for a whole area, RenderManager's
 * computeRenderRequests and RenderRequestThreadManager) through OsmRenderer into the job's
 * RenderOutputQueue. The licence is TestSupport's in-memory one.
 */
public final class RenderTestSupport {

	public static final String FONTS = "/usr/share/fonts/truetype/dejavu";
	public static final String[] TABLES = { "planet_osm_line", "planet_osm_polygon", "planet_osm_point" };

	private RenderTestSupport() {
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(TestSupport.DB_URL, TestSupport.DB_USER, TestSupport.DB_PASSWORD);
	}

	/** Drops and recreates the three osm2pgsql tables with the given text tag columns. */
	public static void createTables(String... tagColumns) throws Exception {
		StringBuilder columns = new StringBuilder();
		for (String column : tagColumns) {
			columns.append('"').append(column).append("\" text, ");
		}
		try (Connection c = connect(); Statement s = c.createStatement()) {
			for (String table : TABLES) {
				s.execute("DROP TABLE IF EXISTS " + table);
				s.execute("CREATE TABLE " + table + " (osm_id bigserial, " + columns + "way geometry(Geometry,3857))");
			}
		}
	}

	/** Inserts one row: a WKT geometry in EPSG:4326 stored in EPSG:3857, then tag column/value pairs. */
	public static void insert(String table, String wkt4326, String... tags) throws Exception {
		StringBuilder columns = new StringBuilder("way");
		StringBuilder values = new StringBuilder("ST_Transform(ST_GeomFromText(?, 4326), 3857)");
		for (int i = 0; i < tags.length; i += 2) {
			columns.append(", \"").append(tags[i]).append('"');
			values.append(", ?");
		}
		try (Connection c = connect();
				PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")")) {
			p.setString(1, wkt4326);
			for (int i = 1; i < tags.length; i += 2) {
				p.setString(i / 2 + 2, tags[i]);
			}
			p.executeUpdate();
		}
	}

	/** A style layer reading the given table (or sub-select) through the given styles. */
	public static String layer(String name, String table, String... styles) {
		StringBuilder xml = new StringBuilder("<Layer name=\"" + name + "\" srs=\"epsg:3857\">");
		for (String style : styles) {
			xml.append("<StyleName>").append(style).append("</StyleName>");
		}
		return xml.append("<Datasource><Parameter name=\"table\">").append(table)
				.append("</Parameter><Parameter name=\"geometry_field\">way</Parameter></Datasource></Layer>").toString();
	}

	/**
	 * Writes style.xml (a Map with the given body) and configuration.xml into dir: the test database,
	 * the DejaVu fonts, dir as symbols folder, the given output element (null: png files in dir/tiles),
	 * bounds "left,top,right,bottom" and zoom range. Returns the configuration file.
	 */
	public static Path writeConfiguration(Path dir, String mapBody, String output, String bounds, int minZoom,
			int maxZoom, int threads) throws Exception {
		Path style = dir.resolve("style.xml");
		Files.writeString(style, "<Map srs=\"epsg:3857\" background-color=\"#ffffff\">"
				+ "<FontSet name=\"book\"><Font face-name=\"DejaVu Sans\"/></FontSet>" + mapBody + "</Map>");
		if (output == null) {
			output = "<output imagetype=\"png\"><file><folder>" + dir.resolve("tiles") + "/</folder></file></output>";
		}
		Path configuration = dir.resolve("configuration.xml");
		Files.writeString(configuration, "<maprender><datasources><db><connection>" + TestSupport.DB_URL
				+ "</connection><user>" + TestSupport.DB_USER + "</user><password>" + TestSupport.DB_PASSWORD
				+ "</password></db><fonts><folder>" + FONTS + "</folder></fonts><symbols><folder>" + dir
				+ "/</folder></symbols></datasources><processing><threads>" + threads
				+ "</threads><metrics>false</metrics></processing><bounds><boundingbox>" + bounds
				+ "</boundingbox><minzoom>" + minZoom + "</minzoom><maxzoom>" + maxZoom + "</maxzoom></bounds>"
				+ "<jobs><job name=\"test\"><configuration>" + style + "</configuration>" + output
				+ "</job></jobs></maprender>");
		return configuration;
	}

	/** The program's classes joined for the configuration's first job, ready to render. */
	public static class Run {
		public final RenderConfiguration configuration;
		public final RenderConfigurationJob job;
		public final PooledRenderDatasource datasource;
		public final ConnectableResourceManager resources = new ConnectableResourceManager();
		public final AbstractMapTileOutput tileOutputter;
		public final PerformanceMetrics metrics;
		public final RenderRequestAllJobsProgress progress = new RenderRequestAllJobsProgress();
		public final RenderRequestJobProgress jobProgress;
		public final RenderOutputQueue outputQueue = new RenderOutputQueue();

		public Run(Path configurationFile) throws Exception {
			configuration = new ConfigurationLoader().loadConfiguration(configurationFile.toString());
			job = configuration.getMaprenderConfiguration().getJobs().getJobs().get(0);
			int threads = configuration.getMaprenderConfiguration().getProcessing().getThreads();
			metrics = new PerformanceMetrics(threads);
			FontsLoader fontsLoader = new FontsLoader(configuration);
			fontsLoader.loadFonts();
			fontsLoader.checkForMissingFonts();
			configuration.setSymbolsCache(new SymbolsCache(configuration));
			datasource = datasource(configuration);
			datasource.connect(threads);
			resources.registerConnectableResources(configuration);
			resources.connectAllConnectableResources();
			tileOutputter = OutputFormatFactory.getInstance()
					.getMapTileOutputter(configuration.getMaprenderConfiguration().getProcessing().getProjection());
			jobProgress = new RenderRequestJobProgress(job.getName(), false, progress);
			progress.addJob(jobProgress);
			outputQueue.init(job.getOutput());
		}

		/** The datasource the run connects; tests may hand in their own. */
		protected PooledRenderDatasource datasource(RenderConfiguration configuration) {
			return new PooledRenderDatasource(configuration);
		}

		/** Counts the given tiles of a zoom level into the job's progress, as computeRenderRequests does. */
		public void expect(int zoom, long tiles) {
			jobProgress.addZoomLevel(zoom, tiles, 0);
			jobProgress.setTilesCount(jobProgress.getTilesCount() + tiles);
		}

		public RenderRequest request(int zoom, int x, int y) {
			BoundingBox latLonTile = tileOutputter.getBoundingBoxForTile(zoom, x, y);
			return new RenderRequest(job.getOsmMap().getAccessor(), new RenderRequestZoomInfo(zoom, zoom, zoom),
					latLonTile, tileOutputter.getScaleDenominator(zoom, 45), new Point(x, y), configuration, 1, 1, 1,
					System.nanoTime(), 1, new HeightTileAccessor(configuration.getMaprenderConfiguration().getDatasources()),
					metrics, datasource, new KmlFileCache(), resources, jobProgress, outputQueue, tileOutputter,
					TestSupport.license(), new RenderProgressTracking(configuration, job),
					(PostgresCache) resources.getConnectableResource(PostgresCache.class));
		}

		/** Renders the given tiles (x, y pairs) of one zoom level one after another on this thread and closes the run. */
		public void renderTile(int zoom, int... xy) {
			expect(zoom, xy.length / 2);
			for (int i = 0; i < xy.length; i += 2) {
				new RenderRequestThread(request(zoom, xy[i], xy[i + 1]), metrics).run();
			}
			close();
		}

		/**
		 * Renders every tile of the configured bounds and zoom range as RenderManager.startRendering does
		 * once the licence has passed: its computeRenderRequests, with the given licence, queues them on a
		 * RenderRequestThreadManager. Waits for RenderManager.allThreadsFinishedCallback, which closes the
		 * run, and returns the progress monitor the run filled.
		 */
		public RenderRequestAllJobsProgress renderArea(LicenseContainer license) throws Exception {
			RenderManager manager = RenderManager.getSingleton();
			// startRendering starts this stop watch before the thread manager exists
			set(manager, "totalDurationStopwatch", StopWatch.start(true));
			set(manager, "allThreadsFinishedCallbackReceived", false);
			RenderRequestAllJobsProgress monitor = new RenderRequestAllJobsProgress();
			RenderRequestThreadManager threadManager = new RenderRequestThreadManager(configuration, datasource,
					resources, metrics, manager, monitor);
			Method compute = RenderManager.class.getDeclaredMethod("computeRenderRequests", RenderConfiguration.class,
					IRenderDatasource.class, ConnectableResourceManager.class, RenderRequestThreadManager.class,
					PerformanceMetrics.class, RenderRequestAllJobsProgress.class, LicenseContainer.class,
					AbstractMapTileOutput.class);
			compute.setAccessible(true);
			compute.invoke(manager, configuration, datasource, resources, threadManager, metrics, monitor, license,
					tileOutputter);
			Field done = field(manager, "allThreadsFinishedCallbackReceived");
			for (long end = System.currentTimeMillis() + 60000; !(Boolean) done.get(manager)
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(50);
			}
			return monitor;
		}

		public void close() {
			resources.disconnectAllConnectableResources();
			datasource.disconnect();
		}

		/** The tile the file output wrote, or null. */
		public BufferedImage tile(int zoom, int x, int y) throws Exception {
			File file = new File(job.getOutput().getFile().getFolder(), zoom + "/" + x + "/" + y + ".png");
			return file.exists() ? ImageIO.read(file) : null;
		}
	}

	private static Field field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	/** Loads the configuration, renders one tile and returns the PNG the file output wrote (or null). */
	public static BufferedImage renderTile(Path configuration, int zoom, int x, int y) throws Exception {
		Run run = new Run(configuration);
		run.renderTile(zoom, x, y);
		return run.tile(zoom, x, y);
	}
}
