package de.zalbeza.maprender.resources.fonts;

import de.zalbeza.maprender.config.xml.osm.OsmFontSet;

import java.awt.Font;

/**
 * Utility class to handle fonts.
 */
public class FontsUtil {

    /* Utils class shall not be instantiated by default constructor. */
    private FontsUtil() {
    }

    /**
     * Get the loaded font using the MapConfiguration fontsets, faceName, and faceStyle.
     * 
     * Faces are loaded by ttf files in the configured font folders. See configuration.
     * 
     * @param fontContext font settings
     * @return the best available font, or null if no fontset is present
     */
    public static Font getBestFittingFont(FontContext fontContext) {
        Font font = null;
        // Without a font set there is nothing to choose from and null is returned, so callers must
        // handle null.
        if (fontContext.getOptionalFontSet().isPresent()) {
            // The size is truncated to an int, e.g. 11.7 becomes 11; no text is passed, unlike the
            // overload below.
            font = fontContext.getOptionalFontSet().get().getBestAvailableFont(fontContext.getLoadedFonts(), fontContext.getFaceName(), fontContext.getFaceStyle(), (int) fontContext.getFontSize(),
                            null);
        }
        return font;
    }

    /**
     * Get the loaded font.
     * 
     * @see FontsUtil#getBestFittingFont(FontContext)
     * 
     * @param fontContext font settings
     * @param text to get the best fitting font for this text
     * @return the best available font, or null if no fontset is present
     */
    public static Font getBestFittingFont(FontContext fontContext, String text) {
        Font font = null;
        if (fontContext.getOptionalFontSet().isPresent()) {
            // Same as the overload above, but the text is passed on to the font set.
            font = fontContext.getOptionalFontSet().get().getBestAvailableFont(fontContext.getLoadedFonts(), fontContext.getFaceName(), fontContext.getFaceStyle(), (int) fontContext.getFontSize(),
                            text);
        }
        return font;
    }
}
