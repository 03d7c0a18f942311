/*
 * Binds one ShieldSymbolizer element. Every styling setting (placement, image file, offsets, font,
 * fill, halo, opacity, spacing and border options) arrives as an attribute and is kept as raw
 * text. The element's own text content goes into value. Fields are written directly by the
 * binding, so the setters serve code that builds or edits symbolizers later. The owning OsmRule
 * back-link and a lazily built OsmShieldSymbolizerAccessor sit outside the binding.
 */
package de.zalbeza.maprender.config.xml.osm;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmShieldSymbolizerAccessor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "ShieldSymbolizer")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class OsmShieldSymbolizer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every attribute field stays null when its attribute is absent. No defaults are applied in
	 * this class, and numeric-looking values such as dx, size or opacity are not parsed here.
	 */
	@XmlAttribute(name = "identifier")
	private String identifier;

	/**
	 * placement and placements are two separate attributes bound to two fields; neither is derived
	 * from the other in this class.
	 */
	@XmlAttribute(name = "placement")
	private String placement;

	@XmlAttribute(name = "placements")
	private String placements;

	@XmlAttribute(name = "file")
	private String file;

	@XmlAttribute(name = "dx")
	private String dx;

	@XmlAttribute(name = "dy")
	private String dy;

	/**
	 * fontsetName, faceName and faceStyle are stored independently as given, with no check across
	 * them.
	 */
	@XmlAttribute(name = "fontset-name")
	private String fontsetName;

	@XmlAttribute(name = "face-style")
	private String faceStyle;

	@XmlAttribute(name = "face-name")
	private String faceName;

	@XmlAttribute(name = "fill")
	private String fill;

	@XmlAttribute(name = "size")
	private String size;

	@XmlAttribute(name = "wrap-width")
	private String wrapWidth;

	@XmlAttribute(name = "line-spacing")
	private String lineSpacing;

	@XmlAttribute(name = "margin")
	private String margin;

	@XmlAttribute(name = "halo-fill")
	private String haloFill;

	@XmlAttribute(name = "halo-radius")
	private String haloRadius;

	@XmlAttribute(name = "opacity")
	private String opacity;

	@XmlAttribute(name = "text-opacity")
	private String textOpacity;

	@XmlAttribute(name = "spacing")
	private String spacing;

	@XmlAttribute(name = "repeat-distance")
	private String repeatDistance;

	@XmlAttribute(name = "character-spacing")
	private String characterSpacing;

	@XmlAttribute(name = "wrap-character")
	private String wrapCharacter;

	@XmlAttribute(name = "border-distance")
	private String borderDistance;

	@XmlAttribute(name = "forbid-border-placement")
	private String forbidBorderPlacement;

	@XmlValue
	private String value;

	/**
	 * Owning rule, ignored by the binding. It must be assigned after unmarshalling; until then
	 * getParent returns null.
	 */
	@XmlTransient
	private OsmRule parent;

	/**
	 * Cached by getAccessor and never reset.
	 */
	@XmlTransient
	private OsmShieldSymbolizerAccessor accessor;

	public String getPlacement() {
		return placement;
	}

	public void setPlacement(final String placement) {
		this.placement = placement;
	}

	public String getSpacing() {
		return spacing;
	}

	public void setSpacing(final String spacing) {
		this.spacing = spacing;
	}

	public String getRepeatDistance() {
		return repeatDistance;
	}

	public void setRepeatDistance(final String repeatDistance) {
		this.repeatDistance = repeatDistance;
	}

	public String getFile() {
		return file;
	}

	public void setFile(final String file) {
		this.file = file;
	}

	public String getDx() {
		return dx;
	}

	public void setDx(final String dx) {
		this.dx = dx;
	}

	public String getDy() {
		return dy;
	}

	public void setDy(final String dy) {
		this.dy = dy;
	}

	public String getFontsetName() {
		return fontsetName;
	}

	public void setFontsetName(final String fontsetName) {
		this.fontsetName = fontsetName;
	}

	public String getFaceName() {
		return faceName;
	}

	public void setFaceName(final String faceName) {
		this.faceName = faceName;
	}

	public String getFaceStyle() {
		return faceStyle;
	}

	public void setFaceStyle(final String faceStyle) {
		this.faceStyle = faceStyle;
	}

	public String getFill() {
		return fill;
	}

	public void setFill(final String fill) {
		this.fill = fill;
	}

	public String getSize() {
		return size;
	}

	public void setSize(final String size) {
		this.size = size;
	}

	public String getWrapWidth() {
		return wrapWidth;
	}

	public void setWrapWidth(final String wrapWidth) {
		this.wrapWidth = wrapWidth;
	}

	public String getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(final String lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public String getMargin() {
		return margin;
	}

	public void setMargin(final String margin) {
		this.margin = margin;
	}

	public String getHaloFill() {
		return haloFill;
	}

	public void setHaloFill(final String haloFill) {
		this.haloFill = haloFill;
	}

	public String getHaloRadius() {
		return haloRadius;
	}

	public void setHaloRadius(final String haloRadius) {
		this.haloRadius = haloRadius;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public OsmRule getParent() {
		return parent;
	}

	public void setParent(final OsmRule parent) {
		this.parent = parent;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public String getOpacity() {
		return opacity;
	}

	public void setOpacity(final String opacity) {
		this.opacity = opacity;
	}

	public String getTextOpacity() {
		return textOpacity;
	}

	public void setTextOpacity(final String textOpacity) {
		this.textOpacity = textOpacity;
	}

	public String getCharacterSpacing() {
		return characterSpacing;
	}

	public void setCharacterSpacing(final String characterSpacing) {
		this.characterSpacing = characterSpacing;
	}

	public String getWrapCharacter() {
		return wrapCharacter;
	}

	public void setWrapCharacter(final String wrapCharacter) {
		this.wrapCharacter = wrapCharacter;
	}

	public String getPlacements() {
		return placements;
	}

	public void setPlacements(final String placements) {
		this.placements = placements;
	}

	/**
	 * Builds the accessor around this symbolizer on the first call and returns that same instance
	 * on every later call.
	 */
	public OsmShieldSymbolizerAccessor getAccessor() {
		if (accessor == null) {
			accessor = new OsmShieldSymbolizerAccessor(this);
		}
		return accessor;
	}

	public String getBorderDistance() {
		return borderDistance;
	}

	public void setBorderDistance(final String borderDistance) {
		this.borderDistance = borderDistance;
	}

	public String getForbidBorderPlacement() {
		return forbidBorderPlacement;
	}

	public void setForbidBorderPlacement(final String forbidBorderPlacement) {
		this.forbidBorderPlacement = forbidBorderPlacement;
	}

	@Override
	public String toString() {
		return "OsmShieldSymbolizer[" + "identifier=" + this.identifier + ", " + "value=" + this.value + ", " + "file=" + this.file + "]";
	}
}
