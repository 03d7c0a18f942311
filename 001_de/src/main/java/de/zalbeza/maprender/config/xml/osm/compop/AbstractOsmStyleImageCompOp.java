package de.zalbeza.maprender.config.xml.osm.compop;

import de.zalbeza.maprender.request.RenderImageLayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOsmStyleImageCompOp {
	
	private static Logger log = LoggerFactory.getLogger(AbstractOsmStyleImageCompOp.class);


	/**
	 * applies operator on top-layer and returns true if topLayer should be added onto baseLayer -
	 * otherwise when returning false you have to take care about merging the changes to base-layer yourself
	 * 
	 * @param topLayer
	 * @param baseLayer
	 * @return
	 */
	public abstract boolean applyCompOp(RenderImageLayer topLayer, RenderImageLayer baseLayer);


	/**
	 * creates a CompOp object
	 * @param compOpString
	 * @return Corresponding CompOp or NULL
	 */
	public static AbstractOsmStyleImageCompOp parse(String compOpString){
		
		if (compOpString != null){
			
			// Only "darken" is matched exactly and case-insensitively. The other names are matched
			// by case-sensitive prefix, because their string carries configuration after the name.
			if (compOpString.equalsIgnoreCase("darken")){
				return new OsmStyleImageCompOpDarken();
			}
			else if (compOpString.startsWith("opacityToHSL")){
				return new OsmStyleImageCompOpOpacityToHSL(compOpString);
			}
			else if (compOpString.startsWith("invertOpacity")){
				return new OsmStyleImageCompOpInvertOpacity(compOpString);
			}
			else if (compOpString.startsWith("cutOutOpacity")){
				return new OsmStyleImageCompOpCutOutOpacity(compOpString);
			}
			
		}

		// A null string or any unrecognised name yields null, so callers must handle a missing
		// operator.
		return null;
	}

	
	
}
