package de.zalbeza.maprender.config.xml.osm.imagefilter;

/**
 * Converts colors between RGBA and HSLA. An hsla array holds hue 0..360, saturation 0..100,
 * lightness 0..100 and alpha 0..255; the method names tell the scale of the rgba array.
 */
public class HslColor {

	/**
	 * @param rgba red, green, blue and alpha, each 0..255
	 * @return hue, saturation, lightness and the unchanged alpha
	 */
	public static float[] fromRGBA0255(float[] rgba) {
		float r = rgba[0] / 255f;
		float g = rgba[1] / 255f;
		float b = rgba[2] / 255f;

		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float l = (max + min) / 2f;
		float h = 0f;
		float s = 0f;

		// grey has neither hue nor saturation
		if (max != min) {
			float d = max - min;
			s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
			if (max == r) {
				h = (g - b) / d + (g < b ? 6f : 0f);
			} else if (max == g) {
				h = (b - r) / d + 2f;
			} else {
				h = (r - g) / d + 4f;
			}
			h *= 60f;
		}

		return new float[] { h, s * 100f, l * 100f, rgba[3] };
	}

	/**
	 * @return red, green, blue and alpha, each 0..1
	 */
	public static float[] toRGBA01(float[] hsla) {
		float h = hsla[0] / 360f;
		float s = hsla[1] / 100f;
		float l = hsla[2] / 100f;

		float r = l;
		float g = l;
		float b = l;
		if (s != 0f) {
			float q = l < 0.5f ? l * (1f + s) : l + s - l * s;
			float p = 2f * l - q;
			r = hueToRgb(p, q, h + 1f / 3f);
			g = hueToRgb(p, q, h);
			b = hueToRgb(p, q, h - 1f / 3f);
		}

		return new float[] { r, g, b, hsla[3] / 255f };
	}

	/**
	 * @return red, green, blue and alpha, each 0..255 and rounded to whole numbers
	 */
	public static float[] toRGBA0255(float[] hsla) {
		float[] rgba = toRGBA01(hsla);
		for (int i = 0; i < rgba.length; i++) {
			rgba[i] = Math.round(rgba[i] * 255f);
		}
		return rgba;
	}

	private static float hueToRgb(float p, float q, float t) {
		if (t < 0f)
			t += 1f;
		if (t > 1f)
			t -= 1f;
		if (t < 1f / 6f)
			return p + (q - p) * 6f * t;
		if (t < 1f / 2f)
			return q;
		if (t < 2f / 3f)
			return p + (q - p) * (2f / 3f - t) * 6f;
		return p;
	}
}
