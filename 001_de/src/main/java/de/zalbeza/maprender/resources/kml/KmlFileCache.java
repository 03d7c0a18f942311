/*
 * Keeps up to 100 KmlFile objects in insertion order and serves them by file name, loading a
 * missing file through KmlFileLoader; past the limit the oldest entry is dropped first.
 */
package de.zalbeza.maprender.resources.kml;

import java.util.ArrayList;
import java.util.Optional;

public class KmlFileCache {

	private int cacheSize = 100;
	private ArrayList<KmlFile> cache = new ArrayList<>();
	private KmlFileLoader fileLoader;

	public KmlFileCache() {
		this.cacheSize = 100;
		this.cache = new ArrayList<>();
		this.fileLoader = new KmlFileLoader();
	}

	public void addKmlFile(KmlFile kmlFile) {
		if (kmlFile == null) {
			return;
		}

		// contains goes through KmlFile.equals, so a second object with the same file name is
		// neither added nor moved.
		if (this.cache.contains(kmlFile)) {
			// TODO shift KmlFile to end of queue to be more precise in the FIFO strategy
			return;
		}

		this.cache.add(kmlFile);

		// With 100 entries, the 101st add makes the size 101 and removes index 0, the earliest
		// added.
		if (this.cache.size() > this.cacheSize) {
			this.cache.remove(0);
		}
	}

	public Optional<KmlFile> getKmlFile(String fileName) {

		for (KmlFile kmlFile : this.cache) {
			// Matching ignores case here, so "Tracks.kml" finds a cached "tracks.kml".
			Boolean equalsFileName = kmlFile.getFileName().equalsIgnoreCase(fileName);

			if (equalsFileName) {
				return Optional.of(kmlFile);
			}
		}

		KmlFile loadedFile = this.fileLoader.loadKml(fileName);
		if (loadedFile != null) {
			this.addKmlFile(loadedFile);
		}

		// A failed load gives empty and caches nothing, so the next call for that name loads
		// again.
		return Optional.ofNullable(loadedFile);
	}
}
