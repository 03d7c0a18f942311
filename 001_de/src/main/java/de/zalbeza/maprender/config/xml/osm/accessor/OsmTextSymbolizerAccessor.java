/*
 * Wraps a parsed OsmTextSymbolizer and turns its raw string attributes into typed text-rendering
 * settings, each backed by a DEFAULT_* constant. Numeric, boolean and point attributes go through
 * the BaseAccessor parse helpers and then getFromOptionalOrElse with the matching default. Colours
 * go through ColorUtil, and the face style is mapped onto a java.awt.Font style constant. Each of
 * these getters computes its value on first call and stores it in its cached* field, so later
 * changes to the wrapped symbolizer are not seen after that first read. Attributes with no default
 * (fontset, face name, placements, value, identifier) come back as Optional and are read afresh on
 * every call.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmRule;
import de.zalbeza.maprender.config.xml.osm.OsmTextSymbolizer;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.util.color.ColorUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Optional;

public class OsmTextSymbolizerAccessor extends BaseAccessor implements IOsmTextAccessor {

	/**
	 * Fallbacks handed to getFromOptionalOrElse, or assigned directly, by the getter of the same
	 * attribute. Note that the placement falls back to "point" and the wrap character to a single
	 * space.
	 */
	public final static double DEFAULT_SIZE = 10.0;
	public final static double DEFAULT_WRAP_WIDTH = 0.0;
	public final static double DEFAULT_LINE_SPACING = 0.0;
	public final static double DEFAULT_MARGIN = 0.0;
	public final static Color DEFAULT_FILL = Color.BLACK;
	public final static Color DEFAULT_HALO_FILL = Color.WHITE;
	public final static float DEFAULT_HALO_RADIUS = 0.0f;
	public final static String DEFAULT_PLACEMENT = "point";
	public final static double DEFAULT_SPACING = 0.0;
	public final static boolean DEFAULT_ALLOW_OVERLAP = false;
	public final static float  DEFAULT_OPACITY = 1.0f;
	public final static double DEFAULT_DX = 0.0;
	public final static double DEFAULT_DY = 0.0;
	public final static String DEFAULT_VERTICAL_ALIGNMENT = "auto";
	public final static String DEFAULT_HORIZONTAL_ALIGNMENT = "auto";
	public final static String DEFAULT_JUSTIFY_ALIGNMENT = "auto";
	public final static Point DEFAULT_DISPLACEMENT = new Point(0d, 0d);
	public final static double DEFAULT_CHARACTER_SPACING = 0.0;
	public final static String DEFAULT_WRAP_CHARACTER = " ";
	public final static double DEFAULT_REPEAT_DISTANCE = 0.0;
	public final static double DEFAULT_BORDER_DISTANCE = 0.0;
	public final static int DEFAULT_FACE_STYLE = Font.PLAIN;
	public final static boolean DEFAULT_SKIP_TEXT_DIRECTION_ADJUSTMENT = false;

	/**
	 * Source of every raw attribute; each getter dereferences it, so a null passed to the
	 * constructor only shows up as a NullPointerException on the first getter call.
	 */
	private OsmTextSymbolizer osmTextSymbolizer;

	/**
	 * Boxed types let null mean "not computed yet"; once a getter stores a value here it returns
	 * that value without consulting the symbolizer again.
	 */
	private Double cachedSize = null;
	private Double cachedWrapWidth = null;
	private Double cachedLineSpacing = null;
	private Double cachedMargin = null;
	private Color cachedFill = null;
	private Color cachedHaloFill = null;
	private Float cachedHaloRadius = null;
	private String cachedPlacement = null;
	private Double cachedCharacterSpacing = null;
	private Double cachedSpacing = null;
	private Boolean cachedAllowOverlap = null;
	private Float cachedOpacity = null;
	private Double cachedDX = null;
	private Double cachedDY = null;
	private String cachedVerticalAlignment = null;
	private String cachedHorizontalAlignment = null;
	private String cachedJustifyAlignment = null;
	private Point cachedDisplacement = null;
	private String cachedWrapCharacter = null;
	private Double cachedRepeatDistance = null;
	private Double cachedBorderDistance = null;
	private Integer cachedFaceStyle = null;
	private Boolean cachedSkipTextDirectionAdjustment = null;

	/**
	 * No parsing happens here; all conversion is deferred to the first call of each getter.
	 */
	public OsmTextSymbolizerAccessor(OsmTextSymbolizer osmTextSymbolizer) {
		this.osmTextSymbolizer = osmTextSymbolizer;
	}

	public OsmTextSymbolizer getOsmTextSymbolizer() {
		return this.osmTextSymbolizer;
	}

	@Override
	public Double getSize() {
		// Example: a size of "12" is parsed to 12.0 and cached; a missing size resolves through
		// DEFAULT_SIZE to 10.0.
		if (this.cachedSize == null)
			this.cachedSize = getFromOptionalOrElse(safeParseDouble(this.osmTextSymbolizer.getSize()), DEFAULT_SIZE);

		return this.cachedSize;
	}

	@Override
	public Double getWrapWidth() {
		if (this.cachedWrapWidth == null)
			this.cachedWrapWidth = getFromOptionalOrElse(safeParseDouble(this.osmTextSymbolizer.getWrapWidth()), DEFAULT_WRAP_WIDTH);

		return this.cachedWrapWidth;
	}

	@Override
	public Double getLineSpacing() {
		if (this.cachedLineSpacing == null)
			this.cachedLineSpacing = getFromOptionalOrElse(safeParseDouble(this.osmTextSymbolizer.getLineSpacing()), DEFAULT_LINE_SPACING);

		return this.cachedLineSpacing;
	}

	@Override
	public Double getRepeatDistance() {
		if (this.cachedRepeatDistance == null)
			this.cachedRepeatDistance = getFromOptionalOrElse(safeParseDouble(this.osmTextSymbolizer.getRepeatDistance()), DEFAULT_REPEAT_DISTANCE);

		return this.cachedRepeatDistance;
	}

	@Override
	public Double getBorderDistance() {
		if (this.cachedBorderDistance == null)
			this.cachedBorderDistance = getFromOptionalOrElse(safeParseDouble(this.osmTextSymbolizer.getBorderDistance()), DEFAULT_BORDER_DISTANCE);

		return this.cachedBorderDistance;
	}

	@Override
	public Double getMargin() {
		if (this.cachedMargin == null)
			this.cachedMargin = getFromOptionalOrElse(safeParseDouble(this.osmTextSymbolizer.getMargin()), DEFAULT_MARGIN);

		return this.cachedMargin;
	}

	@Override
	public Color getFill() {
		if (this.cachedFill == null) {
			// An empty string is handled like a missing one, so fill="" yields black instead of
			// being handed to ColorUtil.
			Optional<String> optionalFill = safeGetNonEmptyString(this.osmTextSymbolizer.getFill()); 
			if (optionalFill.isPresent()) {
				this.cachedFill = ColorUtil.getColorFromString(optionalFill.get());
			} else {
				this.cachedFill = DEFAULT_FILL;
			}
		}

		return this.cachedFill;
	}

	@Override
	public Optional<String> getFontsetName() {
		// No caching and no default: an absent attribute is simply an empty Optional.
		return Optional.ofNullable(this.osmTextSymbolizer.getFontsetName());
	}

	@Override
	public Optional<String> getFaceName() {
		return Optional.ofNullable(this.osmTextSymbolizer.getFaceName());
	}

	@Override
	public int getFaceStyle() {
		if (this.cachedFaceStyle == null) {
			Optional<String> optionalFaceStyle = safeGetNonEmptyString(this.osmTextSymbolizer.getFaceStyle());
			if (optionalFaceStyle.isPresent()) {
				// Uppercasing makes the match case-insensitive; for example "italic" becomes
				// "ITALIC" and maps to Font.ITALIC.
				String faceStyle = optionalFaceStyle.get().toUpperCase();

				switch (faceStyle) {
				case "BOLD":
					this.cachedFaceStyle = Font.BOLD;
					break;
				case "ITALIC":
					this.cachedFaceStyle = Font.ITALIC;
					break;
				case "PLAIN":
					this.cachedFaceStyle = Font.PLAIN;
					break;
				// Any other text, including a combined value such as "bold italic", becomes plain,
				// so BOLD and ITALIC are never produced together.
				default:
					this.cachedFaceStyle = DEFAULT_FACE_STYLE;
					break;
				}
			} else {
				this.cachedFaceStyle = DEFAULT_FACE_STYLE;
			}
		}

		return this.cachedFaceStyle;
	}

	/**
	 * Raw, uncached counterpart of getPlacement, returning the symbolizer's placements attribute
	 * as is; it is not declared as an override.
	 */
	public Optional<String> getPlacements() {
		return Optional.ofNullable(this.osmTextSymbolizer.getPlacements());
	}

	@Override
	public Color getHaloFill() {
		if (this.cachedHaloFill == null) {
			Optional<String> optionalHaloFill = safeGetNonEmptyString(this.osmTextSymbolizer.getHaloFill());
			if (optionalHaloFill.isPresent()) {
				this.cachedHaloFill = ColorUtil.getColorFromString(optionalHaloFill.get());
			} else {
				this.cachedHaloFill = DEFAULT_HALO_FILL;
			}
		}

		return this.cachedHaloFill;
	}

	@Override
	public Float getHaloRadius() {
		if (this.cachedHaloRadius == null)
			this.cachedHaloRadius = getFromOptionalOrElse(safeParseFloat(this.osmTextSymbolizer.getHaloRadius()), DEFAULT_HALO_RADIUS);

		return this.cachedHaloRadius;
	}

	@Override
	public String getPlacement() {
		if (this.cachedPlacement == null)
			this.cachedPlacement = getFromOptionalOrElse(safeGetNonEmptyString(this.osmTextSymbolizer.getPlacement()), DEFAULT_PLACEMENT);

		return this.cachedPlacement;
	}

	@Override
	public Double getCharacterSpacing() {
		if (this.cachedCharacterSpacing == null)
			this.cachedCharacterSpacing = getFromOptionalOrElse(safeParseDouble(this.osmTextSymbolizer.getCharacterSpacing()), DEFAULT_CHARACTER_SPACING);

		return this.cachedCharacterSpacing;
	}

	@Override
	public Optional<String> getValue() {
		return Optional.ofNullable(this.osmTextSymbolizer.getValue());
	}

	public OsmRule getParent() {
		// Delegates straight to the symbolizer, so the rule is never cached here.
		return this.osmTextSymbolizer.getParent();
	}

	@Override
	public Double getSpacing() {
		if (this.cachedSpacing == null)
			this.cachedSpacing = getFromOptionalOrElse(safeParseDouble(this.osmTextSymbolizer.getSpacing()), DEFAULT_SPACING);

		return this.cachedSpacing;
	}

	public Boolean getAllowOverlap() {
		// Parsed through safeParseBoolean and cached like the numeric settings, but not declared
		// as an override.
		if (this.cachedAllowOverlap == null)
			this.cachedAllowOverlap = getFromOptionalOrElse(safeParseBoolean(this.osmTextSymbolizer.getAllowOverlap()), DEFAULT_ALLOW_OVERLAP);

		return this.cachedAllowOverlap;
	}

	@Override
	public Float getOpacity() {
		if (this.cachedOpacity == null)
			this.cachedOpacity = getFromOptionalOrElse(safeParseFloat(this.osmTextSymbolizer.getOpacity()), DEFAULT_OPACITY);

		return this.cachedOpacity;
	}

	@Override
	public Double getDx() {
		if (this.cachedDX == null)
			this.cachedDX = getFromOptionalOrElse(safeParseDouble(this.osmTextSymbolizer.getDx()), DEFAULT_DX);

		return this.cachedDX;
	}

	@Override
	public Double getDy() {
		if (this.cachedDY == null)
			this.cachedDY = getFromOptionalOrElse(safeParseDouble(this.osmTextSymbolizer.getDy()), DEFAULT_DY);

		return this.cachedDY;
	}
	
	@Override
	public String getVerticalAlignment() {
		if (this.cachedVerticalAlignment == null)
			this.cachedVerticalAlignment = getFromOptionalOrElse(safeGetNonEmptyString(this.osmTextSymbolizer.getVerticalAlignment()), DEFAULT_VERTICAL_ALIGNMENT);
		
		return this.cachedVerticalAlignment;
	}

	@Override
	public String getHorizontalAlignment() {
		if (this.cachedHorizontalAlignment == null)
			this.cachedHorizontalAlignment = getFromOptionalOrElse(safeGetNonEmptyString(this.osmTextSymbolizer.getHorizontalAlignment()), DEFAULT_HORIZONTAL_ALIGNMENT);
		
		return this.cachedHorizontalAlignment;
	}
	
	@Override
	public String getJustifyAlignment() {
		if (this.cachedJustifyAlignment == null)
			this.cachedJustifyAlignment = getFromOptionalOrElse(safeGetNonEmptyString(this.osmTextSymbolizer.getJustifyAlignment()), DEFAULT_JUSTIFY_ALIGNMENT);
		
		return this.cachedJustifyAlignment;
	}

	@Override
	public Point getDisplacement() {
		if (this.cachedDisplacement == null)
			this.cachedDisplacement = getFromOptionalOrElse(safeParsePoint(this.osmTextSymbolizer.getDisplacement()), DEFAULT_DISPLACEMENT);

		return this.cachedDisplacement;
	}

	@Override
	public Optional<String> getIdentifier() {
		return Optional.ofNullable(this.osmTextSymbolizer.getIdentifier());
	}

	@Override
	public String getWrapCharacter() {
		if (this.cachedWrapCharacter == null)
			this.cachedWrapCharacter = getFromOptionalOrElse(safeGetNonEmptyString(this.osmTextSymbolizer.getWrapCharacter()), DEFAULT_WRAP_CHARACTER);

		return this.cachedWrapCharacter;
	}

	public Boolean getSkipTextDirectionAdjustment() {
		if (this.cachedSkipTextDirectionAdjustment == null)
			this.cachedSkipTextDirectionAdjustment = getFromOptionalOrElse(safeParseBoolean(this.osmTextSymbolizer.getSkipTextDirectionAdjustment()), DEFAULT_SKIP_TEXT_DIRECTION_ADJUSTMENT);

		return this.cachedSkipTextDirectionAdjustment;	}

	@Override
	public String toString() {
		// Embeds the wrapped symbolizer's own toString output.
		return "OsmTextSymbolizerAccessor[" + this.osmTextSymbolizer + "]";
	}

}
