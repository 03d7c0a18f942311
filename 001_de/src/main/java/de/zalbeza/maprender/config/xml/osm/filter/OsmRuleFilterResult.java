/*
 * Collects the outcome of evaluating one rule: a match flag, a scale-denominator range with the
 * actual value, the rule's identifier, and the trace fragments that filter parts append as they
 * evaluate. toString joins the fragments in insertion order with no separator, so the fragments
 * carry their own spacing and brackets.
 */
package de.zalbeza.maprender.config.xml.osm.filter;

import java.util.ArrayList;

public class OsmRuleFilterResult {
	private boolean matches = false;
	/**
	 * -1 marks a denominator that has not been set.
	 */
	private double denominatorRangeMin = -1d;
	private double denominatorRangeMax = -1d;
	private double denominatorRangeActual = -1d;
	private ArrayList<String> filterParts = new ArrayList<String>();
	private String ruleIdentifier = null;
	
	public boolean matches() {
		return matches;
	}

	public void setMatches(final boolean matches) {
		this.matches = matches;
	}

	public double getDenominatorRangeMin() {
		return denominatorRangeMin;
	}

	public void setDenominatorRangeMin(final double denominatorRangeMin) {
		this.denominatorRangeMin = denominatorRangeMin;
	}

	public double getDenominatorRangeMax() {
		return denominatorRangeMax;
	}

	public void setDenominatorRangeMax(final double denominatorRangeMax) {
		this.denominatorRangeMax = denominatorRangeMax;
	}

	public double getDenominatorRangeActual() {
		return denominatorRangeActual;
	}

	public void setDenominatorRangeActual(final double denominatorRangeActual) {
		this.denominatorRangeActual = denominatorRangeActual;
	}

	/**
	 * Returns the internal list, so entries a caller adds also appear in toString.
	 */
	public ArrayList<String> getFilterParts() {
		return filterParts;
	}

	public void addFilterPart(final String filterPart) {
		filterParts.add(filterPart);
	}

	public String getRuleIdentifier() {
		return ruleIdentifier;
	}

	public void setRuleIdentifier(final String ruleIdentifier) {
		this.ruleIdentifier = ruleIdentifier;
	}

	@Override
	public String toString() {
		StringBuffer buffy = new StringBuffer();
		
		// Denominators are cast to long, dropping fractions. Example: min 1000.0, actual 2500.9
		// and max 5000.0 print "denom=1000<2500<5000".
		buffy.append("OsmRuleFilterResult[ruleIdentifier=" + this.ruleIdentifier
				+ ", denom=" + ((long) this.denominatorRangeMin) + "<" +
				((long) this.denominatorRangeActual) + "<" + ((long) this.denominatorRangeMax) +
				", ");
		for (String filterPart : this.filterParts) {
			buffy.append(filterPart);
		}
		buffy.append("]");
		
		return buffy.toString();
	}
	
}
