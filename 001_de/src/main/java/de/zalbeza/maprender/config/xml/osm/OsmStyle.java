/*
 * Binds a Style element: its name, opacity, filter mode, image filters and composition attribute
 * as raw text, and each Rule child as an OsmRule in document order. The owning OsmMap link and an
 * OsmStyleAccessor built on first request lie outside the XML binding. OsmRule reads name from
 * here through its parent link for its own toString.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmStyleAccessor;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "Style")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class OsmStyle implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "identifier")
	private String identifier;

	/**
	 * getRules returns this live list, not a copy. It is null when neither a setter nor the
	 * binding has assigned it.
	 */
	@XmlElement(name = "Rule")
	private List<OsmRule> rules;

	@XmlAttribute(name = "filter-mode")
	private String filterMode;

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "opacity")
	private String opacity;

	@XmlAttribute(name = "image-filters")
	private String imageFilters;

	@XmlAttribute(name = "base-image-filters")
	private String baseImageFilters;

	@XmlAttribute(name = "comp-op")
	private String compOp;

	/**
	 * Not bound to XML; it stays null until the code assembling the map tree sets it.
	 */
	@XmlTransient
	private OsmMap parent;

	@XmlTransient
	private OsmStyleAccessor accessor = null;

	public List<OsmRule> getRules() {
		return rules;
	}

	public void setRules(final List<OsmRule> rules) {
		this.rules = rules;
	}

	public String getFilterMode() {
		return filterMode;
	}

	public void setFilterMode(final String filterMode) {
		this.filterMode = filterMode;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getOpacity() {
		return opacity;
	}

	public void setOpacity(final String opacity) {
		this.opacity = opacity;
	}

	public OsmMap getParent() {
		return parent;
	}

	public void setParent(final OsmMap parent) {
		this.parent = parent;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public String getImageFilters() {
		return imageFilters;
	}

	public void setImageFilters(final String imageFilters) {
		this.imageFilters = imageFilters;
	}

	public String getCompOp() {
		return compOp;
	}

	public void setCompOp(final String compOp) {
		this.compOp = compOp;
	}

	public String getBaseImageFilters() {
		return baseImageFilters;
	}

	public void setBaseImageFilters(final String baseImageFilters) {
		this.baseImageFilters = baseImageFilters;
	}

	/**
	 * Creates the accessor once and hands back the same instance on later calls.
	 */
	public OsmStyleAccessor getAccessor() {
		if (accessor == null) {
			accessor = new OsmStyleAccessor(this);
		}
		return accessor;
	}

	@Override
	public String toString() {
		return "OsmStyle[" + "name=" + this.name + ", " + "opacity=" + this.opacity + ", " + "filterMode=" + this.filterMode + " " + "imageFilters=" + this.imageFilters + ", " + "compOp=" + this.compOp + ", " + "rules=" + this.rules + "]";
	}
}
