package de.zalbeza.maprender.util.filter;

import com.jhlabs.image.BoxBlurFilter;

/**
 * Spreads a shape that is already drawn in its shadow colour and at its offset by a box blur of
 * the given radius. The image keeps its size and colours; nothing is moved or recoloured.
 */
public class ShadowFilter extends BoxBlurFilter {

	public ShadowFilter(int radius) {
		super(radius, radius, 1);
	}
}
