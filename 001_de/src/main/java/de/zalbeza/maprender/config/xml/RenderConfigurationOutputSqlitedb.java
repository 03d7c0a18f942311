/*
 * Models the <sqlitedb> output element, which has no fields. All it signals is its own presence: a
 * non-null instance in RenderConfigurationOutput means the element was given.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sqlitedb")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationOutputSqlitedb implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public RenderConfigurationOutputSqlitedb() {
	}

	@Override
	public String toString() {
		return "RenderConfigurationOutputSqlitedb[]";
	}
}
