package de.zalbeza.maprender.resources.fonts;

import de.zalbeza.maprender.config.xml.osm.OsmFontSet;
import de.zalbeza.maprender.config.xml.osm.accessor.IOsmTextAccessor;
import de.zalbeza.maprender.request.RenderRequest;

import java.awt.Font;
import java.util.Map;
import java.util.Optional;

/**
 * Font context class
 * 
 * This context is holding all information needed for an element to use a font
 * within a Graphics2D.
 */
public class FontContext {

    /**
     * Package-visible fields; only faceStyle has a setter, the rest are fixed once constructed.
     */
    Optional<OsmFontSet> optionalFontSet;
    Map<String, Font> loadedFonts;
    Optional<String> fontsetName;
    Optional<String> faceName;
    int faceStyle;
    double fontSize;

    /**
     * Constructor with a text accessor
     * 
     * @param renderRequest to access loaded fonts
     * @param textSymbolizer symbolizer with font options
     */
    public FontContext(RenderRequest renderRequest, IOsmTextAccessor textSymbolizer) {
        loadedFonts = renderRequest.getRenderConfiguration().getLoadedFonts();
        
        fontsetName = textSymbolizer.getFontsetName();
        fontSize = textSymbolizer.getSize();
        faceName = textSymbolizer.getFaceName();
        faceStyle = textSymbolizer.getFaceStyle();
        
        // The font set is looked up by the symbolizer's font set name; when none matches, lookups
        // through FontsUtil return null.
        optionalFontSet = renderRequest.getOsmMap().findFontSet(fontsetName);
    }

    /**
     * Internal private constructor (for clone)
     * 
     * @param other context to copy
     */
    private FontContext(FontContext other) {
        // References are copied, so the clone shares the loaded-fonts map with the original, while
        // changing the clone's face style leaves the original untouched.
        loadedFonts = other.getLoadedFonts();
        fontsetName = other.getFontsetName();
        faceName = other.getFaceName();
        fontSize = other.fontSize;
        faceStyle = other.getFaceStyle();
        optionalFontSet = other.getOptionalFontSet();
    }

    /**
     * Copy constructor with a different font size
     * 
     * @param other context to copy
     * @param fontSize font size to use
     */
    public FontContext(FontContext other, double fontSize) {
        // Same as clone but with a new size, so callers can scale text without altering this
        // context.
        loadedFonts = other.getLoadedFonts();
        fontsetName = other.getFontsetName();
        faceName = other.getFaceName();
        this.fontSize = fontSize;
        faceStyle = other.getFaceStyle();
        optionalFontSet = other.getOptionalFontSet();
    }

    /**
     * @return Loaded fonts by name.
     */
    public Map<String, Font> getLoadedFonts() {
        return loadedFonts;
    }

    /**
     * @return @see OsmMap fontsets
     */
    public Optional<String> getFontsetName() {
        return fontsetName;
    }

    /**
     * @return @see OsmFontSet FaceName
     */
    public Optional<String> getFaceName() {
        return faceName;
    }

    /**
     * @return @see AbstractOsmTextSymbolizer Size
     */
    public double getFontSize() {
        return fontSize;
    }

    /**
     * @return @see AbstractOsmTextSymbolizer Style
     */
    public int getFaceStyle() {
        return faceStyle;
    }

    public void setFaceStyle(int faceStyle) {
        this.faceStyle = faceStyle;
    }

    /**
     * @return @see OsmMap fontset
     */
    public Optional<OsmFontSet> getOptionalFontSet() {
        return optionalFontSet;
    }

    /**
     * Clone the FontContext by creating a new Object with this private
     * constructor.
     */
    @Override
    public FontContext clone() {
        // Built through the copy constructor rather than Object.clone, so the class needs no
        // Cloneable.
        return new FontContext(this);
    }
}
