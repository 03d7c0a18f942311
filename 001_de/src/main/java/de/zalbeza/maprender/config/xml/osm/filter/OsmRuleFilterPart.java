/*
 * Base node of the rule filter tree, holding the raw description text and an ordered list of child
 * parts. Subclasses replace matchesResultSet, and their copy constructors turn a plain part into a
 * condition or operator. The default evaluation only forwards to the first child and returns false
 * without children. isOperator tells whether the description names a combinator; for example "AND"
 * lowercases to "and" and matches.
 */
package de.zalbeza.maprender.config.xml.osm.filter;

import de.zalbeza.maprender.datasource.RenderResultSetCache;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmRuleFilterPart {
	protected Logger log = LoggerFactory.getLogger(getClass());
	protected String filterDescription;
	protected ArrayList<OsmRuleFilterPart> subFilters = new ArrayList<OsmRuleFilterPart>();

    public OsmRuleFilterPart(final String filterDescription) {
		this.filterDescription = filterDescription;
	}

	public String getFilterDescription() {
		return filterDescription;
	}

	public void setFilterDescription(final String filterDescription) {
		this.filterDescription = filterDescription;
	}

	public ArrayList<OsmRuleFilterPart> getSubFilters() {
		return subFilters;
	}

	public void setSubFilters(final ArrayList<OsmRuleFilterPart> subFilters) {
		this.subFilters = subFilters;
	}

	public boolean isOperator() {
		if (OsmRuleFilterOperator.OPERATORS.contains(filterDescription.toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Children after the first are never evaluated here.
	 */
	public boolean matchesResultSet(final RenderResultSetCache resultSetCache,
			final OsmRuleFilterResult filterResult) {
		if (getSubFilters().size() > 0) {
			boolean result = getSubFilters().get(0).matchesResultSet(resultSetCache, filterResult);
			return result;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "OsmRuleFilterPart[filterDescription=" + filterDescription + "]";
	}
    
}
