package de.zalbeza.maprender.resources.output.format;

import de.zalbeza.maprender.config.xml.RenderConfigurationProcessingProjection;

/**
 * Factory class for mapmodels
 */
public class OutputFormatFactory {

	private static OutputFormatFactory singleton;

    private OutputFormatFactory() {}

    public static OutputFormatFactory getInstance() {
        if (singleton == null) {
            singleton = new OutputFormatFactory();
        }
        return singleton;
    }

    /**
     * returns the map tile output depending on configuration
     * @param conf
     * @return
     */
    public AbstractMapTileOutput getMapTileOutputter(RenderConfigurationProcessingProjection conf) {
    	
    	// With a default configuration in place of null, the name checks below need no null
    	// handling.
    	if(conf == null) {
			conf = new RenderConfigurationProcessingProjection();
		}
    	
    	// Names are matched case-insensitively. Any name that matches none of the three, including
    	// null, falls through to SlippyMapTiles.
    	if(SlippyMapTiles.NAME.equalsIgnoreCase(conf.getName())) {
    		return new SlippyMapTiles();
    	} else if (MollweideTiles.NAME.equalsIgnoreCase(conf.getName())) {
    		MollweideTiles moll = new MollweideTiles();
    		moll.setOffsetLat(conf.getOffsetLat());
    		moll.setOffsetLon(conf.getOffsetLon());
    		return moll;
    	} else if ("albers".equalsIgnoreCase(conf.getName())) {
    		// Constructor argument order: origin longitude, top parallel, bottom parallel. The configured
    		// degrees are converted to the radians AlbersTiles computes in.
    		AlbersTiles albers = new AlbersTiles(
    				Math.toRadians(conf.getLonOrigin()),
    				Math.toRadians(conf.getTopLatParallel()),
    				Math.toRadians(conf.getBottomLatParallel()));
    		return albers;
    	}
    	

    	return new SlippyMapTiles();
    }
	
}
