/*
 * Checks one leaf condition of a rule filter, written as "[key] operator value", against the
 * current row of a RenderResultSetCache. The key is the text inside the first bracket pair and the
 * operator is the next space-delimited token. The expected value is the rest with quotes removed,
 * and the bare word null becomes Java null. matchesResultSet parses these parts on every call,
 * reads the key's value from the cache and compares. It then appends "description -> [key=value]
 * -> result" to the shared OsmRuleFilterResult. Lookup and number-parsing failures are logged and
 * count as no match.
 */
package de.zalbeza.maprender.config.xml.osm.filter;

import de.zalbeza.maprender.datasource.RenderResultSetCache;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmRuleFilterCondition extends OsmRuleFilterPart {
	protected Logger log = LoggerFactory.getLogger(getClass());

	public OsmRuleFilterCondition(final String filterDescription) {
		super(filterDescription);
	}

	/**
	 * Adopts the given part's description and its subfilter list object itself, so both parts
	 * share one list.
	 */
	public OsmRuleFilterCondition(final OsmRuleFilterPart part) {
		super(part.getFilterDescription());
		this.subFilters = part.getSubFilters();
	}

	/**
	 * Keyword and operator are parsed before the try block, so a malformed description throws to
	 * the caller instead of being logged; any failure inside the try leaves result false.
	 */
	@Override
	public boolean matchesResultSet(final RenderResultSetCache resultSetCache,
			final OsmRuleFilterResult filterResult) {
    	String keyword = this.getKeyword();
    	String operator = this.getOperator(keyword);
    	String expectedResult = this.getExpectedResult(keyword, operator);
    	// Stays empty if the lookup throws, and the error log then prints it that way.
    	String realResult = "";
    	boolean result = false;
    	String resultString = filterDescription;

		try {
			realResult = resultSetCache.getString(keyword);
			resultString += " -> [" + keyword + "=" + realResult + "]";

	    	double expectedDouble;
	    	double realDouble;

	    	// With an expected value of null, "=" matches an absent value and "!=" a present one;
	    	// numeric operators leave result false.
	    	if (expectedResult == null) {
		    	if ("=".equalsIgnoreCase(operator)) {
		    		result = realResult == null;
		    	} else if ("!=".equalsIgnoreCase(operator)) {
		    		result = realResult != null;
		    	}
	    	} else if ("=".equalsIgnoreCase(operator)) {
	    		// An absent value never equals "no" or "false", but does equal an empty expected
	    		// value; any other expected value compared with null gives false. Example:
	    		// "[oneway] = no" with no oneway value gives false.
	    		if (realResult == null && (expectedResult.equalsIgnoreCase("no") || expectedResult.equalsIgnoreCase("false"))) {
	    			result = false;
	    		} else if (realResult == null && expectedResult.equalsIgnoreCase("")) {
	    			result = true;
	    		} else {
	    			result = expectedResult.equalsIgnoreCase(realResult);
	    		}
	    	} else if ("!=".equalsIgnoreCase(operator)) {
	    		// Mirror of "=": an absent value counts as differing from "no" or "false" and as
	    		// equal to an empty expected value.
	    		if (realResult == null && (expectedResult.equalsIgnoreCase("no") || expectedResult.equalsIgnoreCase("false"))) {
	    			result = true;
	    		} else if (realResult == null && expectedResult.equalsIgnoreCase("")) {
	    			result = false;
	    		} else {
	    			result = !expectedResult.equalsIgnoreCase(realResult);
	    		}
	    	} else if ("&gt;".equalsIgnoreCase(operator) || ">".equalsIgnoreCase(operator)) {
	    		if (realResult != null) {
		    		expectedDouble = Double.parseDouble(expectedResult);
		    		realDouble = Double.parseDouble(realResult);
		    		result = realDouble > expectedDouble;
	    		}
	    	} else if ("&lt;".equalsIgnoreCase(operator) || "<".equalsIgnoreCase(operator)) {
	    		if (realResult != null) {
		    		expectedDouble = Double.parseDouble(expectedResult);
		    		realDouble = Double.parseDouble(realResult);
		    		result = realDouble < expectedDouble;
	    		}
	    	} else if ("&ge;".equalsIgnoreCase(operator) || ">=".equalsIgnoreCase(operator)) {
	    		if (realResult != null) {
		    		expectedDouble = Double.parseDouble(expectedResult);
		    		realDouble = Double.parseDouble(realResult);
		    		result = realDouble >= expectedDouble;
	    		}
	    	} else if ("&le;".equalsIgnoreCase(operator) || "<=".equalsIgnoreCase(operator)) {
	    		if (realResult != null) {
		    		expectedDouble = Double.parseDouble(expectedResult);
		    		realDouble = Double.parseDouble(realResult);
		    		result = realDouble <= expectedDouble;
	    		}
	    	} else {
	    		log.warn("matchesResultSet: unknown operator: " + operator + " in filter: " + filterDescription);
	    	}
		} catch (SQLException e) {
			log.error("matchesResultSet: could not get filter values from resultset: " + keyword, e);
		} catch (Exception e) {
			log.error("matchesResultSet: unexpected exception: realResult=" + realResult + ", expectedResult=" + expectedResult + ", keyword=" + keyword + ", operator=" + operator, e);
		}
		
		// Appended even after an exception, so every evaluated condition leaves exactly one trace
		// entry.
		resultString += " -> " + result + " ";
		filterResult.addFilterPart(resultString);
		return result;
	}

    /**
     * Skips "[" + keyword + "]" by its length, so the description must start with the bracketed
     * key. Example: "[highway] = primary" leaves "= primary" after trimming, and the operator ends
     * at the first space, giving "=". Without a space after the operator, indexOf returns -1 and
     * substring throws.
     */
    private String getOperator(final String keyword) {
    	String operatorAndExpectedResult = filterDescription;
    	operatorAndExpectedResult = operatorAndExpectedResult.substring(keyword.length() + 2).trim();
    	int afterOperator = operatorAndExpectedResult.indexOf(" ");
    	String operator = operatorAndExpectedResult.substring(0, afterOperator);
    	return operator;
    }

    /**
     * Returns the text between the first '[' and the next ']'; if either bracket is missing the
     * substring call throws.
     */
    private String getKeyword() {
    	int indexOpeningBracket = -1;
    	int indexClosingBracket = -1;
    	
    	for (int i = 0; i < filterDescription.length(); i++) {
    		if (indexOpeningBracket == -1) {
    			if (filterDescription.charAt(i) == '[') {
    				indexOpeningBracket = i;
    			}
    		} else {
    			if (filterDescription.charAt(i) == ']') {
    				indexClosingBracket = i;
    				break;
    			}
    		}
    	}

    	return filterDescription.substring(indexOpeningBracket + 1, indexClosingBracket);
    }

    /**
     * Takes the trimmed text after the operator, e.g. "[highway] = 'primary'" yields primary. On
     * error it logs and returns whatever was assigned so far, possibly null.
     */
    private String getExpectedResult(final String keyword, final String operator) {
    	String expectedResult = null;
    	
    	try {
	    	String operatorAndExpectedResult = filterDescription;
	    	operatorAndExpectedResult = operatorAndExpectedResult.substring(keyword.length() + 2).trim();
	    	expectedResult = operatorAndExpectedResult.substring(operator.length()).trim();
	
	    	if ("null".equals(expectedResult)) {
	    		return null;
	    	}

	    	// remove unwanted quotes
	    	expectedResult = expectedResult.startsWith("'") ? expectedResult.substring(1) : expectedResult;
	    	// Each end is stripped independently, once per quote kind, so a mismatched pair such
	    	// as 'abc" is removed too.
	    	expectedResult = expectedResult.startsWith("\"") ? expectedResult.substring(1) : expectedResult;
	    	expectedResult = expectedResult.endsWith("'") ? expectedResult.substring(0, expectedResult.length() - 1) : expectedResult;
	    	expectedResult = expectedResult.endsWith("\"") ? expectedResult.substring(0, expectedResult.length() - 1) : expectedResult;
    	} catch (Exception e) {
    		log.error("getExpectedResult: unexpected exception. filterDescription=" + filterDescription + ", expectedResult=" + expectedResult, e);
    	}
    	
    	return expectedResult;
    }

	@Override
	public String toString() {
		return "OsmRuleFilterCondition[filterDescription=" + filterDescription + "]";
	}
	
}
