/*
 * Wraps one unmarshalled KML tree and indexes it in initialize. The Style and StyleMap elements of
 * a top-level Document go into two maps keyed by id. Every Placemark in the Document or its nested
 * Folders is collected depth-first, and each one with LineString or Polygon geometry becomes a
 * KmlLineString. findStyle then resolves a placemark's style URL against the two maps, following a
 * StyleMap to its normal style. initialize must run before getPlacemarks, getKmlLineStrings and
 * findStyle, because until then those fields are null; equality and hashing use only the file
 * name.
 */
package de.zalbeza.maprender.resources.kml;

import de.zalbeza.maprender.datasource.kml.KmlLineString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBElement;

import net.opengis.kml._2.AbstractFeatureType;
import net.opengis.kml._2.AbstractGeometryType;
import net.opengis.kml._2.AbstractStyleSelectorType;
import net.opengis.kml._2.DocumentType;
import net.opengis.kml._2.FolderType;
import net.opengis.kml._2.KmlType;
import net.opengis.kml._2.LineStringType;
import net.opengis.kml._2.PairType;
import net.opengis.kml._2.PlacemarkType;
import net.opengis.kml._2.PolygonType;
import net.opengis.kml._2.StyleMapType;
import net.opengis.kml._2.StyleStateEnumType;
import net.opengis.kml._2.StyleType;

public class KmlFile {

	private String fileName;
	private KmlType kml;
	/**
	 * Keyed by StyleMap id, in the order the elements appear in the Document.
	 */
	private LinkedHashMap<String, StyleMapType> styleGroupMap;
	/**
	 * Keyed by Style id, in the order the elements appear in the Document.
	 */
	private LinkedHashMap<String, StyleType> styleMap;
	private List<PlacemarkType> placemarks;
	private List<KmlLineString> kmlLineStrings;
	
	public KmlFile(String fileName, KmlType kml) {
		this.fileName = fileName;
		this.kml = kml;
	}
	
	/**
	 * Builds the list anew on each call, so calling again replaces earlier results instead of
	 * adding to them. When the root feature is not a Document, only this empty list is set, and
	 * the maps and placemark list keep their earlier values (null on first use).
	 */
	public void initialize() {
		this.kmlLineStrings = new ArrayList<KmlLineString>();
		
		JAXBElement<? extends AbstractFeatureType> abstractFeature = kml.getAbstractFeatureGroup();
		// getDeclaredType is compared with ==, so a branch matches only when the element was
		// declared with exactly that JAXB class.
		Class declaredType = abstractFeature.getDeclaredType();
		
		if (declaredType == DocumentType.class) {
			DocumentType document = (DocumentType)abstractFeature.getValue();
			
			this.styleGroupMap = this.getStyleGroups(document);
			this.styleMap = this.getStyles(document);
			
			this.placemarks = this.findPlacemarksInDocument(document);
			
			for (PlacemarkType placemark : this.placemarks) {
				JAXBElement<? extends AbstractGeometryType> geometry =  placemark.getAbstractGeometryGroup();
				// Placemarks without geometry are skipped, which also keeps getCoordinates from
				// reading a null geometry.
				if (geometry == null) {
					continue;
				}
				// Geometries other than LineString and Polygon, such as Point, add no entry.
				if (geometry.getDeclaredType() == LineStringType.class) {
					this.kmlLineStrings.add(this.getCoordinates(placemark));
				}
				if (geometry.getDeclaredType() == PolygonType.class) {
					this.kmlLineStrings.add(this.getCoordinates(placemark));
				}
			}
		}
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public KmlType getKml() {
		return kml;
	}

	public void setKml(KmlType kml) {
		this.kml = kml;
	}

	public List<PlacemarkType> getPlacemarks() {
		return placemarks;
	}
	
	public List<KmlLineString> getKmlLineStrings() {
		return kmlLineStrings;
	}

	/**
	 * Example: "#route" becomes "route". If no Style has that id but a StyleMap does, and its
	 * NORMAL pair points to "#route-n", the method recurses with "#route-n" and returns the Style
	 * with id "route-n". Returns null for a null URL, an unknown id, or a StyleMap without a
	 * NORMAL pair; highlight pairs are never followed.
	 */
	public StyleType findStyle(String styleUrl) {
		
		if (styleUrl == null) {
			return null;
		}
		
		// Only one leading '#' is removed, so a local reference and a bare id both match; any
		// other URL is looked up as its full text.
		if (styleUrl.startsWith("#")) {
			styleUrl = styleUrl.substring(1);
		}
		
		// A direct Style wins over a StyleMap with the same id.
		if (this.styleMap.containsKey(styleUrl)) {
				return this.styleMap.get(styleUrl);
		}
		
		if (this.styleGroupMap.containsKey(styleUrl)) {
			StyleMapType styleGroup = this.styleGroupMap.get(styleUrl);

			if (styleGroup != null) {
				List<PairType> pairs = styleGroup.getPair();
				// The first NORMAL pair decides; later pairs are not looked at.
				for (PairType pair : pairs) {
					if (pair.getKey() == StyleStateEnumType.NORMAL) {
						String subStyleUrl = pair.getStyleUrl();
				
						return this.findStyle(subStyleUrl);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Scans only direct children of the Document, not styles inside Folders. A later Style with
	 * the same id replaces the earlier value but keeps the first insertion position, and a Style
	 * without id is stored under the null key.
	 */
	private LinkedHashMap<String, StyleType> getStyles(DocumentType document) {
		LinkedHashMap<String, StyleType> styleMap = new LinkedHashMap<String, StyleType>();
		
		List<JAXBElement<? extends AbstractStyleSelectorType>> styleSelectors = document.getAbstractStyleSelectorGroup();

		for (JAXBElement<? extends AbstractStyleSelectorType> styleSelector : styleSelectors) {
			if (styleSelector.getDeclaredType() == StyleType.class) {
				StyleType styleType = (StyleType) styleSelector.getValue();
				String styleName = styleType.getId();

				styleMap.put(styleName, styleType);
			}
		}
		
		return styleMap;
	}

	/**
	 * Same scan as getStyles, but for StyleMap elements, with the same rules for duplicate or
	 * missing ids.
	 */
	private LinkedHashMap<String, StyleMapType> getStyleGroups(DocumentType document) {
		LinkedHashMap<String, StyleMapType> styleGroupMap = new LinkedHashMap<String, StyleMapType>();
		
		List<JAXBElement<? extends AbstractStyleSelectorType>> styleSelectors = document.getAbstractStyleSelectorGroup();

		for (JAXBElement<? extends AbstractStyleSelectorType> styleSelector : styleSelectors) {
			if (styleSelector.getDeclaredType() == StyleMapType.class) {
				StyleMapType styleMapType = (StyleMapType)styleSelector.getValue();
				String styleMapName = styleMapType.getId();
				
				styleGroupMap.put(styleMapName, styleMapType);
			}
		}
		
		return styleGroupMap;
	}
	
	/**
	 * Returns placemarks in document order, with a Folder's placemarks placed at the folder's
	 * position, depth-first through nested Folders via findPlacemarksInFolder. Other feature
	 * types, such as nested Documents, are not searched.
	 */
	@SuppressWarnings("unchecked")
	private List<PlacemarkType> findPlacemarksInDocument(DocumentType document) {
		
		List<JAXBElement<? extends AbstractFeatureType>> documentFeatureGroups = document.getAbstractFeatureGroup();
		
		ArrayList<PlacemarkType> allPlacemarks = new ArrayList<PlacemarkType>();

		for(JAXBElement<? extends AbstractFeatureType> featureGroup : documentFeatureGroups) {

			if (featureGroup.getDeclaredType() == FolderType.class) {
				FolderType folder = (FolderType)featureGroup.getValue();
				List<PlacemarkType> placementsInFolder = this.findPlacemarksInFolder(folder);
				allPlacemarks.addAll(placementsInFolder);
			} else if (featureGroup.getDeclaredType() == PlacemarkType.class) {
				allPlacemarks.add((PlacemarkType)featureGroup.getValue());
			}
		}
		
		return allPlacemarks;
	}
	
	/**
	 * Same walk as findPlacemarksInDocument but starting from a Folder; recursion depth equals
	 * folder nesting depth.
	 */
	@SuppressWarnings("unchecked")
	private List<PlacemarkType> findPlacemarksInFolder(FolderType folder) {
		
		List<JAXBElement<? extends AbstractFeatureType>> documentFeatureGroups = folder.getAbstractFeatureGroup();
		
		ArrayList<PlacemarkType> allPlacemarks = new ArrayList<PlacemarkType>();

		for(JAXBElement<? extends AbstractFeatureType> featureGroup : documentFeatureGroups) {

			if (featureGroup.getDeclaredType() == FolderType.class) {
				FolderType subFolder = (FolderType)featureGroup.getValue();
				List<PlacemarkType> placementsInFolder = this.findPlacemarksInFolder(subFolder);
				allPlacemarks.addAll(placementsInFolder);
			} else if (featureGroup.getDeclaredType() == PlacemarkType.class) {
				allPlacemarks.add((PlacemarkType)featureGroup.getValue());
			}
		}
		
		return allPlacemarks;
	}

	/**
	 * Expects a placemark with non-null geometry, as initialize ensures. Coordinates stay as the
	 * raw strings from the KML. For a Polygon only the outer boundary ring is taken, so inner
	 * rings are dropped, and any other geometry type gives null.
	 */
	public KmlLineString getCoordinates(PlacemarkType placemark) {

		JAXBElement<? extends AbstractGeometryType> geometry =  placemark.getAbstractGeometryGroup();
		
		if (geometry.getDeclaredType() == LineStringType.class) {
			LineStringType lineString = (LineStringType)geometry.getValue();
			List<String> coordinates = lineString.getCoordinates();

			return new KmlLineString(placemark.getId(), placemark.getStyleUrl(), coordinates);
		}
		
		if (geometry.getDeclaredType() == PolygonType.class) {
			PolygonType polygonString = (PolygonType)geometry.getValue();
			List<String> coordinates = polygonString.getOuterBoundaryIs().getLinearRing().getCoordinates();

			return new KmlLineString(placemark.getId(), placemark.getStyleUrl(), coordinates);
		}
		
		return null;
	}
	
	/**
	 * KmlFileCache.contains relies on this, so two instances count as equal when their file names
	 * have the same contents.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof KmlFile)) {
			return false;
		}
		
		KmlFile otherFile = (KmlFile)other;

		// Compares the file name contents.
		if (Objects.equals(this.fileName, otherFile.fileName)) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same field that equals compares, so equal files share a hash; a null name
		// hashes to 0.
		return Objects.hashCode(this.fileName);
	}
}
