/*
 * Keeps one tile's stack of square ARGB layers and flattens them by drawing upper layers onto
 * lower ones. The base layer is filled with the map's background colour and sits at index 0.
 * Callers create or add layers, draw on their canvases, and then fold them back with
 * mergeBackLayer, discardLayer or mergeLayers. Every merge path removes the merged layer from the
 * shared list, so list indices shift after each call. The class passes itself as the observer for
 * all drawing, and cleanup releases every layer, including the base.
 */
package de.zalbeza.maprender.request;

import de.zalbeza.maprender.config.xml.osm.accessor.OsmMapAccessor;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.ArrayList;

public class RenderImage implements ImageObserver {

    /**
     * This layer is also held at index 0 of layers; the merge and discard loops start at index 1,
     * so it is never merged away or dropped by them.
     */
    private RenderImageLayer baseLayer;
    private ArrayList<RenderImageLayer> layers = new ArrayList<RenderImageLayer>();

    public RenderImage(OsmMapAccessor osmMap, long tileSize) {
        this.initRenderImage(osmMap, tileSize);
    }

    private void initRenderImage(OsmMapAccessor osmMap, long tileSize) {
        // base image canvas
        baseLayer = new RenderImageLayer(osmMap.getBackgroundColor(), RenderImageLayer.LAYER_BASE, (int) tileSize);
        layers.add(baseLayer);
    }

    public void mergeLayers() {
        // The index stays at 1 on every pass because each merge removes the layer there: with
        // [base, A, B], A is drawn onto the base first and B over it, so list order is paint
        // order.
        for (int i = 1; i < layers.size(); i++) {
            RenderImageLayer layer = layers.get(i);
            mergeToLayer(layer, baseLayer);
            // mergeToLayer removed the layer, so the next one moved to index i
            i--;
        }
        // start by last, remove only layers > 0
        for (int i = layers.size() - 1; i >= 1; i--) {
            layers.remove(i); // remove layer
        }
    }

    public void mergeToLayer(RenderImageLayer layerToMerge, RenderImageLayer mergeTo) {
        layerToMerge.getImage().flush();
        if (layerToMerge.getName().equals(RenderImageLayer.LAYER_OPACITY)) {
            Composite oldComposite = mergeTo.getCanvas().getComposite();
            // SRC_OVER scaled by the layer's opacity, e.g. 0.5 draws each source pixel at half its
            // own alpha onto the target.
            Composite renderOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, layerToMerge.getOpacity());
            mergeTo.getCanvas().setComposite(renderOpacity);
            mergeTo.getCanvas().drawImage(layerToMerge.getImage(), 0, 0, this);
            // Restores the target's composite so later drawing on it is not faded as well.
            mergeTo.getCanvas().setComposite(oldComposite);
            layers.remove(layerToMerge); // remove layer
        } else {
            mergeTo.getCanvas().drawImage(layerToMerge.getImage(), 0, 0, this);
            layers.remove(layerToMerge); // remove layer
        }
    }

    public void mergeToLayer(RenderImageLayer layerToMerge, RenderImageLayer mergeTo, int borderToRemove) {
        layerToMerge.getImage().flush();
        // Shifts the source up and left by the border, so a layer rendered with a 10 pixel margin
        // on each side has its pixel (10,10) land at (0,0) and the margin falls outside the
        // target; this variant ignores opacity.
        mergeTo.getCanvas().drawImage(layerToMerge.getImage(), -borderToRemove, -borderToRemove, this);
        layers.remove(layerToMerge); // remove layer
    }

    public ArrayList<RenderImageLayer> getLayers() {
        return layers;
    }

    public RenderImageLayer getLayer(String name) {
        // Ignores case and returns the first match, or null when none, while mergeBackLayer and
        // discardLayer compare names exactly.
        for (RenderImageLayer layer : layers)
            if (layer.getName().equalsIgnoreCase(name))
                return layer;
        return null;
    }

    public RenderImageLayer createLayer(String name, long tileSize) {
        RenderImageLayer newLayer = new RenderImageLayer(name, (int) tileSize);
        layers.add(newLayer);
        return newLayer;
    }

    public void addLayer(RenderImageLayer newLayer) {
        layers.add(newLayer);
    }

    public void mergeBackLayer(RenderImageLayer layer) {
        mergeBackLayer(layer.getName());
    }

    public void mergeBackLayer(String name) {
        // 1. get layer which should be merged
        // 2. get the layer below it to merge to
        // 3. merge layer into the layer below
        for (int i = 1; i < layers.size(); i++) {
            RenderImageLayer layer = layers.get(i);
            if (layer.getName().equals(name)) {
                RenderImageLayer bottomLayer = layers.get(i - 1);
                mergeToLayer(layer, bottomLayer);
                break;
            }
        }
    }

    public void discardLayer(RenderImageLayer layer) {
        discardLayer(layer.getName());
    }

    public void discardLayer(String name) {
        for (int i = 1; i < layers.size(); i++) {
            RenderImageLayer layer = layers.get(i);
            if (layer.getName().equals(name)) {
                // Drops the layer without drawing it, freeing its image and canvas first.
                layer.cleanup();
                layers.remove(i);
                break;
            }
        }
    }

    public RenderImageLayer getBaseLayer() {
        return baseLayer;
    }

    public void cleanup() {
        for (RenderImageLayer layer : layers) {
            layer.cleanup();
        }
        layers.clear();
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        return true;
    }

}
