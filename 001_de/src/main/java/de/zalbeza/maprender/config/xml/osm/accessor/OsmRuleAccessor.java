/*
 * Wraps one parsed rule and gives typed access to its scale-denominator range, its parent style's
 * opacity, its filter data and each kind of symbolizer list it holds. Scale denominators and
 * parent opacity are parsed once and cached. The symbolizer getters instead repair a missing list
 * in place by creating an empty ArrayList and handing it to the rule's setter. Callers can
 * therefore iterate or add to a returned list without a null check. The rule object itself is
 * changed by the first read of a list it did not have.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmHeightAngleSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightColorSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightFakeDepthSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightLinesSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightProfileSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightReliefSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightRoadSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmHeightSurroundReliefSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmKmlSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmLinePatternSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmLineSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmMarkersSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmPolygonPatternSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmPolygonSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmPolygonTileSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.config.xml.osm.OsmShieldSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmStyle;
import de.zalbeza.maprender.config.xml.osm.OsmTextSymbolizer;
import de.zalbeza.maprender.config.xml.osm.OsmTileSymbolizer;
import de.zalbeza.maprender.config.xml.osm.filter.OsmRuleFilter;
import de.zalbeza.maprender.config.xml.osm.filter.OsmRuleFilterResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class OsmRuleAccessor extends BaseAccessor {

	/**
	 * Fallback for the parent style's opacity, used when that string yields no float.
	 */
	public final static float DEFAULT_OPACITY = 1f;
	
	private OsmRule osmRule;
	
	/**
	 * Null means not yet parsed, while an empty Optional is a cached result. So a bound that is
	 * missing or unparseable is parsed only once.
	 */
	private Optional<Double> cachedMinScaleDenominator = null;
	private Optional<Double> cachedMaxScaleDenominator = null;
	/**
	 * Opacity of the parent style, not of the rule itself, and null until first requested.
	 */
	private Float cachedParentOpacity = null;
	
	public OsmRuleAccessor(OsmRule osmRule) {
		this.osmRule = osmRule;
	}
	
	public OsmRule getOsmRule() {
		return this.osmRule;
	}
	
	public Optional<Double> getMinScaleDenominator() {
		
		// The check is against null rather than against an empty Optional. For example, a rule
		// without a min-scale attribute stores the empty Optional and returns it on later calls
		// without parsing again.
		if (this.cachedMinScaleDenominator == null) {
			this.cachedMinScaleDenominator = safeParseDouble(this.osmRule.getMinScaleDenominator());
		}
		
		return this.cachedMinScaleDenominator;
	}
	
	public Optional<Double> getMaxScaleDenominator() {
		
		// Cached independently of the minimum, so either bound can be present without the other.
		if (this.cachedMaxScaleDenominator == null) { 
			this.cachedMaxScaleDenominator = safeParseDouble(this.osmRule.getMaxScaleDenominator());
		}
		
		return this.cachedMaxScaleDenominator;
	}
	
	public Optional<String> getFilter() {
		// Returns the raw filter string wrapped in Optional. getRuleFilter hands back the rule's
		// OsmRuleFilter object as is, and getRuleFilterResult passes on the rule's own Optional.
		return Optional.ofNullable(this.osmRule.getFilter());
	}
	
	public OsmRuleFilter getRuleFilter() {
		return this.osmRule.getRuleFilter();
	}
	
	public Optional<String> getIdentifier() {
		return Optional.ofNullable(this.osmRule.getIdentifier());
	}
	
	public OsmStyle getParent() {
		return this.osmRule.getParent();
	}
	
	public Float getParentOpacity() {
		
		if (this.cachedParentOpacity == null) {
			// Reads the opacity string of the owning OsmStyle through getParent(), so the rule
			// must have a parent at the first call or this line throws a NullPointerException.
			// Without a parseable value the result is 1.
			this.cachedParentOpacity = getFromOptionalOrElse(safeParseFloat(this.osmRule.getParent().getOpacity()), DEFAULT_OPACITY);
		}
		
		return this.cachedParentOpacity;
	}
	
	public List<OsmShieldSymbolizer> getShieldSymbolizers(){
		
		// Lazily creates the list. When the rule holds null, a new empty ArrayList is passed to
		// setShieldSymbolizers and also returned, so the caller and the rule receive the same list
		// object.
		List<OsmShieldSymbolizer> shieldSymbolizers = this.osmRule.getShieldSymbolizers();
		
		if (shieldSymbolizers == null) {
			shieldSymbolizers = new ArrayList<OsmShieldSymbolizer>();
			this.osmRule.setShieldSymbolizers(shieldSymbolizers);
		}
		
		return shieldSymbolizers;
	}
	
	public List<OsmLineSymbolizer> getLineSymbolizers(){
		
		// When the rule already has a line list, that list is returned as is, not copied. Only a
		// null list triggers creation, so an existing empty list is kept rather than replaced.
		List<OsmLineSymbolizer> lineSymbolizers = this.osmRule.getLineSymbolizers();
		
		if (lineSymbolizers == null) {
			lineSymbolizers = new ArrayList<OsmLineSymbolizer>();
			this.osmRule.setLineSymbolizers(lineSymbolizers);
		}
		
		return lineSymbolizers;
	}
	
	public List<OsmTextSymbolizer> getTextSymbolizers(){
		
		List<OsmTextSymbolizer> textSymbolizers = this.osmRule.getTextSymbolizers();
		
		if (textSymbolizers == null) {
			textSymbolizers = new ArrayList<OsmTextSymbolizer>();
			this.osmRule.setTextSymbolizers(textSymbolizers);
		}
		
		return textSymbolizers;
	}
	
	public List<OsmMarkersSymbolizer> getMarkersSymbolizers(){
		
		List<OsmMarkersSymbolizer> markersSymbolizers = this.osmRule.getMarkersSymbolizers();
		
		if (markersSymbolizers == null) {
			markersSymbolizers = new ArrayList<OsmMarkersSymbolizer>();
			this.osmRule.setMarkersSymbolizers(markersSymbolizers);
		}
		
		return markersSymbolizers;
	}
	
	public List<OsmPolygonSymbolizer> getPolygonSymbolizers(){
		
		// Returned lists are the ones the rule's getter gave back, so changes a caller makes act
		// on that same object rather than on a copy.
		List<OsmPolygonSymbolizer> polygonSymbolizers = this.osmRule.getPolygonSymbolizers();
		
		if (polygonSymbolizers == null) {
			polygonSymbolizers = new ArrayList<OsmPolygonSymbolizer>();
			this.osmRule.setPolygonSymbolizers(polygonSymbolizers);
		}
		
		return polygonSymbolizers;
	}
	
	public List<OsmHeightRoadSymbolizer> getHeightRoadSymbolizers(){
		
		// The height-related getters from here through getHeightAngleSymbolizers follow the same
		// pattern. Each touches only its own list, so reading one kind never creates the others.
		List<OsmHeightRoadSymbolizer> heightRoadSymbolizers = this.osmRule.getHeightRoadSymbolizers();
		
		if (heightRoadSymbolizers == null) {
			heightRoadSymbolizers = new ArrayList<OsmHeightRoadSymbolizer>();
			this.osmRule.setHeightRoadSymbolizers(heightRoadSymbolizers);
		}
		
		return heightRoadSymbolizers;
	}
	
	public List<OsmHeightColorSymbolizer> getHeightColorSymbolizers(){
		
		List<OsmHeightColorSymbolizer> heightColorSymbolizers = this.osmRule.getHeightColorSymbolizers();
		
		if (heightColorSymbolizers == null) {
			heightColorSymbolizers = new ArrayList<OsmHeightColorSymbolizer>();
			this.osmRule.setHeightColorSymbolizers(heightColorSymbolizers);
		}
		
		return heightColorSymbolizers;
	}
	
	public List<OsmHeightLinesSymbolizer> getHeightLinesSymbolizers(){
		
		List<OsmHeightLinesSymbolizer> heightLinesSymbolizers = this.osmRule.getHeightLinesSymbolizers();
		
		if (heightLinesSymbolizers == null) {
			heightLinesSymbolizers = new ArrayList<OsmHeightLinesSymbolizer>();
			this.osmRule.setHeightLinesSymbolizers(heightLinesSymbolizers);
		}
		
		return heightLinesSymbolizers;
	}
	
	public List<OsmHeightReliefSymbolizer> getHeightReliefSymbolizers(){
		
		List<OsmHeightReliefSymbolizer> heightReliefSymbolizers = this.osmRule.getHeightReliefSymbolizers();
		
		if (heightReliefSymbolizers == null) {
			heightReliefSymbolizers = new ArrayList<OsmHeightReliefSymbolizer>();
			this.osmRule.setHeightReliefSymbolizers(heightReliefSymbolizers);
		}
		
		return heightReliefSymbolizers;
	}
	
	public List<OsmHeightSurroundReliefSymbolizer> getHeightSurroundReliefSymbolizers(){
		
		List<OsmHeightSurroundReliefSymbolizer> heightSurroundReliefSymbolizers = this.osmRule.getHeightSurroundReliefSymbolizers();
		
		if (heightSurroundReliefSymbolizers == null) {
			heightSurroundReliefSymbolizers = new ArrayList<OsmHeightSurroundReliefSymbolizer>();
			this.osmRule.setHeightSurroundReliefSymbolizers(heightSurroundReliefSymbolizers);
		}
		
		return heightSurroundReliefSymbolizers;
	}
	
	public List<OsmHeightFakeDepthSymbolizer> getHeightFakeDepthSymbolizers(){
		
		List<OsmHeightFakeDepthSymbolizer> heightFakeDepthSymbolizers = this.osmRule.getHeightFakeDepthSymbolizers();
		
		if (heightFakeDepthSymbolizers == null) {
			heightFakeDepthSymbolizers = new ArrayList<OsmHeightFakeDepthSymbolizer>();
			this.osmRule.setHeightFakeDepthSymbolizers(heightFakeDepthSymbolizers);
		}
		
		return heightFakeDepthSymbolizers;
	}
	
	public List<OsmHeightProfileSymbolizer> getHeightProfileSymbolizers() {
		
		List<OsmHeightProfileSymbolizer> heightProfileSymbolizers = this.osmRule.getHeightProfileSymbolizers();
		
		if (heightProfileSymbolizers == null) {
			heightProfileSymbolizers = new ArrayList<OsmHeightProfileSymbolizer>();
			this.osmRule.setHeightProfileSymbolizers(heightProfileSymbolizers);
		}
		
		return heightProfileSymbolizers;
	}
	
	public List<OsmHeightAngleSymbolizer> getHeightAngleSymbolizers() {
		
		List<OsmHeightAngleSymbolizer> heightAngleSymbolizers = this.osmRule.getHeightAngleSymbolizers();
		
		if (heightAngleSymbolizers == null) {
			heightAngleSymbolizers = new ArrayList<OsmHeightAngleSymbolizer>();
			this.osmRule.setHeightAngleSymbolizers(heightAngleSymbolizers);
		}
		
		return heightAngleSymbolizers;
	}
	
	public List<OsmTileSymbolizer> getTileSymbolizers() {
		
		// Tile and KML lists follow the same lazy scheme. The checks are per list, so a rule can
		// have some lists installed by this accessor while others are left untouched.
		List<OsmTileSymbolizer> tileSymbolizers = this.osmRule.getTileSymbolizers();
		
		if (tileSymbolizers == null) {
			tileSymbolizers = new ArrayList<OsmTileSymbolizer>();
			this.osmRule.setTileSymbolizers(tileSymbolizers);
		}
		
		return tileSymbolizers;
	}
	
	public List<OsmKmlSymbolizer> getKmlSymbolizers(){
		
		List<OsmKmlSymbolizer> kmlSymbolizers = this.osmRule.getKmlSymbolizers();
		
		if (kmlSymbolizers == null) {
			kmlSymbolizers = new ArrayList<OsmKmlSymbolizer>();
			this.osmRule.setKmlSymbolizers(kmlSymbolizers);
		}
		
		return kmlSymbolizers;
	}
	
	public List<OsmPolygonPatternSymbolizer> getPolygonPatternSymbolizers(){
		
		// The rule's getter and setter for pattern symbolizers have singular names but carry a
		// whole List, which this method returns under a plural name.
		List<OsmPolygonPatternSymbolizer> polygonPatternSymbolizer = this.osmRule.getPolygonPatternSymbolizer();
		
		if (polygonPatternSymbolizer == null) {
			polygonPatternSymbolizer = new ArrayList<OsmPolygonPatternSymbolizer>();
			this.osmRule.setPolygonPatternSymbolizer(polygonPatternSymbolizer);
		}
		
		return polygonPatternSymbolizer;
	}
	
	public List<OsmPolygonTileSymbolizer> getPolygonTileSymbolizers(){
		
		// Uses the same singular-named rule accessors as for pattern symbolizers, applied to the
		// tile variant.
		List<OsmPolygonTileSymbolizer> polygonTileSymbolizer = this.osmRule.getPolygonTileSymbolizer();
		
		if (polygonTileSymbolizer == null) {
			polygonTileSymbolizer = new ArrayList<OsmPolygonTileSymbolizer>();
			this.osmRule.setPolygonTileSymbolizer(polygonTileSymbolizer);
		}
		
		return polygonTileSymbolizer;
	}
	
	public List<OsmLinePatternSymbolizer> getLinePatternSymbolizers(){
		
		// Same for line patterns: the rule's setter receives the new list before it is returned.
		List<OsmLinePatternSymbolizer> linePatternSymbolizer = this.osmRule.getLinePatternSymbolizer();
		
		if (linePatternSymbolizer == null) {
			linePatternSymbolizer = new ArrayList<OsmLinePatternSymbolizer>();
			this.osmRule.setLinePatternSymbolizer(linePatternSymbolizer);
		}
		
		return linePatternSymbolizer;
	}
	
	public Optional<OsmRuleFilterResult> getRuleFilterResult() {
		// Passes through the rule's Optional unchanged; no filter evaluation happens in this
		// accessor.
		return this.osmRule.getRuleFilterResult();
	}
	
	@Override
	public String toString() {
		return "OsmRuleAccessor[" + this.osmRule + "]";
	}
}
