/*
 * Holds the layer names listed as repeated <skip> elements under <layers>, and answers whether a
 * given layer should be skipped.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "layers")
@XmlAccessorType(XmlAccessType.FIELD)
public class RenderConfigurationProcessingLayers implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each <skip> child adds one string to the list, in document order.
	 */
	@XmlElement(name = "skip")
	private List<String> skipLayers;

	public RenderConfigurationProcessingLayers() {
	}

	/**
	 * Creates the list lazily, so callers always receive a non-null list that is stored in this
	 * object. As a result, additions made by the caller take effect.
	 */
	public List<String> getSkipLayers() {
		if (skipLayers == null) {
			skipLayers = new ArrayList<>();
		}
		return skipLayers;
	}

	public void setSkipLayers(List<String> skipLayers) {
		this.skipLayers = skipLayers;
	}

	/**
	 * An empty Optional always gives false. A present name must equal an entry exactly, with
	 * matching case: with skip list ["roads"], Optional.of("roads") gives true and
	 * Optional.of("Roads") gives false.
	 */
	public boolean shouldSkipLayer(Optional<String> optionalLayerName) {
		if (optionalLayerName.isPresent()) {
			return getSkipLayers().contains(optionalLayerName.get());
		}

		return false;
	}

	@Override
	public String toString() {
		return "RenderConfigurationProcessingLayers[skipLayers=" + skipLayers + "]";
	}


}
