/*
 * Base type for filters applied to a RenderImageLayer, with a parser that turns a string such as
 * "scale-hsla(...), other(...)" into filter instances. parse tracks bracket depth so commas and
 * brackets inside a configuration do not split it. Each return to depth zero emits one filter,
 * built from the text after the last top-level comma and the bracket contents. createFilter knows
 * only "scale-hsla", case-insensitively, so any other name adds a null entry.
 */
package de.zalbeza.maprender.config.xml.osm.imagefilter;

import de.zalbeza.maprender.request.RenderImageLayer;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOsmStyleImageFilter {
    private static Logger log = LoggerFactory.getLogger(AbstractOsmStyleImageFilter.class);

    public abstract void applyFilter(RenderImageLayer srcImage);

	public static ArrayList<AbstractOsmStyleImageFilter> parse(final String filterString) {
		ArrayList<AbstractOsmStyleImageFilter> results = new ArrayList<AbstractOsmStyleImageFilter>();
		
		// without a filter string the list stays empty
		if (filterString != null && !filterString.isBlank()) {
	    	log.debug("parse: starting to parse filter string: " + filterString);
	
	    	int indexBlockStart = 0;
	    	int openingBracketIndex = -1;
	    	// Only the outermost '(' is recorded, so in "a(b(c))" the configuration is "b(c)".
	    	int openBracketsCounter = 0;
	    	int closingBracketIndex = -1;
	    	for (int i = 0; i < filterString.length(); i++) {
	    		if (filterString.charAt(i) == '(') {
	    			openBracketsCounter++;
	    			if (openBracketsCounter == 1) {
	    				openingBracketIndex = i;
	    			}
	    		} else if (filterString.charAt(i) == ')') {
	    			openBracketsCounter--;
	    			if (openBracketsCounter == 0) {
	    				closingBracketIndex = i;
	    				
	    		    	String filterName = filterString.substring(indexBlockStart, openingBracketIndex);
	    		    	String configuration = filterString.substring(openingBracketIndex + 1, closingBracketIndex);
	    		    	results.add(createFilter(filterName.trim(), configuration.trim()));
	    			}
	    		} else if (filterString.charAt(i) == ',' && openBracketsCounter == 0) {
	    			// Commas at depth zero start the next name; commas inside brackets stay part
	    			// of the configuration, and trailing text with no brackets yields no filter.
	    			indexBlockStart = i + 1;
	    		}
	    	}
	    	
	        log.debug("parse: found filters: " + results);
		}
    	
    	return results;
	}

	private static AbstractOsmStyleImageFilter createFilter(final String filterName, final String configuration) {
		AbstractOsmStyleImageFilter filter = null;

		if (filterName != null && configuration != null) {
			if (filterName.equalsIgnoreCase("scale-hsla")) {
				filter = new OsmStyleImageFilterScaleHSLA(configuration);
			}

		}

		return filter;
	}

}
