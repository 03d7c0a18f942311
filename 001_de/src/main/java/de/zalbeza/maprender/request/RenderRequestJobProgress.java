/*
 * Counts rendered and failed tiles for one job, both in total and per zoom level, and links the
 * job back to the run's progress monitor. Zoom levels are registered with addZoomLevel. The
 * synchronized add methods then raise the job counters and the first zoom-level entry whose zoom
 * matches. After each update they check completion, and they stop the optional progress tracking
 * once done plus failed tiles reach tilesCount. The plain setters are not synchronized and
 * overwrite the counters directly.
 */
package de.zalbeza.maprender.request;

import de.zalbeza.maprender.renderer.progress.RenderProgressTracking;

import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderRequestJobProgress {
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    private RenderRequestAllJobsProgress progressMonitor;

    /**
     * Starts at 0, so until setTilesCount is called the job already counts as done.
     */
    private long tilesCount = 0l;
    private long tilesDone = 0l;
    private long tilesFailed = 0l;
    /**
     * Stored and shown by toString only; no calculation in this class uses it.
     */
    private long tilesDoneAtStart = 0l;
    private String jobName;
    /**
     * Never read inside this class; RenderRequestAllJobsProgress.isAllDone ignores jobs that have
     * it set.
     */
    private boolean skipJob;
    private ArrayList<RenderRequestZoomLevelProgress> zoomLevelProgresses = new ArrayList<RenderRequestZoomLevelProgress>();
    private Optional<RenderProgressTracking> renderProgressTracking = Optional.empty();

    public RenderRequestJobProgress(String jobName, boolean skipJob, RenderRequestAllJobsProgress progressMonitor) {
        this.progressMonitor = progressMonitor;
        this.jobName = jobName;
        this.skipJob = skipJob;
    }

    public long getTilesCount() {
        return tilesCount;
    }

    public void setTilesCount(long tilesCount) {
        this.tilesCount = tilesCount;
    }

    public long getTilesDone() {
        return tilesDone;
    }

    public void setTilesDone(long tilesDone) {
        this.tilesDone = tilesDone;
    }

    public long getTilesFailed() {
        return tilesFailed;
    }

    public void setTilesFailed(long tilesFailed) {
        this.tilesFailed = tilesFailed;
    }

    public long getTilesDoneAtStart() {
        return tilesDoneAtStart;
    }

    public void setTilesDoneAtStart(long tilesDoneAtStart) {
        this.tilesDoneAtStart = tilesDoneAtStart;
    }

    /**
     * Failed tiles count towards completion, as in the zoom levels. Using <= means a count of 0, or
     * more done than counted, is done.
     */
    public boolean isDone() {
        return tilesCount <= tilesDone + tilesFailed;
    }

    public ArrayList<RenderRequestZoomLevelProgress> getZoomLevelProgresses() {
        return zoomLevelProgresses;
    }

    /**
     * Compares the double zoom exactly with each entry's zoom and returns the first match, or null
     * when no level was registered for it.
     */
    public RenderRequestZoomLevelProgress getZoomLevelProgress(double zoom) {
        for (RenderRequestZoomLevelProgress zoomProgress : zoomLevelProgresses) {
            if (zoomProgress.getZoom() == zoom) {
                return zoomProgress;
            }
        }
        return null;
    }

    public void addZoomLevel(int zoomLevel, long totalTilesCountOfZoomLevel, long totalTilesDoneOfZoomLevel) {
        RenderRequestZoomLevelProgress zoomLevelProgress = new RenderRequestZoomLevelProgress(zoomLevel,
                totalTilesCountOfZoomLevel);
        // Tiles already done at registration count as done for the zoom level and are remembered
        // as its starting point. The job-wide tilesDone is not raised here and needs setTilesDone
        // or addTilesDone.
        zoomLevelProgress.addTilesDone(totalTilesDoneOfZoomLevel);
        zoomLevelProgress.setTilesDoneAtStart(totalTilesDoneOfZoomLevel);
        zoomLevelProgresses.add(zoomLevelProgress);
    }

    public synchronized void addTileDone(long zoom) {
        // The job counter rises even when no zoom level matches; in that case only the job total
        // changes.
        tilesDone++;
        for (RenderRequestZoomLevelProgress zoomLevelProgress : zoomLevelProgresses) {
            if (zoomLevelProgress.getZoom() == zoom) {
                zoomLevelProgress.addTileDone();
                break;
            }
        }
        checkIfAllTilesOfJobDone();
    }


    /**
     * Failures add nothing to tilesDone, but count towards completion like done tiles.
     */
    public synchronized void addTileFailed(long zoom) {
        tilesFailed++;
        for (RenderRequestZoomLevelProgress zoomLevelProgress : zoomLevelProgresses) {
            if (zoomLevelProgress.getZoom() == zoom) {
                zoomLevelProgress.addTileFailed();
                break;
            }
        }
        checkIfAllTilesOfJobDone();
    }

    public synchronized void addTilesDone(long zoom, long tilesCount) {
        // The tilesCount parameter shadows the field: with a job total of 100 and 90 done,
        // addTilesDone(z, 10) raises tilesDone to 100, which completes the job.
        tilesDone = tilesDone + tilesCount;
        for (RenderRequestZoomLevelProgress zoomLevelProgress : zoomLevelProgresses) {
            if (zoomLevelProgress.getZoom() == zoom) {
                zoomLevelProgress.addTilesDone(tilesCount);
                break;
            }
        }
        checkIfAllTilesOfJobDone();
    }

    public synchronized void addTilesFailed(long zoom, long tilesFailed) {
        // The this. prefix is needed because the parameter has the same name as the field.
        this.tilesFailed = this.tilesFailed + tilesFailed;
        for (RenderRequestZoomLevelProgress zoomLevelProgress : zoomLevelProgresses) {
            if (zoomLevelProgress.getZoom() == zoom) {
                zoomLevelProgress.addTilesFailed(tilesFailed);
                break;
            }
        }
        checkIfAllTilesOfJobDone();
    }

    /**
     * Uses isDone(), so failed tiles count and a done count past tilesCount still stops tracking.
     * Callers hold the object lock.
     */
    private void checkIfAllTilesOfJobDone() {
        // Runs after every update, so once the job is done, each further update calls stopTracking
        // again.
        if (isDone()) {
            if (renderProgressTracking.isPresent()) {
                log.info("checkIfAllTilesOfJobDone: closing sqlite db connection for render process tracking");
                renderProgressTracking.get().stopTracking();
            }
        }
    }

    public RenderRequestAllJobsProgress getProgressMonitor() {
        return progressMonitor;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public boolean isSkipJob() {
        return skipJob;
    }

    public void setSkipJob(boolean skipJob) {
        this.skipJob = skipJob;
    }

    public void setRenderProgressTracking(RenderProgressTracking renderProgressTracking) {
        // Optional.of rejects null, so passing null throws NullPointerException instead of
        // clearing the tracking.
        this.renderProgressTracking = Optional.of(renderProgressTracking);
    }

    @Override
    public String toString() {
        return "RenderRequestJobProgress[jobName=" + jobName + ", skipJob=" + skipJob + ", tilesCount=" + tilesCount
                + ", tilesDone=" + tilesDone + ", tilesDoneAtStart=" + tilesDoneAtStart + "]";
    }

}
