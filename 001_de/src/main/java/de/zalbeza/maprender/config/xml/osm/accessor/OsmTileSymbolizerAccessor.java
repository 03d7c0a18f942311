/*
 * Wraps an OsmTileSymbolizer and exposes its identifier, folder, opacity and mock-missing flag as
 * Optionals, parsing the last two only on first request. No default is applied here, so a missing
 * opacity comes back empty and the caller chooses the fallback.
 */
package de.zalbeza.maprender.config.xml.osm.accessor;

import de.zalbeza.maprender.config.xml.osm.OsmTileSymbolizer;

import java.util.Optional;

public class OsmTileSymbolizerAccessor extends BaseAccessor {

	public final static float DEFAULT_OPACITY = 1.0f;

	private OsmTileSymbolizer osmTileSymbolizer;

	/**
	 * Null means not parsed yet, while an empty Optional is a stored result meaning absent, so a
	 * missing attribute is not re-parsed.
	 */
	private Optional<Float> cachedOpacity = null;
	private Optional<Boolean> cachedMockMissing = null;

	public OsmTileSymbolizerAccessor(OsmTileSymbolizer osmTileSymbolizer) {
		this.osmTileSymbolizer = osmTileSymbolizer;
	}

	public Optional<String> getIdentifier() {
		return Optional.ofNullable(osmTileSymbolizer.getIdentifier());
	}

	public Optional<String> getFolder() {
		return Optional.ofNullable(osmTileSymbolizer.getFolder());
	}

	public Optional<Float> getOpacity() {
		if (cachedOpacity == null) {
			cachedOpacity = safeParseFloat(osmTileSymbolizer.getOpacity());
		}

		return cachedOpacity;
	}

	public Optional<Boolean> getMockMissing() {
		if (cachedMockMissing == null)
			cachedMockMissing = safeParseBoolean(osmTileSymbolizer.getMockMissing());

		return cachedMockMissing;
	}

	@Override
	public String toString() {
		return "OsmTileSymbolizerAccessor[" + osmTileSymbolizer + "]";
	}
}
