package net.opengis.kml._2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the protected fields directly, so the accessors below play no part
 * in reading or writing XML. propOrder fixes the order of the elements on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
	name = "IconStyleType",
	propOrder = {
		"literalScale",
		"heading",
		"icon",
		"hotSpot",
		"iconStyleSimpleExtensionGroup",
		"iconStyleObjectExtensionGroup"
	}
)
public class IconStyleType extends AbstractColorStyleType {

	// defaultValue applies only when LiteralScale is present but empty. If the element is absent,
	// the field stays null, not 1.0.
	@XmlElement(name = "LiteralScale", defaultValue = "1.0")
	protected Double literalScale;

	// Likewise, a missing heading element leaves null rather than 0.0.
	@XmlElement(defaultValue = "0.0")
	protected Double heading;

	@XmlElement(name = "Icon")
	protected BasicLinkType icon;

	// This field has no annotation, so its element name comes from the field name, hotSpot.
	protected Vec2Type hotSpot;

	@XmlElement(name = "IconStyleSimpleExtensionGroup")
	protected List<Object> iconStyleSimpleExtensionGroup;

	@XmlElement(name = "IconStyleObjectExtensionGroup")
	protected List<AbstractObjectType> iconStyleObjectExtensionGroup;

	/**
	 * Gets the value of the literalScale property.
	 *
	 */
	public Double getLiteralScale() {
		return literalScale;
	}

	/**
	 * Sets the value of the literalScale property.
	 *
	 */
	public void setLiteralScale(Double value) {
		this.literalScale = value;
	}

	/**
	 * Gets the value of the heading property.
	 *
	 */
	public Double getHeading() {
		return heading;
	}

	/**
	 * Sets the value of the heading property.
	 *
	 */
	public void setHeading(Double value) {
		this.heading = value;
	}

	/**
	 * Gets the value of the icon property.
	 * @see net.opengis.kml._2.BasicLinkType
	 */
	public BasicLinkType getIcon() {
		return icon;
	}

	/**
	 * Sets the value of the icon property.
	 * @see net.opengis.kml._2.BasicLinkType
	 */
	public void setIcon(BasicLinkType value){
		this.icon = value;
	}

	/**
	 * Gets the value of the hotSpot property.
	 * @see net.opengis.kml._2.Vec2Type
	 */
	public Vec2Type getHotSpot() {
		return hotSpot;
	}

	/**
	 * Sets the value of the hotSpot property.
	 * @see net.opengis.kml._2.Vec2Type
	 */
	public void setHotSpot(Vec2Type value){
		this.hotSpot = value;
	}

	/**
	 * Gets the value of the iconStyleSimpleExtensionGroup property.
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the iconStyleSimpleExtensionGroup property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getIconStyleSimpleExtensionGroup().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Object }
	 */
	public List<Object> getIconStyleSimpleExtensionGroup() {
		// The list is created on first access, so this getter never returns null. An empty list
		// writes no elements.
		if (iconStyleSimpleExtensionGroup == null) {
			iconStyleSimpleExtensionGroup = new ArrayList<Object>();
		}
		return this.iconStyleSimpleExtensionGroup;
	}

	/**
	 * Gets the value of the iconStyleObjectExtensionGroup property.
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the iconStyleObjectExtensionGroup property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getIconStyleObjectExtensionGroup().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link AbstractObjectType }
	 */
	public List<AbstractObjectType> getIconStyleObjectExtensionGroup() {
		// Created on first access as well, so callers can add items without a null check.
		if (iconStyleObjectExtensionGroup == null) {
			iconStyleObjectExtensionGroup = new ArrayList<AbstractObjectType>();
		}
		return this.iconStyleObjectExtensionGroup;
	}

}
