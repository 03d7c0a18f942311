package de.zalbeza.maprender.config.xml.osm.filter;

import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.datasource.RenderResultSetCache;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * filter to match rendering-results
 */
public class OsmRuleFilter{

	protected Logger log = LoggerFactory.getLogger(getClass());

	private String filterMode;

	private OsmRule rule;
	
	/**
	 * Stays null until buildFilter or setFilter runs, and matchesResultSet dereferences it.
	 */
	private OsmRuleFilterPart filter = null;

	// minScaleDenominator
	private double minScaleDenominator = -1d;

	// maxScaleDenominator
	private double maxScaleDenominator = -1d;

	
	/**
	 * creates an 'match-all'-filter
	 * 
	 * @return
	 */
	public static OsmRuleFilter getDefaultTrueFilter(){

		String filterMode = null;
		OsmRule osmRule = null;
		
		OsmRuleFilter result = new OsmRuleFilter(filterMode, osmRule);
		
		result.setFilter(new OsmRuleFilterAlwaysTrue(null));
		
		return result;	
	}
	
	
	
	public OsmRuleFilter(String filterMode, OsmRule osmRule) {

		this.filterMode = filterMode;

		this.rule = osmRule;
	}
	
	
	/**
	 * Must run before matchesResultSet. A non-numeric scale denominator throws
	 * NumberFormatException. Calling it again does not reset previously parsed denominators.
	 */
	public void buildFilter(){
		
		// empty filter means match always to everything = always true
		if (rule == null || rule.getFilter() == null || rule.getFilter().trim().isEmpty()){
			// The blank description is kept only for toString.
			filter = new OsmRuleFilterAlwaysTrue(rule != null ? rule.getFilter() : null);
		}
		else{

			OsmRuleFilterPart part = new OsmRuleFilterPart(rule.getFilter());
			filter = parseFilterDescription(part);
			// Order matters: brackets are split into a tree first, then operator parts are lifted
			// over their neighbours.
			filter = rearrangeFilterTreeForOperators(filter);
			logFilter(0, filter);
		}
		
		// min- and maxScaleDenominator
		if (rule != null ){
			if (rule.getMinScaleDenominator() != null && !rule.getMinScaleDenominator().trim().isEmpty()){
				minScaleDenominator = Double.parseDouble(rule.getMinScaleDenominator());
			}
			if (rule.getMaxScaleDenominator() != null && !rule.getMaxScaleDenominator().trim().isEmpty()){
				maxScaleDenominator = Double.parseDouble(rule.getMaxScaleDenominator());
			}
		}

	}
	
	
	/**
	 * @return the filterMode
	 */
	public String getFilterMode() {
		return filterMode;
	}


	/**
	 * @param filterMode the filterMode to set
	 */
	public void setFilterMode(String filterMode) {
		this.filterMode = filterMode;
	}

	
	/**
	 * @return the filter
	 */
	public OsmRuleFilterPart getFilter() {
		return filter;
	}


	/**
	 * @param filter the filter to set
	 */
	public void setFilter(OsmRuleFilterPart filter) {
		this.filter = filter;
	}


	/**
	 * @return the rule
	 */
	public OsmRule getRule() {
		return rule;
	}


	/**
	 * @param rule the rule to set
	 */
	public void setRule(OsmRule rule) {
		this.rule = rule;
	}


	@Override
	public String toString() {
		return "OsmRuleFilter["
				
				+ "...]";
	}


	/**
	 * recursive method to bring operators up in tree
	 * 
	 * i.e.
	 * 
	 * cond1 | and | cond2		=>		and
	 *                              cond1 | cond2
	 *     
	 * if no matching operators were found then filer is returned untouched      
	 * 
	 * @param filter
	 * @return
	 */
	private OsmRuleFilterPart rearrangeFilterTreeForOperators(OsmRuleFilterPart filter) {

		ArrayList<OsmRuleFilterPart> subFilters = filter.getSubFilters();
		
		// Walks right to left, so the leftmost operator ends up as the root and no operator
		// precedence applies. Example: [c1, and, c2, or, c3] becomes and(c1, or(c2, c3)).
		for (int i = subFilters.size()-1; i >= 0; i--){
		
			if (subFilters.get(i) instanceof OsmRuleFilterOperator){

				// found operator-part
				OsmRuleFilterOperator operator = (OsmRuleFilterOperator)subFilters.get(i);
				
				// 2 parts to left and right of operator - assume that the 2 neighbours of this
				// operator are its operands
				OsmRuleFilterPart leftCondition = subFilters.get(i-1);
				// An operator in the first or last position has no neighbour and throws
				// IndexOutOfBoundsException.
				OsmRuleFilterPart rightCondition = subFilters.get(i+1);
				
				// does left-condition contain operators internal in it's subfilters ?
				rearrangeFilterTreeForOperators(leftCondition);
				
				// now add left and right condition to operator found
				operator.getSubFilters().add(leftCondition);
				operator.getSubFilters().add(rightCondition);

				// remove right and left filter - both are now subfilters of the operator
				subFilters.remove(i+1);
				// i+1 is removed first so that i-1 still addresses the left operand. Together with
				// the loop's decrement, i then lands left of that operand.
				subFilters.remove(i-1);
				
				// next operator is twice to left
				i=i-1;
								
			}
			else{
				// no operator in subfilters recursively checked
				rearrangeFilterTreeForOperators(subFilters.get(i));				
			}
	
		}
				
		return filter;
	}
	

	
	/**
	 * recursive method to parse complex filter-descriptions into tree-structured of
	 * OsmFilterParts
	 * 1. split into parts using brackets
	 * 2. when parts have no sub-filters any more, then try to find operator and create either
	 * 		filterpart or filter-operator
	 * 3. return tree of OsmFilterParts
	 * 
	 * @param input
	 * @return
	 */
	private OsmRuleFilterPart parseFilterDescription(OsmRuleFilterPart input){
	
		ArrayList<OsmRuleFilterPart> parts = new ArrayList<>();
	
		int currentParsingStartPoint = 0;
		
		// at start there is no bracket yet found
		int indexOpeningBracket = -1;
		int openingBracketsCounter = 0;
		int indexClosingBracket = -1;
		int foundBracketCounter = 0;	// number of top-level bracket pairs found
		
		String currentFilterDescription = input.getFilterDescription();
		
		for (int i = 0; i < currentFilterDescription.length(); i++){

			// Only top-level bracket pairs become parts. The depth counter skips nested pairs,
			// which are split on recursion. Example: "(a=1) and (b=2)" gives ["a=1", "and",
			// "b=2"].
			if (indexOpeningBracket == -1){
				
				// search for opening bracket
				if (currentFilterDescription.charAt(i) == '('){
					
					indexOpeningBracket = i;
					
					openingBracketsCounter++;
				}
			}
			else {
				
				// search for matching closing-bracket
				if (currentFilterDescription.charAt(i) == '('){
					
					openingBracketsCounter++;
				}
				else if (currentFilterDescription.charAt(i) == ')'){

					openingBracketsCounter--;
				}
				
				// closing-bracket found
				if (openingBracketsCounter == 0){

					indexClosingBracket = i;	

					foundBracketCounter ++;
					
					// parsing-substring from last closing-bracket until opening-bracket
					String prefixPartDescription = currentFilterDescription.substring(currentParsingStartPoint, indexOpeningBracket);

					// parsing substring between brackets
					String bracketsPartDescription = currentFilterDescription.substring(indexOpeningBracket+1, indexClosingBracket);				

					// Text between the previous closing bracket and this opening one becomes its
					// own part, which is how operators between brackets are isolated.
					if (!prefixPartDescription.trim().isEmpty()){

						OsmRuleFilterPart prefixPart = new OsmRuleFilterPart(prefixPartDescription.trim());
						parts.add(prefixPart);
						
					}
					if (!bracketsPartDescription.trim().isEmpty()){
						OsmRuleFilterPart bracketsPart = new OsmRuleFilterPart(bracketsPartDescription.trim());
						parts.add(bracketsPart);
					}

					
					// next start after last closing-bracket
					currentParsingStartPoint = i+1;

					// search again for new opening bracket
					indexOpeningBracket = -1;

					// search again for next closing-bracket
					indexClosingBracket = -1;
					
				}
			}
			
			// when at end of filter-description and all brackets are handled and text parsed, then add last part
			if (i == currentFilterDescription.length() -1 && currentParsingStartPoint < i){

				// is there anything left to parse after last closing-bracket?
				String suffixPartDescription = currentFilterDescription.substring(currentParsingStartPoint, currentFilterDescription.length());				
				if (!suffixPartDescription.trim().isEmpty()){

					OsmRuleFilterPart suffixPart = new OsmRuleFilterPart(suffixPartDescription.trim());
					parts.add(suffixPart);
					
				}				
			}
		}


		
		
		// Without top-level brackets the input is a leaf. Unbalanced brackets also end up here
		// when no pair closes.
		if (foundBracketCounter == 0){
			// no brackets found - no need to divide into more parts - return parts as it is - and return condition/operator
			if (input.isOperator()){
				return new OsmRuleFilterOperator(input);
			}
			return new OsmRuleFilterCondition(input);
		}
		else{
		
			// wenn brackets gefunden wurden wurde Filter in Einzelteile gesplittet. sind in parts
			input.setSubFilters(parts);

			
			// go through all parts and check if recursive splittings are needed
			for (int i = 0; i < parts.size(); i++){

				OsmRuleFilterPart part = parts.get(i);

				// Freshly split parts have no sub-filters, so each is parsed again. Each part is
				// shorter than its parent, so the recursion ends.
				if (part.getSubFilters().size() == 0){
					OsmRuleFilterPart updatedPart = parseFilterDescription(part);
					parts.set(i, updatedPart);
				}
			}

			return input;
		}
	}



	/**
	 * checks recursively over local OsmFilterParts (and if needed by sub-filterParts) if
	 * this filter matches the given resultSet
	 * 
	 * @param resultSetCache
	 * @param currentDenominator
	 * @return
	 */
	public OsmRuleFilterResult matchesResultSet(RenderResultSetCache resultSetCache, double currentDenominator){

		OsmRuleFilterResult result = new OsmRuleFilterResult();
		// getDefaultTrueFilter creates the filter without a rule, so the identifier is then left unset.
		if (rule != null){
			result.setRuleIdentifier(rule.getIdentifier());
		}
		result.setDenominatorRangeMin(minScaleDenominator);
		result.setDenominatorRangeMax(maxScaleDenominator);
		result.setDenominatorRangeActual(currentDenominator);

		// no use to test any condition if scale-range informations do not match to given denominator
		if (!isInMinMaxDenominatorRange(currentDenominator)){
			result.setMatches(false);
			return result;
		}

		// check if denominator-filter match and only then going into detail to check other filters
		boolean matches = filter.matchesResultSet(resultSetCache, result);
		result.setMatches(matches);
		
		return result;
	}

		
	/**
	 * checks if currentScaleDenominator (defining scale of world to map of screen/device)
	 * is in range of given min and max scale denominator - otherwise rule does not match
	 * 
	 * @param currentDenominator
	 * @return
	 */
	private boolean isInMinMaxDenominatorRange(double currentDenominator){
		
		// -1 means no bound, so a configured value of exactly -1 also disables that bound. Both
		// bounds are inclusive.
		if (minScaleDenominator != -1 && currentDenominator < minScaleDenominator){
			return false;
		}

		if (maxScaleDenominator != -1 && currentDenominator > maxScaleDenominator){
			return false;
		}
		
		return true;
	}
	

	private void logFilter(int recursionDepth, OsmRuleFilterPart filter){
		
		// Four spaces per tree depth.
		int indentationCount = 4 * recursionDepth;
		String indentation = "";
		for (int i = 0; i < indentationCount; i++){
			indentation += " ";
		}
		
		log.debug("logFilter: "+indentation+filter);
		
		for (OsmRuleFilterPart part: filter.getSubFilters()){
			logFilter(recursionDepth+1, part);			
		}
	}


}
