/*
 * Immutable holder of a request's zoom and the minimum and maximum zoom passed with it; callers
 * truncate the zoom to int for metric names and progress counters.
 */
package de.zalbeza.maprender.request;

public class RenderRequestZoomInfo {


    private double minZoom;
    private double maxZoom;
    private double zoom;


    public RenderRequestZoomInfo(double minZoom, double maxZoom, double zoom) {

    	this.minZoom = minZoom;  
    	this.maxZoom = maxZoom;  
    	this.zoom = zoom;
    	
    }

    

    public double getMinZoom() {
        return minZoom;
    }

    
    public double getMaxZoom() {
        return maxZoom;
    }


    public double getZoom() {
        return zoom;
    }


    @Override
    public String toString() {
        return "RenderRequestZoomInfo[zoom="+zoom+",minZoom="+minZoom+", maxZoom="+maxZoom+"]"; 
    }


}
