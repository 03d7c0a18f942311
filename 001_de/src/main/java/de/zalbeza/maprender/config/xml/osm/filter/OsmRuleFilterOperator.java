/*
 * Combines the first two child filter parts with "and" or "or", matched case-insensitively against
 * the description. Java's short-circuit operators skip the right child, which then leaves no trace
 * entry, when the left already decides. The children's trace entries are bracketed by "description
 * (" and ") " in the shared OsmRuleFilterResult. An unknown operator closes with "none) " and
 * returns false.
 */
package de.zalbeza.maprender.config.xml.osm.filter;

import de.zalbeza.maprender.datasource.RenderResultSetCache;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmRuleFilterOperator extends OsmRuleFilterPart {
	protected Logger log = LoggerFactory.getLogger(getClass());

	public static final String OPERATOR_AND = "and";
	public static final String OPERATOR_OR = "or";
	/**
	 * Lower-case operator names that OsmRuleFilterPart.isOperator compares the lowercased
	 * description against.
	 */
	public final static List<String> OPERATORS;
	static {
		OPERATORS = new ArrayList<String>();
		OPERATORS.add(OPERATOR_AND);
		OPERATORS.add(OPERATOR_OR);
	}

    public OsmRuleFilterOperator(final String filterDescription) {
		super(filterDescription);
	}

    public OsmRuleFilterOperator(final OsmRuleFilterPart part) {
		super(part.getFilterDescription());
		this.subFilters = part.getSubFilters();
	}

    @Override
	public boolean matchesResultSet(final RenderResultSetCache resultSetCache,
			final OsmRuleFilterResult filterResult) {
    	boolean result = false;
    	
    	String resultString = filterDescription + " (";
		// Added before the children run so their trace entries land between the brackets.
		filterResult.addFilterPart(resultString);

    	// Both lookups run before the operator check, so fewer than two subfilters throws
    	// IndexOutOfBoundsException; further subfilters are ignored.
    	OsmRuleFilterPart leftCondition = this.subFilters.get(0);
    	OsmRuleFilterPart rightCondition = this.subFilters.get(1);
    	
		if (OPERATOR_AND.equalsIgnoreCase(filterDescription)) {
			result = leftCondition.matchesResultSet(resultSetCache, filterResult) && rightCondition.matchesResultSet(resultSetCache, filterResult); 
			log.debug("matchesResultSet: " + result + " / " + this);
			resultString = ") ";
			filterResult.addFilterPart(resultString);
			return result;
		} else if (OPERATOR_OR.equalsIgnoreCase(filterDescription)) {
			result = leftCondition.matchesResultSet(resultSetCache, filterResult) || rightCondition.matchesResultSet(resultSetCache, filterResult); 
			log.debug("matchesResultSet: " + result + " / " + this);
			resultString = ") ";
			filterResult.addFilterPart(resultString);
			return result;
		} else {
			log.error("matchesResultSet: Unknown Operator: " + filterDescription);
			log.debug("matchesResultSet: false / " + this);
			resultString = "none) ";
			filterResult.addFilterPart(resultString);
			return false;
		}
	}

	@Override
	public String toString() {
		return "OsmRuleFilterOperator[filterDescription=" + filterDescription + "]";
	}
    
}
