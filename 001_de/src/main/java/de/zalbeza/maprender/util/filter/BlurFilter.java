package de.zalbeza.maprender.util.filter;

import com.jhlabs.image.GaussianFilter;

/**
 * Gaussian blur of the given radius. The image keeps its size and colours.
 */
public class BlurFilter extends GaussianFilter {

	public BlurFilter(int radius) {
		super(radius);
	}
}
