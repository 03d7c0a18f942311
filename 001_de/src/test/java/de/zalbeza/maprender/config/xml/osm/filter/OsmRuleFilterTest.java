package de.zalbeza.maprender.config.xml.osm.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.TestSupport;
import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.datasource.RenderResultSetCache;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rule filters matched against one database row: highway=primary, lanes=5, oneway=null, name=''.
 */
class OsmRuleFilterTest {

	private static Connection connection;
	private static ResultSet row;

	@BeforeAll
	static void row() throws Exception {
		connection = DriverManager.getConnection(TestSupport.DB_URL, TestSupport.DB_USER, TestSupport.DB_PASSWORD);
		row = connection.createStatement().executeQuery(
				"SELECT 'primary' AS highway, '5' AS lanes, NULL::text AS oneway, '' AS name");
		row.next();
	}

	@AfterAll
	static void close() throws Exception {
		connection.close();
	}

	private static OsmRuleFilter filter(String filter, String minScale, String maxScale) {
		OsmRule rule = new OsmRule();
		rule.setFilter(filter);
		rule.setMinScaleDenominator(minScale);
		rule.setMaxScaleDenominator(maxScale);
		OsmRuleFilter ruleFilter = new OsmRuleFilter("first", rule);
		ruleFilter.buildFilter();
		return ruleFilter;
	}

	private static boolean matches(String filter) {
		return filter(filter, null, null).matchesResultSet(new RenderResultSetCache(row), 1000).matches();
	}

	@Test
	void conditionsCompareTextIgnoringCase() {
		assertTrue(matches("[highway] = 'primary'"));
		assertTrue(matches("[highway] = \"PRIMARY\""));
		assertTrue(matches("[highway] = primary"));
		assertFalse(matches("[highway] = 'secondary'"));
		assertTrue(matches("[highway] != 'secondary'"));
		assertFalse(matches("[highway] != 'primary'"));
	}

	@Test
	void conditionsCompareNumbers() {
		assertTrue(matches("[lanes] > 4"));
		assertFalse(matches("[lanes] > 5"));
		assertTrue(matches("[lanes] >= 5"));
		assertTrue(matches("[lanes] < 6"));
		assertFalse(matches("[lanes] < 5"));
		assertTrue(matches("[lanes] <= 5"));
		// the escaped forms of the operators
		assertTrue(matches("[lanes] &gt; 4"));
		assertTrue(matches("[lanes] &le; 5"));
		// a missing value or a text that is no number never matches
		assertFalse(matches("[oneway] < 1"));
		assertFalse(matches("[highway] > 1"));
		// an unknown operator never matches
		assertFalse(matches("[lanes] == 5"));
	}

	@Test
	void conditionsOnMissingValues() {
		assertTrue(matches("[oneway] = null"));
		assertFalse(matches("[highway] = null"));
		assertTrue(matches("[highway] != null"));
		assertFalse(matches("[oneway] != null"));
		// a quoted 'null' is text
		assertFalse(matches("[oneway] = 'null'"));
		// a missing value is unequal to no and false, and equal to ''
		assertFalse(matches("[oneway] = 'no'"));
		assertTrue(matches("[oneway] != 'false'"));
		assertTrue(matches("[oneway] = ''"));
		// an empty text is not missing
		assertFalse(matches("[name] = null"));
	}

	@Test
	void operatorsCombineBracketedConditions() {
		assertTrue(matches("([highway] = 'primary') and ([lanes] > 2)"));
		assertFalse(matches("([highway] = 'primary') and ([lanes] > 9)"));
		assertTrue(matches("([highway] = 'trunk') OR ([lanes] > 2)"));
		assertFalse(matches("([highway] = 'trunk') or ([lanes] > 9)"));
		assertTrue(matches("(([highway] = 'trunk') or ([lanes] = 5)) and ([oneway] = null)"));
		// no precedence: the leftmost operator becomes the root, so this reads a and (b or c)
		assertFalse(matches("([highway] = 'trunk') and ([lanes] = 9) or ([lanes] = 5)"));
		assertTrue(matches("([lanes] = 5) or ([lanes] = 9) and ([highway] = 'trunk')"));
		OsmRuleFilterPart root = filter("([a] = 1) and ([b] = 2) or ([c] = 3)", null, null).getFilter();
		OsmRuleFilterPart and = root.getSubFilters().get(0);
		assertEquals("and", and.getFilterDescription());
		assertEquals("or", and.getSubFilters().get(1).getFilterDescription());
	}

	@Test
	void emptyFilterAndScaleRange() {
		assertTrue(matches(null));
		assertTrue(matches("  "));
		// the denominator range is inclusive; without a filter only the range decides
		assertTrue(filter(null, "1000", "1000").matchesResultSet(new RenderResultSetCache(row), 1000).matches());
		assertFalse(filter(null, "1001", null).matchesResultSet(new RenderResultSetCache(row), 1000).matches());
		assertFalse(filter("[highway] = 'primary'", null, "999").matchesResultSet(new RenderResultSetCache(row), 1000).matches());
	}
}
