package net.opengis.kml._2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write these fields, not the accessors. propOrder fixes the
 * order of the elements on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
	name = "LabelStyleType", propOrder = {
		"literalScale",
		"labelStyleSimpleExtensionGroup",
		"labelStyleObjectExtensionGroup"
	}
)
public class LabelStyleType extends AbstractColorStyleType {

	// The default of 1.0 is filled in only for an empty LiteralScale element. If the element is
	// missing, the field stays null.
	@XmlElement(name = "LiteralScale", defaultValue = "1.0")
	protected Double literalScale;

	@XmlElement(name = "LabelStyleSimpleExtensionGroup")
	protected List<Object> labelStyleSimpleExtensionGroup;

	@XmlElement(name = "LabelStyleObjectExtensionGroup")
	protected List<AbstractObjectType> labelStyleObjectExtensionGroup;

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
	 * Gets the value of the labelStyleSimpleExtensionGroup property.
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the labelStyleSimpleExtensionGroup property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getLabelStyleSimpleExtensionGroup().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Object }
	 */
	public List<Object> getLabelStyleSimpleExtensionGroup() {
		// The list is created on first access, so the result is never null and callers add to it
		// directly. An empty list writes nothing.
		if (labelStyleSimpleExtensionGroup == null) {
			labelStyleSimpleExtensionGroup = new ArrayList<Object>();
		}
		return this.labelStyleSimpleExtensionGroup;
	}

	/**
	 * Gets the value of the labelStyleObjectExtensionGroup property.
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the labelStyleObjectExtensionGroup property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getLabelStyleObjectExtensionGroup().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link AbstractObjectType }
	 */
	public List<AbstractObjectType> getLabelStyleObjectExtensionGroup() {
		// Same lazy creation: this getter never returns null.
		if (labelStyleObjectExtensionGroup == null) {
			labelStyleObjectExtensionGroup = new ArrayList<AbstractObjectType>();
		}
		return this.labelStyleObjectExtensionGroup;
	}

}
