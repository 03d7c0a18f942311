/*
 * Builds an OsmRuleFilter for one rule and evaluates it against a one-row KML result set, covering
 * comparison operators, null and empty values, nested and/or conditions, and the rule's scale
 * bounds.
 */
package de.zalbeza.maprender.config.xml.osm.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.datasource.RenderResultSetCache;
import de.zalbeza.maprender.resources.kml.KmlResultSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Rule filters against one row highway=primary, lanes=2, name=Main (no ref), as OsmRenderer asks them. */
class OsmRuleFilterTest {

	/**
	 * buildFilter turns the rule's filter text into what matchesResultSet evaluates, and next()
	 * moves the result set onto its only row before the cache wraps it.
	 */
	static boolean matches(String filter, String minScale, String maxScale, double scale) throws Exception {
		OsmRule rule = new OsmRule();
		rule.setFilter(filter);
		rule.setMinScaleDenominator(minScale);
		rule.setMaxScaleDenominator(maxScale);
		OsmRuleFilter ruleFilter = new OsmRuleFilter("all", rule);
		ruleFilter.buildFilter();
		KmlResultSet row = new KmlResultSet();
		// Column names and values go in as parallel lists, and every value is a string, lanes
		// included.
		row.addEntry(new ArrayList<>(List.of("highway", "lanes", "name")), new ArrayList<>(List.of("primary", "2", "Main")));
		row.next();
		return ruleFilter.matchesResultSet(new RenderResultSetCache(row), scale).matches();
	}

	/**
	 * The absent ref column counts as null, as empty and as not equal to 'no', while comparing it
	 * or the text Main with > 1 gives false. The last case passes no filter and matches.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"[highway] = 'primary'|true", "[highway] = 'PRIMARY'|true", "[highway] = 'secondary'|false",
			"[highway] != 'secondary'|true", "[lanes] > 1|true", "[lanes] < 2|false", "[lanes] >= 2|true", "[lanes] <= 1|false",
			"[lanes] &gt; 1|true", "[ref] = null|true", "[name] != null|true", "[ref] = ''|true", "[ref] != 'no'|true",
			"[ref] > 1|false", "[name] > 1|false",
			"([highway] = 'primary') and ([lanes] > 2)|false", "([highway] = 'secondary') or ([lanes] = 2)|true",
			"([highway] = 'primary') and (([name] = 'x') or ([lanes] = 2))|true", "([highway] = 'primary') or [lanes] = 5|true",
			"|true" })
	void operatorsAndConditions(String filter, boolean expected) throws Exception {
		// Scale 5000 and no scale bounds, so only the filter decides.
		assertEquals(expected, matches(filter, null, null, 5000));
	}

	/**
	 * An empty field becomes null and leaves that bound open. Scale 10000 equal to the maximum
	 * still matches and 20000 does not, while 5000 fails both a minimum of 6000 and a maximum of
	 * 4000.
	 */
	@ParameterizedTest
	@CsvSource({ "1000,10000,5000,true", "1000,10000,10000,true", "1000,10000,20000,false", "6000,,5000,false", ",4000,5000,false" })
	void scaleDenominatorsBoundTheRule(String min, String max, double scale, boolean expected) throws Exception {
		assertEquals(expected, matches("[highway] = 'primary'", min, max, scale));
	}
}
