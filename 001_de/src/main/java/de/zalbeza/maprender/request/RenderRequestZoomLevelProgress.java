/*
 * Progress counters for one zoom level: tiles expected, tiles done and tiles failed, plus a
 * separately stored tilesDoneAtStart value. isDone compares the expected count with done plus
 * failed, and toString reports all counters for logging.
 */
package de.zalbeza.maprender.request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderRequestZoomLevelProgress {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    private long tilesCount = 0;
    private long tilesDone = 0;
    private long tilesFailed = 0;
    /**
     * Only stored and printed. isDone does not add it to the done count.
     */
    private long tilesDoneAtStart = 0;
    private int zoom = 0;

    public RenderRequestZoomLevelProgress(int zoom, long tilesCount) {
        this.zoom = zoom;
    	this.tilesCount = tilesCount;
    }

    public long getTilesCount() {
        return tilesCount;
    }

    public void setTilesCount(long tilesCount) {
        this.tilesCount = tilesCount;
    }

    /**
     * Failed tiles count toward completion, so a level with 10 tiles, 7 done and 3 failed is done.
     * A level with tilesCount 0 is done from the start.
     */
    public boolean isDone() {
        //when the number of tiles that are done or failed is greater or equal to the number of all tiles, then this zoomlevel is completed
        return (tilesCount <= tilesDone + tilesFailed);
    }

    public void addTileDone() {
        this.tilesDone++;
    }

    public void addTileFailed() {
        this.tilesFailed++;
    }

    public void addTilesDone(long tilesCount) {
        this.tilesDone += tilesCount;
    }

    public void addTilesFailed(long tilesFailed) {
        this.tilesFailed += tilesFailed;
    }

    public long getTilesDoneAtStart() {
        return tilesDoneAtStart;
    }

    public void setTilesDoneAtStart(long tilesDoneAtStart) {
        this.tilesDoneAtStart = tilesDoneAtStart;
    }

    public long getTilesDone() {
        return tilesDone;
    }

    public long getTilesFailed() {
        return tilesFailed;
    }

    
    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }



    @Override
    public String toString() {
        return "RenderRequestZoomLevelProgress[zoom="+zoom+", tilesCount="+tilesCount+", tilesDone="+tilesDone+", tilesFailed="+tilesFailed+", tilesDoneAtStart="+tilesDoneAtStart+"]"; 
    }

}
