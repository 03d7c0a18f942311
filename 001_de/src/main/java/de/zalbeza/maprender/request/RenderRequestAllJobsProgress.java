/*
 * Collects the progress objects of all jobs in a run and answers whether every job that still
 * counts has finished.
 */
package de.zalbeza.maprender.request;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderRequestAllJobsProgress {
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    private ArrayList<RenderRequestJobProgress> jobs = new ArrayList<RenderRequestJobProgress>();

    public RenderRequestAllJobsProgress() {
    }

    public void addJob(RenderRequestJobProgress job) {
        jobs.add(job);
    }

    public ArrayList<RenderRequestJobProgress> getJobs() {
        return jobs;
    }

    public boolean isAllDone() {
        // Null entries and skipped jobs are ignored, so an empty list, or one holding only skipped
        // jobs, reports done.
        for (RenderRequestJobProgress job : jobs) {
            if (job != null) {
                if (!job.isSkipJob()) {
                    if (!job.isDone()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "RenderRequestAllJobsProgress[jobs=" + jobs + "]";
    }

}
