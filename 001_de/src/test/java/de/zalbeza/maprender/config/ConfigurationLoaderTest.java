/*
 * Tests how ConfigurationLoader reads a main XML file, loads the style file that each job names,
 * and links the parsed parts to each other. Most tests write their XML into the JUnit temporary
 * folder through config and write, call loadConfiguration, and walk the returned object tree. One
 * test reads the repository's example instead. Failures must come as ConfigurationException with
 * the offending file in the message. One test starts the embedded Jetty server to see the same
 * message reach standard error.
 */
package de.zalbeza.maprender.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.config.xml.RenderConfigurationMaprender;
import de.zalbeza.maprender.config.xml.osm.OsmLayer;
import de.zalbeza.maprender.config.xml.osm.OsmMap;
import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.config.xml.osm.OsmStyle;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmLineSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmTextSymbolizerAccessor;
import de.zalbeza.maprender.config.xml.osm.filter.OsmRuleFilterAlwaysTrue;
import de.zalbeza.maprender.resources.fonts.FontsLoader;
import de.zalbeza.maprender.resources.symbols.SymbolsCache;
import de.zalbeza.maprender.server.EmbeddedJettyServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationLoaderTest {

	/**
	 * JUnit injects a new empty folder for each test, and config and write put all their files
	 * here.
	 */
	@TempDir
	Path dir;

	/**
	 * Within one test the same loader runs several loads in a row, some failing and some
	 * succeeding.
	 */
	private final ConfigurationLoader loader = new ConfigurationLoader();

	/** Writes a main configuration with one job per given style path. */
	private String config(String... stylePaths) throws Exception {
		// With config(a, b) the main file holds two jobs, both named j, and the second one reads
		// b; with no arguments the jobs element stays empty.
		StringBuilder jobs = new StringBuilder();
		for (String stylePath : stylePaths)
			jobs.append("<job name='j'><configuration>").append(stylePath).append("</configuration></job>");
		// The main file always has the same name, so a second call within one test replaces what
		// the first one wrote.
		Path file = dir.resolve("maprender.xml");
		Files.writeString(file, "<maprender><jobs>" + jobs + "</jobs></maprender>");
		return file.toString();
	}

	private String write(String name, String content) throws Exception {
		// Files.writeString writes the content as UTF-8 and replaces any earlier file of that
		// name.
		Path file = dir.resolve(name);
		Files.writeString(file, content);
		return file.toString();
	}

	@Test
	void loadsAndLinksTheExample() throws Exception {
		// The example's paths are relative to the repository root; tests run in 001_de.
		String example = Files.readString(Path.of("../example/maprender.xml")).replace(">example/", ">../example/");
		// The rewritten copy goes to the temp folder, so the example file itself is never
		// modified.
		RenderConfiguration configuration = loader.loadConfiguration(write("example.xml", example));
		RenderConfigurationMaprender conf = configuration.getMaprenderConfiguration();

		assertEquals("slippymap", conf.getProcessing().getProjection().getName());
		assertEquals("jdbc:postgresql://127.0.0.1:5432/maprender_test", conf.getDatasources().getDb().getConnection());
		assertEquals("10", conf.getBounds().getMinzoom());
		assertTrue(conf.getServer().getRun());
		// Only the first job is inspected; its output folder shows that the path rewrite took
		// effect.
		RenderConfigurationJob job = conf.getJobs().getJobs().get(0);
		assertEquals("../example/output", job.getOutput().getFile().getFolder());

		// The job's OsmMap is the parsed style file, and loading sets its back reference to the
		// owning job.
		OsmMap map = job.getOsmMap();
		assertSame(job, map.getJob());
		assertEquals(3, map.getLayers().size());
		// For every layer, the first linked style must carry the layer's name, point back to the
		// map and have a built filter. Only the layer named places counts as having collision
		// elements, because its style holds text and markers symbolizers.
		for (OsmLayer layer : map.getLayers()) {
			OsmStyle style = layer.getStyles().get(0);
			assertEquals(layer.getName(), style.getName());
			assertSame(map, style.getParent());
			assertNotNull(style.getRules().get(0).getRuleFilter());
			assertEquals("places".equals(layer.getName()), layer.hasCollisionElements());
		}
		// findStyle returns an Optional, and get() throws if there is no roads style, which fails
		// the test.
		OsmRule roads = map.getAccessor().findStyle("roads").get().getRules().get(0);
		OsmLineSymbolizerAccessor line = roads.getLineSymbolizers().get(0).getAccessor();
		assertSame(roads, line.getParent());
		assertEquals(2f, line.getStrokeWidth());
		assertEquals(new Color(0x88, 0x88, 0x88), line.getStroke());
		OsmRule places = map.getAccessor().findStyle("places").get().getRules().get(0);
		OsmTextSymbolizerAccessor text = places.getTextSymbolizers().get(0).getAccessor();
		// Text, fontset and file values come back as Optionals that hold the raw strings, such as
		// the column reference [name].
		assertEquals("[name]", text.getValue().get());
		assertEquals(12d, text.getSize());
		assertEquals("book", text.getFontsetName().get());
		assertEquals("dot.svg", places.getMarkersSymbolizers().get(0).getAccessor().getFile().get());
		// the font and the symbol the style names are found in the configured folders
		new FontsLoader(configuration).loadFonts();
		assertTrue(configuration.getLoadedFonts().containsKey("DejaVu Sans"));
		// A width of 6 shows that the file was found and read, not just named.
		assertEquals(6, new SymbolsCache(configuration).getSymbol("dot.svg").getWidth());
	}

	@Test
	void errorsNameTheFile() throws Exception {
		Path missing = dir.resolve("missing.xml");
		// Nothing is ever created at missing.xml, so the loader has to fail before any parsing.
		ConfigurationException e = assertThrows(ConfigurationException.class, () -> loader.loadConfiguration(missing.toString()));
		assertTrue(e.getMessage().contains(missing.toAbsolutePath().toString()), e.getMessage());
		// a directory counts as missing
		assertThrows(ConfigurationException.class, () -> loader.loadConfiguration(dir.toString()));

		// The root element is never closed, so the XML can't be parsed; here the message only has
		// to contain the path as it was passed in.
		String broken = write("broken.xml", "<maprender><jobs>");
		e = assertThrows(ConfigurationException.class, () -> loader.loadConfiguration(broken));
		assertTrue(e.getMessage().contains(broken), e.getMessage());

		// The main file is valid, but its one job names a style file that does not exist.
		String missingStyle = dir.resolve("nostyle.xml").toString();
		e = assertThrows(ConfigurationException.class, () -> loader.loadConfiguration(config(missingStyle)));
		assertTrue(e.getMessage().contains(missingStyle), e.getMessage());

		// Both files exist and the main file parses, so this failure must come from parsing the
		// style.
		String brokenStyle = write("brokenstyle.xml", "<Map><Style>");
		e = assertThrows(ConfigurationException.class, () -> loader.loadConfiguration(config(brokenStyle)));
		assertTrue(e.getMessage().contains(brokenStyle), e.getMessage());
	}

	@Test
	void serverThreadLogsTheLoaderMessage() throws Exception {
		Path missing = dir.resolve("missing.xml");
		// System.err is swapped for a buffer and put back in finally, so a failed wait can't leave
		// later tests writing into the buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush pushes each write into the buffer at once, so the polling loop can see it.
		System.setErr(new PrintStream(log, true));
		try {
			// The loader's message comes from a server thread, so the test polls for it instead of
			// checking right after this call.
			new EmbeddedJettyServer().startServer(missing.toString(), null);
			// It polls at most 100 times with 50 ms pauses, about 5 seconds in all, and stops as
			// soon as the message shows up.
			for (int i = 0; i < 100 && !log.toString().contains("Configuration file does not exist"); i++)
				Thread.sleep(50);
		} finally {
			System.setErr(err);
		}
		// The full message must contain the absolute path of the missing file.
		assertTrue(log.toString().contains("Configuration file does not exist: " + missing.toAbsolutePath()), log.toString());
	}

	@Test
	void linksStylesByNameAndSkipsMissingOnes() throws Exception {
		// There are three styles and three layers: l1 names an existing style, a missing one and
		// one with different case, l2 names only line, and l3 names none.
		String style = write("style.xml", "<Map>"
				+ "<Style name='text'><Rule><Filter>[a] = 1</Filter><TextSymbolizer>[name]</TextSymbolizer></Rule></Style>"
				+ "<Style name='line'><Rule><LineSymbolizer/></Rule></Style>"
				+ "<Style name='unused'><Rule><Filter>[b] = 2</Filter></Rule></Style>"
				+ "<Layer name='l1'><StyleName>line</StyleName><StyleName>nosuchstyle</StyleName><StyleName>Text</StyleName></Layer>"
				+ "<Layer name='l2'><StyleName>line</StyleName></Layer>"
				+ "<Layer name='l3'/></Map>");
		// The same style file is used by two jobs and the second job's map is checked, so linking
		// must also hold when a file is loaded more than once.
		OsmMap map = loader.loadConfiguration(config(style, style)).getMaprenderConfiguration().getJobs().getJobs().get(1).getOsmMap();
		// Styles and layers are read by position, in the order the document lists them.
		OsmStyle text = map.getStyles().get(0), line = map.getStyles().get(1), unused = map.getStyles().get(2);
		OsmLayer l1 = map.getLayers().get(0), l2 = map.getLayers().get(1), l3 = map.getLayers().get(2);

		// names match ignoring case; a missing style name is skipped, the others keep their order
		assertEquals(java.util.List.of(line, text), l1.getStyles());
		assertTrue(l3.getStyles().isEmpty());
		// a layer is flagged when one of its styles holds text, shield or markers symbolizers
		assertTrue(l1.hasCollisionElements());
		assertFalse(l2.hasCollisionElements());
		assertFalse(l3.hasCollisionElements());
		// filters are built only for linked styles, parents are set for all
		assertEquals("[a] = 1", text.getRules().get(0).getRuleFilter().getFilter().getFilterDescription());
		// The unused style's rule does have a Filter element, but no layer links the style, so it
		// keeps the always-true filter instead of [b] = 2.
		assertTrue(unused.getRules().get(0).getRuleFilter().getFilter() instanceof OsmRuleFilterAlwaysTrue);
		assertSame(map, unused.getParent());
		assertSame(unused, unused.getRules().get(0).getParent());
		// Symbolizer accessors point back to their rule, which closes the chain map, style, rule,
		// symbolizer.
		assertSame(text.getRules().get(0), text.getRules().get(0).getTextSymbolizers().get(0).getAccessor().getParent());
	}

	@Test
	void withoutJobsAnEmptyConfigurationIsReturned() throws Exception {
		// The file has no jobs element at all, so the jobs getter returns null rather than an
		// empty list, while processing is still read and threads becomes the int 1.
		RenderConfiguration conf = loader.loadConfiguration(write("nojobs.xml", "<maprender><processing><threads>1</threads></processing></maprender>"));
		assertNull(conf.getMaprenderConfiguration().getJobs());
		assertEquals(1, conf.getMaprenderConfiguration().getProcessing().getThreads());
	}
}
