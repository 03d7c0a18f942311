/*
 * Records the text lines, texts, markers, shields and SRTM texts already placed and tells a caller
 * whether a new item would collide with them. Each kind has its own list, filled only through the
 * add methods; the queries never add anything, so a caller checks first and then registers the
 * item it actually draws. A stored item conflicts when it intersects the new one or, with a
 * positive spacing, lies closer than that spacing by bounds distance; for markers, shields and the
 * same-name variant the spacing test applies only to equal parsed text. addAllItems merges another
 * manager's lists into this one.
 */
package de.zalbeza.maprender.renderer.blocking;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.LineSequence;

import java.util.ArrayList;

public class RenderOverlapManager {

    /**
     * The getters return these lists themselves, so a caller that modifies a returned list changes
     * what later queries see.
     */
    private ArrayList<RenderTextLineItem> renderedTextLineItems = new ArrayList<RenderTextLineItem>();
    private ArrayList<RenderTextItem> renderedTextItems = new ArrayList<RenderTextItem>();
    private ArrayList<RenderMarkerItem> renderedMarkerItems = new ArrayList<RenderMarkerItem>();
    private ArrayList<RenderShieldItem> renderedShieldItems = new ArrayList<RenderShieldItem>();
    private ArrayList<RenderSrtmTextItem> renderedSrtmTextItems = new ArrayList<RenderSrtmTextItem>();

    public ArrayList<RenderTextItem> getRenderedTextItems() {
        return renderedTextItems;
    }

    /**
     * Zero spacing disables the distance test, so only geometric intersection counts.
     */
    public ArrayList<AbstractBlockingItem> getOverlappingTexts(AbstractBlockingItem blockingItem) {
        return getOverlappingTexts(blockingItem, 0.0);
    }

    public boolean hasOverlappingSrtmTextItems(RenderSrtmTextItem blockingItem, double textLineSpacing) {
        ArrayList<AbstractBlockingItem> overlappingSrtmTextItems = getOverlappingSrtmTextItems(
                blockingItem, textLineSpacing);

        // True exactly when getOverlappingSrtmTextItems with the same spacing finds at least one
        // item.
        if (overlappingSrtmTextItems.size() > 0) {
            return true;
        }

        return false;
    }

    public ArrayList<AbstractBlockingItem> getOverlappingSrtmTextItems(RenderSrtmTextItem blockingItem,
                                                                       double textLineSpacing) {
        ArrayList<AbstractBlockingItem> result = new ArrayList<AbstractBlockingItem>();

        // Spacing here ignores the text, so any SRTM text closer than textLineSpacing conflicts;
        // with spacing 40, an item whose bounds lie 25 away is returned without an intersection
        // test. The continue statements add each stored item at most once.
        for (RenderSrtmTextItem item : renderedSrtmTextItems) {
            // check spacing
            if (textLineSpacing > 0.0) {
                if (blockingItem.getDistance(item) < textLineSpacing) {
                    result.add(item);
                    continue;
                }
            }

            if (blockingItem.intersects(item)) {
                result.add(item);
                continue;
            }
        }

        return result;
    }


    public boolean hasOverlappingTextLineItemsWithSameName(RenderTextLineItem blockingItem, double textLineSpacing) {
        ArrayList<AbstractBlockingItem> overlappingTextLineItems = getOverlappingTextLineItemsWithSameName(blockingItem,
                textLineSpacing);

        if (overlappingTextLineItems.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * gets the overlapping line texts with the same name.
     */
    public ArrayList<AbstractBlockingItem> getOverlappingTextLineItemsWithSameName(RenderTextLineItem blockingItem,
                                                                                   double textLineSpacing) {
        ArrayList<AbstractBlockingItem> result = new ArrayList<AbstractBlockingItem>();

        // Only the spacing test is limited to equal parsed text; an intersecting line item with a
        // different name is still returned. getText() must be non-null on the new item and on
        // every stored one.
        for (RenderTextLineItem item : renderedTextLineItems) {
            String blockingItemText = blockingItem.getText().getParsedText();
            String itemText = item.getText().getParsedText();

            // only check when we have the same text
            // check spacing
            if (textLineSpacing > 0.0) {
                // A null text on the new item skips the spacing test; a null text on the stored
                // item just makes equals return false.
                if (blockingItemText != null && blockingItemText.equals(itemText)) {
                    if (blockingItem.getDistance(item) < textLineSpacing) {
                        result.add(item);
                        continue;
                    }
                }
            }

            if (blockingItem.intersects(item)) {
                result.add(item);
                continue;
            }
        }

        return result;
    }

    /**
     * Unlike the same-name variant, any stored text item within spacingDistance conflicts whatever
     * its text; with spacing 10 and a distance of 8 the item is returned even without
     * intersecting.
     */
    public ArrayList<AbstractBlockingItem> getOverlappingTexts(AbstractBlockingItem blockingItem, double spacingDistance) {
        ArrayList<AbstractBlockingItem> result = new ArrayList<AbstractBlockingItem>();

        for (AbstractBlockingItem item : renderedTextItems) {
            // check spacing
            if (spacingDistance > 0.0) {
                if (blockingItem.getDistance(item) < spacingDistance) {
                    result.add(item);
                    continue;
                }
            }

            if (blockingItem.intersects(item)) {
                result.add(item);
            }
        }

        return result;
    }


    /**
     * Registering is separate from checking; nothing here stops an overlapping item from being
     * added.
     */
    public void addRenderTextLineItem(RenderTextLineItem renderTextLineItem) {
        renderedTextLineItems.add(renderTextLineItem);
    }

    public void addRenderSrtmTextItem(RenderSrtmTextItem renderSrtmTextItem) {
        renderedSrtmTextItems.add(renderSrtmTextItem);
    }

    public ArrayList<RenderTextLineItem> getRenderedTextLineItems() {
        return renderedTextLineItems;
    }

    /**
     * Combines the marker, shield, text line and text checks using intersection only; SRTM texts
     * are not consulted.
     */
    public ArrayList<AbstractBlockingItem> getOverlappingBlockingItems(AbstractBlockingItem blockingItem) {
        ArrayList<AbstractBlockingItem> result = new ArrayList<AbstractBlockingItem>();

        result.addAll(getOverlappingMarkers(blockingItem));
        result.addAll(getOverlappingShields(blockingItem));
        result.addAll(getOverlappingTextLines(blockingItem));
        result.addAll(getOverlappingTexts(blockingItem));

        return result;
    }

    public ArrayList<AbstractBlockingItem> getOverlappingBlockingItems(AbstractBlockingItem blockingItem,
                                                                       double spacingDistance, LineSequence lineSequence) {
        ArrayList<AbstractBlockingItem> result = new ArrayList<AbstractBlockingItem>();

        // Spacing reaches markers, text lines and texts, but shields are checked through the
        // intersection-only overload.
        result.addAll(getOverlappingMarkers(blockingItem, spacingDistance, lineSequence));
        result.addAll(getOverlappingShields(blockingItem));
        result.addAll(getOverlappingTextLines(blockingItem, spacingDistance));
        result.addAll(getOverlappingTexts(blockingItem, spacingDistance));

        return result;
    }

    public ArrayList<AbstractBlockingItem> getOverlappingTextLines(AbstractBlockingItem blockingItem) {
        return getOverlappingTextLines(blockingItem, 0.0);
    }

    /**
     * Spacing applies to every stored line item whatever its text;
     * getOverlappingTextLineItemsWithSameName is the variant that limits it to equal text.
     */
    public ArrayList<AbstractBlockingItem> getOverlappingTextLines(AbstractBlockingItem blockingItem,
                                                                   double spacingDistance) {
        ArrayList<AbstractBlockingItem> result = new ArrayList<AbstractBlockingItem>();

        for (RenderTextLineItem item : renderedTextLineItems) {
            // check spacing
            if (spacingDistance > 0.0) {
                if (blockingItem.getDistance(item) < spacingDistance) {
                    result.add(item);
                    continue;
                }
            }

            if (blockingItem.intersects(item)) {
                result.add(item);
            }
        }

        return result;
    }


    public void addRenderTextItem(RenderTextItem renderTextItem) {
        renderedTextItems.add(renderTextItem);
    }

    public ArrayList<RenderMarkerItem> getRenderedMarkerItems() {
        return renderedMarkerItems;
    }

    public ArrayList<AbstractBlockingItem> getOverlappingMarkers(AbstractBlockingItem blockingItem) {
        // Null lineSequence and zero spacing reduce this to the intersection test.
        return getOverlappingMarkers(blockingItem, 0.0, null);
    }

    public ArrayList<AbstractBlockingItem> getOverlappingMarkers(AbstractBlockingItem blockingItem,
                                                                 double spacingDistance,
                                                                 LineSequence lineSequence) {
        ArrayList<AbstractBlockingItem> result = new ArrayList<AbstractBlockingItem>();

        for (RenderMarkerItem item : renderedMarkerItems) {
            // marker
            String blockingItemText = blockingItem.getText().getParsedText();
            String itemText = item.getText().getParsedText();
            if (spacingDistance > 0.0) {
                // With a line given, a same-text marker conflicts when both lines are connected
                // and the distance is below spacingDistance, or when the distance is below 30
                // regardless of connection. With spacing 10, a marker 20 away fails the first test
                // but meets the second; at 50 away neither applies and only intersection remains.
                if (blockingItemText != null && blockingItemText.equals(itemText)) {
                    // optional line sequence detection
                    if (lineSequence != null) {
                        // check if the blocking item is connected to the line
                        if ((item.getLineOfMarker() != null) && lineSequence.connected(item.getLineOfMarker())
                                && blockingItem.getDistance(item) < spacingDistance) {
                            result.add(item);
                            continue;
                        }
                        // otherwise check whether the blocking item is very near.
                        // This prevents from overwriting another very near marker.
                        // Note that the buffer zone of 30 is a bit arbitrary.
                        if (blockingItem.getDistance(item) < 30) {
                            // The fixed buffer of 30 is tested even when spacingDistance is
                            // smaller than 30.
                            result.add(item);
                            continue;
                        }
                    } else {
                        // no line sequence is given, we assume that a conflict exists if the distance is
                        // less than the spacing distance
                        if (blockingItem.getDistance(item) < spacingDistance) {
                            // Without a line, spacingDistance alone decides; with spacing 100, a
                            // same-text marker 60 away conflicts.
                            result.add(item);
                            continue;
                        }
                    }
                }
            }

            // Intersection is tested for every stored marker, whatever its text or the spacing
            // settings.
            if (blockingItem.intersects(item)) {
                result.add(item);
                continue;
            }
        }

        return result;
    }


    public void addRenderMarkerItem(RenderMarkerItem renderMarkerItem) {
        renderedMarkerItems.add(renderMarkerItem);
    }

    /**
     * Appends the other manager's items without removing duplicates, so merging the same manager
     * twice makes each of its items appear twice in every query result.
     */
    public void addAllItems(RenderOverlapManager other) {
        renderedMarkerItems.addAll(other.getRenderedMarkerItems());
        renderedTextItems.addAll(other.getRenderedTextItems());
        renderedShieldItems.addAll(other.getRenderedShieldItems());
        renderedTextLineItems.addAll(other.getRenderedTextLineItems());
        renderedSrtmTextItems.addAll(other.renderedSrtmTextItems);
    }

    public ArrayList<RenderShieldItem> getRenderedShieldItems() {
        return renderedShieldItems;
    }

    public ArrayList<AbstractBlockingItem> getOverlappingShields(AbstractBlockingItem blockingItem) {
        return getOverlappingShields(blockingItem, 0.0, 0.0);
    }

    public ArrayList<AbstractBlockingItem> getOverlappingShields(AbstractBlockingItem blockingItem,
                                                                 double spacingDistance, double shieldMargin) {
        ArrayList<AbstractBlockingItem> result = new ArrayList<AbstractBlockingItem>();

        // Tests run in the order intersection, bounds margin, same-text spacing, and the first
        // match adds the item and moves on.
        for (RenderShieldItem item : renderedShieldItems) {
            // Shield
            if (blockingItem.intersects(item)) {
                result.add(item);
                continue;
            }

            // shield margin
            if (shieldMargin > 0) {
                // Uses getBounds() directly rather than getDistance, so with a positive margin
                // both items must have bounds; text does not matter. With margin 8 and a gap of 5
                // the shield is returned.
                if (blockingItem.getBounds().getDistance(item.getBounds()) < shieldMargin) {
                    result.add(item);
                    continue;
                }
            }

            // spacing
            String blockingItemText = blockingItem.getText().getParsedText();
            String itemText = item.getText().getParsedText();
            if (spacingDistance > 0.0) {
                if (blockingItemText != null && blockingItemText.equals(itemText)) {
                    if (blockingItem.getDistance(item) < spacingDistance) {
                        result.add(item);
                        continue;
                    }
                }
            }
        }

        return result;
    }

    public void addRenderShieldItem(RenderShieldItem renderShieldItem) {
        renderedShieldItems.add(renderShieldItem);
    }

    /**
     * checks whether the given blocking item (anchor or text bbox) is in the defined tile bounds or not.
     * return true means the item is completely in the tile bounds, not partly overlapping.
     */
    public boolean isInTile(AbstractBlockingItem blockingItem, BoundingBox tileBBox) {
        // increaseBBox(5.0) is called on a clone rather than on the item's stored bounds, and the
        // item counts as inside only if tileBBox contains that enlarged box; the item must have
        // non-null bounds.
        BoundingBox blockingBBox = blockingItem.getBounds().clone();
        blockingBBox.increaseBBox(5.0);

        if (!tileBBox.contains(blockingBBox)) {
            return false;
        }

        return true;
    }

    public boolean hasOverlappingItems(AbstractBlockingItem blockingItem, boolean checkTextLines, boolean checkTexts,
                                       boolean checkMarkers, boolean checkShields) {
        // All spacings zero and no line, so each enabled kind is checked by intersection alone.
        return hasOverlappingItems(blockingItem, checkTextLines, checkTexts, checkMarkers, checkShields,
                0.0, 0.0, 0.0, 0.0, null);
    }

    public boolean hasOverlappingItemsMarkerSpacing(AbstractBlockingItem blockingItem, boolean checkTextLines,
                                                    boolean checkTexts, boolean checkMarkers, boolean checkShields,
                                                    double markerSpacing, LineSequence lineSequence) {
        // Only marker spacing and the line are set; the other enabled kinds use intersection
        // alone.
        return hasOverlappingItems(blockingItem, checkTextLines, checkTexts, checkMarkers, checkShields,
                0.0, 0.0, 0.0, markerSpacing, lineSequence);
    }

    public boolean hasOverlappingItemsTextLineSpacing(AbstractBlockingItem blockingItem, boolean checkTextLines,
                                                      boolean checkTexts, boolean checkMarkers, boolean checkShields,
                                                      double textLineSpacing) {
        // textLineSpacing reaches getOverlappingTextLines, which applies it to stored line items
        // of any text.
        return hasOverlappingItems(blockingItem, checkTextLines, checkTexts, checkMarkers, checkShields,
                0.0, 0.0, textLineSpacing, 0.0, null);
    }

    public boolean hasOverlappingItemsShieldSpacing(AbstractBlockingItem blockingItem, boolean checkTextLines,
                                                    boolean checkTexts, boolean checkMarkers, boolean checkShields,
                                                    double shieldSpacingDistance, double shieldMargin,
                                                    String shieldContent) {
        // shieldMargin is forwarded as well and, inside hasOverlappingItems, also serves as the
        // spacing for plain text items.
        return hasOverlappingItems(blockingItem, checkTextLines, checkTexts, checkMarkers, checkShields,
                shieldSpacingDistance, shieldMargin, 0.0, 0.0, null);
    }

    /**
     * Runs markers, text lines, texts, then shields, returning at the first kind with a conflict;
     * SRTM texts are never consulted, and with all four flags false the result is false.
     */
    public boolean hasOverlappingItems(AbstractBlockingItem blockingItem, boolean checkTextLines, boolean checkTexts,
                                       boolean checkMarkers, boolean checkShields,
                                       double shieldSpacingDistance, double shieldMargin,
                                       double textLineSpacing, double markerSpacing, LineSequence lineSequence) {

        // check for overlaps with markers
        if (checkMarkers) {
            ArrayList<AbstractBlockingItem> overlappingMarkers = getOverlappingMarkers(blockingItem, markerSpacing,
                    lineSequence);

            if (overlappingMarkers.size() > 0) {
                return true;
            }
        }

        // check for overlaps with text lines
        if (checkTextLines) {
            ArrayList<AbstractBlockingItem> overlappingTextLines = getOverlappingTextLines(blockingItem,
                    textLineSpacing);

            if (overlappingTextLines.size() > 0) {
                return true;
            }
        }

        // check for text conflicts
        if (checkTexts) {
            // Plain texts use shieldMargin as their spacing distance, so a text item within that
            // distance of the new item conflicts even without intersecting.
            ArrayList<AbstractBlockingItem> overlappingTexts = getOverlappingTexts(blockingItem, shieldMargin);

            if (overlappingTexts.size() > 0) {
                return true;
            }
        }

        // check for conflicts with shields
        if (checkShields) {
            ArrayList<AbstractBlockingItem> overlappingShields = getOverlappingShields(blockingItem,
                    shieldSpacingDistance, shieldMargin);

            if (overlappingShields.size() > 0) {
                return true;
            }
        }

        return false;
    }
}
