/*
 * Wraps a parsed shield symbolizer element (a label drawn around an icon) and turns its raw XML
 * attribute strings into typed values with defaults. Each typed getter parses its attribute on its
 * first call through the BaseAccessor helpers. When no value comes back it falls back to the
 * matching DEFAULT_ constant, and it keeps the result in a cached field whose null means "not yet
 * computed". Plain string attributes such as file, face name and identifier are wrapped in
 * Optional on every call without caching. The alignment and displacement getters never read the
 * element and only return constants.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.config.xml.osm.OsmShieldSymbolizer;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.util.Optional;

/**
 * Acessor class for symbolizing an OSM element as a label around an icon.
 * This class is able to precompile XML values.
 * Currently it has no child element.
 */
public class OsmShieldSymbolizerAccessor extends BaseAccessor implements IOsmTextAccessor {
    /**
     * Fallbacks used when the element gives no value for an attribute; the three "auto" alignments
     * and DEFAULT_DISPLACEMENT are instead returned unconditionally by their getters.
     */
    public static final double DEFAULT_SIZE = 10d;
    public static final double DEFAULT_WRAP_WIDTH = 0d;
    public static final double DEFAULT_LINE_SPACING = 0d;
    public static final double DEFAULT_MARGIN = 0d;
    public static final Color DEFAULT_FILL = Color.BLACK;
    public static final Color DEFAULT_HALO_FILL = Color.WHITE;
    public static final float DEFAULT_HALO_RADIUS = 0f;
    public static final String DEFAULT_PLACEMENT = "point";
    public static final float DEFAULT_OPACITY = 1f;
    public static final double DEFAULT_DX = 0d;
    public static final double DEFAULT_DY = 0d;
    public static final String DEFAULT_VERTICAL_ALIGNMENT = "auto";
    public static final String DEFAULT_HORIZONTAL_ALIGNMENT = "auto";
    public static final String DEFAULT_JUSTIFY_ALIGNMENT = "auto";
    public static final Point DEFAULT_DISPLACEMENT = new Point(0d, 0d);
    public static final double DEFAULT_SPACING = 0d;
    public static final double DEFAULT_REPEAT_DISTANCE = 0d;
    public static final double DEFAULT_CHARACTER_SPACING = 0d;
    public static final String DEFAULT_WRAP_CHARACTER = " ";
    public static final double DEFAULT_BORDER_DISTANCE = 0d;
    /**
     * Stored as a java.awt.Font style constant so getFaceStyle can hand it straight to font
     * creation alongside Font.BOLD and Font.ITALIC.
     */
    public static final int DEFAULT_FACE_STYLE = java.awt.Font.PLAIN;
    public static final boolean DEFAULT_FORBID_BORDER_PLACEMENT = false;

    /**
     * Source of every attribute; a cached getter never sees a change made to this element after
     * its first call.
     */
    private OsmShieldSymbolizer osmShieldSymbolizer;

    // self-Caches to avoid reparsing
    private Double cachedSize = null;
    private Double cachedWrapWidth = null;
    private Double cachedLineSpacing = null;
    private Double cachedMargin = null;
    private Color cachedFill = null;
    private Color cachedHaloFill = null;
    private Float cachedHaloRadius = null;
    private String cachedPlacement = null;
    private Double cachedDX = null;
    private Double cachedDY = null;
    private Float cachedOpacity = null;
    /**
     * Kept apart from cachedOpacity so the icon and text opacities are parsed and defaulted
     * independently, both falling back to DEFAULT_OPACITY.
     */
    private Float cachedTextOpacity = null;
    private Double cachedSpacing = null;
    private Double cachedRepeatDistance = null;
    /**
     * Boxed Boolean so that null can mean "not yet checked", separate from a cached false.
     */
    private Boolean cachedIsFillSet = null;
    private String cachedWrapCharacter = null;
    private Double cachedCharacterSpacing = null;
    private Double cachedBorderDistance = null;
    private Integer cachedFaceStyle = null;
    private Boolean cachedForbidBorderPlacement = null;

    /**
     * No parsing happens here; all work is deferred to the first call of each getter.
     */
    public OsmShieldSymbolizerAccessor(OsmShieldSymbolizer osmShieldSymbolizer) {
        this.osmShieldSymbolizer = osmShieldSymbolizer;
    }

    /**
     * @return embedded Mapnik Xml-Object, use it if somthing is missing
     */
    public OsmShieldSymbolizer getOsmShieldSymbolizer() {
        return osmShieldSymbolizer;
    }

    @Override
    public String getPlacement() {
        // Example: a placement attribute of "line" is cached as "line"; when the helper yields no
        // value the cache holds "point".
        if (cachedPlacement == null) {
            cachedPlacement = getFromOptionalOrElse(safeGetNonEmptyString(osmShieldSymbolizer.getPlacement()),
                    DEFAULT_PLACEMENT);
        }
        return cachedPlacement;
    }

    @Override
    public Float getOpacity() {
        if (cachedOpacity == null) {
            cachedOpacity = getFromOptionalOrElse(safeParseFloat(osmShieldSymbolizer.getOpacity()),
                    DEFAULT_OPACITY);
        }
        return cachedOpacity;
    }

    public Float getTextOpacity() {
        if (cachedTextOpacity == null) {
            // Reads the separate text-opacity attribute but shares DEFAULT_OPACITY (1f) as its
            // fallback.
            cachedTextOpacity = getFromOptionalOrElse(safeParseFloat(osmShieldSymbolizer.getTextOpacity()),
                    DEFAULT_OPACITY);
        }
        return cachedTextOpacity;
    }

    public Optional<String> getFile() {
        // Not cached, so the attribute is re-read on each call.
        return safeGetNonEmptyString(osmShieldSymbolizer.getFile());
    }

    @Override
    public Double getSpacing() {
        if (cachedSpacing == null) {
            cachedSpacing = getFromOptionalOrElse(safeParseDouble(osmShieldSymbolizer.getSpacing()),
                    DEFAULT_SPACING);
        }
        return cachedSpacing;
    }

    @Override
    public Double getRepeatDistance() {
        if (cachedRepeatDistance == null) {
            cachedRepeatDistance = getFromOptionalOrElse(safeParseDouble(osmShieldSymbolizer.getRepeatDistance()),
                    DEFAULT_REPEAT_DISTANCE);
        }
        return cachedRepeatDistance;
    }

    @Override
    public Double getBorderDistance() {
        if (cachedBorderDistance == null) {
            cachedBorderDistance = getFromOptionalOrElse(safeParseDouble(osmShieldSymbolizer.getBorderDistance()),
                    DEFAULT_BORDER_DISTANCE);
        }
        return cachedBorderDistance;
    }

    @Override
    public Double getDx() {
        if (cachedDX == null) {
            cachedDX = getFromOptionalOrElse(safeParseDouble(osmShieldSymbolizer.getDx()),
                    DEFAULT_DX);
        }
        return cachedDX;
    }

    @Override
    public Double getDy() {
        if (cachedDY == null) {
            cachedDY = getFromOptionalOrElse(safeParseDouble(osmShieldSymbolizer.getDy()),
                    DEFAULT_DY);
        }
        return cachedDY;
    }

    @Override
    public Optional<String> getFontsetName() {
        // Optional.ofNullable treats an empty string as a present value, unlike the non-empty
        // helper used for placement and file.
        return Optional.ofNullable(osmShieldSymbolizer.getFontsetName());
    }

    @Override
    public Optional<String> getFaceName() {
        return Optional.ofNullable(osmShieldSymbolizer.getFaceName());
    }

    @Override
    public int getFaceStyle() {
        if (cachedFaceStyle == null) {
            Optional<String> optionalFaceStyle = safeGetNonEmptyString(osmShieldSymbolizer.getFaceStyle());
            if (optionalFaceStyle.isPresent()) {
                // Upper-casing makes the match case-insensitive, so "bold" and "Bold" both give
                // Font.BOLD; any other text, such as "bold italic", reaches the default branch and
                // becomes PLAIN.
                String faceStyle = optionalFaceStyle.get().toUpperCase();
                switch (faceStyle) {
                case "BOLD":
                    cachedFaceStyle = java.awt.Font.BOLD;
                    break;
                case "ITALIC":
                    cachedFaceStyle = java.awt.Font.ITALIC;
                    break;
                case "PLAIN":
                    // fall-through
                default:
                    cachedFaceStyle = java.awt.Font.PLAIN;
                }
            } else {
                // Only reached when the helper returns no face-style string.
                cachedFaceStyle = DEFAULT_FACE_STYLE;
            }
        }
        return cachedFaceStyle;
    }

    @Override
    public Color getFill() {
        if (cachedFill == null) {
            Optional<String> optionalFill = safeGetNonEmptyString(osmShieldSymbolizer.getFill());
            if (optionalFill.isPresent()) {
                // The colour string is converted by ColorUtil once and the resulting Color is
                // cached; isFillSet is the way to learn whether this came from the element or from
                // DEFAULT_FILL.
                cachedFill = ColorUtil.getColorFromString(optionalFill.get());
            } else {
                cachedFill = DEFAULT_FILL;
            }
        }
        return cachedFill;
    }

    /**
     * Uncached; returns the raw fill text only when it contains "CDATA" in any letter case, e.g.
     * "<![CDATA[...]]>", and an empty Optional for an ordinary colour such as "#ff0000".
     */
    public Optional<String> getFillCData() {
        Optional<String> optionalFill = safeGetNonEmptyString(osmShieldSymbolizer.getFill());
        if (optionalFill.isPresent()) {
            String fill = optionalFill.get();
            // Upper-casing first lets both "CDATA" and "cdata" match.
            if (fill.toUpperCase().contains("CDATA")) {
                return optionalFill;
            }
        }
        return Optional.empty();
    }

    @Override
    public Double getSize() {
        if (cachedSize == null) {
            cachedSize = getFromOptionalOrElse(safeParseDouble(osmShieldSymbolizer.getSize()),
                    DEFAULT_SIZE);
        }
        return cachedSize;
    }

    @Override
    public Double getWrapWidth() {
        if (cachedWrapWidth == null) {
            cachedWrapWidth = getFromOptionalOrElse(safeParseDouble(osmShieldSymbolizer.getWrapWidth()),
                    DEFAULT_WRAP_WIDTH);
        }
        return cachedWrapWidth;
    }

    @Override
    public Double getLineSpacing() {
        if (cachedLineSpacing == null) {
            cachedLineSpacing = getFromOptionalOrElse(safeParseDouble(osmShieldSymbolizer.getLineSpacing()),
                    DEFAULT_LINE_SPACING);
        }
        return cachedLineSpacing;
    }

    @Override
    public Double getMargin() {
        if (cachedMargin == null) {
            cachedMargin = getFromOptionalOrElse(safeParseDouble(osmShieldSymbolizer.getMargin()),
                    DEFAULT_MARGIN);
        }
        return cachedMargin;
    }

    @Override
    public Color getHaloFill() {
        if (cachedHaloFill == null) {
            Optional<String> optionalHaloFill = safeGetNonEmptyString(osmShieldSymbolizer.getHaloFill());
            if (optionalHaloFill.isPresent()) {
                // Same conversion as getFill, falling back to white instead of black when no halo
                // colour is given.
                cachedHaloFill = ColorUtil.getColorFromString(optionalHaloFill.get());
            } else {
                cachedHaloFill = DEFAULT_HALO_FILL;
            }
        }
        return cachedHaloFill;
    }

    @Override
    public Float getHaloRadius() {
        if (cachedHaloRadius == null) {
            cachedHaloRadius = getFromOptionalOrElse(safeParseFloat(osmShieldSymbolizer.getHaloRadius()),
                    DEFAULT_HALO_RADIUS);
        }
        return cachedHaloRadius;
    }

    @Override
    public Optional<String> getValue() {
        return Optional.ofNullable(osmShieldSymbolizer.getValue());
    }

    public OsmRule getParent() {
        return osmShieldSymbolizer.getParent();
    }

    public Optional<String> getPlacements() {
        return Optional.ofNullable(osmShieldSymbolizer.getPlacements());
    }

    @Override
    public Optional<String> getIdentifier() {
        return Optional.ofNullable(osmShieldSymbolizer.getIdentifier());
    }

    /**
     * getFill always yields a Color (black when unset), so this cached check on the raw fill
     * string is what separates an explicit fill from the default.
     */
    public Boolean isFillSet() {
        if (cachedIsFillSet == null) {
            cachedIsFillSet = isStringNotNullNotEmpty(osmShieldSymbolizer.getFill());
        }
        return cachedIsFillSet;
    }

    public Boolean isForbidBorderPlacement() {
        if (cachedForbidBorderPlacement == null) {
            // Parsed as a boolean once; without a value border placement stays allowed (false).
            cachedForbidBorderPlacement = getFromOptionalOrElse(safeParseBoolean(osmShieldSymbolizer.getForbidBorderPlacement()),
                    DEFAULT_FORBID_BORDER_PLACEMENT);
        }
        return cachedForbidBorderPlacement;
    }

    @Override
    public Double getCharacterSpacing() {
        if (cachedCharacterSpacing == null) {
            cachedCharacterSpacing = getFromOptionalOrElse(safeParseDouble(osmShieldSymbolizer.getCharacterSpacing()),
                    DEFAULT_CHARACTER_SPACING);
        }
        return cachedCharacterSpacing;
    }

    @Override
    public String getWrapCharacter() {
        if (cachedWrapCharacter == null) {
            // Defaults to a single space as the character at which labels are wrapped.
            cachedWrapCharacter = getFromOptionalOrElse(safeGetNonEmptyString(osmShieldSymbolizer.getWrapCharacter()),
                    DEFAULT_WRAP_CHARACTER);
        }
        return cachedWrapCharacter;
    }

    @Override
    public String getVerticalAlignment() {
        // Constant regardless of the element, as are the horizontal, justify and displacement
        // getters below.
        return DEFAULT_VERTICAL_ALIGNMENT;
    }

    @Override
    public String getHorizontalAlignment() {
        return DEFAULT_HORIZONTAL_ALIGNMENT;
    }

    @Override
    public String getJustifyAlignment() {
        return DEFAULT_JUSTIFY_ALIGNMENT;
    }

    @Override
    public Point getDisplacement() {
        return DEFAULT_DISPLACEMENT;
    }

    @Override
    public String toString() {
        return "OsmShieldSymbolizerAccessor[" + osmShieldSymbolizer + "]";
    }
}
