package de.zalbeza.maprender.config.xml.osm;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class is part of maprender. Data class for font-sets.
 */
@XmlRootElement(name = "FontSet")
@XmlAccessorType(XmlAccessType.FIELD)
public class OsmFontSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Excluded from XML binding; only used for the fallback warning below.
     */
    @XmlTransient
    protected Logger log = LoggerFactory.getLogger(getClass());

    /** unique name of a fontset, must be referenced in a rule to be used. */
    @XmlAttribute(name = "name")
    private String name;

    /** List of Font definitions, each element can be referenced in different FontSets. */
    @XmlElement(name = "Font")
    private List<OsmFont> osmFonts = new ArrayList<>();

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the osmFonts
     */
    public List<OsmFont> getOsmFonts() {
        return osmFonts;
    }

    /**
     * @param osmFonts the osmFonts to set
     */
    public void setOsmFonts(List<OsmFont> osmFonts) {
        this.osmFonts = osmFonts;
    }

    /**
     * Never returns null. Order: the explicit name, then the first loaded set member that can show
     * the first character of charToPrint, else Serif. fontName must be a non-null Optional and
     * osmFonts must not be null.
     */
    public Font getBestAvailableFont(
            Map<String, Font> loadedFonts,
            Optional<String> fontName,
            int faceStyle,
            int fontSize,
            String charToPrint) {

        // search-order: 1) use font-name, if not set use fontset 2) iterate fontset and print the
        // first one that canDisplay textToPrint, else: fall back to a Serif font.

        if (fontName.isPresent()) {
            // font-name is named, use this font!

            Font explicitFont = loadedFonts.get(fontName.get());
            if (explicitFont != null) {
                // deriveFont returns a new Font, so the shared entry in loadedFonts keeps its own
                // style and size.
                return explicitFont.deriveFont(faceStyle, fontSize);
            }

            // The Optional is concatenated as is, so the message reads "Optional[name]".
            log.warn("getBestAvailableFont(): Font-face " + fontName + " not available, fallback to next best font");
        }

        for (OsmFont osmFont : osmFonts) {
            // Members are looked up by face name; ones not in loadedFonts are skipped without a
            // warning.
            Font loadedFont = loadedFonts.get(osmFont.getFaceName());
            if (loadedFont == null) {
                continue;
            }

            // Only the first character is tested, so later characters may still lack glyphs in the
            // chosen font.
            if (charToPrint != null && charToPrint.length() > 0) {
                // TODO check this with fontstyles, it might not work!

                // check if the first char can be printed
                char c1 = charToPrint.charAt(0);
                if (loadedFont.canDisplay(c1)) {
                    // we have a match, because font can display the first char
                    return loadedFont.deriveFont(faceStyle, fontSize);
                }

            } else {
                // With null or empty text the first loaded member wins without any glyph check.
                return loadedFont.deriveFont(faceStyle, fontSize);
            }
        }

        // fallback!!
        Font fallbackfond = new Font("Serif", faceStyle, fontSize);
        // Reached when the set is empty or nothing matched.
        return fallbackfond;
    }

    @Override
    public String toString() {
        return "OsmFontSet[name=" + name + ", osmFonts=" + osmFonts + "]";
    }

}
