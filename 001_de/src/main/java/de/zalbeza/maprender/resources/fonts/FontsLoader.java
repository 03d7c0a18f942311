package de.zalbeza.maprender.resources.fonts;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.config.xml.RenderConfigurationDatasources;
import de.zalbeza.maprender.config.xml.RenderConfigurationFonts;
import de.zalbeza.maprender.config.xml.RenderConfigurationJob;
import de.zalbeza.maprender.config.xml.osm.OsmFont;
import de.zalbeza.maprender.config.xml.osm.OsmFontSet;
import de.zalbeza.maprender.config.xml.osm.OsmMap;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader to only load ttf fonts occuring in the configuration.
 */
public class FontsLoader {
    protected Logger log = LoggerFactory.getLogger(getClass());
    private RenderConfiguration configuration;

    public FontsLoader(RenderConfiguration renderConfiguration) {
        this.configuration = renderConfiguration;
    }

    /**
     * read the configuration for fonts
     * 
     * @return list of fonts found in config
     */
    private ArrayList<OsmFont> getFontsMentionedInConfiguration() {
        // datastructure to keep the fonts to be loaded
        ArrayList<OsmFont> fonts = new ArrayList<>();
        
        // iterate over the configuration to collect all fonts mentioned
        for (RenderConfigurationJob job : configuration.getMaprenderConfiguration().getJobs().getJobs()) {
            OsmMap osmMap = job.getOsmMap();
            for (OsmFontSet osmFontSet : osmMap.getFontSets()) {
                for (OsmFont osmFont : osmFontSet.getOsmFonts()) {
                    // Keeps one entry per font as judged by OsmFont.equals, even when several jobs
                    // or font sets name it.
                    if (!fonts.contains(osmFont)) {
                        fonts.add(osmFont);
                    }
                }
            }
        }
        return fonts;
    }

    /**
     * read the font files in each font folder and pick the necessary fonts
     */
    public void loadFonts() {
        log.info("loadFonts: start loading fonts");

        RenderConfigurationDatasources datasources = configuration.getMaprenderConfiguration().getDatasources();
        List<String> fontFolders = new ArrayList<>();
        if (datasources != null) {
            RenderConfigurationFonts fonts = datasources.getFonts();
            if (fonts != null) {
                // With no datasources or fonts section the folder list stays empty, so no fonts
                // are loaded and the count stays zero.
                fontFolders = fonts.getFolders();
            }
        }

        // get the fonts mentioned in the configuration
        ArrayList<OsmFont> fontsMentionedInConfiguration = getFontsMentionedInConfiguration();

        // load the mentioned fonts from the configured folders
        int fontCounter = 0;
        for (String fontFolder : fontFolders) {
            log.info("loadFonts: loading fonts in folder: " + fontFolder);

            // if directory exists, load all fonts from that directory
            File fontFolderFile = new File(fontFolder);
            if (fontFolderFile.exists() && fontFolderFile.isDirectory()) {
                // Read the ttf fonts
                File[] possibleFontFiles = fontFolderFile.listFiles();
                for (File possibleFont : possibleFontFiles) {
                    // Load ttf fonts
                    if (possibleFont.canRead() && possibleFont.getName().toLowerCase().endsWith("ttf")) {
                        log.debug("loadFonts:     loading font file: " + possibleFont.getName());
                        try {
                            try (FileInputStream in = new FileInputStream(possibleFont)) {
                                // The stream is closed by try-with-resources even when parsing
                                // fails.
                                Font font = Font.createFont(Font.TRUETYPE_FONT, in);
                                boolean fontFound = false;
                                for (OsmFont fontMentionedInConfiguration : fontsMentionedInConfiguration) {
                                    // Compares the font's name with the configured face name
                                    // exactly, case included; the first match stops the search.
                                    if (font.getName().equals(fontMentionedInConfiguration.getFaceName())) {
                                        // we got one font to be used in the config
                                        configuration.getLoadedFonts().put(font.getName(), font);
                                        log.debug("loadFonts: loaded font: Font[family=" + font.getFamily() + ", fontName=" + font.getFontName() + ", name="
                                                        + font.getName() + "]");
                                        fontCounter++;
                                        fontFound = true;
                                        break;
                                    }
                                }
                                if (!fontFound) {
                                    log.debug("loadFonts:   font not included in configuration therefore skipped: Font[family=" + font.getFamily() + ", fontName=" + font.getFontName() + ", name=" + font.getName() + "]");
                                }

                            }
                        } catch (FileNotFoundException e) {
                            // Caught ahead of IOException, its superclass, as Java requires for
                            // the narrower catch.
                            log.error("loadFonts:     font file not found: " + possibleFont.getAbsolutePath(), e);
                        } catch (FontFormatException e) {
                            log.error("loadFonts:     font format exception: " + possibleFont.getAbsolutePath(), e);
                        } catch (IOException e) {
                            log.error("loadFonts:     Could not create font: " + possibleFont.getAbsolutePath(), e);
                        }
                    }
                }
            } else {
                // A missing folder is only logged; loading continues with the next folder.
                log.warn("loadFonts: font folder does not exist: " + fontFolder);
            }
        }

        // list loaded fonts
        Map<String, Font> loadedFonts = configuration.getLoadedFonts();
        // Lists everything in the map, which may include fonts added before this call.
        for (Map.Entry<String, Font> loadedFont : loadedFonts.entrySet()) {
            Font font = loadedFont.getValue();
            log.info("loadFonts: Font available: Font[family=" + font.getFamily() + ", fontName=" + font.getFontName() + ", name=" + font.getName() + "]");
        }
        log.info("loadFonts: finished loading fonts: #" + fontCounter);
    }

    /**
     * check for fonts in the configuration that could not be loaded
     */
    public void checkForMissingFonts() {
        log.info("checkForMissingFonts: start checking for missing fonts");
        
        // get the fonts mentioned in the configuration
        ArrayList<OsmFont> fontsMentionedInConfiguration = getFontsMentionedInConfiguration();

        int missingFontCounter = 0;
        for (OsmFont fontMentionedInConfiguration : fontsMentionedInConfiguration) {
            // look up the font among the loaded fonts by its configured face name.
            Font font = configuration.getLoadedFonts().get(fontMentionedInConfiguration.getFaceName());
            // A face counts as missing when no font was loaded under that face name.
            if (font == null) {
                log.warn("checkForMissingFonts: could not load font: "+fontMentionedInConfiguration.getFaceName());
                missingFontCounter++;
            }
        }
        log.info("checkForMissingFonts: finished checking for missing fonts: #" + missingFontCounter);
    }

}
