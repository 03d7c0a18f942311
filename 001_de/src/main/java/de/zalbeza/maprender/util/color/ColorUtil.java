/*
 * Converts color text into java.awt.Color and derives new colors from existing ones.
 * getColorFromString dispatches on the prefix: text starting with # is tried as a named color and
 * then as hex digits, while rgba(, rgb( and hsla( go to their own parsers; anything else,
 * including null, gives null. The rgb parsers scale 0–255 channels to 0–1 floats, the hex parser
 * works with 0–255 ints, and the hsla conversion is delegated to HslColor.
 */
package de.zalbeza.maprender.util.color;

import de.zalbeza.maprender.config.xml.osm.imagefilter.HslColor;

import java.awt.Color;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorUtil 
{
	static Logger log = LoggerFactory.getLogger(ColorUtil.class);
	
	/**
	 * Alpha 0 makes it draw nothing, whatever its RGB values.
	 */
	public static final Color COLOR_TRANSPARENT = new Color(1, 1, 1, 0);
	

	public static Color getColorFromString(String colorString)
	{
		if(colorString == null)
			return null;

		if(colorString.startsWith("#")) {
			// Names are tried first because text such as #red is not valid hex and would only be
			// logged as a parse error.
			Color staticColor = getColorFromStatic(colorString);
			if(staticColor != null)
				return staticColor;
			
			// Hex colors read here are opaque unless eight digits carry their own alpha.
			return getColorFromCss(colorString, 1.0f);
		}
		
		if(colorString.startsWith("rgba(")) {
			return getColorFromRgba(colorString);
		}

		if(colorString.startsWith("rgb(")) {
			return getColorFromRgb(colorString);
		}
		
		if(colorString.startsWith("hsla(")) {
			return getColorFromHsla(colorString);
		}
		
		return null;
	}
	
	//hsla(0,100,100,1)
	public static Color getColorFromHsla(String hslaColor)
	{
		if(hslaColor == null || hslaColor.trim().isEmpty())
			return null;
		
		if(hslaColor.startsWith("hsla(")) {
			// Drops the five-character prefix and the final character, which is taken to be the
			// closing parenthesis; the parts go unscaled to HslColor.toRGBA01, whose 0–1 result
			// feeds the float Color constructor.
			String colorPartString = hslaColor.substring(5, hslaColor.length() -1);
			String[] colorParts = colorPartString.split(",");

			float hue = Float.parseFloat(colorParts[0]);
			float sat = Float.parseFloat(colorParts[1]);
			float lum = Float.parseFloat(colorParts[2]);
			float alpha = 255;
			if(colorParts.length>3) {
				// The fourth part is read on a 0–255 scale like the default, e.g. 51 → 0.2 opacity.
				alpha = Float.parseFloat(colorParts[3]);
			}
			
			float[] hsla = new float[] {hue, sat, lum, alpha};
			float[] rgba = HslColor.toRGBA01(hsla);
			return new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
		}

		return null;
	}

	//rgba(0,0,0,0.8)
	public static Color getColorFromRgba(String rgbaColor)
	{
		if(rgbaColor == null || rgbaColor.trim().isEmpty())
			return null;
		
		if(rgbaColor.startsWith("rgba(")) {
			// Example: rgba(255,128,0,0.8) gives channels 1.0, about 0.502 and 0.0 with alpha 0.8;
			// the color parts use 0–255, while alpha is already 0–1 and defaults to 1.0 when only
			// three parts are given. Float.parseFloat ignores surrounding spaces, so rgba(255,
			// 128, 0) also parses.
			String colorPartString = rgbaColor.substring(5, rgbaColor.length() -1);
			String[] colorParts = colorPartString.split(",");

			float red = ColorUtil.getColor01FromColor256(Float.parseFloat(colorParts[0]));
			float green = ColorUtil.getColor01FromColor256(Float.parseFloat(colorParts[1]));
			float blue = ColorUtil.getColor01FromColor256(Float.parseFloat(colorParts[2]));
			float alpha = 1.0f;
			
			if(colorParts.length>3) {
				alpha = Float.parseFloat(colorParts[3]);
			}
			
			// The float constructor throws IllegalArgumentException for any component outside 0–1,
			// e.g. a channel of 300 or an alpha of 2.
			return new Color(red, green, blue, alpha);
		}

		return null;
	}

	//rgb(0,0,0)
	public static Color getColorFromRgb(String rgbColor)
	{
		if(rgbColor == null || rgbColor.trim().isEmpty())
			return null;
		
		if(rgbColor.startsWith("rgb(")) {
			// Four characters are cut for rgb( and one for the closing parenthesis; parts after
			// the third are ignored and the result is opaque.
			String colorPartString = rgbColor.substring(4, rgbColor.length() -1);
			String[] colorParts = colorPartString.split(",");

			float red = ColorUtil.getColor01FromColor256(Float.parseFloat(colorParts[0]));
			float green = ColorUtil.getColor01FromColor256(Float.parseFloat(colorParts[1]));
			float blue = ColorUtil.getColor01FromColor256(Float.parseFloat(colorParts[2]));
					
			return new Color(red, green, blue);
		}
		
		return null;
	}

	/**
	 * Opacity below 1 replaces the alpha with opacity*255, truncated, so 0.5 gives 127, even when
	 * baseColor was already translucent; 1 or more returns baseColor itself.
	 */
	public static Color getColor(Color baseColor, float zeroToOneOpacity)
	{
		if(zeroToOneOpacity < 1.0f) {
			return new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), (int)(zeroToOneOpacity * 255));	
		} else {
			return baseColor;
		}
	}
	
	/**
	 * Matches case-insensitively against eleven fixed names that include the #, e.g. #Red gives
	 * Color.RED; any other text gives null. cssColor must not be null.
	 */
	public static Color getColorFromStatic(String cssColor)
	{
		if(cssColor.toLowerCase().equals("#red"))
			return Color.RED;
		if(cssColor.toLowerCase().equals("#green"))
			return Color.GREEN;
		if(cssColor.toLowerCase().equals("#blue"))
			return Color.BLUE;
		if(cssColor.toLowerCase().equals("#orange"))
			return Color.ORANGE;
		if(cssColor.toLowerCase().equals("#yellow"))
			return Color.YELLOW;
		if(cssColor.toLowerCase().equals("#black"))
			return Color.BLACK;
		if(cssColor.toLowerCase().equals("#white"))
			return Color.WHITE;
		if(cssColor.toLowerCase().equals("#cyan"))
			return Color.CYAN;
		if(cssColor.toLowerCase().equals("#gray"))
			return Color.GRAY;
		if(cssColor.toLowerCase().equals("#magenta"))
			return Color.MAGENTA;
		if(cssColor.toLowerCase().equals("#pink"))
			return Color.PINK;
		return null;
	}
	
	public static Color getColorFromCss(String cssColor, float zeroToOneOpacity)
	{
		// Null, blank, or text without a leading # gives null.
		if(cssColor == null || cssColor.trim().isEmpty())
			return null;

		if(cssColor.startsWith("#")) {
			cssColor = cssColor.substring(1);
			if(cssColor.length() != 3 && cssColor.length() != 6 && cssColor.length() != 8) {
				log.warn("getColorFromCss: cssColor String has unusual length: " + cssColor);
			}
			
			// Three-digit shorthand doubles each digit, so f80 becomes ff8800.
			if(cssColor.length() == 3) {
				cssColor = ""+cssColor.charAt(0)+cssColor.charAt(0)+cssColor.charAt(1)+cssColor.charAt(1)+cssColor.charAt(2)+cssColor.charAt(2);
			}
			
			ArrayList<String> cssColorParts = new ArrayList<String>();
			for(int i=0; i<cssColor.length(); i=i+2) {
				cssColorParts.add(cssColor.substring(i, i+2));
			}
			
			// Six digits give three pairs and take alpha from zeroToOneOpacity, e.g. ff8800 at 0.5
			// gives (255,136,0,127).
			if(cssColorParts.size() == 3) {
				try {
					int red = getColor10FromColor16(cssColorParts.get(0));
					int green = getColor10FromColor16(cssColorParts.get(1));
					int blue = getColor10FromColor16(cssColorParts.get(2));
					int alpha = (int)(zeroToOneOpacity * 255);
					return new Color(red, green, blue, alpha);
				} catch (NumberFormatException e) {
					// Non-hex digits, as in #zzz, surface here as NumberFormatException and give
					// null.
					log.error("getColorFromCss: could not parse the css string: #" + cssColor, e);
					return null;
				}			
			}
			else if(cssColorParts.size() == 4) {
				// Eight digits carry their own alpha, which zeroToOneOpacity overrides only when
				// it is not exactly 1.0: ff000080 keeps alpha 128 at 1.0 and gets 127 at 0.5.
				try {
					int red = getColor10FromColor16(cssColorParts.get(0));
					int green = getColor10FromColor16(cssColorParts.get(1));
					int blue = getColor10FromColor16(cssColorParts.get(2));
					
					int alpha = getColor10FromColor16(cssColorParts.get(3));
					if(zeroToOneOpacity != 1.0f) {
						alpha = (int)(zeroToOneOpacity * 255);
					}
					return new Color(red, green, blue, alpha);
				} catch (NumberFormatException e) {
					log.error("getColorFromCss: could not parse the css string: #" + cssColor, e);
					return null;
				}
			}
		}	
		// Other even digit counts, such as four, fall through to null.
		return null;
	}
	
	/**
	 * Gives -1 for null or blank text, otherwise the 0–1 opacity scaled to 0–255 and truncated,
	 * e.g. 0.5 gives 127.
	 */
	private static int getOpacityFromString(String opacityStringZeroToOne)
	{
		if(opacityStringZeroToOne == null || opacityStringZeroToOne.trim().isEmpty())
			return -1;
		
		float opacity = Float.parseFloat(opacityStringZeroToOne);
		return (int) (255f * opacity);
	}
	
	/**
	 * Null or blank means fully opaque (1.0); any other value is returned as parsed, without
	 * clamping to 0–1.
	 */
	public static float getOpacityFromStringAsFloat(String opacityStringZeroToOne)
	{
		if(opacityStringZeroToOne == null || opacityStringZeroToOne.trim().isEmpty())
			return 1.0f;
		
		float opacity = Float.parseFloat(opacityStringZeroToOne);
		return opacity;
	}
	
	/**
	 * Parses a hex pair, e.g. ff gives 255; invalid digits throw NumberFormatException, which
	 * getColorFromCss catches.
	 */
	private static int getColor10FromColor16(String color16)
	{
		return Integer.valueOf(color16, 16);
	}
	
	/**
	 * Maps a 0–255 opacity to its complement, e.g. 55 gives 200.
	 */
	private static int invertTransparency(int transparency)
	{
		return 255 - transparency;
	}
	
	/**
	 * Divides by 255 in double precision, e.g. 128 gives about 0.502.
	 */
	private static float getColor01FromColor256(double color256)
	{
		return (float) (color256 / 255);
	}
		
	/**
	 * Takes the mean of each channel, alpha included, keeping the fraction through 2f before
	 * scaling to 0–1; e.g. red 0 and 255 average to 127.5, which is 0.5 for the float constructor.
	 */
	public static Color getAverageColor(Color colorMin, Color colorMax)
	{
		float newRed = (colorMin.getRed() + colorMax.getRed())/2f/255;
		float newGreen = (colorMin.getGreen() + colorMax.getGreen())/2f/255;
		float newBlue = (colorMin.getBlue() + colorMax.getBlue())/2f/255;
		float newAlpha = (colorMin.getAlpha() + colorMax.getAlpha())/2f/255;
		return new Color(newRed, newGreen, newBlue, newAlpha);
	}
	
}
