/*
 * Filter part that matches every result set; the rule filter uses it when a rule's filter text is
 * missing or blank, and for its default match-all filter.
 */
package de.zalbeza.maprender.config.xml.osm.filter;

import de.zalbeza.maprender.datasource.RenderResultSetCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmRuleFilterAlwaysTrue extends OsmRuleFilterPart{


	protected Logger log = LoggerFactory.getLogger(getClass());
	

	
	public OsmRuleFilterAlwaysTrue(String filterDescription) {
		super(filterDescription);
	}

	/**
	 * Ignores both arguments and leaves filterResult untouched, so only the caller's
	 * scale-denominator check can reject a rule.
	 */
	@Override
	public boolean matchesResultSet(RenderResultSetCache resultSetCache, OsmRuleFilterResult filterResult){
		return true;
	}

	
	@Override
	public String toString() {
		return "OsmRuleFilterAlwaysTrue[filterDescription="+filterDescription+"]";
	}

	
}
