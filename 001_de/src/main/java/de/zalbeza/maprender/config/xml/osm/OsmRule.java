/*
 * Holds one rule of a style as bound from XML by JAXB: the min and max scale denominators and the
 * filter expression as raw text, plus one list per symbolizer kind, each filled from repeated
 * child elements of the matching name. Fields are bound directly, so unmarshalling bypasses the
 * setters. The fields kept out of the binding (the parsed rule filter, its evaluation result, the
 * back-link to the owning OsmStyle and a cached OsmRuleAccessor) start empty or null and are set
 * by other code afterwards. getRuleFilter supplies a default filter while none is set, and
 * getAccessor builds its accessor on first use and returns that same instance later.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmRuleAccessor;
import de.zalbeza.maprender.config.xml.osm.filter.OsmRuleFilter;
import de.zalbeza.maprender.config.xml.osm.filter.OsmRuleFilterResult;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "Style")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class OsmRule implements Serializable {

	/**
	 * Pinned at 1, so adding or removing fields does not by itself change the serialization stream
	 * id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Taken from the identifier attribute of the element; OsmShieldSymbolizer and OsmStyle carry
	 * an attribute of the same name.
	 */
	@XmlAttribute(name = "identifier")
	private String identifier;

	/**
	 * Each LineSymbolizer child becomes one entry, in document order. The field has no
	 * initializer, so it stays null until the binding or a setter assigns it, and callers must
	 * check before iterating. The other symbolizer lists below follow the same rule.
	 */
	@XmlElement(name = "LineSymbolizer")
	private List<OsmLineSymbolizer> lineSymbolizers;

	/**
	 * Scale bounds are kept as the element text; nothing in this class parses or compares them, so
	 * a malformed number is not noticed here.
	 */
	@XmlElement(name = "MinScaleDenominator")
	private String minScaleDenominator;

	/**
	 * The filter expression stays as unparsed text. The evaluated form lives separately in
	 * ruleFilter and is not derived from this string here, so changing the string does not update
	 * ruleFilter.
	 */
	@XmlElement(name = "Filter")
	private String filter;

	@XmlElement(name = "MaxScaleDenominator")
	private String maxScaleDenominator;

	@XmlElement(name = "ShieldSymbolizer")
	private List<OsmShieldSymbolizer> shieldSymbolizers;

	@XmlElement(name = "TextSymbolizer")
	private List<OsmTextSymbolizer> textSymbolizers;

	@XmlElement(name = "MarkersSymbolizer")
	private List<OsmMarkersSymbolizer> markersSymbolizers;

	@XmlElement(name = "PolygonSymbolizer")
	private List<OsmPolygonSymbolizer> polygonSymbolizers;

	@XmlElement(name = "PolygonPatternSymbolizer")
	private List<OsmPolygonPatternSymbolizer> polygonPatternSymbolizer;

	@XmlElement(name = "PolygonTileSymbolizer")
	private List<OsmPolygonTileSymbolizer> polygonTileSymbolizer;

	@XmlElement(name = "LinePatternSymbolizer")
	private List<OsmLinePatternSymbolizer> linePatternSymbolizer;

	@XmlElement(name = "HeightColorSymbolizer")
	private List<OsmHeightColorSymbolizer> heightColorSymbolizers;

	@XmlElement(name = "HeightLinesSymbolizer")
	private List<OsmHeightLinesSymbolizer> heightLinesSymbolizers;

	@XmlElement(name = "HeightReliefSymbolizer")
	private List<OsmHeightReliefSymbolizer> heightReliefSymbolizers;

	@XmlElement(name = "HeightSurroundReliefSymbolizer")
	private List<OsmHeightSurroundReliefSymbolizer> heightSurroundReliefSymbolizers;

	@XmlElement(name = "HeightProfileSymbolizer")
	private List<OsmHeightProfileSymbolizer> heightProfileSymbolizers;

	@XmlElement(name = "HeightFakeDepthSymbolizer")
	private List<OsmHeightFakeDepthSymbolizer> heightFakeDepthSymbolizers;

	@XmlElement(name = "HeightRoadSymbolizer")
	private List<OsmHeightRoadSymbolizer> heightRoadSymbolizers;

	@XmlElement(name = "HeightAngleSymbolizer")
	private List<OsmHeightAngleSymbolizer> heightAngleSymbolizers;

	@XmlElement(name = "TileSymbolizer")
	private List<OsmTileSymbolizer> tileSymbolizers;

	/**
	 * Bound and exposed through its getter and setter, but not included in toString.
	 */
	@XmlElement(name = "KmlSymbolizer")
	private List<OsmKmlSymbolizer> kmlSymbolizers;

	/**
	 * Parsed filter, outside the XML binding. It starts empty and changes only through
	 * setRuleFilter, where a null argument empties it again.
	 */
	@XmlTransient
	private Optional<OsmRuleFilter> ruleFilter = Optional.empty();

	/**
	 * Back-link to the owning style, neither read nor written by the binding, so it is null until
	 * set; toString tolerates that through getSafeParentName.
	 */
	@XmlTransient
	private OsmStyle parent;

	/**
	 * Created lazily by getAccessor and never reset, so it keeps pointing at this rule for the
	 * object's lifetime.
	 */
	@XmlTransient
	private OsmRuleAccessor accessor;

	/**
	 * Slot for a filter evaluation result set by outside code. The initializer and the ofNullable
	 * setter keep it from ever being null itself.
	 */
	@XmlTransient
	private Optional<OsmRuleFilterResult> ruleFilterResult = Optional.empty();

	/**
	 * Returns the live list, not a copy, so adding to or removing from it changes this rule
	 * directly; the other list getters behave the same.
	 */
	public List<OsmLineSymbolizer> getLineSymbolizers() {
		return lineSymbolizers;
	}

	public void setLineSymbolizers(final List<OsmLineSymbolizer> lineSymbolizers) {
		this.lineSymbolizers = lineSymbolizers;
	}

	public String getMinScaleDenominator() {
		return minScaleDenominator;
	}

	public void setMinScaleDenominator(final String minScaleDenominator) {
		this.minScaleDenominator = minScaleDenominator;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(final String filter) {
		this.filter = filter;
	}

	public String getMaxScaleDenominator() {
		return maxScaleDenominator;
	}

	public void setMaxScaleDenominator(final String maxScaleDenominator) {
		this.maxScaleDenominator = maxScaleDenominator;
	}

	public List<OsmShieldSymbolizer> getShieldSymbolizers() {
		return shieldSymbolizers;
	}

	public void setShieldSymbolizers(final List<OsmShieldSymbolizer> shieldSymbolizers) {
		this.shieldSymbolizers = shieldSymbolizers;
	}

	public List<OsmTextSymbolizer> getTextSymbolizers() {
		return textSymbolizers;
	}

	public void setTextSymbolizers(final List<OsmTextSymbolizer> textSymbolizers) {
		this.textSymbolizers = textSymbolizers;
	}

	/**
	 * The present branch can never hand back null. When no filter has been set, or it was cleared
	 * with null, the call falls back to OsmRuleFilter.getDefaultTrueFilter(), so callers can ask
	 * for a filter without first checking whether one exists.
	 */
	public OsmRuleFilter getRuleFilter() {
		if (this.ruleFilter.isPresent()) {
			return this.ruleFilter.get();
		}
		return OsmRuleFilter.getDefaultTrueFilter();
	}

	/**
	 * Passing null stores an empty Optional, which brings back the default-filter fallback in
	 * getRuleFilter instead of storing null.
	 */
	public void setRuleFilter(final OsmRuleFilter ruleFilter) {
		this.ruleFilter = Optional.ofNullable(ruleFilter);
	}

	public List<OsmMarkersSymbolizer> getMarkersSymbolizers() {
		return markersSymbolizers;
	}

	public void setMarkersSymbolizers(final List<OsmMarkersSymbolizer> markersSymbolizers) {
		this.markersSymbolizers = markersSymbolizers;
	}

	public List<OsmPolygonSymbolizer> getPolygonSymbolizers() {
		return polygonSymbolizers;
	}

	public void setPolygonSymbolizers(final List<OsmPolygonSymbolizer> polygonSymbolizers) {
		this.polygonSymbolizers = polygonSymbolizers;
	}

	public List<OsmPolygonPatternSymbolizer> getPolygonPatternSymbolizer() {
		return polygonPatternSymbolizer;
	}

	public void setPolygonPatternSymbolizer(final List<OsmPolygonPatternSymbolizer> polygonPatternSymbolizer) {
		this.polygonPatternSymbolizer = polygonPatternSymbolizer;
	}

	public List<OsmLinePatternSymbolizer> getLinePatternSymbolizer() {
		return linePatternSymbolizer;
	}

	public void setLinePatternSymbolizer(final List<OsmLinePatternSymbolizer> linePatternSymbolizer) {
		this.linePatternSymbolizer = linePatternSymbolizer;
	}

	public List<OsmHeightRoadSymbolizer> getHeightRoadSymbolizers() {
		return heightRoadSymbolizers;
	}

	public void setHeightRoadSymbolizers(final List<OsmHeightRoadSymbolizer> heightRoadSymbolizers) {
		this.heightRoadSymbolizers = heightRoadSymbolizers;
	}

	public List<OsmHeightColorSymbolizer> getHeightColorSymbolizers() {
		return heightColorSymbolizers;
	}

	public void setHeightColorSymbolizers(final List<OsmHeightColorSymbolizer> heightColorSymbolizers) {
		this.heightColorSymbolizers = heightColorSymbolizers;
	}

	public List<OsmHeightLinesSymbolizer> getHeightLinesSymbolizers() {
		return heightLinesSymbolizers;
	}

	public void setHeightLinesSymbolizers(final List<OsmHeightLinesSymbolizer> heightLinesSymbolizers) {
		this.heightLinesSymbolizers = heightLinesSymbolizers;
	}

	public List<OsmHeightReliefSymbolizer> getHeightReliefSymbolizers() {
		return heightReliefSymbolizers;
	}

	public void setHeightReliefSymbolizers(final List<OsmHeightReliefSymbolizer> heightReliefSymbolizers) {
		this.heightReliefSymbolizers = heightReliefSymbolizers;
	}

	public List<OsmHeightSurroundReliefSymbolizer> getHeightSurroundReliefSymbolizers() {
		return heightSurroundReliefSymbolizers;
	}

	public void setHeightSurroundReliefSymbolizers(final List<OsmHeightSurroundReliefSymbolizer> heightSurroundReliefSymbolizers) {
		this.heightSurroundReliefSymbolizers = heightSurroundReliefSymbolizers;
	}

	public List<OsmHeightFakeDepthSymbolizer> getHeightFakeDepthSymbolizers() {
		return heightFakeDepthSymbolizers;
	}

	public void setHeightFakeDepthSymbolizers(final List<OsmHeightFakeDepthSymbolizer> heightFakeDepthSymbolizers) {
		this.heightFakeDepthSymbolizers = heightFakeDepthSymbolizers;
	}

	public List<OsmHeightProfileSymbolizer> getHeightProfileSymbolizers() {
		return heightProfileSymbolizers;
	}

	public void setHeightProfileSymbolizers(final List<OsmHeightProfileSymbolizer> heightProfileSymbolizers) {
		this.heightProfileSymbolizers = heightProfileSymbolizers;
	}

	public List<OsmHeightAngleSymbolizer> getHeightAngleSymbolizers() {
		return heightAngleSymbolizers;
	}

	public void setHeightAngleSymbolizers(final List<OsmHeightAngleSymbolizer> heightAngleSymbolizers) {
		this.heightAngleSymbolizers = heightAngleSymbolizers;
	}

	public List<OsmTileSymbolizer> getTileSymbolizers() {
		return tileSymbolizers;
	}

	public void setTileSymbolizers(final List<OsmTileSymbolizer> tileSymbolizers) {
		this.tileSymbolizers = tileSymbolizers;
	}

	public List<OsmKmlSymbolizer> getKmlSymbolizers() {
		return kmlSymbolizers;
	}

	public void setKmlSymbolizers(final List<OsmKmlSymbolizer> kmlSymbolizers) {
		this.kmlSymbolizers = kmlSymbolizers;
	}

	public List<OsmPolygonTileSymbolizer> getPolygonTileSymbolizer() {
		return polygonTileSymbolizer;
	}

	public void setPolygonTileSymbolizer(final List<OsmPolygonTileSymbolizer> polygonTileSymbolizer) {
		this.polygonTileSymbolizer = polygonTileSymbolizer;
	}

	public OsmStyle getParent() {
		return parent;
	}

	/**
	 * The binding leaves parent null, so code that assembles the tree after unmarshalling has to
	 * call this.
	 */
	public void setParent(final OsmStyle parent) {
		this.parent = parent;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	/**
	 * The first call constructs an OsmRuleAccessor around this rule and caches it. Every later
	 * call returns that same object, so all callers share one accessor instance.
	 */
	public OsmRuleAccessor getAccessor() {
		if (accessor == null) {
			accessor = new OsmRuleAccessor(this);
		}
		return accessor;
	}

	public Optional<OsmRuleFilterResult> getRuleFilterResult() {
		return ruleFilterResult;
	}

	/**
	 * Null becomes an empty Optional, so getRuleFilterResult always yields a non-null Optional.
	 */
	public void setRuleFilterResult(final OsmRuleFilterResult ruleFilterResult) {
		this.ruleFilterResult = Optional.ofNullable(ruleFilterResult);
	}

	/**
	 * Lets toString run on a rule not yet attached to a style. With no parent it returns null,
	 * which the string concatenation prints as the text null.
	 */
	private String getSafeParentName() {
		if (parent == null) {
			return null;
		}
		return parent.getName();
	}

	@Override
	public String toString() {
		return "OsmRule[" + "style=" + getSafeParentName() + ", " + "identifier=" + this.identifier + ", " + "minScaleDenominator=" + this.minScaleDenominator + ", " + "maxScaleDenominator=" + this.maxScaleDenominator + ", " + "filter=" + this.filter + ", " + "lineSymbolizers=" + this.lineSymbolizers + "," + "textSymbolizers="
				+ this.textSymbolizers + ", " + "shieldSymbolizers=" + this.shieldSymbolizers + ", " + "markersSymbolizers=" + this.markersSymbolizers + ", " + "polygonSymbolizers=" + this.polygonSymbolizers + ", " + "polygonPatternSymbolizer=" + this.polygonPatternSymbolizer + ", " + "linePatternSymbolizer=" + this.linePatternSymbolizer
				+ ", " + "tileSymbolizers=" + this.tileSymbolizers + ", " + "heightRoadSymbolizers=" + this.heightRoadSymbolizers + ", " + "heightColorSymbolizers=" + this.heightColorSymbolizers + ", " + "heightLinesSymbolizers=" + this.heightLinesSymbolizers + ", " + "heightReliefSymbolizers=" + this.heightReliefSymbolizers + ", "
				+ "heightSurroundReliefSymbolizers=" + this.heightSurroundReliefSymbolizers + ", " + "heightFakeDepthSymbolizers=" + this.heightFakeDepthSymbolizers + ", " + "heightProfileSymbolizers=" + this.heightProfileSymbolizers + ", " + "heightAngleSymbolizer= " + heightAngleSymbolizers + ", "
				+ "polygonTileSymbolizer=" + this.polygonTileSymbolizer + "]";
	}
}
