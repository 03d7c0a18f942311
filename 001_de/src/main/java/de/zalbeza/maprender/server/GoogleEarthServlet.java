/*
 * Answers Google Earth requests with a KML document that lays slippy-map tiles over the requested
 * bounding box. It picks a zoom from the box size and turns the box corners into a tile index
 * range. It then writes one GroundOverlay per tile, each linking to the tile server named in the
 * request and placed on that tile's bounds from SlippyMapTiles. Request values written into the
 * KML pass through escapeXml.
 */
package de.zalbeza.maprender.server;

import de.zalbeza.maprender.geom.BoundingBox;
import de.zalbeza.maprender.geom.Point;
import de.zalbeza.maprender.resources.output.format.SlippyMapTiles;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleEarthServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		log.info("doGet: " + request.getQueryString());
		
		String tileServer = request.getParameter("tileServer");
		String googleBBox = request.getParameter("BBOX");
		String color = request.getParameter("color");
		String imageType = request.getParameter("imageType");

		if( imageType == null || imageType.isBlank() ) {
			imageType = "png";
		}

		// Without a BBOX parameter nothing is written, leaving the response empty.
		if( googleBBox == null || googleBBox.isBlank() ) {
			return;
		}
		
		// parse the bounding box requested by Google Earth
		BoundingBox bbox = new BoundingBox(googleBBox);
		
		double maxDist = Math.max(bbox.getWidth(), bbox.getHeight());
		
		// The target tile span is a tenth of the box's larger side; a box 0.2 wide and 0.1 high
		// gives 0.02.
		double tilesCount = 10;
		double tileDistance = maxDist / tilesCount;
		
		SlippyMapTiles slippyMapTiles = new SlippyMapTiles();
		
		int zoomToUse = 17; // set the upper border
		// Walks from zoom 17 down to 3 and stops at the first zoom whose tile at the box center is
		// at least that span wide or high; if none qualifies, 17 stays.
		for( int zoom=17; zoom>=3; zoom-- ) {
			
			Point xyPixel = slippyMapTiles.getLonLatToPixel(bbox.getCenter().getX(), bbox.getCenter().getY(), zoom);
			
			double x = xyPixel.getX();
			double y = xyPixel.getY();
			
			BoundingBox zoomBBox = slippyMapTiles.getBoundingBoxForTile(zoom, (int) x, (int) y);
			
			double tileDistZoom = Math.max(zoomBBox.getWidth(), zoomBBox.getHeight());
			if( tileDistZoom >= tileDistance ) {
				zoomToUse = zoom;
				break;
			}
			
		}
		
		// The top-left corner gives the smallest tile indices and the bottom-right the largest, so
		// the loops below cover the box with both ends inclusive.
		Point minTileIndex = slippyMapTiles.getMinTileIndex(bbox.getLeft(), bbox.getTop(), zoomToUse);
		Point maxTileIndex = slippyMapTiles.getMaxTileIndex(bbox.getRight(), bbox.getBottom(), zoomToUse);
		
		
		int leftX = (int) minTileIndex.getX();
		int rightX = (int) maxTileIndex.getX();
		int topY = (int) minTileIndex.getY();
		int bottomY = (int) maxTileIndex.getY();
		
		// The no-cache headers ask clients not to keep the KML, so each request gets a freshly
		// computed tile list.
		response.setContentType("text/xml");
		response.setStatus(HttpServletResponse.SC_OK);
		response.setCharacterEncoding("utf-8");
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
		
		response.getWriter().println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
				"<kml xmlns=\"http://earth.google.com/kml/2.2\">\n" + 
				"    <Folder>\n" + 
				"        <name>OpenStreetMap</name>\n" + 
				"        <open>1</open>\n" + 
				"        <Folder>\n" + 
				"            <name>Data</name>\n" + 
				"            <open>1</open>\n" + 
				"            <Style>\n" + 
				"                <ListStyle>\n" + 
				"                    <listItemType>checkHideChildren</listItemType>\n" + 
				"                    <bgColor>00ffffff</bgColor>\n" + 
				"                </ListStyle>\n" + 
				"            </Style>\n");

		
		for( int x=leftX; x<=rightX; x++ ) {
			for( int y=topY; y<=bottomY; y++ ) {
				
				
				// Each href follows tileServer/zoom/x/y.imageType; zoom 12, x 2200, y 1343 and the
				// default type end in /12/2200/1343.png.
				BoundingBox tileBBox = slippyMapTiles.getBoundingBoxForTile(zoomToUse, x, y);
				
				response.getWriter().println("<GroundOverlay>");
				response.getWriter().println("  <color>" + escapeXml(color) + "</color>");
				response.getWriter().println("  <Icon>");
				response.getWriter().println("    <href>" + escapeXml(tileServer) + "/" + zoomToUse + "/" + x + "/" + y + "." + escapeXml(imageType) + "</href>");
				response.getWriter().println("    <viewBoundScale>1</viewBoundScale>");
				response.getWriter().println("  </Icon>");
				response.getWriter().println("  <LatLonBox>");
				response.getWriter().println("    <north>" + tileBBox.getTop() + "</north>");
				response.getWriter().println("    <south>" + tileBBox.getBottom() + "</south>");
				response.getWriter().println("    <east>" + tileBBox.getRight() + "</east>");
				response.getWriter().println("    <west>" + tileBBox.getLeft() + "</west>");
				response.getWriter().println("  </LatLonBox>");
				response.getWriter().println("</GroundOverlay>");
				
			}
		}

		
		response.getWriter().println("        </Folder>\n" + 
				"    </Folder>\n" + 
				"</kml>\n");
	
	}

	// escapes request values before writing them into the KML document
	private static String escapeXml(String value) {
		if( value == null ) {
			return "null";
		}
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
