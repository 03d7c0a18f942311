/*
 * Holds the processing options of the <processing> element: thread count, debug and metrics flags,
 * log and exit settings, layer skipping and projection. The class uses PROPERTY access, so JAXB
 * calls a setter only for the child elements that are present. Any option that is left out keeps
 * the initial value set here.
 */
package de.zalbeza.maprender.config.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "processing")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class RenderConfigurationProcessing implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 when the <threads> element is absent. A boxed setter can still replace it with
	 * null.
	 */
	private Integer threads = 0;

	private Boolean debugmeta = false;

	private Boolean debugtiles = false;

	/**
	 * metrics is the only flag here that defaults to true.
	 */
	private Boolean metrics = true;

	/**
	 * Defaults to 1 when <tilelogmodulo> is absent.
	 */
	private Integer tilelogmodulo = 1;

	/**
	 * Defaults to 0L when <exitafter> is absent.
	 */
	private Long exitafter = 0L;

	/**
	 * This is a primitive, so it can never be null. JAXB reaches it through the isSkiprendering
	 * and setSkiprendering pair.
	 */
	private boolean skiprendering = false;

	/**
	 * layers and projection have no default value. They stay null unless the matching child
	 * element is present.
	 */
	private RenderConfigurationProcessingLayers layers;

	private RenderConfigurationProcessingProjection projection;

	public RenderConfigurationProcessing() {
	}

	public Integer getThreads() {
		return threads;
	}

	public void setThreads(Integer threads) {
		this.threads = threads;
	}

	public Boolean getDebugmeta() {
		return debugmeta;
	}

	public void setDebugmeta(Boolean debugmeta) {
		this.debugmeta = debugmeta;
	}

	public Boolean getDebugtiles() {
		return debugtiles;
	}

	public void setDebugtiles(Boolean debugtiles) {
		this.debugtiles = debugtiles;
	}

	public RenderConfigurationProcessingLayers getLayers() {
		return layers;
	}

	public void setLayers(RenderConfigurationProcessingLayers layers) {
		this.layers = layers;
	}

	public Boolean getMetrics() {
		return metrics;
	}

	public void setMetrics(Boolean metrics) {
		this.metrics = metrics;
	}

	public Integer getTilelogmodulo() {
		return tilelogmodulo;
	}

	public void setTilelogmodulo(Integer tilelogmodulo) {
		this.tilelogmodulo = tilelogmodulo;
	}

	public Long getExitafter() {
		return exitafter;
	}

	public void setExitafter(Long exitafter) {
		this.exitafter = exitafter;
	}

	public boolean isSkiprendering() {
		return skiprendering;
	}

	public void setSkiprendering(boolean skiprendering) {
		this.skiprendering = skiprendering;
	}

	public RenderConfigurationProcessingProjection getProjection() {
		return projection;
	}

	public void setProjection(RenderConfigurationProcessingProjection projection) {
		this.projection = projection;
	}

	@Override
	public String toString() {
		// exitafter and skiprendering are not included in this output.
		return "RenderConfigurationProcessing[threads=" + threads + ", debugmeta=" + debugmeta + ", debugtiles="
				+ debugtiles + " metrics=" + metrics + ", tilelogmodulo=" + tilelogmodulo + ", projection="
				+ projection + ", layers=" + layers + "]";
	}

}
