/*
 * Builds a one-tile render request from a shield style whose placements are N then S. It then
 * places the text "Town" around the tile centre (128, 128) three times, adding an obstacle shield
 * to the request's overlap manager between tries. Each try reports which placement won by the y
 * centre of the found box.
 */
package de.zalbeza.maprender.renderer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.RenderTestSupport;
import de.zalbeza.maprender.RenderTestSupport.Run;
import de.zalbeza.maprender.config.xml.osm.accessor.OsmShieldSymbolizerAccessor;
import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.renderer.blocking.RenderShieldItem;
import de.zalbeza.maprender.renderer.text.TextRowContainer;
import de.zalbeza.maprender.request.RenderRequest;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text placement around a point: the placements are tried in their order until one is free. Without
 * a symbol box (as line shields call it) there is no anchor to block.
 */
class OsmTextBoxLayouterTest {

	@TempDir
	Path dir;

	@Test
	void placementsAreTriedInOrderUntilNoneIsFree() throws Exception {
		Run run = new Run(RenderTestSupport.writeConfiguration(dir, "<Style name=\"s\"><Rule><ShieldSymbolizer fontset-name=\"book\""
				+ " size=\"10\" placements=\"N,S\">[name]</ShieldSymbolizer></Rule></Style>", null, "8,48.81,8.01,48.8", 16, 16, 1));
		RenderRequest request = run.request(16, 34277, 22560);
		// The request is taken before the run is closed; after this only the request and the
		// loaded style objects are used.
		run.close();
		OsmShieldSymbolizerAccessor shield = run.job.getOsmMap().getStyles().get(0).getRules().get(0).getShieldSymbolizers().get(0)
				.getAccessor();
		// A tile-sized 256 x 256 canvas, so (128, 128) is its centre.
		Graphics2D canvas = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB).createGraphics();

		// Pixel y grows downwards, so a box placed to the north has its centre above 128.
		assertTrue(place(request, shield, canvas) < 128, "north first");
		// Rows 100 to 126 cover the space just above the anchor, which blocks the north placement
		// and leaves the south one free.
		block(request, 100, 126);
		assertTrue(place(request, shield, canvas) > 128, "then south");
		// Rows 127 to 160 cover the south side too, so both placements are blocked.
		block(request, 127, 160);
		assertTrue(Double.isNaN(place(request, shield, canvas)), "nothing free");
	}

	/** The y centre of the text box placed around (128, 128), or NaN if no placement is free. */
	static double place(RenderRequest request, OsmShieldSymbolizerAccessor shield, Graphics2D canvas) {
		// A new layouter for every try, so all blocking comes from the request's overlap manager.
		OsmTextBoxLayouter layouter = new OsmTextBoxLayouter();
		layouter.init(request, shield, canvas, 16);
		// The boolean result tells whether any placement fitted; only then is the found bounding
		// box read.
		return layouter.calculateBestFittingPosition("Town", new Point(128, 128), 0, 0, shield.getPlacements(), 0, true,
				request.getBoundingBoxPixel()) ? layouter.getFoundBoundingBox().getCenter().getY() : Double.NaN;
	}

	static void block(RenderRequest request, double top, double bottom) {
		// BoundingBox takes left, bottom, right, top, with bottom the larger y. This obstacle
		// spans x 60 to 196 around the centre column and has its anchor at the top middle.
		request.getRenderOverlapManager().addRenderShieldItem(new RenderShieldItem(new BoundingBox(60, bottom, 196, top),
				new Point(128, top), 16, request.getTileIndex(), "obstacle", TextRowContainer.createDummy("obstacle")));
	}
}
